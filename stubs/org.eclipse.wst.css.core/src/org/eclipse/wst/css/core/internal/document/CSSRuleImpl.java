/*
 * Part of the stand-in for WST CSS (org.eclipse.wst.css.core is served by no registry): a
 * top-level rule of the parsed style sheet, read-only; at-rules are of this class.
 */
package org.eclipse.wst.css.core.internal.document;

import org.w3c.dom.DOMException;
import org.w3c.dom.css.CSSRule;
import org.w3c.dom.css.CSSStyleSheet;

public class CSSRuleImpl extends CSSStructuredDocumentRegionContainer implements CSSRule {

	private final String text;

	public CSSRuleImpl(int start, String text) {
		super(start, text.length());
		this.text = text;
	}

	@Override
	public short getType() {
		if (text.startsWith("@media")) return MEDIA_RULE; //$NON-NLS-1$
		if (text.startsWith("@import")) return IMPORT_RULE; //$NON-NLS-1$
		if (text.startsWith("@charset")) return CHARSET_RULE; //$NON-NLS-1$
		if (text.startsWith("@font-face")) return FONT_FACE_RULE; //$NON-NLS-1$
		if (text.startsWith("@page")) return PAGE_RULE; //$NON-NLS-1$
		return UNKNOWN_RULE;
	}

	@Override
	public String getCssText() {
		return text;
	}

	@Override
	public void setCssText(String cssText) throws DOMException {
		throw new DOMException(DOMException.NO_MODIFICATION_ALLOWED_ERR, "edit the CSS document instead"); //$NON-NLS-1$
	}

	/** The style sheet of this stand-in is not a DOM CSSStyleSheet. */
	@Override
	public CSSStyleSheet getParentStyleSheet() {
		return null;
	}

	/** Only top-level rules are modelled. */
	@Override
	public CSSRule getParentRule() {
		return null;
	}
}
