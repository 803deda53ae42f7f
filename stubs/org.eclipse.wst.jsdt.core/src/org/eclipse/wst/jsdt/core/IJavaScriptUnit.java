/*
 * Stand-in for JSDT's IJavaScriptUnit (JSDT is served by no registry): only the member that
 * mega.lightning's quick assist calls.
 */
package org.eclipse.wst.jsdt.core;

/**
 * A JavaScript source file as seen by quick-assist processors.
 */
public interface IJavaScriptUnit {

	/**
	 * @return the name of the file, e.g. "helloController.js"
	 */
	String getDisplayName();
}
