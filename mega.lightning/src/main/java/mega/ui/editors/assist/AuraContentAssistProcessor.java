/*
 * Proposes completions for tag names and attribute names using only the document text left of the
 * cursor. It finds the nearest '<', stops on closing tags and inside quoted values, then matches
 * either the attributes of an already typed tag or full component names against a partial tag.
 * Components come from the workspace index, with the full list fetched once per instance, and
 * typing '<' opens the assist.
 */
package mega.ui.editors.assist;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import mega.core.index.AuraWorkspace;
import mega.core.model.AuraAttribute;
import mega.core.model.AuraElement;
import mega.ui.providers.label.AuraLabelProvider;

import org.eclipse.jface.text.ITextViewer;
import org.eclipse.jface.text.contentassist.CompletionProposal;
import org.eclipse.jface.text.contentassist.ICompletionProposal;
import org.eclipse.jface.text.contentassist.IContentAssistProcessor;
import org.eclipse.jface.text.contentassist.IContextInformation;
import org.eclipse.jface.text.contentassist.IContextInformationValidator;
import org.eclipse.swt.graphics.Image;

@Deprecated
public class AuraContentAssistProcessor implements IContentAssistProcessor {

    private static AuraLabelProvider labelProvider = new AuraLabelProvider();
    /**
     * Filled on the first completion request and never refreshed, so components indexed later are
     * not proposed by this instance.
     */
    private List<AuraElement> auraComponentList=null;
    private static String errorMessage = "There was an error";
    private static char WHITESPACE_CHAR = ' ';
    private static char START_TAG_CHAR = '<';
    private static char CLOSE_TAG_CHAR = '/';

    @Override
    public ICompletionProposal[] computeCompletionProposals(ITextViewer viewer,
            int offset) {
        if (this.auraComponentList == null) {
            this.auraComponentList = AuraWorkspace.get().getAllComponents();
        }
        String text = viewer.getDocument().get();
        // With offset 0 the search starts at -1 and yields -1, which takes the empty branch below.
        int starti = text.lastIndexOf(START_TAG_CHAR, offset - 1);
        List<ICompletionProposal> icp = new ArrayList<ICompletionProposal>();
        if (starti < 0 || starti + 1 < text.length() && text.charAt(starti + 1) == CLOSE_TAG_CHAR) {
            /*
             * Closing tags, or no '<' before the cursor, get no proposals; return an empty list.
             */
            return icp.toArray(new ICompletionProposal[icp.size()]);
        }
        // Zero quotes counts as even, so "<ui:but" passes; an odd count means the cursor is inside
        // a quoted value.
        if (evenQuotes(text.substring(starti, offset))) {
            int spacei = text.lastIndexOf(WHITESPACE_CHAR, offset - 1);
            // A space after the '<' means the tag name is finished; e.g. "<ui:button lab" with the
            // cursor at 14 gives starti 0, spacei 10, tag "ui:button" and prefix "lab".
            if (spacei > starti) {
                /**
                 * namespace and/or attribute CA
                 */
                int fspacei = text.indexOf(WHITESPACE_CHAR, starti);
                String tagName = text.substring(starti + 1, fspacei);
                // A null project is passed here, whereas the hover scopes its lookup to the file's
                // project.
                AuraElement astm = AuraWorkspace.get().findElementByFullName(null, tagName);
                if (astm != null) {
                    String an = text.substring(spacei + 1, offset);
                    for (AuraAttribute atr : astm.getAttributes()) {

                        if (atr.getName() != null && startWithIgnoreCase(atr.getName(), an)) {
                            // Replaces only the typed prefix after the last space; the cursor
                            // lands name length + 2 characters into the replacement.
                            icp.add(new AuraNamespaceProposal(atr.getContentAssistReplacementString(), spacei + 1, offset - (spacei + 1), atr.getName().length() + 2,
                                    getContentAssistImage(atr), atr.getContentAssistDisplayString(), null, atr));
                        }
                    }

                }

                return icp.toArray(new ICompletionProposal[icp.size()]);
            }
            // e.g. "<ui:but" with the cursor at 7 gives the prefix "ui:but", which matches
            // "ui:button".
            String tagName = text.substring(starti + 1, offset);
            for (AuraElement auraElement : this.auraComponentList) {

                if (startWithIgnoreCase(auraElement.getFullname(), tagName)) {
                    // The replacement starts at starti, so the '<' is replaced too, and the cursor
                    // offset of full name length + 1 counts that '<'.
                    icp.add(new CompletionProposal(auraElement
                            .getContentAssistReplacementString(), starti,
                            offset - starti, auraElement.getFullname()
                            .length() + 1, getContentAssistImage(auraElement),
                            auraElement.getContentAssistDisplayString(null, false,
                                    "", false), null, auraElement.getHtml(true)));
                }
            }

            return icp.toArray(new ICompletionProposal[icp.size()]);
        }

        // Reached when the quote count is odd, so nothing is proposed inside an attribute value.
        return icp.toArray(new ICompletionProposal[icp.size()]);
    }



    @Override
    public IContextInformation[] computeContextInformation(ITextViewer viewer,
            int offset) {
        return null;
    }

    @Override
    public char[] getCompletionProposalAutoActivationCharacters() {
        // this method is where autoactivation is set up.
        return new char[] { START_TAG_CHAR };
    }

    @Override
    public char[] getContextInformationAutoActivationCharacters() {
        return null;
    }

    @Override
    public String getErrorMessage() {
        return errorMessage;
    }

    @Override
    public IContextInformationValidator getContextInformationValidator() {
        return null;
    }

    /**
     * A case-insensitive prefix test: an empty str2 matches every str1, and a str2 longer than
     * str1 never matches.
     */
    public boolean startWithIgnoreCase(String str1, String str2) {
        return str1.regionMatches(true, 0, str2, 0, str2.length());
    }

    public boolean containsIgnoreCase(String str1, Collection<String> elets) {
        for (String str : elets) {
            if (str != null && str.equalsIgnoreCase(str1)) {
                return true;
            }
        }
        return false;
    }

    private boolean evenQuotes(String substring) {
        int count = 0;
        for (int i = 0; i < substring.length(); i++) {
            if (substring.charAt(i) == '\'' || substring.charAt(i) == '"') {
                count++;
            }
        }
        if (count % 2 == 0) {
            return true;
        }
        return false;
    }

    private Image getContentAssistImage(Object elementOrAttribute) {
        return labelProvider.getImage(elementOrAttribute);
    }


}
