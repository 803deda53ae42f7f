package mega.ui.editors;

/**
 * Provides a way to invoke content assist on this editor.
 */
public interface IContentAssistRunner {
	/**
	 * Opens the content assist proposals in the implementing editor.
	 */
	void runContentAssist();
}
