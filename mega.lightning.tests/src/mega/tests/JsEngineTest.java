/*
 * Checks the JavaScript side of the Lightning tooling on one project that is built once in
 * indexBundles: the indexer's model of controller, helper and library files, Tern completions in
 * the JavaScript editor, the format command, and the quick assist. indexBundles writes a bundle, a
 * library and a second bundle and library pair, adds the Lightning nature, and polls until each JS
 * file is indexed and not dirty before Tern is initialized. Tests then read JSFile models
 * directly, or open files in the editor through ui, which runs the work on the display thread and
 * rethrows its failure. Editors stay open until closeEditors.
 */
package mega.tests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;

import mega.AuraPreferences;
import mega.MegaUI;
import mega.core.index.AuraJob;
import mega.core.index.AuraWorkspace;
import mega.core.js.AuraServer;
import mega.core.model.IAuraModelElement;
import mega.core.model.JSFile;
import mega.core.model.JSMethod;
import mega.core.model.JSRefs;
import mega.core.v8.beautify.JSBeautify;
import mega.ui.editors.javascript.JavascriptEditor;
import mega.ui.editors.javascript.JavascriptQuickAssistProcessor;
import mega.ui.editors.js.completions.TernContentAssistProcessor;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.ITextOperationTarget;
import org.eclipse.jface.text.ITextViewer;
import org.eclipse.jface.text.contentassist.ICompletionProposal;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.handlers.IHandlerService;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.texteditor.ITextEditor;
import org.eclipse.wst.jsdt.core.IJavaScriptUnit;
import org.eclipse.wst.jsdt.ui.text.java.IInvocationContext;
import org.eclipse.wst.jsdt.ui.text.java.IJavaCompletionProposal;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The JavaScript engine: the indexer's JS parser in Node, Tern with the aura plug-in in the JS
 * editor, js-beautify behind Format, the quick assist.
 */
public class JsEngineTest {
	/**
	 * Workspace project every fixture file is written into; it is created only if missing and then
	 * always opened.
	 */
	static final String PROJECT = "jsproj";
	static final String BUNDLE = "src/aura/jst/hello/";
	static final String LIB = "src/aura/jst/util/";
	static final String SAVED = "src/aura/jst/saved/";
	static final String CALC = "src/aura/jst/calc/";
	/**
	 * Ends in an unfinished "helper." so a completion at that marker must list the helper's
	 * members; also the source whose "doInit" offset is asserted, where indexOf gives 5 (the five
	 * characters "({", newline and two spaces come first).
	 */
	static final String CONTROLLER = "({\n  doInit: function(cmp, evt, helper) {\n    helper.\n  }\n})\n";
	/**
	 * The quoted "jst:child" is what the indexer must turn into a component reference, with the
	 * offset and length of the name inside the quotes.
	 */
	static final String HELPER = "({\n  greet: function(cmp, name) {\n    $A.createComponent(\"jst:child\", {}, function() {});\n  }\n})\n";
	/**
	 * The nested add function is expected as a child of basicMath in the method tree, not as a
	 * top-level method.
	 */
	static final String BASIC = "function basicMath() {\n  return { add: function(a, b) { return a + b; } };\n}\n";
	static IProject project;

	@BeforeAll
	static void indexBundles() throws Exception {
		// The indexer must be on before the nature is added, or no parse happens and the polling
		// loop below runs to its deadline.
		AuraPreferences.setIndexerEnabled(true);
		project = ResourcesPlugin.getWorkspace().getRoot().getProject(PROJECT);
		if (!project.exists()) {
			project.create(null);
		}
		project.open(null);
		// The import names jst:util with property util, which is why helper completion in the
		// controller also offers "util : util".
		write(BUNDLE + "hello.cmp", "<aura:component>\n  <aura:import library=\"jst:util\" property=\"util\"/>\n</aura:component>\n");
		write(BUNDLE + "helloController.js", CONTROLLER);
		write(BUNDLE + "helloHelper.js", HELPER);
		write("src/aura/jst/child/child.cmp", "<aura:component/>\n");
		// expMath.js declares that it imports basicMath, so completing "basicMath." inside
		// expMath.js must offer basicMath's add.
		write(LIB + "util.lib", "<aura:library>\n  <aura:include name=\"basicMath.js\"/>\n  <aura:include name=\"expMath.js\" imports=\"basicMath\"/>\n</aura:library>\n");
		write(LIB + "basicMath.js", BASIC);
		write(LIB + "expMath.js", "function expMath(basicMath) {\n  return { square: function(a) { return basicMath.; } };\n}\n");
		write(SAVED + "saved.cmp", "<aura:component>\n  <aura:import library=\"jst:calc\" property=\"calc\"/>\n</aura:component>\n");
		// Two markers in one file: complete finds the first "helper." in function a, and "sum." is
		// only found inside "helper.calc.sum." in function b.
		write(SAVED + "savedController.js", "({\n  a: function(cmp, evt, helper) {\n    helper.\n  },\n  b: function(cmp, evt, helper) {\n    helper.calc.sum.\n  }\n})\n");
		write(SAVED + "savedHelper.js", "({\n  greet: function(cmp) {}\n})\n");
		write(CALC + "calc.lib", "<aura:library>\n  <aura:include name=\"sum.js\"/>\n</aura:library>\n");
		write(CALC + "sum.js", "function sum() {\n  return { add: function(a, b) { return a + b; } };\n}\n");
		AuraWorkspace.get().addLightningNature(true, project);
		// Two-minute deadline for the whole indexing wait.
		long end = System.currentTimeMillis() + 120_000;
		// Loops until all six JS files are parsed; joining the Aura job family alone is not enough
		// because new jobs can be scheduled after the join returns, hence the short sleep and
		// re-check.
		while (!(parsed(BUNDLE + "helloController.js") && parsed(BUNDLE + "helloHelper.js") && parsed(LIB + "basicMath.js")
				&& parsed(SAVED + "savedController.js") && parsed(SAVED + "savedHelper.js") && parsed(CALC + "sum.js"))) {
			if (System.currentTimeMillis() > end) {
				// fail throws, which is what ends the loop when the deadline passes.
				fail("the JS files were not parsed");
			}
			Job.getJobManager().join(AuraJob.AURA_FAMILY, null);
			Thread.sleep(200);
		}
		// what the "Initialize Lightning JavaScript Support" job tells Tern after a rebuild
		AuraServer.get().queryInit(new HashMap<>(), new HashMap<>(), new HashMap<>(), false);
	}

	@AfterAll
	static void closeEditors() throws Exception {
		// false closes without prompting to save, so edits made by tests are discarded.
		ui(() -> PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().closeAllEditors(false));
	}

	/**
	 * True only when the path maps to a JSFile whose parse is complete; an unknown path gives
	 * null, and instanceof on null is false.
	 */
	static boolean parsed(String path) {
		IAuraModelElement e = AuraWorkspace.get().findElementByPath("/" + PROJECT + "/" + path);
		return e instanceof JSFile && !((JSFile) e).isDirty();
	}

	/**
	 * Returns null when the path is not in the index, since a cast of null passes.
	 */
	static JSFile jsFile(String path) {
		return (JSFile) AuraWorkspace.get().findElementByPath("/" + PROJECT + "/" + path);
	}

	/**
	 * Parent folders are created first because IFile.create needs an existing parent; text is
	 * stored as UTF-8 bytes.
	 */
	static IFile write(String path, String text) throws CoreException {
		IFile f = project.getFile(new Path(path));
		mkdirs(f.getParent());
		f.create(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)), true, null);
		return f;
	}

	/**
	 * Recurses upward first so ancestors are created top-down; the recursion stops at the project,
	 * which is not an IFolder, or at a folder that already exists.
	 */
	static void mkdirs(IContainer c) throws CoreException {
		if (c instanceof IFolder && !c.exists()) {
			mkdirs(c.getParent());
			((IFolder) c).create(true, true, null);
		}
	}

	/**
	 * Runs c synchronously on the SWT display thread and returns its value; the one-element arrays
	 * carry the result and failure out of the lambda. Errors, which include JUnit assertion
	 * failures, are rethrown unchanged so a failed assert inside c fails the test as an assertion.
	 */
	static <T> T ui(Callable<T> c) throws Exception {
		Object[] result = new Object[1];
		Throwable[] failure = new Throwable[1];
		Display.getDefault().syncExec(() -> {
			try {
				result[0] = c.call();
			} catch (Throwable e) {
				failure[0] = e;
			}
		});
		if (failure[0] instanceof Error) {
			throw (Error) failure[0];
		} else if (failure[0] != null) {
			throw (Exception) failure[0];
		}
		@SuppressWarnings("unchecked")
		T t = (T) result[0];
		return t;
	}

	/**
	 * Opens with the plug-in's JavaScript editor id and asserts that the part really is a
	 * JavascriptEditor, so completion runs against that editor's viewer.
	 */
	static ITextEditor open(IFile file) throws Exception {
		return ui(() -> {
			IEditorPart editor = IDE.openEditor(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage(), file,
					MegaUI.MEGA_JS_EDITOR);
			assertTrue(editor instanceof JavascriptEditor);
			return (ITextEditor) editor;
		});
	}

	/** Ctrl+Space right after the marker, in the file opened in the JavaScript editor. */
	static List<ICompletionProposal> complete(String path, String marker) throws Exception {
		// The file must already exist and be indexed; its path is relative to the project.
		IFile file = project.getFile(path);
		ITextEditor editor = open(file);
		return ui(() -> {
			ITextViewer viewer = (ITextViewer) editor.getAdapter(ITextOperationTarget.class);
			String text = viewer.getDocument().get();
			// The processor gets the file through a supplier so Tern knows which file the request
			// is for.
			TernContentAssistProcessor processor = new TernContentAssistProcessor(() -> file);
			// The caret goes right after the first occurrence of the marker; for "helper." in
			// CONTROLLER the occurrence in the argument list is "helper)" and does not match, so
			// the caret lands in the body.
			ICompletionProposal[] found = processor.computeCompletionProposals(viewer, text.indexOf(marker) + marker.length());
			// A null error message means Tern answered; a failed request would show here rather
			// than as an empty list.
			assertEquals(null, processor.getErrorMessage());
			return Arrays.asList(found);
		});
	}

	/**
	 * Keeps the processor's order, so tests that compare lists also assert the order of proposals.
	 */
	static List<String> names(List<ICompletionProposal> proposals) {
		return proposals.stream().map(ICompletionProposal::getDisplayString).collect(Collectors.toList());
	}

	@Test
	public void controllerMethodsAreIndexedWithArgumentsAndOffsets() {
		// Copied into a list so the single method can be taken by index.
		List<JSMethod> methods = new ArrayList<>(jsFile(BUNDLE + "helloController.js").getMethods());
		assertEquals(1, methods.size());
		JSMethod doInit = methods.get(0);
		assertEquals("doInit", doInit.getName());
		assertEquals("cmp, evt, helper", doInit.getArgs());
		// Offsets are character positions in the file text, so the fixture string itself gives the
		// expected value.
		assertEquals(CONTROLLER.indexOf("doInit"), doInit.getOffset());
		assertEquals("doInit".length(), doInit.getLength());
	}

	@Test
	public void componentNamesInHelperStringsBecomeReferences() {
		JSFile helper = jsFile(BUNDLE + "helloHelper.js");
		assertEquals(Collections.singletonList("jst:child"),
				helper.getReferences().stream().map(e -> e.getFullname()).collect(Collectors.toList()));
		// The offset points at the name inside the quotes, not at the opening quote.
		JSRefs ref = helper.getJSRefs().iterator().next();
		assertEquals(HELPER.indexOf("jst:child"), ref.getOffset());
		assertEquals("jst:child".length(), ref.getLength());
	}

	@Test
	public void libraryMethodsAreIndexedAsATree() {
		// The top-level function is picked as the one with no parent; add must then be reached
		// only through its children.
		JSMethod basic = jsFile(LIB + "basicMath.js").getMethods().stream().filter(m -> m.getParent() == null)
				.findFirst().get();
		assertEquals("basicMath", basic.getName());
		List<JSMethod> children = basic.getChildren();
		assertEquals(1, children.size());
		assertEquals("add", children.get(0).getName());
		assertEquals("a, b", children.get(0).getArgs());
	}

	@Test
	public void helperCompletesWithTheFunctionsOfTheHelperFile() throws Exception {
		List<ICompletionProposal> proposals = complete(BUNDLE + "helloController.js", "helper.");
		// Each function proposal names its arguments and the project-relative file it comes from;
		// the imported library property comes after the helper function.
		assertEquals(Arrays.asList("greet(cmp, name) - " + PROJECT + "/" + BUNDLE + "helloHelper.js", "util : util"),
				names(proposals));
		// The function proposal must carry an image; null would mean no icon was attached.
		assertNotNull(proposals.get(0).getImage(), "the Lightning icon of AuraJSImageProvider");
	}

	@Test
	public void libraryFileSeesTheFilesItImports() throws Exception {
		// Only the function of the imported file is offered in the importing library file.
		assertEquals(Collections.singletonList("add(a, b) - " + PROJECT + "/" + LIB + "basicMath.js"),
				names(complete(LIB + "expMath.js", "basicMath.")));
	}

	@Test
	public void savedHelperAndLibraryFilesReachTheCompletions() throws Exception {
		String controller = SAVED + "savedController.js";
		// Checked before the rewrite so the later assertions show a change rather than a stale
		// answer that happens to match.
		assertEquals(Arrays.asList("calc : calc", "greet(cmp) - " + PROJECT + "/" + SAVED + "savedHelper.js"),
				names(complete(controller, "helper.")));
		assertEquals(Collections.singletonList("add(a, b) - " + PROJECT + "/" + CALC + "sum.js"), names(complete(controller, "sum.")));
		// Rewrites the helper and the library file with new function names; the completions below
		// must reflect the new contents.
		ExplorerSample.write(project, SAVED + "savedHelper.js", "({\n  wave: function(cmp) {}\n})\n");
		ExplorerSample.write(project, CALC + "sum.js", "function sum() {\n  return { sub: function(a, b) { return a; } };\n}\n");
		assertEquals(Arrays.asList("calc : calc", "wave(cmp) - " + PROJECT + "/" + SAVED + "savedHelper.js"),
				names(complete(controller, "helper.")));
		assertEquals(Collections.singletonList("sub(a, b) - " + PROJECT + "/" + CALC + "sum.js"), names(complete(controller, "sum.")));
	}

	@Test
	public void formatBeautifiesAStandaloneJavaScriptEditor() throws Exception {
		// The file sits at the project root, outside any component bundle; an existing one is
		// reused when the workspace already holds it.
		IFile messy = project.getFile("messy.js");
		if (!messy.exists()) {
			write("messy.js", "function f(a){return a+1;}");
		}
		ITextEditor editor = open(messy);
		String formatted = ui(() -> {
			// Runs the format command on the active editor and reads the editor's document
			// afterwards, before anything is saved.
			PlatformUI.getWorkbench().getService(IHandlerService.class).executeCommand("mega.format", null);
			return editor.getDocumentProvider().getDocument(editor.getEditorInput()).get();
		});
		assertEquals("function f(a) {\n    return a + 1;\n}", formatted);
		// The command's output must equal what the beautifier gives for the same text, four-space
		// indent included.
		assertEquals(formatted, JSBeautify.get().beautify_js("function f(a){return a+1;}"));
	}

	@Test
	public void formatLeavesAFileOfNoKnownContentTypeAsItIs() throws Exception {
		// An unknown extension opened in the plain text editor; the format command must leave its
		// text untouched.
		IFile notes = project.getFile("notes.zzz");
		if (!notes.exists()) {
			write("notes.zzz", "a{b}");
		}
		String text = ui(() -> {
			ITextEditor editor = (ITextEditor) IDE.openEditor(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage(),
					notes, "org.eclipse.ui.DefaultTextEditor");
			PlatformUI.getWorkbench().getService(IHandlerService.class).executeCommand("mega.format", null);
			return editor.getDocumentProvider().getDocument(editor.getEditorInput()).get();
		});
		assertEquals("a{b}", text);
	}

	/**
	 * Builds an invocation context that gives only a file name, the offset and an empty selection;
	 * the file name is what decides which assist comes back, a controller function for a
	 * controller file and an Aura function for a helper file.
	 */
	static List<IJavaCompletionProposal> assists(String fileName, int offset) {
		IJavaScriptUnit unit = () -> fileName;
		return JavascriptQuickAssistProcessor.assists(new IInvocationContext() {
			@Override
			public IJavaScriptUnit getCompilationUnit() {
				return unit;
			}

			@Override
			public int getSelectionOffset() {
				return offset;
			}

			@Override
			public int getSelectionLength() {
				return 0;
			}
		});
	}

	@Test
	public void quickAssistAddsAControllerFunctionAndSelectsItsName() {
		String text = "({\n  doInit: function(cmp, evt, helper) {\n  }\n})";
		// The offset is the opening brace of the doInit body inside the object literal.
		IJavaCompletionProposal p = assists("helloController.js", text.indexOf("{\n  }")).get(0);
		assertEquals("New Controller Function", p.getDisplayString());
		IDocument doc = new Document(text);
		p.apply(doc);
		// The new function follows doInit after a comma and a blank line, indented with tabs, with
		// an empty tab-indented body.
		assertEquals("({\n  doInit: function(cmp, evt, helper) {\n  },\n\n\tfunctionName: function (cmp, evt, helper) {\n\t\t\n\t}\n})",
				doc.get());
		// After apply, the placeholder name is selected so typing replaces it.
		assertEquals(new Point(doc.get().indexOf("functionName"), "functionName".length()), p.getSelection(doc));
		assertEquals("New Aura Function", assists("helloHelper.js", 0).get(0).getDisplayString());
	}

	@Test
	public void quickAssistLeavesTheCaretWhereNothingWasInserted() {
		// Offset 3 in a document with no object literal to add to.
		IJavaCompletionProposal p = assists("helloHelper.js", 3).get(0);
		IDocument doc = new Document("var x = 1;\n");
		p.apply(doc);
		// Nothing is inserted, and the caret stays at offset 3 with an empty selection.
		assertEquals("var x = 1;\n", doc.get());
		assertEquals(new Point(3, 0), p.getSelection(doc));
	}
}
