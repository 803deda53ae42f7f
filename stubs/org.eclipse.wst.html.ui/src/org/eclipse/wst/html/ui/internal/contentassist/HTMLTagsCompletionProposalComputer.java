/*
 * Stand-in for WST HTML's HTMLTagsCompletionProposalComputer (org.eclipse.wst.html.ui is served by
 * no registry): the tag completion proposal computer of the served WST XML plug-in, which
 * mega.lightning's markup completion extends.
 */
package org.eclipse.wst.html.ui.internal.contentassist;

import org.eclipse.wst.xml.ui.internal.contentassist.XMLTagsCompletionProposalComputer;

@SuppressWarnings("restriction")
public class HTMLTagsCompletionProposalComputer extends XMLTagsCompletionProposalComputer {
}
