/*
 * Adds the Aura navigator's layout actions to a common navigator's action bars, and only when the
 * navigator is an AuraCommonNavigator.
 */
package mega.ui.actions;

import mega.ui.views.AuraCommonNavigator;

import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.IMemento;
import org.eclipse.ui.navigator.CommonActionProvider;
import org.eclipse.ui.navigator.CommonNavigator;
import org.eclipse.ui.navigator.CommonViewer;
import org.eclipse.ui.navigator.ICommonActionExtensionSite;

public class AuraActionProvider extends CommonActionProvider {

	private AuraNavigatorActionGroup fLayoutActionGroup;

	public AuraActionProvider() {
	}

	@Override
	public void init(ICommonActionExtensionSite site) {
		// In any other viewer or navigator the group stays null, and fillActionBars and dispose
		// then do nothing beyond their defaults.
		StructuredViewer structuredViewer = site.getStructuredViewer();
		if (structuredViewer instanceof CommonViewer) {
			CommonViewer viewer = (CommonViewer) structuredViewer;
			CommonNavigator commonNavigator = viewer.getCommonNavigator();
			if (commonNavigator instanceof AuraCommonNavigator) {
				fLayoutActionGroup = new AuraNavigatorActionGroup((AuraCommonNavigator) commonNavigator);
			}
		}
	}

	@Override
	public void fillContextMenu(IMenuManager menu) {
		super.fillContextMenu(menu);
	}

	@Override
	public void fillActionBars(IActionBars actionBars) {
		// The group guards itself, so calling this again does not add its actions twice.
		super.fillActionBars(actionBars);
		if (fLayoutActionGroup != null)
			fLayoutActionGroup.fillActionBars(actionBars);
	}

	@Override
	public void dispose() {
		// The group is disposed before the superclass so that its actions are released while the
		// provider is still live.
		if (fLayoutActionGroup != null)
			fLayoutActionGroup.dispose();
		super.dispose();
	}

	@Override
	public void restoreState(IMemento memento) {
		super.restoreState(memento);
	}

	@Override
	public void saveState(IMemento memento) {
		super.saveState(memento);
	}

}
