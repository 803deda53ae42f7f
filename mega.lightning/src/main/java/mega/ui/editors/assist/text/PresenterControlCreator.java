package mega.ui.editors.assist.text;

import org.eclipse.jface.internal.text.html.BrowserInformationControl;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.text.AbstractReusableInformationControlCreator;
import org.eclipse.jface.text.DefaultInformationControl;
import org.eclipse.jface.text.IInformationControl;
import org.eclipse.swt.widgets.Shell;

/**
 * Creates the focused, resizable control that a hover turns into on F2: the HTML documentation in
 * a browser when one is available, else as formatted text.
 */
@SuppressWarnings("restriction")
public class PresenterControlCreator extends AbstractReusableInformationControlCreator {

	/**
	 * @param context where the control was asked for; the control has no actions that would use
	 *            it, so it may be null
	 */
	public PresenterControlCreator(Object context) {
	}

	@Override
	protected IInformationControl doCreateInformationControl(Shell parent) {
		if (BrowserInformationControl.isAvailable(parent)) {
			return new BrowserInformationControl(parent, JFaceResources.DIALOG_FONT, true);
		}
		return new DefaultInformationControl(parent, true);
	}
}
