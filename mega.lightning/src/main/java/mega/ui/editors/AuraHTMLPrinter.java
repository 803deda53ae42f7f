package mega.ui.editors;

import java.util.List;

import org.eclipse.jface.internal.text.html.HTMLPrinter;

/**
 * Builds the HTML documentation of index elements: definition lists, and the page around them for
 * a standalone hover.
 */
@SuppressWarnings("restriction")
public final class AuraHTMLPrinter {

	private AuraHTMLPrinter() {
	}

	/**
	 * Appends a definition list of one term and its description. An empty term or description is
	 * left out.
	 */
	public static void addDL(StringBuilder sb, String term, String description) {
		sb.append("<dl>");
		addDLItem(sb, term, description);
		sb.append("</dl>");
	}

	/**
	 * Appends a term and its definition to an open definition list. An empty term or definition
	 * is left out.
	 */
	public static void addDLItem(StringBuilder sb, String term, String definition) {
		addTerm(sb, term);
		if (definition != null && !definition.isEmpty()) {
			sb.append("<dd>").append(definition).append("</dd>");
		}
	}

	/**
	 * Appends a term and one definition per entry to an open definition list.
	 */
	public static void addDLItem(StringBuilder sb, String term, List<String> definitions) {
		addTerm(sb, term);
		for (String definition : definitions) {
			sb.append("<dd>").append(definition).append("</dd>");
		}
	}

	/**
	 * Makes the fragment a page of its own: the workbench's hover prolog (fonts, colours) in
	 * front, the page end after it.
	 */
	public static void endPage(StringBuilder sb) {
		HTMLPrinter.insertPageProlog(sb, 0);
		HTMLPrinter.addPageEpilog(sb);
	}

	private static void addTerm(StringBuilder sb, String term) {
		if (term != null && !term.isEmpty()) {
			sb.append("<dt>").append(term).append("</dt>");
		}
	}
}
