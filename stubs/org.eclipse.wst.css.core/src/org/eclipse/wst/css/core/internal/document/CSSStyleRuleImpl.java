/*
 * Part of the stand-in for WST CSS (org.eclipse.wst.css.core is served by no registry): a style
 * rule of the parsed style sheet.
 */
package org.eclipse.wst.css.core.internal.document;

import org.eclipse.wst.css.core.internal.provisional.document.ICSSStyleRule;

public class CSSStyleRuleImpl extends CSSRuleImpl implements ICSSStyleRule {

	public CSSStyleRuleImpl(int start, String text) {
		super(start, text);
	}

	@Override
	public short getType() {
		return STYLE_RULE;
	}

	@Override
	public String getSelectorText() {
		return getCssText().substring(0, getCssText().indexOf('{')).trim();
	}
}
