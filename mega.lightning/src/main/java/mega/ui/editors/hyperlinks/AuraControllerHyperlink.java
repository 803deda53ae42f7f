/*
 * Links an expression in a component to the JavaScript controller in the same folder, named after
 * the current file plus "Controller.js", and to a method inside it. The constructor derives two
 * handles to that controller: a full workspace path string used as the key for
 * AuraWorkspace.findElementByPath, and an IFile from the parent folder used to open it. open
 * parses a method name from the stored value and searches the indexed JSFile's methods. It then
 * opens the file and, if a method matched and the active editor is an AuraMultipageEditor, selects
 * the method's offset and length there.
 */
package mega.ui.editors.hyperlinks;

import java.util.Collection;

import mega.core.index.AuraWorkspace;
import mega.core.model.IAuraModelElement;
import mega.core.model.JSFile;
import mega.core.model.JSMethod;
import mega.core.tern.FileUtil;
import mega.ui.editors.AuraMultipageEditor;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.hyperlink.IHyperlink;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.texteditor.ITextEditor;

public class AuraControllerHyperlink extends AuraAbstractHyperlink implements IHyperlink {

	private IRegion targetRegion;
	private IPath relativeFilePath;
	/**
	 * Raw expression text, kept so open can parse the method name out of it.
	 */
	private String value;
	private IFile iFile;

	public AuraControllerHyperlink(IProject project, IRegion targetRegion, IFile file, String name, String value) {
		super(project);
		this.targetRegion = targetRegion;
		this.value = value;

		// Example: "/proj/src/myCmp/myCmp.cmp" loses its extension to "/proj/src/myCmp/myCmp", the
		// last segment becomes "myCmpController.js", and the stored path is
		// "/proj/src/myCmp/myCmpController.js".
		this.relativeFilePath = file.getFullPath().removeFileExtension();
		String lastSegment = relativeFilePath.lastSegment();
		lastSegment += "Controller.js";
		this.relativeFilePath = relativeFilePath.removeLastSegments(1).append(lastSegment);
		// The same file name resolved in the current file's parent folder; the handle can name a
		// file that does not exist, which open checks before opening.
		this.iFile = file.getParent().getFile(new Path(lastSegment));
	}

	@Override
	public IRegion getHyperlinkRegion() {
		return targetRegion;
	}

	@Override
	public String getTypeLabel() {
		return "Open Controller";
	}

	@Override
	public String getHyperlinkText() {
		return "Open Controller";
	}

	@Override
	public boolean exists() {
		IAuraModelElement element = AuraWorkspace.get().findElementByPath(relativeFilePath.toString());
		if (element != null && element instanceof JSFile) {
			IFile f = (IFile) ((JSFile) element).getAdapter(IFile.class);
			if (f != null) {
				return f.exists();
			}
		}
		return false;
	}

	@Override
	public void open() {
		// Expects an expression such as "{!c.handleClick}". The trimmed text between the first dot
		// and the first closing brace (or quote, when the brace is missing) gives "handleClick".
		String parsedMethodName = value.substring(value.indexOf(".") + 1).replaceAll("(?s)[}\"'].*", "").trim();
		// Stays null when the index has no JSFile at the path or no method name matches, and then
		// the file is opened with no selection.
		JSMethod navigateToMethod = null;

		IAuraModelElement element = AuraWorkspace.get().findElementByPath(relativeFilePath.toString());
		if (element != null && element instanceof JSFile) {
			JSFile el = (JSFile) element;
			Collection<JSMethod> methods = el.getMethods();
			for (JSMethod componentJSMethod : methods) {
				String name = componentJSMethod.getName();
				// The first method whose name equals the parsed text wins; the comparison is exact
				// and case-sensitive.
				if (parsedMethodName.equals(name)) {
					navigateToMethod = componentJSMethod;
					break;
				}
			}
		}

		// The controller is opened even when no method matched, so the link still lands in the
		// file.
		if (this.iFile != null && this.iFile.exists()) {
			FileUtil.openFile(this.iFile);
		}

		if (navigateToMethod != null) {
			// Read after the file is opened, so the selection goes to whichever multipage editor
			// is active at that moment.
			IEditorPart activeEditor = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().getActiveEditor();
			if (activeEditor instanceof AuraMultipageEditor) {
				AuraMultipageEditor auraEditor = (AuraMultipageEditor) activeEditor;
				ITextEditor currentEditor = auraEditor.getCurrentEditor();
				currentEditor.selectAndReveal(navigateToMethod.getOffset(), navigateToMethod.getLength());
			}
		}

	}

}
