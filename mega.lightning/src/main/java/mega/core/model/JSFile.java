/*
 * Records a JavaScript file in the index database, tied to its owning component, with a
 * last-modified time and a dirty flag. Methods and references found in the file are stored as
 * JSMethod and JSRefs rows keyed by jsfile_id. Each query method opens a workspace session and
 * selects those rows, and add attaches a new JSRefs to this file and inserts it. Both marking the
 * file dirty and deleting it remove those child rows.
 */
package mega.core.model;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Optional;

import jodd.db.oom.DbOomQuery;
import jodd.db.oom.meta.DbColumn;
import jodd.db.oom.meta.DbTable;
import jodd.db.oom.sqlgen.DbSqlBuilder;
import jodd.db.type.TimestampSqlType;

import mega.core.index.AuraWorkspace;
import mega.core.index.SessionManager;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;

@DbTable
public class JSFile extends AuraFile implements IAuraModelElement, IAdaptable
{
    /**
     * Mapped to an SQL timestamp column.
     */
    @DbColumn(sqlType = TimestampSqlType.class) private Date lastModified;
    /**
     * Indicates whether the js method and reference contributions of this file
     * need to be rebuilt.
     */
    @DbColumn private Boolean dirty;
    /**
     * Owning component; getAdapter returns it when asked for AuraElement.
     */
    @DbColumn private AuraElement component_id;
    
    
    public Collection<JSMethod> getMethods()
    {
        return queryMethods();
    }

    private Collection<JSMethod> queryMethods()
    {
        try(SessionManager.S s = AuraWorkspace.get().withSession())
        {
            // Binds this file as parameter f, so the query matches only the JSMethod rows whose
            // jsfile_id points to this file.
            return DbOomQuery.query(DbSqlBuilder.sql("select $C{j.*} from $T{JSMethod j} where $C{j.jsfile_id}=").valueRef("f").use("f",
                    this)).list();
        }
    }
    
    public List<AuraElement> getReferences() {
        try(SessionManager.S s = AuraWorkspace.get().withSession())
        {
            // Joins each JSRefs row of this file to its AuraElement, giving one element per
            // reference row, so a component referenced twice appears twice.
            return DbOomQuery.query(DbSqlBuilder.sql("select $C{e.*} from $T{AuraElement e} JOIN $T{JSRefs j} ON $e.+= $j.component_id where $C{j.jsfile_id}=").valueRef("f").use("f",
                    this)).list();
        }
    }

    public Collection<JSRefs> getJSRefs()
    {
        try(SessionManager.S s = AuraWorkspace.get().withSession())
        {
            return DbOomQuery.query(DbSqlBuilder.sql("select $C{j.*} from $T{JSRefs j} where $C{j.jsfile_id}=").valueRef("f").use("f",
                    this)).list();
        }
    }
    
    @Override
    public String toString()
    {
        // Falls back to the root path when no path is set, so toString does not fail on a file
        // that has no path yet.
        return Optional.ofNullable(getPath()).orElse(new Path("/")).lastSegment();
    }
    
    public AuraElement getComponent()
    {
        return component_id;
    }

    public JSFile setComponent(AuraElement element)
    {
        this.component_id = element;
        return this;
    }
    
    @Override
    public int delete()
    {
        // Child rows are deleted first, so no JSMethod or JSRefs row is left pointing at a removed
        // file; the returned count comes from super.delete alone.
        for(JSMethod m:getMethods())
        {
            m.delete();
        }
        for(JSRefs r:getJSRefs())
        {
            r.delete();
        }
        return super.delete();
    }
    
    public Date getLastModified()
    {
        return lastModified;
    }
    
    public void setLastModified(Date lastModified)
    {
        this.lastModified = lastModified;
    }

    public boolean isDirty()
    {
        return dirty==null?false:dirty.booleanValue();
    }

    public JSFile setDirty(boolean dirty)
    {
        this.dirty = dirty;
        // Only a file that is already stored (non-null id) can have child rows. Setting the flag
        // to false deletes nothing.
        if(dirty && this.getId()!=null)
        {
            //We need to wipe out any contributions from this file.
            try(SessionManager.S s = AuraWorkspace.get().withSession())
            {
                // Only the field is changed here; the dirty flag itself is not written to the
                // database by this method.
                DbOomQuery.query(DbSqlBuilder.sql("delete from $T{JSMethod j} where $C{j.jsfile_id}=").valueRef("f").use("f", this)).executeUpdate();
                DbOomQuery.query(DbSqlBuilder.sql("delete from $T{JSRefs j} where $C{j.jsfile_id}=").valueRef("f").use("f", this)).executeUpdate();
            }
        }
        return this;
    }
    @Override
    public Object getAdapter(Class adapter)
    {
        // Asking for AuraElement returns the owning component, which can be null; any other type
        // goes to the superclass.
        if(adapter==AuraElement.class)
            return getComponent();
        return super.getAdapter(adapter);
    }
    public void add(JSRefs jsRefs)
    {
        // The back-reference is set before create so that the inserted row carries this file as
        // its jsfile_id.
        jsRefs.setJsfile(this);
        jsRefs.create();
    }
}
