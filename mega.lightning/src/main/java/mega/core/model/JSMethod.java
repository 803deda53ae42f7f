/*
 * Stores a function or property found in a JavaScript file, with its name, argument text, source
 * range and owning JSFile. parent_id nests members, and getChildren queries the rows one level
 * below this one. Adapter and getFile calls go through the JSFile to reach the owning component or
 * the editor file. compareTo orders methods by name, and the HTML description methods return fixed
 * text.
 */
package mega.core.model;

import com.google.common.base.Strings;

import java.util.List;

import jodd.db.oom.DbOomQuery;
import jodd.db.oom.meta.DbColumn;
import jodd.db.oom.meta.DbTable;
import jodd.db.oom.sqlgen.DbSqlBuilder;

import mega.core.index.AuraWorkspace;
import mega.core.index.SessionManager;
import mega.ui.outline.IAuraSelectable;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.IAdaptable;

@DbTable
public class JSMethod extends AuraSelectableDAO implements IAuraModelElement, IAdaptable, IAuraSelectable, Comparable<JSMethod>, IHTMLDescription
{
    @DbColumn private String name;
    /**
     * Arguments are kept as one string, not parsed into parts.
     */
    @DbColumn private String args;
    @DbColumn private JSFile jsfile_id;
    @DbColumn private int coffset;
    @DbColumn private int length;
    /**
     * Null for a top-level member; getChildren selects the rows whose parent_id is this method.
     */
    @DbColumn private JSMethod parent_id;
    @DbColumn private boolean property;
    
    public boolean isProperty() {
        return property;
    }

    public void setProperty(boolean isProperty) {
        this.property = isProperty;
    }
    
    public JSMethod getParent() {
        return parent_id;
    }

    public void setParent(JSMethod parent) {
        this.parent_id = parent;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setArgs(String args) {
        this.args = args;
    }

    public String getArgs() {
        return args;
    }
    
    @Override
    public Object getAdapter(Class adapter)
    {
        // Checked in order: the method itself as selectable, then the component through the file,
        // then the editor file through the file, else the superclass. The last two need jsfile_id
        // to be set.
        if (adapter == IAuraSelectable.class)
            return this;
        if (adapter == AuraElement.class)
            return jsfile_id.getComponent();
        if(adapter==IFile.class)
            return this.jsfile_id.getAdapter(adapter);
        return super.getAdapter(adapter);
    }
    @Override
    public int getOffset()
    {
        return coffset;
    }
    public void setOffset(int offset)
    {
        this.coffset = offset;
    }
    @Override
    public int getLength()
    {
        return length;
    }
    public void setLength(int length)
    {
        this.length = length;
    }
    @Override
    public int compareTo(JSMethod o)
    {
        // A null name becomes empty, so it sorts first. The comparison is case-sensitive: null,
        // "Zeta", "alpha" is the sorted order.
        return Strings.nullToEmpty(getName()).compareTo(Strings.nullToEmpty(o.getName()));
    }
    public void setJSFile(JSFile file) {
        this.jsfile_id = file;
    }
    public JSFile getJSFile() {
        return jsfile_id;
    }
    @Override
    public IFile getFile()
    {
        // Needs the JSFile to be set; this gives the same result as getAdapter(IFile.class).
        return (IFile) getJSFile().getAdapter(IFile.class);
    }
    @Override
    public String getDescription()
    {
        return "";
    }
    @Override
    public String getFullHtml(IAuraModelElement base, boolean standalone)
    {
        return "";
    }
    @Override
    public String getHtml(boolean standalone)
    {
        return "Method Description";
    }
    public List<JSMethod> getChildren() {
        try(SessionManager.S s = AuraWorkspace.get().withSession())
        {
            // Returns only direct children; grandchildren need a further getChildren call on each
            // child.
            return  DbOomQuery.query(DbSqlBuilder.sql("select $C{m.*} from $T{JSMethod m} where $C{m.parent_id}=").valueRef("e").use("e", this)).list();
        }
    }
}
