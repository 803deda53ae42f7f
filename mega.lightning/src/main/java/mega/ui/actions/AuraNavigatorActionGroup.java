/*
 * Contributes the context mode toggle and an Expand All action to a navigator view's menu and
 * toolbar, adding them at most once per group. Expand All acts only while context mode is on and
 * the viewer has a context file. enableContextMode sets the toggle and runs it so the navigator
 * switches at once.
 */
package mega.ui.actions;

import mega.ui.images.AuraImages;
import mega.ui.views.AuraCommonNavigator;

import org.eclipse.core.resources.IFile;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.actions.ActionGroup;

public class AuraNavigatorActionGroup extends ActionGroup {

		/**
		 * Set after the first fill so that later calls add no duplicate menu or toolbar items.
		 */
		private boolean hasContributedToViewMenu = false;

		private EnableContextAction enableContextAction;

		private Action expandAll;

		private AuraCommonNavigator commonNavigator;

		public AuraNavigatorActionGroup(AuraCommonNavigator commonNavigator) {
			this.commonNavigator = commonNavigator;
			this.enableContextAction = new EnableContextAction(commonNavigator);
			expandAll = new Action() {
				
				@Override
				public void run() {
					IFile context = commonNavigator.getCommonViewer().getContext();
					// Expands to three levels below the root, and only in context mode with a
					// context file; otherwise the click does nothing though the action stays
					// enabled.
					if (commonNavigator.isShowingContext() && context!=null) {
						commonNavigator.expandToLevel(3);
					}
		
				}
				
				@Override
				public boolean isEnabled() {
					return true;
				}
				
				@Override
				public String getToolTipText() {
					return "Expand all nodes (context mode only)";
				}
				
				@Override
				public String getText() {
					return "Expand All";
				}
				
				@Override
				public String getId() {
					return "mega.navigator.expandAll";
				}
				
				@Override
				public ImageDescriptor getImageDescriptor() {
					return AuraImages.DESC_EXPAND_ALL;
				}
			};

		}

		public void fillActionBars(IActionBars actionBars) {
			if (!hasContributedToViewMenu) {
				IMenuManager viewMenu = actionBars.getMenuManager();
				// The same two actions go into both the view menu and the toolbar.
				IAction[] actions = createActions();
				for (int i = 0; i < actions.length; i++)
					viewMenu.add(actions[i]);
				fillToolBar(actionBars.getToolBarManager());
				hasContributedToViewMenu = true;
			}
		}
		
		protected void fillToolBar(IToolBarManager toolBar) {
			if (enableContextAction != null)
				toolBar.add(enableContextAction);
			if (expandAll != null)
				toolBar.add(expandAll);
			updateActionBars();
		}

		private IAction[] createActions() {
			return new IAction[] { enableContextAction, expandAll};

		}

		public void dispose() {
			enableContextAction.dispose();
			super.dispose();
		}

		public void enableContextMode() {
			// The state must be checked before run, because run reads the checked state to decide
			// which way to switch.
			enableContextAction.setChecked(true);
			enableContextAction.run();
		}

		public boolean isContextMode() {
			return enableContextAction.isChecked();
		}
	}
