/*
 * A quick-assist proposal that appends a new function stub to an Aura JavaScript object literal:
 * controller stubs take cmp, evt and helper, others take only cmp. apply finds the closing brace
 * of the last member followed by the closing "})", replaces that text with the stub, and records
 * the placeholder's range so getSelection highlights functionName for typing. Before apply runs,
 * getSelection returns the selection the assist was invoked with.
 */
package mega.ui.quickAssist;

import mega.ui.images.AuraImages;

import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.FindReplaceDocumentAdapter;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.contentassist.IContextInformation;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.wst.jsdt.ui.text.java.IJavaCompletionProposal;

@SuppressWarnings("restriction")
public class MegaFunctionCompletionProposal implements IJavaCompletionProposal {

	/**
	 * Start as the invocation's selection; apply overwrites both with the range of the
	 * functionName placeholder.
	 */
	private int offset;
	private int length;
	private boolean controllerMethod;

	public MegaFunctionCompletionProposal(boolean controllerMethod, int offset, int length) {
		this.controllerMethod = controllerMethod;
		this.offset = offset;
		this.length = length;
	}

	@Override
	public void apply(IDocument document) {
		try {
			FindReplaceDocumentAdapter adapter = new FindReplaceDocumentAdapter(document);
			// Matches "}", an optional comma, whitespace, then "})" and trailing whitespace, which
			// is the end of the last member plus the close of the object literal.
			final String findString = "},?\\s*}\\)\\s*$";
			// Searches forward from the caret as a case-insensitive regex; if nothing matches
			// after the caret, the else branch searches backward from the document end.
			IRegion find = adapter.find(offset, findString, true, false, false, true);
			
			String replaceString = getReplacementString();
			if(find!=null) {
				offset = find.getOffset();
				document.replace(offset, find.getLength(), replaceString);
			} else {
				find = adapter.find(document.getLength(), findString, false, false, false, true);
				if(find!=null) {
					offset = find.getOffset();
					document.replace(offset, find.getLength(), replaceString);
				}
			}
			// Moves the selection onto the placeholder: the stub starts with "},\n\n\t", so offset
			// becomes match start + 5 and length 12. With no match nothing was inserted.
			if (find != null) {
				offset += replaceString.indexOf("functionName");
				length = "functionName".length();
			}
		} catch (BadLocationException e) {
			e.printStackTrace();
		}
	}

	private String getReplacementString() {
		if(controllerMethod) {
			/* @formatter:off*/
			return 
		"},\n" + 
		"\n" + 
		"\tfunctionName: function (cmp, evt, helper) {\n" + 
		"\t\t\n" + 
		"\t}\n" + 
		"})";
		} else {
			return 
		"},\n" + 
		"\n" + 
		"\tfunctionName: function (cmp) {\n" + 
		"\t\t\n" + 
		"\t}\n" + 
		"})";
		} 			/* @formatter:on */ 
	}

	@Override
	public Point getSelection(IDocument document) {
		return new Point(offset, length);
	}

	@Override
	public String getAdditionalProposalInfo() {
		if (controllerMethod) {
			return "...<p><b>functionName</b>: function (cmp, evt, helper) {<br>}</p>";
		} else {
			return "...<p><b>functionName</b>: function (cmp) {<br>}</p>";
		}
	}

	@Override
	public String getDisplayString() {
		if (controllerMethod) {
			return "New Controller Function";
		} else {
			return "New Aura Function";
		}
	}

	@Override
	public Image getImage() {
		return AuraImages.getImage(AuraImages.DESC_COMPONENT_ICON);
	}

	@Override
	public IContextInformation getContextInformation() {
		return null;
	}

	@Override
	public int getRelevance() {
		return 0;
	}

}
