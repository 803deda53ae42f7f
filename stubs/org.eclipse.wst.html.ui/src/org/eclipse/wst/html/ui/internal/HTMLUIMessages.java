/*
 * Stand-in for WST HTML's HTMLUIMessages (org.eclipse.wst.html.ui is served by no registry): only
 * the two hyperlink texts mega.lightning uses.
 */
package org.eclipse.wst.html.ui.internal;

import org.eclipse.osgi.util.NLS;

public class HTMLUIMessages extends NLS {
	private static final String BUNDLE_NAME = "org.eclipse.wst.html.ui.internal.HTMLUIMessages"; //$NON-NLS-1$

	/** {0} attribute name, {1} its value, {2} the line */
	public static String Hyperlink_line;
	/** {0} the node name */
	public static String Open;

	static {
		NLS.initializeMessages(BUNDLE_NAME, HTMLUIMessages.class);
	}
}
