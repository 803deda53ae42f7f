/*
 * Works in both directions between editors and Lightning Explorer. findSelection turns an editor's
 * file into a one-element selection through the workspace index. activateEditor turns the first
 * selected element back into a file and raises the editor already open on it.
 */
package mega.ui.views;

import mega.core.index.AuraWorkspace;
import mega.core.model.AuraElement;
import mega.core.model.IAuraModelElement;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.ide.ResourceUtil;
import org.eclipse.ui.navigator.ILinkHelper;
import org.eclipse.ui.part.FileEditorInput;

/**
 * Maps an editor's file to its element in Lightning Explorer (any file of a bundle gives the
 * bundle's element), which AuraCommonNavigator.show asks for through the link helper service.
 */
public class AuraLinkHelper implements ILinkHelper {

	@Override
	public IStructuredSelection findSelection(IEditorInput anInput) {
		IFile file = ResourceUtil.getFile(anInput);
		if (file != null) {
			// The look-up key is the file's workspace-relative full path in string form.
			IAuraModelElement me = AuraWorkspace.get().findElementByPath(file.getFullPath().toString());
			if (me != null) {
				AuraElement e = me.getAdapter(AuraElement.class);
				if (e != null) {
					return new StructuredSelection(e);
				}
			}
		}
		// An input with no workspace file, no indexed element or no AuraElement adapter gives the
		// empty selection, never null.
		return StructuredSelection.EMPTY;
	}

	@Override
	public void activateEditor(IWorkbenchPage aPage, IStructuredSelection aSelection) {
		// A null or empty selection leaves first null, which fails the instanceof test, so nothing
		// happens.
		Object first = aSelection == null ? null : aSelection.getFirstElement();
		if (first instanceof IAdaptable) {
			IFile file = ((IAdaptable) first).getAdapter(IFile.class);
			if (file != null) {
				// Only an editor already open on the file is raised; none is opened here.
				IEditorPart editor = aPage.findEditor(new FileEditorInput(file));
				if (editor != null) {
					aPage.bringToTop(editor);
				}
			}
		}
	}

}
