/*
 * Starts the plugin bundle inside the running workbench and asks AuraWorkspace for its instance.
 * It then reads the platform log and fails if any error entry names the plugin.
 */
package mega.tests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.eclipse.core.runtime.Platform;
import org.eclipse.ui.PlatformUI;
import org.junit.jupiter.api.Test;
import org.osgi.framework.Bundle;

import mega.Activator;
import mega.core.index.AuraWorkspace;

public class BundleStartTest {

	@Test
	public void bundleStartsInTheWorkbenchWithoutErrors() throws Exception {
		assertTrue(PlatformUI.isWorkbenchRunning());
		Bundle bundle = Platform.getBundle(Activator.PLUGIN_ID);
		bundle.start();
		assertEquals(Bundle.ACTIVE, bundle.getState());
		// the index component is bound by declarative services
		AuraWorkspace.get();
		// When no log file exists the text is empty. The split then yields one empty entry whose
		// head has a single token, so the loop passes.
		String log = Files.exists(Paths.get(Platform.getLogFileLocation().toOSString()))
				? new String(Files.readAllBytes(Paths.get(Platform.getLogFileLocation().toOSString())), "UTF-8")
				: "";
		for (String entry : log.split("!ENTRY ")) {
			String[] lines = entry.split("\n");
			String head = lines[0] + (lines.length > 1 ? lines[1] : "");
			// The second space-separated token of an entry head is its severity, as in "mega 4 0
			// ...". The value 4 is IStatus.ERROR, so only error entries that mention the plugin id
			// fail, with the whole entry as the message.
			assertFalse(head.split(" ").length > 1 && "4".equals(head.split(" ")[1]) && head.contains(Activator.PLUGIN_ID), entry);
		}
	}
}
