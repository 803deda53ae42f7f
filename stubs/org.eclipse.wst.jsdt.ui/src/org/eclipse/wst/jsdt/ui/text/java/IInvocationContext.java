/*
 * Stand-in for JSDT's IInvocationContext (JSDT is served by no registry): only the members
 * mega.lightning uses.
 */
package org.eclipse.wst.jsdt.ui.text.java;

import org.eclipse.wst.jsdt.core.IJavaScriptUnit;

/**
 * Where a quick assist was invoked: the file and the selection in it.
 */
public interface IInvocationContext {

	IJavaScriptUnit getCompilationUnit();

	int getSelectionOffset();

	int getSelectionLength();
}
