/*
 * Stores one use of a library by a component: the component, the library, a property string, a
 * description and a source range. The offset and length feed the IAuraSelectable getters.
 * getAdapter and getFile both find the editor file through the component, and getHtml returns the
 * description as it is.
 */
package mega.core.model;

import jodd.db.oom.meta.DbColumn;
import jodd.db.oom.meta.DbTable;

import mega.ui.outline.IAuraSelectable;

import org.eclipse.core.resources.IFile;

/**
 * Simple dependence relation between a Component and a Library.
 */
@DbTable
public class UsesLibrary extends AuraSelectableDAO implements IAuraSelectable, IHTMLDescription
{
    @DbColumn private String property;
    @DbColumn private AuraElement component_id;
    @DbColumn private AuraElement library_id;
    @DbColumn private String description;
    @DbColumn private int coffset;
    @DbColumn private int length;

    public AuraElement getComponent()
    {
        return component_id;
    }

    public void setComponent(AuraElement component)
    {
        this.component_id = component;
    }

    public AuraElement getLibrary()
    {
        return library_id;
    }

    public void setLibrary(AuraElement library)
    {
        this.library_id = library;
    }

    public void setProperty(String property)
    {
        this.property = property;
    }

    public String getProperty()
    {
        return property;
    }

    @Override
    public Object getAdapter(Class adapter)
    {
        // The superclass result is kept for every other type. For IFile the component's file is
        // returned instead, which needs the component to be set.
        Object adapt = super.getAdapter(adapter);
        if (adapter == IFile.class)
            return getComponent().getAdapter(adapter);
        return adapt;
    }

    public UsesLibrary setDescription(String description)
    {
        this.description = description;
        return this;
    }

    @Override
    public String getDescription()
    {
        return this.description;
    }

    public UsesLibrary setOffset(int offset)
    {
        this.coffset = offset;
        return this;
    }

    public UsesLibrary setLength(int length)
    {
        this.length = length;
        return this;
    }

    @Override
    public int getOffset()
    {
        return this.coffset;
    }

    @Override
    public int getLength()
    {
        return this.length;
    }

    @Override
    public String getHtml(boolean standalone)
    {
        // Returns the stored description unescaped, or null if none was set; the standalone flag
        // has no effect.
        return getDescription();
    }

    @Override
    public String getFullHtml(IAuraModelElement base, boolean standalone)
    {
        // Always empty, whatever base element or standalone flag is given.
        return "";
    }

    @Override
    public IFile getFile()
    {
        // Needs the component to be set; this gives the same result as getAdapter(IFile.class).
        return (IFile) getComponent().getAdapter(IFile.class);
    }
}
