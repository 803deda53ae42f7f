/*
 * Shows an information dialog saying the Lightning Indexer must be enabled, with a link under the
 * message whose callback closes the dialog; the one-argument overload passes a standard message to
 * the two-argument one, which builds and opens the dialog.
 */
package mega.ui.dialogs;

import mega.ui.widgets.EnableLightningIndexerLink;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public class EnableLightningDialog {
	private static final String STANDARD_MESSAGE = "The Lightning Indexer must be enabled to complete this action. Please click the link below and enable it in your eclipse preferences.";

	/**
	 * Shows a dialog with the standard message and a link to enable the Lightning Indexer.
	 * 
	 * @param shell
	 */
	public static void openEnableLightningDialog(Shell shell) {
		openEnableLightningDialog(shell, STANDARD_MESSAGE);
	}



	public static void openEnableLightningDialog(Shell shell, String message) {
		// The only button is "Cancel", at index 0, which is also the default button; the index
		// returned by open is not used.
		MessageDialog d = new MessageDialog(shell, "Lightning Indexer Disabled", null, message,
				MessageDialog.INFORMATION, new String[] { "Cancel" }, 0) {
			// Returning false keeps initial focus off the custom area holding the link, so it
			// stays on the dialog's own controls.
			@Override
			protected boolean customShouldTakeFocus() {
				return false;
			}

			@Override
			protected Control createCustomArea(Composite parent) {
				Composite c = new Composite(parent, SWT.NONE);
				// The wrapper composite fills and grabs the free space so the link lines up with
				// the dialog's layout.
				GridDataFactory.fillDefaults().grab(true, true).applyTo(c);
				GridLayoutFactory.fillDefaults().applyTo(c);
				// The callback given to the link closes this dialog, so acting on the link also
				// dismisses the message.
				EnableLightningIndexerLink.create(c, "<a>Click here to enable</a>", () -> {
					close();
				});
				return c;
			}
		};

		d.open();

	}
}
