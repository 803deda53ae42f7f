/*
 * Reads and writes the indexer on/off switch in this plugin's preference store, reached through
 * the shared Activator instance, so these methods work only while the plugin is started.
 */
package mega;

import java.io.IOException;

import org.eclipse.jface.preference.IPersistentPreferenceStore;

/**
 * Constant definitions for plug-in preferences
 */
public class AuraPreferences {
	public static final String PREF_INDEXER_ENABLED = "mega.indexer.enabled";
	public static final String ID_LIGHTNING_PREF_PAGE = "mega.lightning";

	/**
	 * The boolean is stored as text; parseBoolean gives true only for "true" in any case, so an
	 * absent key reads as disabled.
	 */
	public static boolean isIndexerEnabled() {
		return Boolean.parseBoolean(
				Activator.getDefault().getPreferenceStore().getString(PREF_INDEXER_ENABLED));
	}

	public static void setIndexerEnabled(boolean bool) {
		// The new value goes into the store first, then save() writes it out at once; a failed
		// write is rethrown unchecked, after the in-memory value has already changed.
		Activator.getDefault().getPreferenceStore().setValue(PREF_INDEXER_ENABLED, bool);
		try {			
			IPersistentPreferenceStore store = (IPersistentPreferenceStore) Activator
					.getDefault()
					.getPreferenceStore();
			store.save();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}
}
