/*
 * Edits markup pages and, when created with an enclosing AuraMultipageEditor, swaps
 * StructuredTextEditor's quick outline for a popup with the Aura outline. It reaches the parent's
 * private outline handler field by reflection: createActions captures the handler and clears it,
 * and createPartControl then installs a presenter that uses the Aura outline popup, passes it to
 * the handler's configure method and puts the handler back. It also keeps the content assist
 * action for runContentAssist and sends navigation marks to the enclosing editor. Made with the
 * no-argument constructor, it behaves like a plain StructuredTextEditor.
 */
package mega.ui.editors;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import mega.ui.dialogs.AuraQuickOutlinePopupDialog;
import mega.ui.outline.AuraQuickOutline;

import org.eclipse.core.resources.IFile;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.text.AbstractInformationControlManager;
import org.eclipse.jface.text.IInformationControl;
import org.eclipse.jface.text.IInformationControlCreator;
import org.eclipse.jface.text.information.IInformationPresenter;
import org.eclipse.jface.text.information.InformationPresenter;
import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.jface.text.source.SourceViewerConfiguration;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.texteditor.ITextEditorActionConstants;
import org.eclipse.wst.sse.ui.StructuredTextEditor;
import org.eclipse.wst.sse.ui.internal.text.SourceInfoProvider;

@SuppressWarnings("restriction")
public class AuraStructuredTextEditor extends StructuredTextEditor implements IContentAssistRunner {
	/**
	 * Name of the private handler field in StructuredTextEditor that both reflective accessors
	 * read and write.
	 */
	private static final String F_OUTLINE_HANDLER = "fOutlineHandler";
	/**
	 * Null when made with the no-argument constructor; each Aura-specific step checks for that.
	 */
	private AuraMultipageEditor auraEditor;

	public AuraStructuredTextEditor() {
		super();
	}
	public AuraStructuredTextEditor(AuraMultipageEditor auraEditor) {
		this();
		this.auraEditor = auraEditor;
	}

	private Object quickOutlineHandler = null;
	private IAction contentAssistAction;
	
	@Override
	public void createPartControl(Composite parent) {
		super.createPartControl(parent);
		setupQuickOutlineHandler();
	}

	private void setupQuickOutlineHandler() {
		// quickOutlineHandler was captured, and cleared for an enclosing editor, in createActions,
		// which runs during super.createPartControl. It stays null if StructuredTextEditor had no
		// handler.
		if (quickOutlineHandler != null) {
			IInformationPresenter presenter = configureOutlinePresenter(getSourceViewer(), getSourceViewerConfiguration());
			if (presenter != null) {
				presenter.install(getSourceViewer());
				try {
					// getDeclaredMethod finds configure only if the handler's own class declares
					// it; any failure is printed and the handler is still put back.
					Method method = quickOutlineHandler.getClass().getDeclaredMethod("configure", IInformationPresenter.class);
					method.invoke(quickOutlineHandler, presenter);
				} catch (Exception e) {
					e.printStackTrace();
				}
				// The handler is put back only after a presenter has been installed. Without an
				// enclosing editor, it was never cleared.
				setQuickOutlineHandler(quickOutlineHandler);
			}
		}
	}

	/**
	 * Returns null without an enclosing editor, and setupQuickOutlineHandler then skips install.
	 */
	private IInformationPresenter configureOutlinePresenter(ISourceViewer sourceViewer, SourceViewerConfiguration config) {
		InformationPresenter presenter = null;
		if (auraEditor != null) {
			presenter= new InformationPresenter(getOutlinePresenterControlCreator());
			presenter.setDocumentPartitioning(config.getConfiguredDocumentPartitioning(sourceViewer));
			presenter.setAnchor(AbstractInformationControlManager.ANCHOR_GLOBAL);

			SourceInfoProvider provider = new SourceInfoProvider(this);
			String[] contentTypes= config.getConfiguredContentTypes(sourceViewer);
			// The same SourceInfoProvider serves every content type the configuration reports, so
			// the outline opens from any partition.
			for (int i= 0; i < contentTypes.length; i++)
				presenter.setInformationProvider(provider, contentTypes[i]);

			// In JFace terms the popup is 50 characters wide and 20 lines high, enforced as a
			// minimum size but not as a maximum.
			presenter.setSizeConstraints(50, 20, true, false);
			return presenter;
		}
		return presenter;
	}

	private IInformationControlCreator getOutlinePresenterControlCreator() {
		return new IInformationControlCreator() {
			/*
			 * @see
			 * org.eclipse.jface.text.IInformationControlCreator#createInformationControl
			 * (org.eclipse.swt.widgets.Shell)
			 */
			public IInformationControl createInformationControl(Shell parent) {
				int shellStyle = SWT.RESIZE;
				// Uses the file that the enclosing editor's input adapts to, and that file's name,
				// for the popup.
				IFile file = auraEditor.getEditorInput().getAdapter(IFile.class);
				return new AuraQuickOutlinePopupDialog
						(parent, shellStyle, file, file.getName(), new AuraQuickOutline());
			}
		};
	}

	@Override
	protected void markInNavigationHistory() {
		// Marks the enclosing editor, so back and forward return to the multi-page editor rather
		// than to this inner page.
		if (auraEditor != null) {
			getSite().getPage().getNavigationHistory().markLocation(
					auraEditor);
		} else {
			super.markInNavigationHistory();
		}
	}

	@Override
	protected void createActions() {
		super.createActions();
		// Kept so runContentAssist can run it later when the enclosing editor forwards the
		// request.
		this.contentAssistAction = getAction(ITextEditorActionConstants.CONTENT_ASSIST);
		quickOutlineHandler = getQuickOutlineHandler();
		// Without an enclosing editor, StructuredTextEditor configures its own handler.
		if (auraEditor != null) {
			setQuickOutlineHandler(null);
		}
	}

	/**
	 * Sets the quick outline handler of StructuredTextEditor by reflection.
	 * The handler is cleared after the actions are created so that it does not
	 * open together with the custom outline presenter, and is put back once
	 * that presenter has been installed.
	 */
	private void setQuickOutlineHandler(Object value) {
		try {
			Field declaredField = StructuredTextEditor.class.getDeclaredField(F_OUTLINE_HANDLER);
			declaredField.setAccessible(true);
			declaredField.set(this, value);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns null and prints the stack trace when the field cannot be read.
	 */
	private Object getQuickOutlineHandler() {
		try {
			Field declaredField = StructuredTextEditor.class.getDeclaredField(F_OUTLINE_HANDLER);
			declaredField.setAccessible(true);
			return declaredField.get(this);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	@Override
	public void runContentAssist() {
		if (contentAssistAction!=null) {
			contentAssistAction.run();
		}
		
	}


}
