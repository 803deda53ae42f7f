/*
 * Contributes a browse action to the file-system chooser. It opens the jar selection dialog,
 * optionally preselecting the given path, and turns the chosen workspace file's location into a
 * URI whose scheme is replaced by nio.
 */
package mega.nio.fs;

import java.net.URI;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.ide.fileSystem.FileSystemContributor;

public class IDESupport extends FileSystemContributor {

	@Override
	public URI browseFileSystem(String initialPath, Shell shell) {

		Browser b = new Browser(shell);
		// A non-empty initialPath is read as a workspace file path and selected initially.
		if(initialPath.length() != 0){
			b.setInitialSelection(ResourcesPlugin.getWorkspace().getRoot().getFile(new Path(initialPath)));
		}

		if(b.open() == Window.OK){
			Object firstResult = b.getFirstResult();
			if(firstResult instanceof IFile){
				URI uri = ((IFile)firstResult).getLocationURI();
				return URIUtil.parse(uri.toString()).setScheme("nio").toURI();
			}
		}

		// Cancelling the dialog, or a result that is not a file, returns null.
		return null;
	}
}
