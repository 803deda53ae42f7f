package mega.ui.quickAssist;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.wst.jsdt.ui.text.java.IInvocationContext;
import org.eclipse.wst.jsdt.ui.text.java.IJavaCompletionProposal;
import org.eclipse.wst.jsdt.ui.text.java.IProblemLocation;
import org.eclipse.wst.jsdt.ui.text.java.IQuickAssistProcessor;

public class MegaQuickAssist implements IQuickAssistProcessor {

	@Override
	public boolean hasAssists(IInvocationContext context) throws CoreException {
		return true;
	}

	@Override
	public IJavaCompletionProposal[] getAssists(IInvocationContext context, IProblemLocation[] locations)
			throws CoreException {
		String path = context.getCompilationUnit().getDisplayName();
		// Only the name suffix decides the form: fooController.js gets the cmp, evt, helper stub
		// and fooHelper.js gets the cmp-only one.
		if (path != null && path.endsWith("Controller.js")) {
			// The selection offset is passed on as the point where the proposal starts searching
			// for the end of the object.
			IJavaCompletionProposal[] retVal = {new MegaFunctionCompletionProposal(true,
					context.getSelectionOffset(), context.getSelectionLength())};
			return retVal;
		}
		IJavaCompletionProposal[] retVal = {new MegaFunctionCompletionProposal(false,
				context.getSelectionOffset(), context.getSelectionLength())};
		return retVal;
	}

}
