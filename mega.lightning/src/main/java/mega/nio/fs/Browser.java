/*
 * Workspace tree dialog for choosing a .jar file. It starts at the workspace root using the
 * standard workbench label and content providers, and its viewer filter keeps every container but
 * only files whose extension is exactly jar.
 */
package mega.nio.fs;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.dialogs.ElementTreeSelectionDialog;
import org.eclipse.ui.model.WorkbenchContentProvider;
import org.eclipse.ui.model.WorkbenchLabelProvider;

class Browser extends ElementTreeSelectionDialog {

	public Browser(Shell parent) {
		super(parent,new WorkbenchLabelProvider(),new WorkbenchContentProvider());
		setInput(ResourcesPlugin.getWorkspace().getRoot());
		setTitle("Select a file, any file");
		setMessage("Actually, just pick a .jar file");
	}

	@Override protected TreeViewer doCreateTreeViewer(Composite parent,int style){
		TreeViewer viewer = super.doCreateTreeViewer(parent, style);
		viewer.setFilters(new ViewerFilter[] {
			new ViewerFilter() {

			@Override public boolean select(Viewer viewer, Object parent, Object element) {
				// Containers always stay visible, even ones holding no jar, so the user can open
				// any folder to look for one.
				if(element instanceof IContainer) {
					return true;
				}

				if(element instanceof IFile) {
					// The comparison is case-sensitive, so lib.JAR is hidden, and a file with no
					// extension gives null and is hidden too.
					if("jar".equals(((IFile) element).getFileExtension())){
						return true;
					}
				}
				return false;
			}
		}
		});

		return viewer;

	}
}
