/*
 * Lists the kinds of element, each with the file extension that findType maps back to it.
 */
package mega.core.model;

import com.google.common.collect.Lists;

import java.util.List;

public enum Type
{
    EVENT("evt"), COMPONENT("cmp"), INTERFACE("intf"), LIBRARY("lib"), APP("app");

    private String ext;

    private Type(String ext)
    {
        this.ext = ext;
    }

    public static Type findType(String fileExtension)
    {
        // Linear, case-insensitive match: "CMP" gives COMPONENT. An unknown extension such as
        // "js", or null, gives null.
        for(Type t : values())
            if(t.ext.equalsIgnoreCase(fileExtension))
                return t;
        return null;
    }
    
    public static List<Type> list() {
        // Returns a new mutable list on each call, so callers may change it.
        return Lists.newArrayList(values());
    }

    public String getName()
    {
        // The constant names are already upper-case, so this returns, for example, "EVENT".
        return this.toString().toUpperCase();
    }
}
