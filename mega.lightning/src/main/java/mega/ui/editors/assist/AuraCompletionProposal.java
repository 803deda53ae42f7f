/*
 * A completion proposal that replaces replacementLength characters at replacementOffset with
 * replacementString, then puts the caret cursorPosition characters past that offset. The first
 * constructor turns a plain label into a StyledString and delegates to the second, so every
 * instance keeps its label styled; plain and styled display getters both read that one field.
 */
package mega.ui.editors.assist;

import mega.core.model.IHTMLDescription;

import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.contentassist.ICompletionProposal;
import org.eclipse.jface.text.contentassist.ICompletionProposalExtension6;
import org.eclipse.jface.text.contentassist.IContextInformation;
import org.eclipse.jface.viewers.StyledString;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;

/**
 * A completion proposal for an index element: it replaces a range of the document, places the
 * cursor relative to the replacement, shows a plain or styled label and the element's HTML
 * documentation as additional info.
 */
public class AuraCompletionProposal implements ICompletionProposal, ICompletionProposalExtension6 {

	private final String replacementString;
	private final int replacementOffset;
	private final int replacementLength;
	private final int cursorPosition;
	private final Image image;
	private final StyledString displayString;
	private final IContextInformation contextInformation;
	private final IHTMLDescription element;

	public AuraCompletionProposal(String replacementString, int replacementOffset, int replacementLength, int cursorPosition,
			Image image, String displayString, IContextInformation contextInformation, IHTMLDescription element) {
		// A null label falls back to the replacement text, so the plain label of a proposal built
		// here is never null.
		this(replacementString, replacementOffset, replacementLength, cursorPosition, image,
				new StyledString(displayString != null ? displayString : replacementString), contextInformation, element);
	}

	public AuraCompletionProposal(String replacementString, int replacementOffset, int replacementLength, int cursorPosition,
			Image image, StyledString displayString, IContextInformation contextInformation, IHTMLDescription element) {
		this.replacementString = replacementString;
		this.replacementOffset = replacementOffset;
		this.replacementLength = replacementLength;
		this.cursorPosition = cursorPosition;
		this.image = image;
		this.displayString = displayString;
		this.contextInformation = contextInformation;
		this.element = element;
	}

	@Override
	public void apply(IDocument document) {
		try {
			// A range outside the current document throws BadLocationException, which is
			// swallowed: the document is left as it was.
			document.replace(replacementOffset, replacementLength, replacementString);
		} catch (BadLocationException e) {
			// the document changed under the proposal: nothing to insert
		}
	}

	@Override
	public Point getSelection(IDocument document) {
		// The caret is counted from the start of the replacement, not its end: offset 10 with
		// "foo()" and cursorPosition 4 puts it at 14, between the parentheses. A length of 0
		// selects nothing.
		return new Point(replacementOffset + cursorPosition, 0);
	}

	/**
	 * The element's standalone HTML documentation, or null without an element.
	 */
	@Override
	public String getAdditionalProposalInfo() {
		return element != null ? element.getHtml(true) : null;
	}

	@Override
	public String getDisplayString() {
		// The label's text without its styles.
		return displayString.getString();
	}

	@Override
	public StyledString getStyledDisplayString() {
		return displayString;
	}

	@Override
	public Image getImage() {
		return image;
	}

	@Override
	public IContextInformation getContextInformation() {
		return contextInformation;
	}
}
