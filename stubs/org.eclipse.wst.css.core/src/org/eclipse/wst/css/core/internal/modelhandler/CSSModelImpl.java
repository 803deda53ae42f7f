/*
 * Part of the stand-in for WST CSS (org.eclipse.wst.css.core is served by no registry): the
 * structured model of a CSS file; its style sheet is read from the parsed document regions.
 */
package org.eclipse.wst.css.core.internal.modelhandler;

import org.eclipse.wst.css.core.internal.document.CSSStyleSheetImpl;
import org.eclipse.wst.css.core.internal.provisional.document.ICSSModel;
import org.eclipse.wst.css.core.internal.provisional.document.ICSSStyleSheet;
import org.eclipse.wst.sse.core.internal.model.AbstractStructuredModel;
import org.eclipse.wst.sse.core.internal.provisional.IndexedRegion;

@SuppressWarnings("restriction")
public class CSSModelImpl extends AbstractStructuredModel implements ICSSModel {

	@Override
	public ICSSStyleSheet getDocument() {
		return new CSSStyleSheetImpl(getStructuredDocument());
	}

	@Override
	public IndexedRegion getIndexedRegion(int offset) {
		return new CSSStyleSheetImpl(getStructuredDocument()).getRuleAt(offset);
	}
}
