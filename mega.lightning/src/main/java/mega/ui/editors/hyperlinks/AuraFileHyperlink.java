/*
 * Links a text region to one workspace file given by its full path. The constructor resolves the
 * path against the workspace root once; exists reports whether that file is accessible, and open
 * hands it to FileUtil.openFile.
 */
package mega.ui.editors.hyperlinks;

import mega.core.tern.FileUtil;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;
import org.eclipse.jface.text.IRegion;

public class AuraFileHyperlink extends AuraAbstractHyperlink {

	private IRegion targetRegion;
	private IFile file;

	public AuraFileHyperlink(IProject project, IPath target, IRegion targetRegion) {
		super(project);
		this.targetRegion = targetRegion;
		// getFile only builds a handle and does not require the file to exist, so existence is
		// left to exists.
		file = ResourcesPlugin.getWorkspace().getRoot().getFile(target);
	}

	@Override
	public IRegion getHyperlinkRegion() {
		return targetRegion;
	}

	@Override
	public String getHyperlinkText() {
		return "Open File";
	}

	@Override
	public boolean exists() {
		return file.isAccessible();
	}

	@Override
	public void open() {
		FileUtil.openFile(file);
	}

}
