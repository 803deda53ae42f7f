/*
 * Stand-in for JSDT's IQuickAssistProcessor (JSDT is served by no registry): the interface of the
 * classes registered under org.eclipse.wst.jsdt.ui.quickAssistProcessors.
 */
package org.eclipse.wst.jsdt.ui.text.java;

import org.eclipse.core.runtime.CoreException;

/**
 * Offers quick assists (Ctrl+1) for a location in a JavaScript file.
 */
public interface IQuickAssistProcessor {

	boolean hasAssists(IInvocationContext context) throws CoreException;

	IJavaCompletionProposal[] getAssists(IInvocationContext context, IProblemLocation[] locations) throws CoreException;
}
