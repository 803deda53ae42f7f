/*
 * Part of the stand-in for WST CSS (org.eclipse.wst.css.core is served by no registry): the rules
 * of a CSS document, read from the regions its parser (CSSSourceParser) made.
 */
package org.eclipse.wst.css.core.internal.document;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.wst.css.core.internal.parser.CSSSourceParser;
import org.eclipse.wst.css.core.internal.provisional.document.ICSSStyleSheet;
import org.eclipse.wst.sse.core.internal.provisional.text.IStructuredDocument;
import org.eclipse.wst.sse.core.internal.provisional.text.IStructuredDocumentRegion;
import org.w3c.dom.css.CSSRule;
import org.w3c.dom.css.CSSRuleList;

@SuppressWarnings("restriction")
public class CSSStyleSheetImpl implements ICSSStyleSheet {

	private final List<CSSRuleImpl> rules = new ArrayList<>();

	public CSSStyleSheetImpl(IStructuredDocument document) {
		for (IStructuredDocumentRegion r = document.getFirstStructuredDocumentRegion(); r != null; r = r.getNext()) {
			if (CSSSourceParser.STYLE_RULE.equals(r.getType())) {
				rules.add(new CSSStyleRuleImpl(r.getStartOffset(), r.getFullText()));
			} else if (CSSSourceParser.AT_RULE.equals(r.getType())) {
				rules.add(new CSSRuleImpl(r.getStartOffset(), r.getFullText()));
			}
		}
	}

	@Override
	public CSSRuleList getCssRules() {
		return new CSSRuleList() {
			@Override
			public int getLength() {
				return rules.size();
			}

			@Override
			public CSSRule item(int index) {
				return index >= 0 && index < rules.size() ? rules.get(index) : null;
			}
		};
	}

	/**
	 * @return the rule that covers the offset, or null
	 */
	public CSSRuleImpl getRuleAt(int offset) {
		for (CSSRuleImpl rule : rules) {
			if (rule.contains(offset)) return rule;
		}
		return null;
	}
}
