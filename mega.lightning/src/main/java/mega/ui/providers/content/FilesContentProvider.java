/*
 * For an element, lists its model files first, then the other files in the markup file's folder. A
 * set of files already shown keeps the folder listing from repeating them. Any other node has no
 * children.
 */
package mega.ui.providers.content;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import mega.core.errorhandling.SFDCStatus;
import mega.core.model.AuraElement;
import mega.core.model.CSSFile;
import mega.core.model.ComponentFile;
import mega.core.model.JSFile;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.jface.viewers.TreePath;

/**
 * The files of a bundle under its element: the markup file, the indexed JS and CSS files, then the
 * bundle folder's other files (design, documentation, ...) as plain IFiles.
 */
public class FilesContentProvider extends BaseAuraContentProvider {

	@Override
	public boolean hasChildren(TreePath path) {
		// True for every element without building the list, because the list always holds at least
		// the ComponentFile.
		return path.getLastSegment() instanceof AuraElement;
	}

	@Override
	public IAdaptable[] getChildren(Object parentElement) {
		// Wraps the element in a one-segment path, so both overloads share one implementation.
		return getChildren(new TreePath(new Object[] { parentElement }));
	}

	@Override
	public IAdaptable[] getChildren(TreePath parentPath) {
		Object parentElement = parentPath.getLastSegment();
		if (!(parentElement instanceof AuraElement)) {
			return new IAdaptable[0];
		}
		AuraElement e = (AuraElement) parentElement;
		List<IAdaptable> files = new ArrayList<>();
		files.add(new ComponentFile(e));
		List<JSFile> jsFiles = e.getJSfiles();
		List<CSSFile> cssFiles = e.getCSSfiles();
		files.addAll(jsFiles);
		files.addAll(cssFiles);

		// The folder is found through the markup file. Without that file, or when its folder is
		// not accessible, only the model files are listed.
		IFile markup = (IFile) e.getAdapter(IFile.class);
		if (markup != null && markup.getParent().isAccessible()) {
			Set<IFile> shown = new HashSet<>();
			shown.add(markup);
			// A model file that has no IFile adds null to the set, and null matches no folder
			// member.
			for (IAdaptable f : files) {
				shown.add(f.getAdapter(IFile.class));
			}
			IContainer folder = markup.getParent();
			try {
				for (IResource r : folder.members()) {
					// Subfolders are skipped. For example, with foo.cmp, fooController.js and
					// foo.design in the folder, only foo.design is added here.
					if (r instanceof IFile && !shown.contains(r)) {
						files.add(r);
					}
				}
			} catch (CoreException ex) {
				// The model files collected so far are still returned after the failure is logged.
				SFDCStatus.log("Could not list the files of " + folder.getFullPath(), ex);
			}
		}
		return files.toArray(new IAdaptable[files.size()]);
	}

}
