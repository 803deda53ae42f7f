/*
 * Shows one checkbox for the indexer preference, filled from its current value. Restore Defaults
 * resets only the box from the store's default, and nothing is stored until OK. On OK, a changed
 * value is stored and a background job rebuilds the index or empties it. An unchanged value starts
 * no job.
 */
package mega.ui.preferences;

import mega.Activator;
import mega.AuraPreferences;
import mega.core.index.AuraJob;
import mega.core.index.AuraWorkspace;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

/**
 * The Lightning preference page (id AuraPreferences.ID_LIGHTNING_PREF_PAGE): turns the indexer on,
 * which indexes the Lightning projects, or off, which empties the index.
 */
public class LightningPreferencePage extends PreferencePage implements IWorkbenchPreferencePage {
	/**
	 * Created in createContents; performDefaults and performOk rely on it existing.
	 */
	private Button indexer;

	@Override
	public void init(IWorkbench workbench) {
		setDescription("Lightning component tools");
	}

	@Override
	protected Control createContents(Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);
		composite.setLayout(new GridLayout());
		indexer = new Button(composite, SWT.CHECK);
		indexer.setText("Enable the Lightning indexer");
		indexer.setSelection(AuraPreferences.isIndexerEnabled());
		return composite;
	}

	@Override
	protected void performDefaults() {
		// Only the box changes here; performOk stores the value.
		indexer.setSelection(getPreferenceStore().getDefaultBoolean(AuraPreferences.PREF_INDEXER_ENABLED));
		super.performDefaults();
	}

	@Override
	public boolean performOk() {
		boolean enabled = indexer.getSelection();
		// Comparing with the stored value stops a second OK with no change from scheduling another
		// rebuild.
		if (enabled != AuraPreferences.isIndexerEnabled()) {
			AuraPreferences.setIndexerEnabled(enabled);
			// The job captures enabled and runs off the UI thread, so the page does not wait for
			// indexing.
			new AuraJob(enabled ? "Indexing Aura Components" : "Disabling the Lightning indexer") {
				@Override
				protected IStatus run(IProgressMonitor monitor) {
					if (enabled) {
						AuraWorkspace.get().requestRebuild();
					} else {
						AuraWorkspace.get().disableIndexer();
					}
					return Status.OK_STATUS;
				}
			}.schedule();
		}
		// Returns true at once, so the page closes while the job is still running.
		return true;
	}

	@Override
	protected IPreferenceStore doGetPreferenceStore() {
		// The plugin's store, whose default value performDefaults reads.
		return Activator.getDefault().getPreferenceStore();
	}
}
