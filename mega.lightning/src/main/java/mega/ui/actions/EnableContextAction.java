/*
 * Toggles whether the navigator is limited to the file in the active editor. When checked it takes
 * that editor's file as the viewer's context; when unchecked it clears the context. The tree is
 * refreshed only if the context really changed.
 */
package mega.ui.actions;

import java.util.Objects;

import mega.ui.images.AuraImages;
import mega.ui.views.AuraCommonNavigator;

import org.eclipse.core.resources.IFile;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.IEditorPart;

public class EnableContextAction extends Action {
	private AuraCommonNavigator commonNavigator;

	public EnableContextAction(AuraCommonNavigator aNavigator) {
		// AS_CHECK_BOX makes the checked state flip on each click before run is called, so run
		// sees the new state.
		super("Enable Context Mode", Action.AS_CHECK_BOX);
		this.commonNavigator = aNavigator;
	}

	@Override
	public void run() {
		boolean showingContext = isChecked();
		boolean contextChanged=false;
		IFile navContext = commonNavigator.getCommonViewer().getContext();
		if (showingContext) {
			IFile context = getContext();
			// Staying in context mode with the same editor file, for example, gives false and
			// skips the refresh.
			contextChanged = !Objects.equals(context, navContext);
			commonNavigator.getCommonViewer().setContext(context);
		} else { 
			// Leaving context mode refreshes only if a context file was set.
			contextChanged = navContext != null;
			commonNavigator.getCommonViewer().setContext(null);
		}
		commonNavigator.setShowingContext(showingContext);
		if (contextChanged) {
			commonNavigator.refreshTree();
		}
	}

	protected IFile getContext() {
		IEditorPart editor = commonNavigator.getViewSite().getPage().getActiveEditor();
		if (editor!=null) {
			// Null when the editor input does not adapt to a file, which leaves context mode on
			// but with no context.
			return editor.getEditorInput().getAdapter(IFile.class);
		}
		return null;
	}

	@Override
	public boolean isEnabled() {
		return true;
	}

	@Override
	public String getId() {
		return "assist.contextMode";
	}

	@Override
	public ImageDescriptor getImageDescriptor() {
		return AuraImages.DESC_CONTEXT_MODE_ICON;
	}

	public void dispose() {
	}

}
