/*
 * Part of the stand-in for WST CSS (org.eclipse.wst.css.core is served by no registry): after each
 * change the whole CSS document is parsed again, since one brace can change every rule after it.
 */
package org.eclipse.wst.css.core.internal.parser;

import org.eclipse.wst.sse.core.internal.provisional.events.StructuredDocumentEvent;
import org.eclipse.wst.sse.core.internal.provisional.text.IStructuredTextReParser;
import org.eclipse.wst.sse.core.internal.text.StructuredDocumentReParser;

@SuppressWarnings("restriction")
public class CSSStructuredDocumentReParser extends StructuredDocumentReParser {

	@Override
	public StructuredDocumentEvent reparse() {
		if (fStructuredDocument.getFirstStructuredDocumentRegion() == null) {
			return super.reparse();
		}
		return reparse(fStructuredDocument.getFirstStructuredDocumentRegion(), fStructuredDocument.getLastStructuredDocumentRegion());
	}

	@Override
	public IStructuredTextReParser newInstance() {
		return new CSSStructuredDocumentReParser();
	}
}
