/*
 * Bridges Ctrl+1 from the text framework to JSDT quick assist processors.
 * computeQuickAssistProposals wraps the caret offset and length and a unit named after the edited
 * file into an invocation context, then assists instantiates each registered processor, gathers
 * what they offer, and sorts it. No state is kept between calls; processors are created afresh on
 * each invocation.
 */
package mega.ui.editors.javascript;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.ILog;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.text.contentassist.ICompletionProposal;
import org.eclipse.jface.text.quickassist.IQuickAssistInvocationContext;
import org.eclipse.jface.text.quickassist.IQuickAssistProcessor;
import org.eclipse.jface.text.source.Annotation;
import org.eclipse.wst.jsdt.core.IJavaScriptUnit;
import org.eclipse.wst.jsdt.ui.text.java.IInvocationContext;
import org.eclipse.wst.jsdt.ui.text.java.IJavaCompletionProposal;
import org.eclipse.wst.jsdt.ui.text.java.IProblemLocation;
import org.osgi.framework.FrameworkUtil;

/**
 * Ctrl+1 in a {@link JavascriptEditor}: the proposals of every processor registered under
 * org.eclipse.wst.jsdt.ui.quickAssistProcessors, most relevant first.
 */
public class JavascriptQuickAssistProcessor implements IQuickAssistProcessor {
	public static final String EXTENSION_POINT = "org.eclipse.wst.jsdt.ui.quickAssistProcessors";

	private final JavascriptEditor editor;

	public JavascriptQuickAssistProcessor(JavascriptEditor editor) {
		this.editor = editor;
	}

	@Override
	public ICompletionProposal[] computeQuickAssistProposals(IQuickAssistInvocationContext context) {
		// The unit is a lambda, so it reports only the file's name, or the editor title when the
		// input adapts to no file.
		final IJavaScriptUnit unit = () -> editor.getFile() != null ? editor.getFile().getName() : editor.getTitle();
		final IInvocationContext invocation = new IInvocationContext() {
			@Override
			public IJavaScriptUnit getCompilationUnit() {
				return unit;
			}

			@Override
			public int getSelectionOffset() {
				return context.getOffset();
			}

			@Override
			public int getSelectionLength() {
				// A negative length from the context is clamped to 0.
				return Math.max(0, context.getLength());
			}
		};
		return assists(invocation).toArray(new ICompletionProposal[0]);
	}

	/**
	 * The proposals of the registered processors for this context, most relevant first.
	 */
	public static List<IJavaCompletionProposal> assists(IInvocationContext invocation) {
		List<IJavaCompletionProposal> proposals = new ArrayList<>();
		for (IConfigurationElement e : Platform.getExtensionRegistry().getConfigurationElementsFor(EXTENSION_POINT)) {
			try {
				// createExecutableExtension builds a new processor instance from the "class"
				// attribute each time.
				org.eclipse.wst.jsdt.ui.text.java.IQuickAssistProcessor p =
						(org.eclipse.wst.jsdt.ui.text.java.IQuickAssistProcessor) e.createExecutableExtension("class");
				if (p.hasAssists(invocation)) {
					// No problem locations are passed, so only assists are asked for, not fixes of
					// problems.
					IJavaCompletionProposal[] found = p.getAssists(invocation, new IProblemLocation[0]);
					if (found != null) {
						for (IJavaCompletionProposal f : found) {
							proposals.add(f);
						}
					}
				}
			} catch (CoreException | RuntimeException ex) {
				// A processor that fails to load or throws is logged and skipped, so the others
				// still contribute.
				ILog log = Platform.getLog(FrameworkUtil.getBundle(JavascriptQuickAssistProcessor.class));
				log.error("Quick assist processor " + e.getAttribute("id") + " failed", ex);
			}
		}
		// Descending relevance; the sort is stable, so relevances 5, 10, 5 become 10, 5, 5 with
		// the two 5s in registry order.
		proposals.sort(Comparator.comparingInt(IJavaCompletionProposal::getRelevance).reversed());
		return proposals;
	}

	@Override
	public String getErrorMessage() {
		return null;
	}

	@Override
	public boolean canFix(Annotation annotation) {
		return false;
	}

	@Override
	public boolean canAssist(IQuickAssistInvocationContext invocationContext) {
		// Always true: whether there is anything to offer is left to each processor's hasAssists.
		return true;
	}
}
