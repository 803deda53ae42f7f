package mega.ui.editors.js.completions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import mega.core.ICompletionImageProvider;
import mega.core.JSCore;
import mega.core.tern.result.Completion;

import org.eclipse.core.resources.IFile;
import org.eclipse.jface.text.ITextViewer;
import org.eclipse.jface.text.contentassist.CompletionProposal;
import org.eclipse.jface.text.contentassist.ICompletionProposal;
import org.eclipse.jface.text.contentassist.IContentAssistProcessor;
import org.eclipse.jface.text.contentassist.IContextInformation;
import org.eclipse.jface.text.contentassist.IContextInformationValidator;
import org.eclipse.swt.graphics.Image;

/**
 * Asks Tern for the completions at the caret, sending the editor's current text under the file's
 * workspace path, and shows each with its type and the icon of the registered image providers.
 */
public class TernContentAssistProcessor implements IContentAssistProcessor {

	private final Supplier<IFile> file;
	private String errorMessage;

	public TernContentAssistProcessor(Supplier<IFile> file) {
		this.file = file;
	}

	@Override
	@SuppressWarnings("unchecked")
	public ICompletionProposal[] computeCompletionProposals(ITextViewer viewer, int offset) {
		errorMessage = null;
		IFile f = file.get();
		String name = f != null ? f.getFullPath().makeRelative().toString() : "untitled.js";

		Map<String, Object> query = new HashMap<>();
		query.put("type", "completions");
		query.put("file", name);
		query.put("end", offset);
		query.put("types", true);
		query.put("origins", true);
		query.put("docs", true);
		query.put("caseInsensitive", true);
		query.put("guess", false);
		Map<String, Object> file = new HashMap<>();
		file.put("type", "full");
		file.put("name", name);
		file.put("text", viewer.getDocument().get());
		Map<String, Object> doc = new HashMap<>();
		doc.put("query", query);
		doc.put("files", Collections.singletonList(file));

		try {
			JSCore core = JSCore.instance();
			Map<String, Object> result = core.getTernServer().request(doc);
			List<ICompletionProposal> proposals = new ArrayList<>();
			int start = ((Number) result.get("start")).intValue();
			int end = ((Number) result.get("end")).intValue();
			for (Map<String, ?> c : (List<Map<String, ?>>) result.get("completions")) {
				proposals.add(proposal(Completion.from(c), start, end, core.getImageProviders()));
			}
			return proposals.toArray(new ICompletionProposal[0]);
		} catch (RuntimeException e) {
			// e.g. no JavaScript engine on this machine: the message says so in the popup
			errorMessage = e.getMessage();
			return new ICompletionProposal[0];
		}
	}

	private static ICompletionProposal proposal(Completion c, int start, int end, List<ICompletionImageProvider> providers) {
		FunctionParser fn = new FunctionParser(c.type);
		Image image = null;
		// the providers look the origin up; Tern gives none for names it made up itself
		for (ICompletionImageProvider p : c.origin != null ? providers : Collections.<ICompletionImageProvider> emptyList()) {
			image = p.getImage(c, fn.getType());
			if (image != null) {
				break;
			}
		}
		String replacement = c.name;
		int cursor = replacement.length();
		String display = c.name;
		if (fn.getType() == FunctionParser.Type.FUNCTION) {
			replacement = c.name + "()";
			// the caret goes between the parentheses when there are arguments to write
			cursor = fn.getArgs().isEmpty() ? replacement.length() : replacement.length() - 1;
			display = c.name + "(" + String.join(", ", fn.getArgs()) + ")";
			if (fn.getReturnType() != null) {
				display += " : " + fn.getReturnType();
			}
		} else if (c.type != null && !c.type.isEmpty()) {
			display = c.name + " : " + c.type;
		}
		// the file a name comes from, not Tern's own definition sets ("ecmascript", "browser")
		if (c.origin != null && c.origin.contains("/")) {
			display += " - " + c.origin;
		}
		return new CompletionProposal(replacement, start, end - start, cursor, image, display, null, c.doc);
	}

	@Override
	public IContextInformation[] computeContextInformation(ITextViewer viewer, int offset) {
		return null;
	}

	@Override
	public char[] getCompletionProposalAutoActivationCharacters() {
		return new char[] { '.' };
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
}
