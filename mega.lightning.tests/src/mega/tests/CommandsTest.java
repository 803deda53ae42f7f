/*
 * Runs the plugin's commands by id through the workbench handler service against the sample
 * project that ExplorerSample provides, then checks their visible results: the active editor's
 * file, the clipboard text and the "mega" working set. Commands that act on a selection first get
 * it from selectInExplorer, which selects paths in the Lightning Explorer view. Each test ends
 * with all editors closed, so the active file seen by one test comes only from what that test
 * opened. OpenComponentDialog's matching is checked through a subclass whose probe builds the
 * dialog's filter and asks it about one element.
 */
package mega.tests;

import static mega.tests.ExplorerSample.element;
import static mega.tests.ExplorerSample.file;
import static mega.tests.ExplorerSample.flushUi;
import static mega.tests.ExplorerSample.ui;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import mega.MegaUI;
import mega.core.model.AuraElement;
import mega.ui.commands.NavigationHandler;
import mega.ui.dialogs.OpenComponentDialog;
import mega.ui.views.AuraCommonNavigator;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.viewers.ITreePathContentProvider;
import org.eclipse.jface.viewers.TreePath;
import org.eclipse.jface.viewers.TreeSelection;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkingSet;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.handlers.IHandlerService;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.ide.ResourceUtil;
import org.eclipse.ui.navigator.CommonViewer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The commands of plugin.xml, run through the handler service on the indexed sample project.
 */
public class CommandsTest {

	@BeforeAll
	static void index() throws Exception {
		// Runs once before any test of the class, so the element and file look-ups made by the
		// tests read the sample that ExplorerSample.get sets up.
		ExplorerSample.get();
	}

	@AfterEach
	void closeEditors() throws Exception {
		// The false argument closes editors without saving, so a test's edits never reach the
		// sample files.
		ui(() -> page().closeAllEditors(false));
	}

	static IWorkbenchPage page() {
		return PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
	}

	/**
	 * The command gets a null trigger event, and flushUi runs before returning so a test checks
	 * results only after the command has been handled.
	 */
	static void run(String commandId) throws Exception {
		ui(() -> PlatformUI.getWorkbench().getService(IHandlerService.class).executeCommand(commandId, null));
		flushUi();
	}

	/**
	 * Returns null when no editor is open or when its input is not backed by a workspace file,
	 * since ResourceUtil.getFile gives null then.
	 */
	static IFile activeFile() throws Exception {
		return ui(() -> {
			IEditorPart e = page().getActiveEditor();
			return e == null ? null : ResourceUtil.getFile(e.getEditorInput());
		});
	}

	@Test
	public void jumpCommandsOpenTheSiblingFile() throws Exception {
		// Each jump starts from the file opened by the previous step: controller, then helper,
		// then CSS, then markup.
		ui(() -> IDE.openEditor(page(), file("src/aura/c/hello/helloController.js")));
		run("mega.jumpToHelper");
		assertEquals(file("src/aura/c/hello/helloHelper.js"), activeFile());
		run("mega.jumpToCss");
		assertEquals(file("src/aura/c/hello/hello.css"), activeFile());
		run("mega.jumpToComponent");
		assertEquals(file("src/aura/c/hello/hello.cmp"), activeFile());
		// the bundle has no renderer: nothing opens
		run("mega.jumpToRenderer");
		assertEquals(file("src/aura/c/hello/hello.cmp"), activeFile());
		// Confirms that the renderer really is absent, so the unchanged active file means the
		// command opened nothing rather than reopening the markup.
		assertFalse(file("src/aura/c/hello/helloRenderer.js").exists());
	}

	@Test
	public void componentNameIsTheFileNameWithoutItsSuffix() {
		// Only the last known suffix is taken off. "aTestbTest" loses its final "Test" and keeps
		// the inner one to give "aTestb". "myHelperControllerHelper" loses only "Helper".
		assertEquals("hello", NavigationHandler.getComponentName(new Path("/p/hello/helloController.js")));
		assertEquals("hello", NavigationHandler.getComponentName(new Path("/p/hello/hello.cmp")));
		assertEquals("aTestb", NavigationHandler.getComponentName(new Path("/p/aTestbTest/aTestbTest.js")));
		assertEquals("myHelperController", NavigationHandler.getComponentName(new Path("/p/x/myHelperControllerHelper.js")));
		assertEquals("hello", NavigationHandler.getComponentName(new Path("/p/hello/helloModel.js")));
	}

	@Test
	public void openComponentDialogMatchesNamesFilesAndNamespaces() throws Exception {
		AuraElement hello = element("c:hello");
		AuraElement child = element("c:child");
		// Hello must match by name prefix, qualified name, file name, qualified file name and a
		// namespace wildcard. Child must match none of the hello patterns, nor a namespace it does
		// not have.
		for (String pattern : Arrays.asList("hel", "c:hello", "hello.cmp", "c:hello.cmp", "c:h*")) {
			assertTrue(matches(pattern, hello), pattern);
		}
		for (String pattern : Arrays.asList("hel", "c:hello", "hello.cmp", "other:child")) {
			assertFalse(matches(pattern, child), pattern);
		}
		// camel case: the humps of the name
		assertTrue(matches("HT", element("c:helloTest")));
		// "HT" needs two humps. "helloTest" has h and T, while "hello" has only one.
		assertFalse(matches("HT", hello));
	}

	/** Opens the dialog with the pattern and asks its filter about the element. */
	static boolean matches(String pattern, AuraElement e) throws Exception {
		// Blocking is off so open returns at once and the filter can be asked while the dialog is
		// up. Close sits in finally so a failing probe does not leave the dialog open.
		return ui(() -> {
			FilterProbe d = new FilterProbe();
			d.setInitialPattern(pattern);
			d.setBlockOnOpen(false);
			d.open();
			try {
				return d.probe(e);
			} finally {
				d.close();
			}
		});
	}

	/**
	 * Subclasses the dialog so the test can call createFilter. The dialog is parented on the
	 * default display's active shell, so this must run on the UI thread.
	 */
	static class FilterProbe extends OpenComponentDialog {
		FilterProbe() {
			super(Display.getDefault().getActiveShell());
		}

		boolean probe(Object item) {
			// A fresh filter is built on each call, from the pattern the dialog holds at that
			// moment.
			return createFilter().matchItem(item);
		}
	}

	@Test
	public void searchStringQuotesTheSelectedMethods() throws Exception {
		AuraElement hello = element("c:hello");
		// One path per method of each of hello's JS files, shaped element, file, method. The
		// namespace level is added by selectInExplorer.
		List<TreePath> paths = hello.getJSfiles().stream()
				.flatMap(f -> f.getMethods().stream().map(m -> new TreePath(new Object[] { hello, f, m })))
				.collect(Collectors.toList());
		assertEquals(2, paths.size());
		selectInExplorer(paths.toArray(new TreePath[0]));
		run("mega.createSearchString");
		String text = ui(() -> {
			// The Clipboard holds native resources, hence the dispose in finally.
			Clipboard cb = new Clipboard(Display.getCurrent());
			try {
				return (String) cb.getContents(TextTransfer.getInstance());
			} finally {
				cb.dispose();
			}
		});
		// Each selected method name is wrapped in regex literal quotes \Q...\E and the names are
		// joined by "|". For example doInit becomes \QdoInit\E.
		assertEquals("\\QdoInit\\E|\\Qgreet\\E", text);
	}

	@Test
	public void workingSetHoldsTheJsAndCssFilesOfTheSelection() throws Exception {
		AuraElement hello = element("c:hello");
		selectInExplorer(new TreePath(new Object[] { hello }));
		run("mega.createWorkingSet");
		IWorkingSet set = PlatformUI.getWorkbench().getWorkingSetManager().getWorkingSet("mega");
		List<String> names = Arrays.stream(set.getElements()).map(Object::toString).sorted().collect(Collectors.toList());
		// Sorted names show the JS and CSS files of the bundle and not its .cmp markup.
		assertEquals(Arrays.asList("hello.css", "helloController.js", "helloHelper.js"), names);
	}

	/** Selects the elements in Lightning Explorer, each by its path under its namespace. */
	static void selectInExplorer(TreePath... paths) throws Exception {
		ui(() -> {
			// The view is shown and activated so it is the active part, and its selection is the
			// one the following command sees.
			AuraCommonNavigator view = (AuraCommonNavigator) page().showView(MegaUI.LIGHTNING_EXPLORER);
			page().activate(view);
			CommonViewer v = view.getCommonViewer();
			// Finds the "c" namespace among the viewer's top-level elements. get throws if the
			// sample has no such namespace.
			Object ns = Arrays.stream(((ITreePathContentProvider) v.getContentProvider()).getElements(v.getInput()))
					.filter(o -> "c".equals(o.toString())).findFirst().get();
			// Prefixes each given path with the namespace node, because the viewer's tree paths
			// begin at the namespace. For example hello becomes c/hello.
			TreePath[] full = Arrays.stream(paths).map(p -> {
				Object[] segments = new Object[p.getSegmentCount() + 1];
				segments[0] = ns;
				for (int i = 0; i < p.getSegmentCount(); i++) {
					segments[i + 1] = p.getSegment(i);
				}
				return new TreePath(segments);
			}).toArray(TreePath[]::new);
			v.setSelection(new TreeSelection(full), true);
			// A path the viewer cannot find is left out of the selection, so a smaller size means
			// some path did not resolve.
			assertEquals(paths.length, ((TreeSelection) v.getSelection()).size());
			return null;
		});
	}
}
