/*
 * Stores one reference found in a JavaScript file: the file, the referenced component and its
 * source range. Setters return this for chaining. JSFile.add sets the file and inserts the row,
 * and getFile finds the editor file through that JSFile's adapter.
 */
package mega.core.model;

import jodd.db.oom.meta.DbColumn;
import jodd.db.oom.meta.DbTable;

import mega.ui.outline.IAuraSelectable;

import org.eclipse.core.resources.IFile;

/**
 * Model element to track references to Component in javascript, as well as references to 
 * $A. Resources
 */
@DbTable
public class JSRefs  extends AuraSelectableDAO implements IAuraSelectable
{
    @DbColumn private JSFile jsfile_id;
    @DbColumn private int coffset;
    @DbColumn private int length;
    @DbColumn private AuraElement component_id;

    public JSRefs()
    {
        
    }
    @Override
    public IFile getFile()
    {
        // Needs jsfile_id to be set, which JSFile.add does before inserting.
        return (IFile) jsfile_id.getAdapter(IFile.class);
    }
    @Override
    public int getOffset()
    {
        return coffset;
    }
    public JSRefs setOffset(int coffset)
    {
        this.coffset = coffset;
        return this;
    }
    @Override
    public int getLength()
    {
        return length;
    }
    public JSRefs setLength(int length)
    {
        this.length = length;
        return this;
    }
    /**
     * Sets only the component; the file and range stay unset until their setters are called.
     */
    public JSRefs(AuraElement e)
    {
        this.component_id = e;
    }
    public JSRefs setJsfile(JSFile jsfile)
    {
        this.jsfile_id = jsfile;
        return this;
    }
    
    public JSRefs setComponent(AuraElement e)
    {
        this.component_id = e;
        return this;
    }
    public AuraElement getComponent() {
        return component_id;
    }
    public JSFile getJSFile()
    {
        return jsfile_id;
    }
}
