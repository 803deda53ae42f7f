/*
 * Wraps one fixed text as a description and returns it unchanged from every accessor.
 */
package mega.ui.editors.assist;

import mega.core.model.IAuraModelElement;
import mega.core.model.IHTMLDescription;

public class NamespaceHtmlDescription implements IHTMLDescription {

	private String text;

	public NamespaceHtmlDescription(String text) {
		this.text = text;
	}

	@Override
	public String getDescription() {
		return text;
	}

	@Override
	public String getHtml(boolean standalone) {
		// The text is returned as given, with no HTML escaping, and the standalone flag and base
		// element are ignored.
		return text;
	}

	@Override
	public String getFullHtml(IAuraModelElement base, boolean standalone) {
		return text;
	}
}
