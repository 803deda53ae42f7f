/*
 * Opens the workbench editor for the first element of a tree selection. Both a double click and a
 * plain selection change run it. An element is matched to a file either through adaptation or as
 * an Aura selectable item, and for the latter the editor then reveals the item's offset and
 * length. On a double click where nothing opened and the viewer shows no context file, the node's
 * expansion is toggled instead.
 */
package mega.ui.actions;

import mega.core.tern.FileUtil;
import mega.ui.outline.IAuraSelectable;
import mega.ui.views.AuraCommonViewer;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;

public class AuraDoubleClickHandler implements IDoubleClickListener, ISelectionChangedListener {
 
	public void doubleClick(DoubleClickEvent event) {
		IStructuredSelection ss = ((IStructuredSelection)event.getSelection());
		// Assumes the event comes from a TreeViewer with a structured selection; any other viewer
		// makes the cast fail.
		open(ss, (TreeViewer) event.getViewer());
	}

	private void open(IStructuredSelection ss, TreeViewer viewer) {
		if (ss != null) {
			Object element = ss.getFirstElement();
			if (element == null) {
				return;
			}
			IFile file=null;
			// Adaptation is tried first, so an element that is both adaptable and selectable gets
			// its file from the adapter, though the reveal below still uses its offset.
			if (element instanceof IAdaptable) {
				file = ((IAdaptable) element).getAdapter(IFile.class);
			} else   if (element instanceof IAuraSelectable) {
				file = ((IAuraSelectable)element).getFile();
			} 
			boolean opened = false;
			if (file != null) {

				IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
				try {
					if (element instanceof IAuraSelectable) {
						IEditorPart editor;
						editor = IDE.openEditor(page, file);
						FileUtil.reveal(editor, ((IAuraSelectable)element).getOffset(), ((IAuraSelectable)element).getLength());
						opened = true;
					} else {
						IDE.openEditor(page, file);
						opened = true;
					}
				} catch (PartInitException e) {
					// The editor failure is wrapped as the cause of an ExecutionException and
					// thrown unchecked, so no expansion toggle happens.
					ExecutionException ee = new ExecutionException("Could not open");
					ee.initCause(e);
					throw new RuntimeException(ee);
				}
			}
			IFile context = null;
			if (viewer instanceof AuraCommonViewer) {
				context = ((AuraCommonViewer)viewer).getContext();
			}
			// Only a double click passes a viewer, so selection changes never expand or collapse
			// nodes.
			if (viewer != null && context == null && !opened) {
				boolean expandedState = viewer.getExpandedState(element);
				viewer.setExpandedState(element, !expandedState);
			}

		}
	}


	@Override
	public void selectionChanged(SelectionChangedEvent event) {
		IStructuredSelection ss = ((IStructuredSelection)event.getSelection());
		// Passing no viewer means a selection change can only open an editor.
		open(ss, null);
	}

}
