package mega.core.model;

import jodd.db.oom.meta.DbColumn;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IPath;

public abstract class AuraFile extends AuraDAO implements IAdaptable {
		@DbColumn
	protected IPath path;

	public AuraFile() {}

	protected IFile	cachedfile;
	
	@Override
	public Object getAdapter(Class adapter) {
		// Returning here avoids calling isAssignableFrom on a null class.
		if(adapter==null) return null;
		// Matches IFile or any supertype of it.
		if(adapter.isAssignableFrom(IFile.class)) {
			if(cachedfile!=null) {
				return cachedfile;
			}
			IPath p = getPath();
			if(p!=null) {
				// The workspace file for the path is kept and returned on later calls, until setPath
				// changes the path. A null path falls through to the superclass.
				cachedfile = ResourcesPlugin.getWorkspace().getRoot().getFile(p);
				return cachedfile;
			}
		}
		return super.getAdapter(adapter);
	}
	
	public IPath getPath() {
		return path;
	}
	
	public AuraFile setPath(IPath path) {
		this.path = path;
		cachedfile = null;
		return this;
	}

}
