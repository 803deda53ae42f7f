/*
 * Makes the CSS quick outline label its entries with the Aura CSS label provider.
 */
package mega.ui.outline;

import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.wst.css.ui.views.contentoutline.CSSQuickOutlineConfiguration;

public class AuraCssQuickOutline extends CSSQuickOutlineConfiguration {
	@Override
	public ILabelProvider getLabelProvider() {
		return new AuraCssLabelProvider();
	}
}
