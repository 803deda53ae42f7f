/*
 * Stand-in for WST HTML's StructuredTextViewerConfigurationHTML (org.eclipse.wst.html.ui is served
 * by no registry). Only what mega.lightning uses: the source viewer configuration its markup
 * configuration extends, here the served WST XML one with its content assist, hover and hyperlinks.
 */
package org.eclipse.wst.html.ui;

import org.eclipse.wst.xml.ui.StructuredTextViewerConfigurationXML;

public class StructuredTextViewerConfigurationHTML extends StructuredTextViewerConfigurationXML {
}
