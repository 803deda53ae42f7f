/*
 * Opens the stylesheet that shares the current file's base name and folder, then selects the first
 * style rule whose text mentions any of the given class names. The constructor swaps the file's
 * extension for "css" to build the target IFile. Selection only happens when FileUtil.openFile
 * returns an AuraMultipageEditor. In that case open reads the editor's document, borrows the
 * existing structured CSS model for reading, walks the top-level rules in order and releases the
 * model in a finally block.
 */
package mega.ui.editors.hyperlinks;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import mega.core.tern.FileUtil;
import mega.ui.editors.AuraMultipageEditor;
import mega.ui.util.LocationUtil;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.hyperlink.IHyperlink;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.texteditor.ITextEditor;
import org.eclipse.wst.css.core.internal.document.CSSStructuredDocumentRegionContainer;
import org.eclipse.wst.css.core.internal.provisional.document.ICSSModel;
import org.eclipse.wst.css.core.internal.provisional.document.ICSSStyleRule;
import org.eclipse.wst.css.core.internal.provisional.document.ICSSStyleSheet;
import org.eclipse.wst.sse.core.StructuredModelManager;
import org.eclipse.wst.sse.core.internal.provisional.IStructuredModel;
import org.w3c.dom.css.CSSRuleList;

public class AuraCssHyperlink extends AuraAbstractHyperlink implements IHyperlink {

	private IRegion targetRegion;
	private IFile iFile;
	/**
	 * Class names to look for; the constructor replaces this empty list with the caller's list.
	 */
	private List<String> classes = new ArrayList<>();

	public AuraCssHyperlink(IProject project, IRegion targetRegion, IFile file, List<String> classes) {
		super(project);
		this.targetRegion = targetRegion;

		// Example: "myCmp.cmp" becomes "myCmp.css", and only that last segment is resolved in the
		// parent folder of file.
		IPath filePath = LocationUtil.getFullPath(file).removeFileExtension().addFileExtension("css");
		this.iFile = file.getParent().getFile(new Path(filePath.lastSegment()));
		this.classes = classes;
	}

	@Override
	public IRegion getHyperlinkRegion() {
		return targetRegion;
	}

	@Override
	public String getTypeLabel() {
		return "Open CSS File";
	}

	@Override
	public String getHyperlinkText() {
		return "Open CSS File";
	}

	@Override
	public void open() {
		if (this.iFile != null && this.iFile.exists()) {
			IEditorPart editor = FileUtil.openFile(this.iFile);

			if (editor instanceof AuraMultipageEditor) {
				AuraMultipageEditor auraEditor = (AuraMultipageEditor) editor;
				ITextEditor currentEditor = auraEditor.getCurrentEditor();

				IDocument document = currentEditor.getDocumentProvider().getDocument(currentEditor.getEditorInput());

				// A read reference taken from the model manager has to be handed back, which the
				// finally block below does even if a cast or a rule read throws.
				IStructuredModel model = StructuredModelManager.getModelManager().getExistingModelForRead(document);

				try {
					ICSSModel css = (ICSSModel) model;
					ICSSStyleSheet sheet = (ICSSStyleSheet) css.getDocument();
					CSSRuleList cssRules = sheet.getCssRules();

					for (int i = 0; i < cssRules.getLength(); i++) {
						// skip @media, @import and other non-style rules
						if (!(cssRules.item(i) instanceof ICSSStyleRule)) {
							continue;
						}
						ICSSStyleRule item = (ICSSStyleRule) cssRules.item(i);
						String rule = item.getCssText();

						// Matching is a plain substring test on the whole rule text, so class
						// "btn" also matches a rule written as ".btn-primary {...}"; rule order
						// decides which match is chosen, not the order of classes.
						Optional<String> opt = classes.stream().filter(c -> rule.contains(c)).findFirst();
						if (opt.isPresent()) {
							// The style rule is cast to its document-region container to get
							// offsets, so the selection spans the full rule text from selector to
							// closing brace.
							CSSStructuredDocumentRegionContainer ctn = (CSSStructuredDocumentRegionContainer) item;
							int start = ctn.getStartOffset();
							int len = ctn.getLength();

							currentEditor.selectAndReveal(start, len);
							// Only the first matching rule is selected; later matches are ignored.
							break;
						}
					}
				} finally {
					model.releaseFromRead();
				}

			}
		}

	}

}
