/*
 * Registers a default of true for the indexer-enabled key in the plug-in's preference store. The
 * work is handed to ForceIDE.executeIfApplicable as a callback that returns null.
 */
package mega.ui.preferences;

import mega.Activator;
import mega.force.integration.ForceIDE;

import org.eclipse.core.runtime.preferences.AbstractPreferenceInitializer;
import org.eclipse.jface.preference.IPreferenceStore;

/**
 * Class used to initialize default preference values.
 */
public class LightningPreferenceInitializer extends AbstractPreferenceInitializer {

	/* (non-Javadoc)
	 * @see org.eclipse.core.runtime.preferences.AbstractPreferenceInitializer#initializeDefaultPreferences()
	 */
	public void initializeDefaultPreferences() {
		ForceIDE.executeIfApplicable(() -> {
			IPreferenceStore store = Activator.getDefault().getPreferenceStore();
			store.setDefault("mega.indexer.enabled", true);
			return null;
		});
	}

}
