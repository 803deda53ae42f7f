/*
 * Exercises the plugin's multi-page bundle editor, AuraMultipageEditor. It covers tab order and
 * reuse across files of one bundle, tabs following files added and deleted, saving, input
 * persistence, markers, navigation locations and history, the outline and quick outlines. Before
 * each test the indexer is enabled and the editortest project gets a freshly recreated ns/hello
 * bundle; after each test all editors close unsaved. Every UI call goes through ui, which runs on
 * the display thread and rethrows failures on the test thread. Changes that reach the editor later
 * are polled with waitFor. The outline tests use files of the ExplorerSample project instead.
 */
package mega.tests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import mega.AuraPreferences;
import mega.MegaUI;
import mega.core.model.AuraAttribute;
import mega.core.model.ComponentFile;
import mega.core.model.JSFile;
import mega.core.model.JSMethod;
import mega.ui.editors.AuraEditorFile;
import mega.ui.editors.AuraMultipageEditor;
import mega.ui.editors.MultiInput;
import mega.ui.outline.AuraEditorOutline;
import mega.ui.outline.OutlineContentProvider;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IStorage;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.ITextSelection;
import org.eclipse.jface.viewers.TreePath;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.INavigationLocation;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IPersistableElement;
import org.eclipse.ui.IStorageEditorInput;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.XMLMemento;
import org.eclipse.ui.editors.text.TextEditor;
import org.eclipse.ui.handlers.IHandlerService;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.part.FileEditorInput;
import org.eclipse.ui.part.PageBookView;
import org.eclipse.ui.texteditor.ITextEditor;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The multi-page bundle editor: tabs, reuse, persistence, markers, navigation history.
 */
public class EditorTest {
	/**
	 * Kept across tests; created only when missing.
	 */
	private IProject project;
	/**
	 * The ns/hello folder, deleted and created again before each test so every test sees the same
	 * files.
	 */
	private IFolder bundle;

	@BeforeEach
	public void createBundle() throws Exception {
		// The preference is set on the display thread.
		ui(() -> {
			AuraPreferences.setIndexerEnabled(true);
			return null;
		});
		project = ResourcesPlugin.getWorkspace().getRoot().getProject("editortest");
		if (!project.exists()) {
			project.create(null);
		}
		project.open(null);
		IFolder ns = project.getFolder("ns");
		if (!ns.exists()) {
			ns.create(true, true, null);
		}
		bundle = ns.getFolder("hello");
		// Removes files added by earlier tests, such as helloRenderer.js, and lets file() create
		// every file anew, since IFile.create fails on an existing file.
		if (bundle.exists()) {
			bundle.delete(true, null);
		}
		bundle.create(true, true, null);
		file("hello.css", ".THIS { color: red; }\n");
		file("helloHelper.js", "({\n\tgreet : function(cmp) {\n\t\treturn 'hi';\n\t}\n})\n");
		file("helloController.js", "({\n\tinit : function(cmp, event, helper) {\n\t\thelper.greet(cmp);\n\t}\n})\n");
		file("hello.cmp", "<aura:component>\n\t<aura:attribute name=\"who\" type=\"String\"/>\n</aura:component>\n");
		// Not a bundle file; it stays out of the tabs and backs the text editor fallback test.
		file("notes.txt", "not a bundle file\n");
	}

	@AfterEach
	public void closeEditors() throws Exception {
		ui(() -> page().closeAllEditors(false));
	}

	@Test
	public void openingABundleFileShowsOneTabPerFileInOrder() throws Exception {
		AuraMultipageEditor editor = open("helloHelper.js");
		ui(() -> {
			// The tab order is fixed whichever file is opened. Opening the helper selects its tab
			// and makes the input adapt to that file.
			assertEquals("[Markup, Controller, Helper, CSS]", tabs(editor).toString());
			assertEquals("Helper", editor.getCurrentTabText());
			assertEquals(bundle.getFile("helloHelper.js"), editor.getEditorInput().getAdapter(IFile.class));
			return null;
		});
	}

	@Test
	public void bundleJsOpensInTheBundleEditorAndOtherJsInTheJavascriptEditor() throws Exception {
		IFile plain = project.getFile("plain.js");
		// The project survives between tests, so the file is only created the first time.
		if (!plain.exists()) {
			plain.create(new ByteArrayInputStream("var x = 1;\n".getBytes("UTF-8")), true, null);
		}
		ui(() -> {
			// IDE.openEditor picks the editor from the file's association, unlike open, which
			// forces the bundle editor id.
			assertTrue(IDE.openEditor(page(), bundle.getFile("helloHelper.js")) instanceof AuraMultipageEditor);
			assertTrue(IDE.openEditor(page(), plain) instanceof mega.ui.editors.javascript.JavascriptEditor);
			return null;
		});
	}

	@Test
	public void openingAnotherFileOfTheBundleReusesTheEditor() throws Exception {
		AuraMultipageEditor editor = open("hello.cmp");
		AuraMultipageEditor again = open("hello.css");
		assertSame(editor, again);
		ui(() -> {
			// The second file opened only switched tabs; no second editor was added.
			assertEquals(1, page().getEditorReferences().length);
			assertEquals("CSS", editor.getCurrentTabText());
			return null;
		});
	}

	@Test
	public void tabsFollowFilesAddedAndDeleted() throws Exception {
		AuraMultipageEditor editor = open("hello.cmp");
		file("helloRenderer.js", "({})\n");
		// Resource changes reach the editor's tabs asynchronously, so the check polls until the
		// new tab appears.
		waitFor(() -> ui(() -> tabs(editor).contains("Renderer")));
		ui(() -> {
			assertEquals("[Markup, Controller, Helper, Renderer, CSS]", tabs(editor).toString());
			return null;
		});
		bundle.getFile("helloController.js").delete(true, null);
		waitFor(() -> ui(() -> !tabs(editor).contains("Controller")));
		ui(() -> {
			assertEquals("[Markup, Helper, Renderer, CSS]", tabs(editor).toString());
			// The input's file list shrinks with the tabs, from 5 to 4.
			assertEquals(4, ((MultiInput) editor.getEditorInput()).getFiles().size());
			return null;
		});
	}

	@Test
	public void saveWritesTheDirtyTabs() throws Exception {
		AuraMultipageEditor editor = open("helloHelper.js");
		ui(() -> {
			document(editor).replace(0, 0, "// saved\n");
			assertTrue(editor.isDirty());
			editor.doSave(new NullProgressMonitor());
			assertFalse(editor.isDirty());
			return null;
		});
		try (InputStream in = bundle.getFile("helloHelper.js").getContents(); Scanner s = new Scanner(in, "UTF-8")) {
			// The "\A" delimiter makes next return the whole stream as one token.
			assertTrue(s.useDelimiter("\\A").next().startsWith("// saved\n"));
		}
	}

	@Test
	public void inputIsRestoredThroughTheElementFactory() throws Exception {
		AuraMultipageEditor editor = open("helloController.js");
		MultiInput restored = ui(() -> {
			IPersistableElement persistable = editor.getEditorInput().getPersistable();
			// Round-trips the input through a memento and the element factory registered under its
			// factory id, as happens when the workbench is restored.
			XMLMemento memento = XMLMemento.createWriteRoot("input");
			persistable.saveState(memento);
			return (MultiInput) PlatformUI.getWorkbench().getElementFactory(persistable.getFactoryId())
					.createElement(memento);
		});
		assertEquals(editor.getEditorInput(), restored);
		assertEquals(((MultiInput) editor.getEditorInput()).getFiles(), restored.getFiles());
		ui(() -> page().closeAllEditors(false));
		IEditorPart reopened = ui(() -> page().openEditor(restored, MegaUI.MEGA_CMP_EDITOR));
		// The restored input reopens on the controller tab, so the active tab is part of the saved
		// state.
		assertEquals("Controller", ui(() -> ((AuraMultipageEditor) reopened).getCurrentTabText()));
	}

	@Test
	public void inputAdaptsToTheResourceOfTheActiveTab() throws Exception {
		AuraMultipageEditor editor = open("hello.css");
		assertEquals(bundle.getFile("hello.css"), ui(() -> editor.getEditorInput().getAdapter(IResource.class)));
	}

	@Test
	public void anInputOfNoBundleTypeFallsBackToATextEditor() throws Exception {
		IFile notes = bundle.getFile("notes.txt");
		// A storage input is no FileEditorInput, yet the bundle editor still opens, with a plain
		// text editor as its page.
		IEditorPart part = ui(() -> page().openEditor(new StorageInput(notes), MegaUI.MEGA_CMP_EDITOR));
		assertTrue(part instanceof AuraMultipageEditor, String.valueOf(part));
		ui(() -> {
			assertTrue(((AuraMultipageEditor) part).getCurrentEditor() instanceof TextEditor);
			return null;
		});
	}

	@Test
	public void goingToAMarkerSwitchesTabAndSelects() throws Exception {
		AuraMultipageEditor editor = open("hello.cmp");
		IMarker marker = bundle.getFile("helloHelper.js").createMarker(IMarker.BOOKMARK);
		marker.setAttribute(IMarker.CHAR_START, 3);
		marker.setAttribute(IMarker.CHAR_END, 8);
		ui(() -> {
			// The marker is on the helper while the markup tab is shown. CHAR_START 3 and CHAR_END
			// 8 give a selection at offset 3 of length 8 - 3 = 5.
			IDE.gotoMarker(editor, marker);
			assertEquals("Helper", editor.getCurrentTabText());
			ITextSelection sel = (ITextSelection) editor.getCurrentEditor().getSelectionProvider().getSelection();
			assertEquals(3, sel.getOffset());
			assertEquals(5, sel.getLength());
			return null;
		});
	}

	@Test
	public void aSavedLocationIsRestoredOnItsTab() throws Exception {
		AuraMultipageEditor editor = open("helloHelper.js");
		XMLMemento memento = XMLMemento.createWriteRoot("location");
		ui(() -> {
			editor.getCurrentEditor().selectAndReveal(4, 3);
			// Saves the helper selection at offset 4, length 3, and flips away, so restoring must
			// switch back to the Helper tab as well as select.
			editor.createNavigationLocation().saveState(memento);
			editor.flipToMarkupTab();
			INavigationLocation location = editor.createEmptyNavigationLocation();
			location.restoreState(memento);
			location.restoreLocation();
			assertEquals("Helper", editor.getCurrentTabText());
			ITextSelection sel = (ITextSelection) editor.getCurrentEditor().getSelectionProvider().getSelection();
			assertEquals(4, sel.getOffset());
			assertEquals(3, sel.getLength());
			return null;
		});
	}

	@Test
	public void anUpdatedLocationFollowsTheDocumentOfTheNewTab() throws Exception {
		AuraMultipageEditor editor = open("hello.cmp");
		ui(() -> {
			editor.getCurrentEditor().selectAndReveal(2, 1);
			INavigationLocation location = editor.createNavigationLocation();
			editor.showEditorInput(new FileEditorInput(bundle.getFile("helloController.js")));
			editor.getCurrentEditor().selectAndReveal(4, 2);
			// Update moves the location from the markup at offset 2 to the controller at offset 4.
			location.update();
			// typing before the position in the controller moves it along
			document(editor).replace(0, 0, "//\n");
			editor.flipToMarkupTab();
			location.restoreLocation();
			assertEquals("Controller", editor.getCurrentTabText());
			// The 3 inserted characters shift offset 4 to 7, and restoring from the markup tab
			// returns to the controller.
			assertEquals(7, ((ITextSelection) editor.getCurrentEditor().getSelectionProvider().getSelection()).getOffset());
			return null;
		});
	}

	@Test
	public void aLocationMergedIntoOneWhoseTextWasDeletedFollowsLaterEdits() throws Exception {
		AuraMultipageEditor editor = open("helloHelper.js");
		ui(() -> {
			editor.getCurrentEditor().selectAndReveal(4, 5);
			INavigationLocation old = editor.createNavigationLocation();
			// "\tgreet " goes, so the old location's position is deleted
			document(editor).replace(3, 7, "\t");
			editor.getCurrentEditor().selectAndReveal(4, 1);
			INavigationLocation now = editor.createNavigationLocation();
			// Merging succeeds, and old takes over the position of now at offset 4.
			assertTrue(now.mergeInto(old));
			// as the navigation history does with a merged location
			now.dispose();
			document(editor).replace(0, 0, "//\n");
			old.restoreLocation();
			// Old keeps following edits after now is disposed: 4 + 3 inserted characters = 7.
			assertEquals(7, ((ITextSelection) editor.getCurrentEditor().getSelectionProvider().getSelection()).getOffset());
			return null;
		});
	}

	@Test
	public void backAndForwardMoveAcrossTabs() throws Exception {
		AuraMultipageEditor editor = open("hello.cmp");
		ui(() -> {
			editor.showEditorInput(new FileEditorInput(bundle.getFile("hello.css")));
			assertEquals("CSS", editor.getCurrentTabText());
			IHandlerService handlers = PlatformUI.getWorkbench().getService(IHandlerService.class);
			// Switching tabs was recorded in the navigation history, so back returns to the markup
			// tab and forward goes to CSS again.
			handlers.executeCommand("org.eclipse.ui.navigate.backwardHistory", null);
			assertEquals("Markup", editor.getCurrentTabText());
			handlers.executeCommand("org.eclipse.ui.navigate.forwardHistory", null);
			assertEquals("CSS", editor.getCurrentTabText());
			return null;
		});
	}

	@Test
	public void theOutlineShowsTheFilesAttributesAndMethodsOfTheBundle() throws Exception {
		IFile cmp = ExplorerSample.file("src/aura/c/hello/hello.cmp");
		IFile controller = ExplorerSample.file("src/aura/c/hello/helloController.js");
		AuraMultipageEditor editor = open(controller);
		ui(() -> {
			page().showView(IPageLayout.ID_OUTLINE);
			IViewPart view = page().findView(IPageLayout.ID_OUTLINE);
			assertTrue(((PageBookView) view).getCurrentPage() instanceof AuraEditorOutline);
			// a JS file of the bundle gives the same tree as its markup
			OutlineContentProvider content = new OutlineContentProvider(cmp.getFullPath());
			Object[] roots = content.getElements(controller);
			assertEquals(names(content.getElements(cmp)), names(roots));
			assertTrue(names(roots).containsAll(Arrays.asList("hello.cmp", "helloController.js", "helloHelper.js", "hello.css")), names(roots).toString());
			for (Object root : roots) {
				List<String> children = names(content.getChildren(new TreePath(new Object[] { root })));
				if (root instanceof ComponentFile) {
					// Markup children include its attribute "greeting", and the controller's
					// children are its single method doInit.
					assertTrue(children.contains("greeting"), children.toString());
				} else if (root instanceof JSFile && names(new Object[] { root }).contains("helloController.js")) {
					assertEquals(Arrays.asList("doInit"), children);
				}
			}
			return null;
		});
	}

	@Test
	public void quickOutlineInAJsTabFiltersAndRevealsTheChosenMethod() throws Exception {
		IFile controller = ExplorerSample.file("src/aura/c/hello/helloController.js");
		AuraMultipageEditor editor = open(controller);
		Shell popup = quickOutline(editor, "mega.js.quickOutline");
		assertNotNull(popup, "no quick outline");
		ui(() -> {
			Tree tree = find(popup, Tree.class);
			// Only the controller file is listed in a JS tab's quick outline.
			assertEquals(1, tree.getItemCount());
			assertEquals(Arrays.asList("helloController.js"), names(new Object[] { tree.getItem(0).getData() }));
			Text filter = find(popup, Text.class);
			filter.setText("doI");
			// Simulates pressing Enter in the filter field, which takes the filtered method,
			// closes the popup and selects that method in the controller tab.
			Event enter = new Event();
			enter.keyCode = SWT.CR;
			enter.character = SWT.CR;
			filter.notifyListeners(SWT.KeyDown, enter);
			assertTrue(popup.isDisposed());
			assertEquals("Controller", editor.getCurrentTabText());
			String text = document(editor).get();
			ITextSelection sel = (ITextSelection) editor.getCurrentEditor().getSelectionProvider().getSelection();
			assertTrue(text.substring(sel.getOffset(), sel.getOffset() + sel.getLength()).startsWith("doInit"), sel.getText());
			return null;
		});
	}

	@Test
	public void quickOutlineInTheMarkupTabShowsTheComponent() throws Exception {
		AuraMultipageEditor editor = open(ExplorerSample.file("src/aura/c/hello/hello.cmp"));
		Shell popup = quickOutline(editor, "org.eclipse.wst.sse.ui.quick_outline");
		assertNotNull(popup, "no quick outline");
		ui(() -> {
			Tree tree = find(popup, Tree.class);
			assertEquals(1, tree.getItemCount());
			// In the markup tab the single root is the component file.
			assertTrue(tree.getItem(0).getData() instanceof ComponentFile);
			popup.close();
			return null;
		});
	}

	private static List<String> names(Object[] elements) {
		List<String> names = new ArrayList<>();
		for (Object e : elements) {
			IFile f = e instanceof IAdaptable ? ((IAdaptable) e).getAdapter(IFile.class) : null;
			// Methods and attributes are named by their own names before the file adapter is
			// tried. Anything else is named by its adapted file or, failing that, by toString.
			names.add(e instanceof JSMethod ? ((JSMethod) e).getName()
					: e instanceof AuraAttribute ? ((AuraAttribute) e).getName() : f != null ? f.getName() : String.valueOf(e));
		}
		return names;
	}

	/**
	 * Depth-first search that checks the control itself before its children. It returns the first
	 * match, or null when none is found.
	 */
	private static <T> T find(Control control, Class<T> type) {
		if (type.isInstance(control)) {
			return type.cast(control);
		}
		if (control instanceof Composite) {
			for (Control child : ((Composite) control).getChildren()) {
				T found = find(child, type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	private void file(String name, String content) throws Exception {
		IFile f = bundle.getFile(name);
		// Fails if the file already exists, so each name is created once per test.
		f.create(new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8)), true, null);
	}

	/**
	 * Runs the quick outline command in the editor and returns the popup it opened, or null.
	 */
	private static Shell quickOutline(AuraMultipageEditor editor, String commandId) throws Exception {
		return ui(() -> {
			// Snapshots the shells before the command. The first new shell that is visible
			// afterwards is taken as the popup.
			List<Shell> before = Arrays.asList(Display.getCurrent().getShells());
			editor.getSite().getService(IHandlerService.class).executeCommand(commandId, null);
			for (Shell shell : Display.getCurrent().getShells()) {
				if (!before.contains(shell) && shell.isVisible()) {
					return shell;
				}
			}
			return null;
		});
	}

	private AuraMultipageEditor open(String name) throws Exception {
		return open(bundle.getFile(name));
	}

	private AuraMultipageEditor open(IFile file) throws Exception {
		// Forces the bundle editor's id whatever the file association, and asserts that the part
		// is that editor.
		IEditorPart part = ui(() -> page().openEditor(new FileEditorInput(file), MegaUI.MEGA_CMP_EDITOR));
		assertTrue(part instanceof AuraMultipageEditor, String.valueOf(part));
		return (AuraMultipageEditor) part;
	}

	private static List<String> tabs(AuraMultipageEditor editor) {
		List<String> names = new ArrayList<>();
		MultiInput input = (MultiInput) editor.getEditorInput();
		// Tab names in the order of the input's file list.
		for (AuraEditorFile f : input.getFiles()) {
			names.add(f.getTabDisplayName());
		}
		return names;
	}

	private static IDocument document(AuraMultipageEditor editor) {
		// Gives the document of the current tab, so edits go to the tab that is shown.
		ITextEditor text = editor.getCurrentEditor();
		return text.getDocumentProvider().getDocument(text.getEditorInput());
	}

	private static IWorkbenchPage page() {
		return PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
	}

	static <T> T ui(Callable<T> c) throws Exception {
		AtomicReference<T> result = new AtomicReference<>();
		AtomicReference<Exception> error = new AtomicReference<>();
		AtomicReference<Error> failure = new AtomicReference<>();
		// syncExec runs the callable on the display thread and waits. The lambda cannot throw
		// checked exceptions or set locals, so the result, exception and error are carried out in
		// atomic references.
		Display.getDefault().syncExec(() -> {
			try {
				result.set(c.call());
			} catch (Exception e) {
				error.set(e);
			} catch (Error e) {
				failure.set(e);
			}
		});
		// A checked exception is rethrown before an error. An assertion failure inside the
		// callable surfaces on the test thread as the same Error.
		if (error.get() != null) {
			throw error.get();
		}
		if (failure.get() != null) {
			throw failure.get();
		}
		return result.get();
	}

	interface Check {
		boolean ok() throws Exception;
	}

	/**
	 * Polls every 50 ms and fails with "timed out" after 10 s. The check runs before the deadline
	 * test, so a condition already true returns at once.
	 */
	static void waitFor(Check check) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (!check.ok()) {
			assertTrue(System.currentTimeMillis() < end, "timed out");
			Thread.sleep(50);
		}
	}

	/**
	 * A read-only input that is no workspace file, as a history revision is.
	 */
	private static class StorageInput implements IStorageEditorInput {
		private final IFile file;

		StorageInput(IFile file) {
			this.file = file;
		}

		public IStorage getStorage() {
			return file;
		}

		public boolean exists() {
			return true;
		}

		public ImageDescriptor getImageDescriptor() {
			return null;
		}

		public String getName() {
			return file.getName();
		}

		public IPersistableElement getPersistable() {
			return null;
		}

		public String getToolTipText() {
			return file.getName();
		}

		public <T> T getAdapter(Class<T> adapter) {
			return null;
		}
	}
}
