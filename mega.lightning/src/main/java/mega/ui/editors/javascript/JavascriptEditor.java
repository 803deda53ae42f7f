package mega.ui.editors.javascript;

import org.eclipse.core.resources.IFile;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.text.IInformationControl;
import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.editors.text.TextEditor;
import org.eclipse.ui.texteditor.ITextEditorActionDefinitionIds;
import org.eclipse.ui.texteditor.TextOperationAction;

/**
 * Text editor of JavaScript files and of the JS tabs of the bundle editor: Tern completions
 * (Ctrl+Space), the quick assists of org.eclipse.wst.jsdt.ui.quickAssistProcessors (Ctrl+1) and
 * the quick outline (Ctrl+O) given by {@link #internalCreateInformationControl}.
 */
public class JavascriptEditor extends TextEditor {
	/** The command of the quick outline, bound to Ctrl+O in {@link #EDITOR_SCOPE}. */
	public static final String QUICK_OUTLINE_COMMAND = "mega.js.quickOutline";
	/** The key binding context of this editor. */
	public static final String EDITOR_SCOPE = "mega.jsEditorScope";

	public JavascriptEditor() {
		setSourceViewerConfiguration(new JavascriptSourceViewerConfiguration(this));
	}

	@Override
	protected void initializeKeyBindingScopes() {
		setKeyBindingScopes(new String[] { EDITOR_SCOPE });
	}

	@Override
	protected void createActions() {
		super.createActions();
		TextOperationAction assist = new TextOperationAction(JavascriptMessages.BUNDLE, "ContentAssistProposal.", this,
				ISourceViewer.CONTENTASSIST_PROPOSALS);
		assist.setActionDefinitionId(ITextEditorActionDefinitionIds.CONTENT_ASSIST_PROPOSALS);
		setAction("ContentAssistProposal", assist);

		Action outline = new Action("Quick Outline") {
			@Override
			public void run() {
				ISourceViewer viewer = getSourceViewer();
				if (viewer != null) {
					((JavascriptSourceViewerConfiguration) getSourceViewerConfiguration()).showOutline(viewer);
				}
			}
		};
		outline.setActionDefinitionId(QUICK_OUTLINE_COMMAND);
		setAction("QuickOutline", outline);
	}

	/**
	 * The control of the quick outline (Ctrl+O), or null for none. The bundle editor gives its own.
	 */
	protected IInformationControl internalCreateInformationControl(ISourceViewer sourceViewer, String commandId,
			Shell parent, IFile currentFile, String fileName) {
		return null;
	}

	/**
	 * True when the editor is a tab of the bundle editor.
	 */
	public boolean isInMultipageContext() {
		return false;
	}

	/**
	 * The file being edited, or null.
	 */
	IFile getFile() {
		return getEditorInput() == null ? null : getEditorInput().getAdapter(IFile.class);
	}
}
