package mega.tests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import mega.MegaUI;
import mega.core.tern.TernServer;
import mega.core.v8.beautify.JSBeautify;
import mega.ui.editors.javascript.JavascriptEditor;
import mega.ui.editors.js.completions.TernContentAssistProcessor;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.text.ITextOperationTarget;
import org.eclipse.jface.text.ITextViewer;
import org.eclipse.jface.text.contentassist.ICompletionProposal;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The JavaScript engine: Tern with the aura plug-in, js-beautify, the JS editor's content assist.
 */
public class JsEngineTest {
	static final String BUNDLE = "jsproj/src/aura/c/hello/";
	static final String LIB = "jsproj/src/aura/c/util/";
	static IProject project;

	@BeforeAll
	static void createBundles() throws CoreException {
		project = ResourcesPlugin.getWorkspace().getRoot().getProject("jsproj");
		project.create(null);
		project.open(null);
		write(BUNDLE + "hello.cmp", "<aura:component>\n  <aura:import library=\"c:util\" property=\"util\"/>\n</aura:component>\n");
		write(BUNDLE + "helloController.js", "({\n  doInit: function(cmp, evt, helper) {\n    helper.\n  }\n})\n");
		write(BUNDLE + "helloHelper.js", "({\n  greet: function(cmp, name) { return 'hi ' + name; }\n})\n");
		write(LIB + "util.lib", "<aura:library>\n  <aura:include name=\"basicMath.js\"/>\n  <aura:include name=\"expMath.js\" imports=\"basicMath\"/>\n</aura:library>\n");
		write(LIB + "basicMath.js", "function basicMath() {\n  return { add: function(a, b) { return a + b; } };\n}\n");
		write(LIB + "expMath.js", "function expMath(basicMath) {\n  return { square: function(a) { return basicMath.; } };\n}\n");
	}

	@AfterAll
	static void deleteProject() throws CoreException {
		project.delete(true, null);
	}

	static IFile write(String path, String text) throws CoreException {
		IFile f = ResourcesPlugin.getWorkspace().getRoot().getFile(new Path(path));
		mkdirs(f.getParent());
		f.create(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)), true, null);
		return f;
	}

	static void mkdirs(IContainer c) throws CoreException {
		if (c instanceof IFolder && !c.exists()) {
			mkdirs(c.getParent());
			((IFolder) c).create(true, true, null);
		}
	}

	/** What AuraServer.queryInit sends in debug mode, with the owners of the JS files. */
	static void ideInit() {
		Map<String, Object> doc = new HashMap<>();
		doc.put("type", "ideInit");
		doc.put("unloadDefs", false);
		doc.put("lib", Collections.singletonMap("c:util", LIB + "util.lib"));
		Map<String, Object> jsToLib = new HashMap<>();
		jsToLib.put(LIB + "basicMath.js", LIB + "util.lib");
		jsToLib.put(LIB + "expMath.js", LIB + "util.lib");
		doc.put("jsToLib", jsToLib);
		Map<String, Object> jsToCmp = new HashMap<>();
		jsToCmp.put(BUNDLE + "helloController.js", BUNDLE + "hello.cmp");
		jsToCmp.put(BUNDLE + "helloHelper.js", BUNDLE + "hello.cmp");
		doc.put("jsToCmp", jsToCmp);
		doc.put("wsroot", ResourcesPlugin.getWorkspace().getRoot().getLocation().toString());
		doc.put("pmap", Collections.singletonMap("jsproj", project.getLocation().toString()));
		TernServer.get().request(Collections.singletonMap("query", doc));
	}

	/** Ctrl+Space right after the marker, in the file opened in the JavaScript editor. */
	static List<String> complete(String path, String marker) throws Exception {
		IFile file = ResourcesPlugin.getWorkspace().getRoot().getFile(new Path(path));
		ICompletionProposal[][] found = new ICompletionProposal[1][];
		Exception[] failure = new Exception[1];
		Display.getDefault().syncExec(() -> {
			try {
				IEditorPart editor = IDE.openEditor(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage(), file,
						MegaUI.MEGA_JS_EDITOR);
				assertTrue(editor instanceof JavascriptEditor);
				ITextViewer viewer = (ITextViewer) editor.getAdapter(ITextOperationTarget.class);
				String text = viewer.getDocument().get();
				found[0] = new TernContentAssistProcessor(() -> file).computeCompletionProposals(viewer,
						text.indexOf(marker) + marker.length());
			} catch (Exception e) {
				failure[0] = e;
			}
		});
		if (failure[0] != null) {
			throw failure[0];
		}
		return Arrays.stream(found[0]).map(ICompletionProposal::getDisplayString).collect(Collectors.toList());
	}

	@Test
	public void helperCompletesWithTheFunctionsOfTheHelperFile() throws Exception {
		ideInit();
		assertEquals(Arrays.asList("greet(cmp, name) : string - " + BUNDLE + "helloHelper.js", "util : util"),
				complete(BUNDLE + "helloController.js", "helper."));
	}

	@Test
	public void libraryFileSeesTheFilesItImports() throws Exception {
		ideInit();
		assertEquals(Collections.singletonList("add(a, b) - " + LIB + "basicMath.js"), complete(LIB + "expMath.js", "basicMath."));
	}

	@Test
	public void beautifiesJavaScript() {
		assertEquals("function f(a) {\n    return a + 1;\n}", JSBeautify.get().beautify_js("function f(a){return a+1;}"));
	}
}
