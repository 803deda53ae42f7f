package mega.ui.editors.assist;

import mega.ui.editors.IContentAssistRunner;

import org.eclipse.jface.text.contentassist.ContentAssistEvent;
import org.eclipse.jface.text.contentassist.ICompletionListener;
import org.eclipse.jface.text.contentassist.ICompletionListenerExtension;
import org.eclipse.jface.text.contentassist.ICompletionListenerExtension2;
import org.eclipse.jface.text.contentassist.ICompletionProposal;
import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.PlatformUI;

/**
 * LightningCompletionListner
 *
 * This class is used to track when an AuraNamespaceProposal has been applied, and then, so long
 * as the editor we are in implements {@link IContentAssistRunner}, we can reopen content assist at
 * that position.
 *
 */
public class LightningCompletionListner implements ICompletionListener, ICompletionListenerExtension, ICompletionListenerExtension2 {
	private ISourceViewer sourceViewer;

	public LightningCompletionListner(ISourceViewer sourceViewer) {
		this.sourceViewer = sourceViewer;
	}

	@Override
	public void assistSessionRestarted(ContentAssistEvent event) { }

	/**
	 * Reopening content assist after a namespace is chosen brings up that namespace's tag
	 * proposals straight away.
	 */
	@Override
	public void applied(ICompletionProposal proposal) {
		if (proposal instanceof AuraNamespaceProposal) {
			// Any failure is ignored, including when there is no active window, page or editor.
			// The namespace text has already been inserted either way.
			try {
				IEditorPart activeEditor = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().getActiveEditor();
				if (activeEditor != null && activeEditor instanceof IContentAssistRunner) {
					IContentAssistRunner runner = (IContentAssistRunner) activeEditor;
					runner.runContentAssist();
				}
			} catch (Exception e) {}
		}
	}

	@Override
	public void assistSessionStarted(ContentAssistEvent event) { }

	@Override
	public void assistSessionEnded(ContentAssistEvent event) { }

	@Override
	public void selectionChanged(ICompletionProposal proposal, boolean smartToggle) { }
}
