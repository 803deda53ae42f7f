/*
 * Stand-in for WST CSS's ICSSStyleSheet (org.eclipse.wst.css.core is served by no registry): only
 * the rule list of the style sheet.
 */
package org.eclipse.wst.css.core.internal.provisional.document;

import org.w3c.dom.css.CSSRuleList;

public interface ICSSStyleSheet {

	/**
	 * @return the top-level rules in source order: style rules are {@link ICSSStyleRule}s
	 */
	CSSRuleList getCssRules();
}
