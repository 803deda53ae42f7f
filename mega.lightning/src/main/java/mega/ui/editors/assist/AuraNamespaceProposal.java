package mega.ui.editors.assist;

import mega.core.model.IHTMLDescription;

import org.eclipse.jface.text.contentassist.IContextInformation;
import org.eclipse.swt.graphics.Image;

/**
 * A proposal after whose insertion content assist opens again (see
 * {@link LightningCompletionListner}), e.g. a namespace followed by the tags it holds.
 */
public class AuraNamespaceProposal extends AuraCompletionProposal {

	public AuraNamespaceProposal(String replacementString, int replacementOffset, int replacementLength, int cursorPosition,
			Image image, String displayString, IContextInformation contextInformation, IHTMLDescription element) {
		super(replacementString, replacementOffset, replacementLength, cursorPosition, image, displayString, contextInformation, element);
	}
}
