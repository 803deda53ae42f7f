/*
 * Stand-in for WST CSS's ICSSStyleRule (org.eclipse.wst.css.core is served by no registry): a
 * style rule (selectors and a declaration block) of a parsed style sheet.
 */
package org.eclipse.wst.css.core.internal.provisional.document;

import org.w3c.dom.css.CSSRule;

public interface ICSSStyleRule extends CSSRule {

	/**
	 * @return the selector text before the declaration block, trimmed
	 */
	String getSelectorText();
}
