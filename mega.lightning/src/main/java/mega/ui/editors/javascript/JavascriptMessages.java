/*
 * Gives the content assist action its label, tooltip and description, under keys with the
 * "ContentAssistProposal." prefix that the editor passes to TextOperationAction.
 */
package mega.ui.editors.javascript;

import java.util.ListResourceBundle;
import java.util.ResourceBundle;

/**
 * Labels of the JavaScript editor's actions.
 */
final class JavascriptMessages extends ListResourceBundle {
	/**
	 * One shared bundle, handed to the action when the editor creates it.
	 */
	static final ResourceBundle BUNDLE = new JavascriptMessages();

	@Override
	protected Object[][] getContents() {
		return new Object[][] {
			{ "ContentAssistProposal.label", "Content Assist" },
			{ "ContentAssistProposal.tooltip", "Content Assist" },
			{ "ContentAssistProposal.description", "Content Assist" },
		};
	}
}
