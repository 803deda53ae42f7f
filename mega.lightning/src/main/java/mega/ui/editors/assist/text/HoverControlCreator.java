package mega.ui.editors.assist.text;

import org.eclipse.jface.internal.text.html.BrowserInformationControl;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.text.AbstractReusableInformationControlCreator;
import org.eclipse.jface.text.DefaultInformationControl;
import org.eclipse.jface.text.IInformationControl;
import org.eclipse.jface.text.IInformationControlCreator;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.editors.text.EditorsUI;

/**
 * Creates the hover that shows HTML documentation, in a browser when one is available; F2 (the
 * affordance shown at its bottom) replaces it by the focusable control of the presenter creator.
 */
@SuppressWarnings("restriction")
public class HoverControlCreator extends AbstractReusableInformationControlCreator {

	private final IInformationControlCreator presenterControlCreator;

	public HoverControlCreator(IInformationControlCreator presenterControlCreator) {
		this.presenterControlCreator = presenterControlCreator;
	}

	@Override
	protected IInformationControl doCreateInformationControl(Shell parent) {
		String affordance = EditorsUI.getTooltipAffordanceString();
		if (BrowserInformationControl.isAvailable(parent)) {
			return new BrowserInformationControl(parent, JFaceResources.DIALOG_FONT, affordance) {
				@Override
				public IInformationControlCreator getInformationPresenterControlCreator() {
					return presenterControlCreator;
				}
			};
		}
		return new DefaultInformationControl(parent, affordance) {
			@Override
			public IInformationControlCreator getInformationPresenterControlCreator() {
				return presenterControlCreator;
			}
		};
	}
}
