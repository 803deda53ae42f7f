/*
 * Stand-in for WST CSS's CSSStructuredDocumentRegionContainer (org.eclipse.wst.css.core is served
 * by no registry): a node of the parsed style sheet that covers a span of the CSS document.
 */
package org.eclipse.wst.css.core.internal.document;

import org.eclipse.wst.sse.core.internal.provisional.IndexedRegion;

@SuppressWarnings("restriction")
public abstract class CSSStructuredDocumentRegionContainer implements IndexedRegion {

	private final int start;
	private final int length;

	protected CSSStructuredDocumentRegionContainer(int start, int length) {
		this.start = start;
		this.length = length;
	}

	@Override
	public int getStartOffset() {
		return start;
	}

	@Override
	public int getLength() {
		return length;
	}

	@Override
	public int getEndOffset() {
		return start + length;
	}

	@Override
	public boolean contains(int offset) {
		return start <= offset && offset < start + length;
	}
}
