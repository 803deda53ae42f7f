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
		String log = Files.exists(Paths.get(Platform.getLogFileLocation().toOSString()))
				? new String(Files.readAllBytes(Paths.get(Platform.getLogFileLocation().toOSString())), "UTF-8")
				: "";
		for (String entry : log.split("!ENTRY ")) {
			String[] head = entry.split(" ");
			assertFalse(head.length > 1 && "4".equals(head[1]) && entry.contains("mega."), entry);
		}
	}
}
