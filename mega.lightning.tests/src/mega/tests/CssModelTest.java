/*
 * Checks the WST CSS structured model that CSS files get. It covers rule parsing with braces
 * hidden in comments and strings, reparsing after document edits, opening, editing and saving in
 * the plugin's CSS editor with its quick outline popup, and the quick outline's rule list. One
 * project is created before all tests and force-deleted after them. Each test writes its own file
 * name, since IFile.create fails on an existing file and the project is shared.
 */
package mega.tests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

import mega.MegaUI;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.text.IDocument;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.handlers.IHandlerService;
import org.eclipse.ui.ide.IDE;
import org.eclipse.wst.css.core.internal.document.CSSStructuredDocumentRegionContainer;
import org.eclipse.wst.css.core.internal.provisional.document.ICSSModel;
import org.eclipse.wst.css.core.internal.provisional.document.ICSSStyleRule;
import org.eclipse.wst.sse.core.StructuredModelManager;
import org.eclipse.wst.sse.ui.StructuredTextEditor;
import org.eclipse.wst.sse.ui.internal.ExtendedConfigurationBuilder;
import org.eclipse.wst.sse.ui.quickoutline.AbstractQuickOutlineConfiguration;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.w3c.dom.css.CSSRuleList;

/**
 * The CSS model that the CSS tabs, the CSS hyperlink and the CSS quick outline read.
 */
@SuppressWarnings("restriction")
public class CssModelTest {

	private static final String CSS = ".THIS .big { color: red }\n/* a { } comment */\n.THIS h1 { content: \"}\"; }\n@media print { .x { } }\n";
	/**
	 * Shared by all tests; set by createProject and deleted by deleteProject.
	 */
	private static IProject project;

	@BeforeAll
	public static void createProject() throws Exception {
		project = ResourcesPlugin.getWorkspace().getRoot().getProject("cssmodel");
		// IProject.create throws if the project already exists, so a project left over from a
		// failed run stops the class here.
		project.create(null);
		project.open(null);
	}

	@AfterAll
	public static void deleteProject() throws Exception {
		// The true flag forces deletion even if the files are out of sync with the disk.
		project.delete(true, null);
	}

	private static IFile createFile(String name, String content) throws Exception {
		IFile file = project.getFile(name);
		file.create(new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8)), true, null);
		return file;
	}

	@Test
	public void rulesComeFromParsingTheFileAndFollowEdits() throws Exception {
		IFile file = createFile("rules.css", CSS);
		// Confirms that the .css file is given the WST CSS content type, which is what makes the
		// model manager return an ICSSModel below.
		assertTrue(file.getContentDescription().getContentType().isKindOf(Platform.getContentTypeManager().getContentType("org.eclipse.wst.css.core.csssource")));
		// A model got for edit holds a reference until releaseFromEdit, which the finally block
		// always calls.
		ICSSModel model = (ICSSModel) StructuredModelManager.getModelManager().getModelForEdit(file);
		try {
			CSSRuleList rules = model.getDocument().getCssRules();
			assertEquals(3, rules.getLength());
			ICSSStyleRule big = (ICSSStyleRule) rules.item(0);
			assertEquals(".THIS .big { color: red }", big.getCssText());
			assertEquals(0, ((CSSStructuredDocumentRegionContainer) big).getStartOffset());
			// braces inside comments and strings do not end a rule
			ICSSStyleRule h1 = (ICSSStyleRule) rules.item(1);
			assertEquals(".THIS h1", h1.getSelectorText());
			assertEquals(CSS.indexOf(".THIS h1"), ((CSSStructuredDocumentRegionContainer) h1).getStartOffset());
			// The length runs to the rule's own closing brace, not to the quoted "}". ".THIS h1 {
			// content: \"}\"; }" is 26 characters.
			assertEquals(".THIS h1 { content: \"}\"; }".length(), ((CSSStructuredDocumentRegionContainer) h1).getLength());
			// The third rule is the @media block, which is not a style rule.
			assertFalse(rules.item(2) instanceof ICSSStyleRule);

			// an edit is parsed again: an unclosed block holds the rest of the file, closing it
			// gives every rule back
			IDocument document = model.getStructuredDocument();
			document.replace(0, 0, ".new { color: blue ");
			assertEquals(0, model.getDocument().getCssRules().getLength());
			// Inserts the closing brace at offset 19, right after the 19-character unclosed ".new
			// { color: blue ".
			document.replace(".new { color: blue ".length(), 0, "}\n");
			rules = model.getDocument().getCssRules();
			assertEquals(4, rules.getLength());
			assertEquals(".new", ((ICSSStyleRule) rules.item(0)).getSelectorText());
			// The edits add 21 characters before "red", and the offset look-up still lands in the
			// .THIS .big rule, so node offsets follow the reparse.
			assertEquals(".THIS .big", ((ICSSStyleRule) model.getIndexedRegion(document.get().indexOf("red"))).getSelectorText());
		} finally {
			model.releaseFromEdit();
		}
	}

	private static long visibleShells() {
		// Display.getCurrent is null off the UI thread, so this is only called inside syncExec.
		return Arrays.stream(Display.getCurrent().getShells()).filter(Shell::isVisible).count();
	}

	@Test
	public void cssEditorOpensEditsAndSaves() throws Exception {
		IFile file = createFile("edit.css", CSS);
		AtomicReference<Exception> failure = new AtomicReference<>();
		// Editor work must run on the UI thread. Exceptions thrown there are kept in failure and
		// rethrown on the test thread after syncExec returns.
		Display.getDefault().syncExec(() -> {
			try {
				StructuredTextEditor editor = (StructuredTextEditor) IDE.openEditor(
						PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage(), file, MegaUI.CSS_EDITOR);
				assertTrue(editor.getModel() instanceof ICSSModel);
				// Ctrl+O (the quick outline command) opens a popup
				long shells = visibleShells();
				// Runs the command through the editor site's handler service, so it is handled in
				// the editor's context.
				editor.getSite().getService(IHandlerService.class).executeCommand("org.eclipse.wst.sse.ui.quick_outline", null);
				assertEquals(shells + 1, visibleShells());
				IDocument document = editor.getDocumentProvider().getDocument(editor.getEditorInput());
				document.replace(0, 0, ".saved { }\n");
				// A null progress monitor is passed; the editor is then closed without a second
				// save.
				editor.doSave(null);
				editor.close(false);
			} catch (Exception e) {
				failure.set(e);
			}
		});
		if (failure.get() != null) throw failure.get();
		// Reads the bytes straight from the file system location, showing the save reached the
		// disk and not only the workspace.
		String saved = new String(java.nio.file.Files.readAllBytes(file.getLocation().toFile().toPath()), StandardCharsets.UTF_8);
		assertEquals(".saved { }\n" + CSS, saved);
	}

	@Test
	public void quickOutlineListsTheRulesBySelector() throws Exception {
		IFile file = createFile("outline.css", CSS);
		// Looks up the quick outline configuration that SSE has registered for the CSS content
		// type.
		AbstractQuickOutlineConfiguration outline = (AbstractQuickOutlineConfiguration) ExtendedConfigurationBuilder.getInstance()
				.getConfiguration("quickOutlineConfiguration", "org.eclipse.wst.css.core.csssource");
		// A read reference is taken here and released in finally.
		ICSSModel model = (ICSSModel) StructuredModelManager.getModelManager().getModelForRead(file);
		try {
			Object[] rules = outline.getContentProvider().getElements(model);
			// The outline's top level has the three rules and no entry for the comment.
			assertEquals(3, rules.length);
			assertEquals(".THIS h1", outline.getLabelProvider().getText(rules[1]));
			// A style rule is labelled by its selector, while the @media rule is labelled by its
			// whole text.
			assertEquals("@media print { .x { } }", outline.getLabelProvider().getText(rules[2]));
		} finally {
			model.releaseFromRead();
		}
	}
}
