/*
 * Holds bundle, content-type and editor identifiers, and runs a supplied action only when at least
 * one of two named IDE bundles is installed.
 */
package mega.force.integration;

import java.util.function.Supplier;

import org.eclipse.core.runtime.Platform;

public class ForceIDE {
	public static final String COM_SALESFORCE_IDE_CORE = "com.salesforce.ide.core";
	public static final String COM_SALESFORCE_TOOLS_IDE = "com.salesforce.tools.ide.common";
	public static final String APPLICATION_CONTENT_TYPE = "com.salesforce.ide.core.contentType.application";
	public static final String XML_EDITOR = "org.eclipse.wst.xml.ui.internal.tabletree.XMLMultiPageEditorPart";

	public static void executeIfApplicable(Supplier<Void> supplier) {
		if (Platform.getBundle(COM_SALESFORCE_IDE_CORE) != null
				|| Platform.getBundle(COM_SALESFORCE_TOOLS_IDE) != null) {
			// The supplier's result is discarded; it is called only for its side effects.
			supplier.get();
		}
	}
}
