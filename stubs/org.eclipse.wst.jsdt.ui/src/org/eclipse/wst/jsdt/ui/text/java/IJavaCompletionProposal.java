/*
 * Stand-in for JSDT's IJavaCompletionProposal (JSDT is served by no registry): only the members
 * mega.lightning uses.
 */
package org.eclipse.wst.jsdt.ui.text.java;

import org.eclipse.jface.text.contentassist.ICompletionProposal;

/**
 * A proposal with a relevance; proposals of higher relevance are listed first.
 */
public interface IJavaCompletionProposal extends ICompletionProposal {

	int getRelevance();
}
