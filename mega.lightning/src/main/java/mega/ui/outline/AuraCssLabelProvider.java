package mega.ui.outline;

import mega.ui.images.AuraImages;

import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.graphics.Image;
import org.eclipse.wst.css.core.internal.provisional.document.ICSSStyleRule;
import org.w3c.dom.css.CSSRule;

/**
 * Labels the rules of a CSS file in the quick outline: a style rule by its selectors, any other
 * rule by the first line of its text.
 */
@SuppressWarnings("restriction")
public class AuraCssLabelProvider extends LabelProvider {

	@Override
	public String getText(Object element) {
		if (element instanceof ICSSStyleRule) {
			return ((ICSSStyleRule) element).getSelectorText();
		}
		if (element instanceof CSSRule) {
			return ((CSSRule) element).getCssText().split("\\R", 2)[0];
		}
		return super.getText(element);
	}

	@Override
	public Image getImage(Object element) {
		return AuraImages.getImage(AuraImages.DESC_CSS_FILE_ICON);
	}
}
