package mega.tests;

import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.eclipse.core.runtime.Platform;
import org.eclipse.ui.PlatformUI;
import org.junit.jupiter.api.Test;
import org.osgi.framework.Bundle;

public class BundleStartTest {

	@Test
	public void bundleResolvesInTheWorkbench() throws Exception {
		assertTrue(PlatformUI.isWorkbenchRunning());
		Bundle bundle = Platform.getBundle("mega.lightning");
		assertNotEquals(Bundle.INSTALLED, bundle.getState());
	}
}
