/*
 * Part of the stand-in for WST CSS (org.eclipse.wst.css.core is served by no registry): the region
 * parser of CSS documents. It splits the text into top-level document regions: white space,
 * comments, at-rules (up to their ';' or their block) and style rules (selectors and their
 * declaration block), skipping braces inside strings and comments.
 */
package org.eclipse.wst.css.core.internal.parser;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.wst.sse.core.internal.ltk.parser.RegionParser;
import org.eclipse.wst.sse.core.internal.parser.ContextRegion;
import org.eclipse.wst.sse.core.internal.provisional.text.IStructuredDocumentRegion;
import org.eclipse.wst.sse.core.internal.text.BasicStructuredDocumentRegion;

@SuppressWarnings("restriction")
public class CSSSourceParser implements RegionParser {

	public static final String SPACE = "CSS_S"; //$NON-NLS-1$
	public static final String COMMENT = "CSS_COMMENT"; //$NON-NLS-1$
	public static final String AT_RULE = "CSS_AT_RULE"; //$NON-NLS-1$
	public static final String STYLE_RULE = "CSS_STYLE_RULE"; //$NON-NLS-1$
	/** Text that is not a complete rule, e.g. selectors still waiting for their block. */
	public static final String UNKNOWN = "CSS_UNKNOWN"; //$NON-NLS-1$

	private String text = ""; //$NON-NLS-1$
	private int offset;
	private IStructuredDocumentRegion first;
	private List<ContextRegion> regions;

	@Override
	public IStructuredDocumentRegion getDocumentRegions() {
		if (regions == null) parse();
		return first;
	}

	@Override
	public List getRegions() {
		if (regions == null) parse();
		return regions;
	}

	@Override
	public RegionParser newInstance() {
		return new CSSSourceParser();
	}

	@Override
	public void reset(Reader reader) {
		reset(reader, 0);
	}

	@Override
	public void reset(Reader reader, int position) {
		StringBuilder sb = new StringBuilder();
		char[] buf = new char[4096];
		try {
			for (int n; (n = reader.read(buf)) != -1;) {
				sb.append(buf, 0, n);
			}
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		reset(sb.toString(), position);
	}

	@Override
	public void reset(String input) {
		reset(input, 0);
	}

	@Override
	public void reset(String input, int position) {
		this.text = input;
		this.offset = position;
		this.first = null;
		this.regions = null;
	}

	private void parse() {
		regions = new ArrayList<>();
		IStructuredDocumentRegion last = null;
		int i = 0;
		while (i < text.length()) {
			int start = i;
			String type;
			char c = text.charAt(i);
			if (Character.isWhitespace(c)) {
				while (i < text.length() && Character.isWhitespace(text.charAt(i))) i++;
				type = SPACE;
			} else if (text.startsWith("/*", i)) { //$NON-NLS-1$
				i = skipComment(i);
				type = COMMENT;
			} else {
				type = c == '@' ? AT_RULE : STYLE_RULE;
				i = skipRule(i, c == '@');
				if (i < 0) {
					i = text.length();
					type = UNKNOWN;
				}
			}
			BasicStructuredDocumentRegion region = new BasicStructuredDocumentRegion();
			region.setStart(offset + start);
			region.setLength(i - start);
			ContextRegion textRegion = new ContextRegion(type, 0, i - start, i - start);
			region.addRegion(textRegion);
			region.setEnded(true);
			regions.add(textRegion);
			if (last == null) {
				first = region;
			} else {
				last.setNext(region);
				region.setPrevious(last);
			}
			last = region;
		}
	}

	/** @return the offset after the comment that starts at i (the end of the text if unterminated) */
	private int skipComment(int i) {
		int end = text.indexOf("*/", i + 2); //$NON-NLS-1$
		return end < 0 ? text.length() : end + 2;
	}

	/**
	 * @return the offset after the rule that starts at i: after its block's closing brace, or
	 *         after the ';' that ends an at-rule without a block; -1 if the rule is incomplete
	 */
	private int skipRule(int i, boolean atRule) {
		int depth = 0;
		while (i < text.length()) {
			char c = text.charAt(i);
			if (text.startsWith("/*", i)) { //$NON-NLS-1$
				i = skipComment(i);
				continue;
			}
			if (c == '"' || c == '\'') {
				int end = text.indexOf(c, i + 1);
				if (end < 0) return -1;
				i = end + 1;
				continue;
			}
			if (c == '{') {
				depth++;
			} else if (c == '}') {
				if (depth == 0) return -1;
				if (--depth == 0) return i + 1;
			} else if (c == ';' && atRule && depth == 0) {
				return i + 1;
			}
			i++;
		}
		return -1;
	}
}
