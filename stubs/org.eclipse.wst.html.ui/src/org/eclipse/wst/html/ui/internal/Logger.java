/*
 * Stand-in for WST HTML's Logger (org.eclipse.wst.html.ui is served by no registry): only
 * logException, writing to this bundle's log.
 */
package org.eclipse.wst.html.ui.internal;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;

public class Logger {
	private static final String PLUGIN_ID = "org.eclipse.wst.html.ui"; //$NON-NLS-1$

	public static void logException(Throwable exception) {
		Platform.getLog(Platform.getBundle(PLUGIN_ID)).log(new Status(IStatus.ERROR, PLUGIN_ID, IStatus.OK, String.valueOf(exception.getMessage()), exception));
	}
}
