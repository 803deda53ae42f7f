/*
 * Stand-in for WST CSS's ICSSModel (org.eclipse.wst.css.core is served by no registry): the
 * structured model of a CSS file, whose document is the parsed style sheet.
 */
package org.eclipse.wst.css.core.internal.provisional.document;

import org.eclipse.wst.sse.core.internal.provisional.IStructuredModel;

@SuppressWarnings("restriction")
public interface ICSSModel extends IStructuredModel {

	/**
	 * @return the style sheet parsed from the model's structured document, as it is now
	 */
	ICSSStyleSheet getDocument();
}
