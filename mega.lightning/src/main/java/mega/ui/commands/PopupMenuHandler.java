/*
 * Toggles the Lightning nature on the projects in the current selection and keeps the menu label
 * in step with it. Both the toggle direction and the label come from the first selected element:
 * if its project already has the nature, the nature is removed from every accessible selected
 * project; otherwise it is added. The workbench calls updateElement to refresh the label, which
 * reads the selection of the active window.
 */
package mega.ui.commands;

import java.util.List;
import java.util.Map;
import java.util.Objects;

import mega.core.index.AuraWorkspace;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.commands.IElementUpdater;
import org.eclipse.ui.handlers.HandlerUtil;
import org.eclipse.ui.menus.UIElement;

public class PopupMenuHandler extends AbstractHandler implements IElementUpdater {

    public Object execute(ExecutionEvent event) throws ExecutionException {
        String commandId = event.getCommand().getId();

        if ("mega.toggleNature".equals(commandId)) {
            ISelection selection = HandlerUtil.getCurrentSelection(event);
            if (selection instanceof IStructuredSelection) {
                Object obj = ((IStructuredSelection) selection).getFirstElement();
                boolean hasLightning = false;
                if (obj instanceof IAdaptable) {
                    IProject p = ((IAdaptable) obj).getAdapter(IProject.class);
                    // An inaccessible first project, such as a closed one, counts as lacking the
                    // nature, so the command then adds it.
                    hasLightning = p != null && p.isAccessible() && AuraWorkspace.get().hasLightningNature(p);
                }

                // process the selection
                List<Object> selected = ((IStructuredSelection) selection).toList();
                // Selected items that do not adapt to an accessible project are dropped, so a
                // mixed selection touches only its projects.
                IProject[] prjs = selected.stream().filter(o -> o instanceof IAdaptable)
                        .map(o -> (IAdaptable) o)
                        .map(o -> o.getAdapter(IProject.class))
                        .filter(Objects::nonNull)
                        .filter(o -> o.isAccessible()).toArray(IProject[]::new);

                // The direction chosen from the first element is applied to every collected
                // project in a single call.
                if (hasLightning) {
                    AuraWorkspace.get().removeLightningNature(true, prjs);
                } else {
                    AuraWorkspace.get().addLightningNature(true, prjs);
                }
            }
        }
        return null;
    }

    @Override
    public void updateElement(UIElement element, Map parameters) {
        // Determine the correct label
        ISelection selection = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getSelectionService().getSelection();
        if (selection instanceof IStructuredSelection) {
            Object obj = ((IStructuredSelection) selection).getFirstElement();
            if (obj instanceof IAdaptable) {
                IProject p = ((IAdaptable) obj).getAdapter(IProject.class);
                // When the first element is not a project, the label keeps its previous text.
                if (p != null) {
                    if (AuraWorkspace.get().hasLightningNature(p)) {
                        element.setText("Disable Lightning Support");
                    } else {
                        element.setText("Enable Lightning Support");
                    }
                }
            }
        }
    }
}
