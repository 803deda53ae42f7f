/*
 * Sets up the JavaScript editor's viewer. Content assist goes to a Tern processor that asks for
 * the editor's file on every request, and quick assists go to a processor built around the editor;
 * both popups render the proposals' extra info as HTML. The quick outline presenter is built on
 * the first showOutline call, installed on that call's viewer and reused afterwards.
 */
package mega.ui.editors.javascript;

import mega.ui.editors.js.completions.TernContentAssistProcessor;

import org.eclipse.core.resources.IFile;
import org.eclipse.jface.text.DefaultInformationControl;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IInformationControlCreator;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.ITextViewer;
import org.eclipse.jface.text.Region;
import org.eclipse.jface.text.contentassist.ContentAssistant;
import org.eclipse.jface.text.contentassist.IContentAssistant;
import org.eclipse.jface.text.information.IInformationProvider;
import org.eclipse.jface.text.information.IInformationProviderExtension;
import org.eclipse.jface.text.information.InformationPresenter;
import org.eclipse.jface.text.quickassist.IQuickAssistAssistant;
import org.eclipse.jface.text.quickassist.QuickAssistAssistant;
import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.ui.editors.text.EditorsUI;
import org.eclipse.ui.editors.text.TextSourceViewerConfiguration;

/**
 * Content assist from Tern, quick assists from the JSDT quick-assist processors and the quick
 * outline of a {@link JavascriptEditor}.
 */
public class JavascriptSourceViewerConfiguration extends TextSourceViewerConfiguration {

	/** Shows the additional info of proposals, which may be HTML (the quick assists' is). */
	private static final IInformationControlCreator HTML_INFO = shell -> new DefaultInformationControl(shell, true);

	/**
	 * The source of the current file and title for completions, quick assists and the outline.
	 */
	private final JavascriptEditor editor;
	/**
	 * Null until the first showOutline call, which creates and installs it; every later call
	 * reuses it.
	 */
	private InformationPresenter outline;

	public JavascriptSourceViewerConfiguration(JavascriptEditor editor) {
		// The shared editors preference store gives the base class the standard text editor
		// settings.
		super(EditorsUI.getPreferenceStore());
		this.editor = editor;
	}

	@Override
	public IContentAssistant getContentAssistant(ISourceViewer sourceViewer) {
		ContentAssistant assistant = new ContentAssistant();
		// A method reference rather than a file, so each request reads the editor's current file,
		// which may be null for an untitled editor.
		assistant.setContentAssistProcessor(new TernContentAssistProcessor(editor::getFile), IDocument.DEFAULT_CONTENT_TYPE);
		assistant.enableAutoActivation(true);
		// The popup opens 300 ms after an activation character, which the processor defines as
		// '.'.
		assistant.setAutoActivationDelay(300);
		assistant.setInformationControlCreator(HTML_INFO);
		return assistant;
	}

	@Override
	public IQuickAssistAssistant getQuickAssistAssistant(ISourceViewer sourceViewer) {
		QuickAssistAssistant assistant = new QuickAssistAssistant();
		assistant.setQuickAssistProcessor(new JavascriptQuickAssistProcessor(editor));
		assistant.setInformationControlCreator(HTML_INFO);
		return assistant;
	}

	/**
	 * Shows the control of {@link JavascriptEditor#internalCreateInformationControl} at the caret.
	 */
	void showOutline(ISourceViewer viewer) {
		if (outline == null) {
			// The file and name are captured once for the presenter's lifetime; without a file,
			// the editor title serves as the name.
			final IFile file = editor.getFile();
			final String fileName = file != null ? file.getName() : editor.getTitle();
			IInformationControlCreator creator = shell -> editor.internalCreateInformationControl(viewer,
					JavascriptEditor.QUICK_OUTLINE_COMMAND, shell, file, fileName);
			outline = new InformationPresenter(creator);
			outline.setInformationProvider(new OutlineInput(), IDocument.DEFAULT_CONTENT_TYPE);
			// The control is at least 50 characters wide and 20 lines high, with no maximum size.
			outline.setSizeConstraints(50, 20, true, false);
			// Must be installed before showInformation, which works only on an installed
			// presenter.
			outline.install(viewer);
		}
		outline.showInformation();
	}

	/** The outline's input: the edited file at the caret. */
	private class OutlineInput implements IInformationProvider, IInformationProviderExtension {
		@Override
		public IRegion getSubject(ITextViewer textViewer, int offset) {
			// A zero-length region at the caret places the control there, whatever text is around
			// it.
			return new Region(offset, 0);
		}

		@Override
		public String getInformation(ITextViewer textViewer, IRegion subject) {
			return editor.getTitle();
		}

		@Override
		public Object getInformation2(ITextViewer textViewer, IRegion subject) {
			IFile file = editor.getFile();
			// The presenter uses this extension value as the control's input: the file, or the
			// title when the editor has no file.
			return file != null ? file : editor.getTitle();
		}
	}
}
