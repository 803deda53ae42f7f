/*
 * Stand-in for WST HTML's HTMLTagInfoHoverProcessor (org.eclipse.wst.html.ui is served by no
 * registry): the tag and attribute hover of the served WST XML plug-in, which mega.lightning's
 * hover extends.
 */
package org.eclipse.wst.html.ui.internal.taginfo;

import org.eclipse.wst.xml.ui.internal.taginfo.XMLTagInfoHoverProcessor;

@SuppressWarnings("restriction")
public class HTMLTagInfoHoverProcessor extends XMLTagInfoHoverProcessor {
}
