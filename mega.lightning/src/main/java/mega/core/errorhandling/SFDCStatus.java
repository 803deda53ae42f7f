/*
 * Builds error, warning and info statuses tagged with the plug-in id and writes them to the
 * platform log of the plug-in's bundle, with every logging variant going through log(IStatus).
 */
package mega.core.errorhandling;

import mega.Activator;

import org.eclipse.core.runtime.ILog;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;

/**
 * Statuses of this plug-in and their logging to the platform log.
 */
public final class SFDCStatus {

	/**
	 * Private, so the class is used only through its static methods.
	 */
	private SFDCStatus() {
	}

	public static IStatus newError(String message, Throwable t) {
		return new Status(IStatus.ERROR, Activator.PLUGIN_ID, message, t);
	}

	public static IStatus newWarning(String message, Throwable t) {
		return new Status(IStatus.WARNING, Activator.PLUGIN_ID, message, t);
	}

	public static void log(IStatus status) {
		ILog log = Platform.getLog(Platform.getBundle(Activator.PLUGIN_ID));
		log.log(status);
	}

	public static void log(Throwable t) {
		// String.valueOf turns a null exception message into the text "null", so the status still
		// gets a message.
		log(newError(String.valueOf(t.getMessage()), t));
	}

	public static void log(String message, Throwable t) {
		log(newError(message, t));
	}

	public static void warn(String message, Throwable t) {
		log(newWarning(message, t));
	}

	public static void info(String message) {
		log(new Status(IStatus.INFO, Activator.PLUGIN_ID, message));
	}
}
