/*
 * Builds an SWT link that shows a message telling the user the indexer is off. Clicking an anchor
 * in the text first runs an optional callback. It then opens the Eclipse preference dialog on the
 * "mega.lightning" page.
 */
package mega.ui.widgets;

import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Link;
import org.eclipse.ui.dialogs.PreferencesUtil;

public class EnableLightningIndexerLink {
	/**
	 * Only the anchor part is clickable, and the listener never reads its href, so any anchor
	 * target behaves the same.
	 */
	public static final String TEXT = "MEGA Lightning indexer is currently disabled. "
			+ "All MEGA Lightning features require the indexer in order to work "
			+ "(things like explorer/outline view/content-assist/etc). "
			+ "<a href=\"mega://prefs\">Click here to enable</a> "
			+ "the indexer in your eclipse preferences.";

	public static Link create(Composite parent){
		return create(parent,TEXT, null);
	}

	public static Link create(Composite parent, String msg, Runnable callback){
		Link l=new Link(parent,SWT.WRAP);
		GridDataFactory.defaultsFor(l).applyTo(l);
		// Replaces the factory's layout data set just above, so the text fills the width and
		// wraps.
		GridData enabledGD=new GridData(SWT.FILL,SWT.TOP,true,false,1,1);
		l.setLayoutData(enabledGD);

		l.setText(msg);
		l.addSelectionListener(new SelectionAdapter(){
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Runs before the dialog opens, so it always precedes any preference change.
				if(callback!=null)callback.run();
				// The one-element id array limits the dialog's page tree to this single page.
				PreferenceDialog dialog = PreferencesUtil.createPreferenceDialogOn(
						e.display.getActiveShell(), "mega.lightning", new String[] {
								"mega.lightning" }, null, SWT.NONE);
				dialog.open();
			}
		});
		return l;
	}
}
