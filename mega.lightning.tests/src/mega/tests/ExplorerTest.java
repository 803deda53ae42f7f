/*
 * Drives the Lightning Explorer view against the shared sample project that ExplorerSample builds
 * and indexes once. Most tests open the view on the UI thread through ui(...), walk its tree with
 * the viewer's own content and label providers (children, labels, child) and compare the labels
 * they get. The others fire a double-click, call the filters directly, run the project decorator
 * and switch on context mode. The view is shared by all tests, so filter and context-mode changes
 * are undone in finally blocks, and open editors are closed after each test.
 */
package mega.tests;

import static mega.tests.ExplorerSample.element;
import static mega.tests.ExplorerSample.file;
import static mega.tests.ExplorerSample.flushUi;
import static mega.tests.ExplorerSample.ui;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import mega.MegaUI;
import mega.core.model.AuraElement;
import mega.core.model.JSFile;
import mega.core.model.JSMethod;
import mega.ui.outline.IAuraSelectable;
import mega.ui.providers.content.ComponentContentProvider.NamespaceNode;
import mega.ui.providers.content.ReferencesContentProvider;
import mega.ui.providers.content.filters.AuraNonAppEventsFilter;
import mega.ui.providers.content.filters.AuraNonCmpEventsFilter;
import mega.ui.providers.content.filters.AuraNonGlobalFilter;
import mega.ui.providers.content.filters.AuraSystemCmpsFilter;
import mega.ui.providers.content.filters.AuraTestsFilter;
import mega.ui.views.AuraCommonNavigator;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.text.ITextSelection;
import org.eclipse.jface.viewers.DecorationContext;
import org.eclipse.jface.viewers.IDecoration;
import org.eclipse.jface.viewers.IDecorationContext;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.ILightweightLabelDecorator;
import org.eclipse.jface.viewers.ITreePathContentProvider;
import org.eclipse.jface.viewers.TreePath;
import org.eclipse.jface.viewers.TreeSelection;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.navigator.CommonViewer;
import org.eclipse.ui.navigator.INavigatorFilterService;
import org.eclipse.ui.texteditor.ITextEditor;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The Lightning Explorer on the indexed sample project, through the view as plugin.xml wires it.
 */
public class ExplorerTest {

	@BeforeAll
	static void index() throws Exception {
		// Builds and indexes the sample once for the class; later element() and file() calls go
		// back through get(), which waits for the JS files to be parsed again.
		ExplorerSample.get();
	}

	@AfterEach
	void closeEditors() throws Exception {
		// Closes every editor without saving, so activeTextFile() and context mode in the next
		// test see only editors that test opened.
		ui(() -> page().closeAllEditors(false));
	}

	static IWorkbenchPage page() {
		// Every caller here runs this inside ui(...), because getActiveWorkbenchWindow() returns
		// null off the UI thread and the chained call would then fail.
		return PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
	}

	static AuraCommonNavigator explorer() throws Exception {
		// Opens or activates the view registered under MegaUI.LIGHTNING_EXPLORER; the cast
		// requires that id to be bound to AuraCommonNavigator.
		return (AuraCommonNavigator) page().showView(MegaUI.LIGHTNING_EXPLORER);
	}

	/** The children of the path in the view, as the view's own content service gives them. */
	static List<Object> children(CommonViewer v, TreePath path) {
		// Children are asked for by full tree path, not by element alone, so one element under
		// different parents can have different children.
		ITreePathContentProvider cp = (ITreePathContentProvider) v.getContentProvider();
		// An empty path stands for the roots, which come from getElements on the viewer input;
		// these are raw provider results, with no viewer filters applied.
		Object[] c = path.getSegmentCount() == 0 ? cp.getElements(v.getInput()) : cp.getChildren(path);
		return Arrays.asList(c);
	}

	static List<String> labels(CommonViewer v, List<Object> elements) {
		ILabelProvider lp = (ILabelProvider) v.getLabelProvider();
		// The labels keep the order of the elements, so an index into this list is also an index
		// into the element list; child() relies on that.
		return elements.stream().map(lp::getText).collect(Collectors.toList());
	}

	static Object child(CommonViewer v, TreePath path, String label) {
		List<Object> c = children(v, path);
		// Takes the first element whose label matches exactly; with duplicate labels the later
		// ones are never returned.
		int i = labels(v, c).indexOf(label);
		// On failure the message lists every label that was found; for TreePath.EMPTY the last
		// segment is null, so the message reads "under null".
		assertTrue(i >= 0, label + " under " + path.getLastSegment() + ": " + labels(v, c));
		return c.get(i);
	}

	@Test
	public void treeShowsNamespacesComponentsAndTheirGroups() throws Exception {
		ui(() -> {
			CommonViewer v = explorer().getCommonViewer();
			Object ns = child(v, TreePath.EMPTY, "c");
			assertTrue(ns instanceof NamespaceNode);
			TreePath nsPath = new TreePath(new Object[] { ns });
			// containsAll rather than equality, because the namespace also holds other components
			// such as helloTest and pingEvent.
			assertTrue(labels(v, children(v, nsPath)).containsAll(Arrays.asList("c:hello", "c:child", "c:base", "c:greetable", "c:hiEvent")));

			TreePath hello = nsPath.createChildPath(child(v, nsPath, "c:hello"));
			List<String> groups = labels(v, children(v, hello));
			// A bundle lists its files next to its relation groups; the Extends group carries its
			// single target in its own label.
			assertTrue(groups.containsAll(Arrays.asList("hello.cmp", "helloController.js", "helloHelper.js", "hello.css", "hello.svg",
					"Extends: c:base", "Implements", "References")), groups.toString());

			TreePath markup = hello.createChildPath(child(v, hello, "hello.cmp"));
			List<String> props = labels(v, children(v, markup));
			// An attribute's label is name : type with the default in parentheses, so greeting
			// with default Hi gives greeting : String("Hi").
			assertTrue(props.contains("greeting : String(\"Hi\")"), props.toString());
			assertTrue(props.contains("hi : c:hiEvent"), props.toString());
			// Only the prefix is checked for the init handler; the rest of its label is not pinned
			// down.
			assertTrue(props.stream().anyMatch(s -> s.startsWith("init")), props.toString());

			TreePath controller = hello.createChildPath(child(v, hello, "helloController.js"));
			// An exact list: the controller declares only doInit, and its label shows the argument
			// names as written in the JS.
			assertEquals(Arrays.asList("doInit(cmp, event, helper)"), labels(v, children(v, controller)));

			TreePath implementsGroup = hello.createChildPath(child(v, hello, "Implements"));
			assertEquals(Arrays.asList("Implements: c:greetable"), labels(v, children(v, implementsGroup)));
			TreePath references = hello.createChildPath(child(v, hello, "References"));
			assertTrue(labels(v, children(v, references)).contains("c:child"));

			// the other side of each relation
			TreePath child = nsPath.createChildPath(child(v, nsPath, "c:child"));
			assertTrue(labels(v, children(v, child.createChildPath(child(v, child, "Referenced By")))).contains("c:hello"));
			// This group is filled from the JS reference $A.createComponent("c:child") in
			// helloHelper.js, not from the markup.
			assertTrue(labels(v, children(v, child.createChildPath(child(v, child, "JS Referenced By")))).contains("helloHelper.js"));
			TreePath base = nsPath.createChildPath(child(v, nsPath, "c:base"));
			// Equality is used here because in the sample only c:hello extends base, implements
			// greetable and registers hiEvent.
			assertEquals(Arrays.asList("c:hello"), labels(v, children(v, base.createChildPath(child(v, base, "Extended By")))));
			TreePath intf = nsPath.createChildPath(child(v, nsPath, "c:greetable"));
			assertEquals(Arrays.asList("c:hello"), labels(v, children(v, intf.createChildPath(child(v, intf, "Implemented By")))));
			TreePath event = nsPath.createChildPath(child(v, nsPath, "c:hiEvent"));
			assertEquals(Arrays.asList("c:hello"), labels(v, children(v, event.createChildPath(child(v, event, "Fired By")))));
			return null;
		});
	}

	@Test
	public void doubleClickOpensTheFileAtTheElement() throws Exception {
		AuraElement hello = element("c:hello");
		// Model objects are read from the index outside the UI thread; the controller is picked by
		// the file name that toString gives.
		JSFile controller = hello.getJSfiles().stream().filter(f -> f.toString().equals("helloController.js")).findFirst().get();
		// The controller has a single method, so the first one the iterator returns is doInit.
		JSMethod doInit = controller.getMethods().iterator().next();
		ui(() -> {
			CommonViewer v = explorer().getCommonViewer();
			// Builds the path from the model objects themselves rather than from child() lookups,
			// so the tree has to hold these same instances under the namespace node.
			TreePath path = new TreePath(new Object[] { child(v, TreePath.EMPTY, "c"), hello, controller, doInit });
			// reveal=true expands the path, so a tree item exists for doInit before the open event
			// fires.
			v.setSelection(new TreeSelection(path), true);
			// DefaultSelection is the event SWT sends for a double-click or Enter on a tree, and
			// the viewer turns it into an open request.
			v.getTree().notifyListeners(org.eclipse.swt.SWT.DefaultSelection, new org.eclipse.swt.widgets.Event());
			return null;
		});
		// The editor may open and move its selection in asynchronous UI work, which has to run
		// before the checks below.
		flushUi();
		assertEquals(file("src/aura/c/hello/helloController.js"), ExplorerSample.activeTextFile());
		ui(() -> {
			ITextEditor text = page().getActiveEditor().getAdapter(ITextEditor.class);
			ITextSelection sel = (ITextSelection) text.getSelectionProvider().getSelection();
			// The editor's text selection must cover exactly the range the index stored for
			// doInit.
			assertEquals(((IAuraSelectable) doInit).getOffset(), sel.getOffset());
			assertEquals(((IAuraSelectable) doInit).getLength(), sel.getLength());
			return null;
		});
	}

	@Test
	public void filtersFollowTheirRules() throws Exception {
		AuraElement hello = element("c:hello");
		AuraElement child = element("c:child");
		AuraElement helloTest = element("c:helloTest");
		AuraElement appEvent = element("c:hiEvent");
		AuraElement cmpEvent = element("c:pingEvent");
		// The aura:attribute system element, taken from hello's references, because the sample
		// project has no file for it.
		AuraElement auraAttribute = hello.getReferences().stream().filter(e -> "attribute".equals(e.getName())).findFirst().get();
		// Stands in for the References group node under c:hello, which is the parent that
		// AuraSystemCmpsFilter looks at.
		Object refs = new ReferencesContentProvider.ReferencesObject(hello);

		// Each filter's select(viewer, parent, element) returns true to keep the element; the
		// viewer is passed as null, so these filters must not use it.
		assertFalse(new AuraTestsFilter().select(null, null, helloTest));
		assertTrue(new AuraTestsFilter().select(null, null, hello));
		assertTrue(new AuraNonGlobalFilter().select(null, null, child));
		assertFalse(new AuraNonGlobalFilter().select(null, null, hello));
		assertTrue(new AuraNonAppEventsFilter().select(null, null, cmpEvent));
		assertFalse(new AuraNonAppEventsFilter().select(null, null, appEvent));
		// c:hello is not an event at all, and this filter drops it too.
		assertFalse(new AuraNonAppEventsFilter().select(null, null, hello));
		assertTrue(new AuraNonCmpEventsFilter().select(null, null, appEvent));
		assertFalse(new AuraNonCmpEventsFilter().select(null, null, cmpEvent));
		assertFalse(new AuraSystemCmpsFilter().select(null, refs, auraAttribute));
		assertTrue(new AuraSystemCmpsFilter().select(null, refs, child));
		// The same system tag is kept when its parent is the element rather than the References
		// group, so this filter acts only inside that group.
		assertTrue(new AuraSystemCmpsFilter().select(null, hello, auraAttribute));

		// EmptyNamespacesFilter judges a namespace by the view's other filters: with "non-global"
		// on, c keeps its global child and "other" (one non-global component) is hidden
		ui(() -> {
			CommonViewer v = explorer().getCommonViewer();
			assertTrue(topLevel(v).containsAll(Arrays.asList("c", "other")), topLevel(v).toString());
			INavigatorFilterService fs = v.getNavigatorContentService().getFilterService();
			// Collects the ids of the filters that are active right now, from the visible
			// descriptors only, so they can be restored afterwards.
			String[] before = Arrays.stream(fs.getVisibleFilterDescriptors()).filter(d -> fs.isActive(d.getId())).map(d -> d.getId()).toArray(String[]::new);
			List<String> ids = new ArrayList<>(Arrays.asList(before));
			ids.add("mega.lightning.explorer.filters.nonGlobal");
			// This call makes exactly the given ids active, which is why the previous ones are
			// passed in again together with nonGlobal.
			fs.activateFilterIdsAndUpdateViewer(ids.toArray(new String[0]));
			try {
				assertTrue(topLevel(v).contains("c"), topLevel(v).toString());
				assertFalse(topLevel(v).contains("other"), topLevel(v).toString());
			} finally {
				// Restores the earlier set even when an assertion fails, so later tests see the
				// view unfiltered.
				fs.activateFilterIdsAndUpdateViewer(before);
			}
			return null;
		});
	}

	static List<String> topLevel(CommonViewer v) {
		// Reads the rendered tree items, so the result reflects the active filters; children()
		// asks the provider directly and would still list "other".
		return Arrays.stream(v.getTree().getItems()).map(i -> i.getText()).collect(Collectors.toList());
	}

	@Test
	public void lightningProjectsGetTheOverlay() throws Exception {
		// A project without Lightning nature, used as the negative case for the decorator.
		IProject plain = ResourcesPlugin.getWorkspace().getRoot().getProject("plainProject");
		if (!plain.exists()) {
			plain.create(null);
		}
		plain.open(null);
		// getLightweightLabelDecorator returns null when the decorator is disabled or not
		// lightweight, hence the assertNotNull below.
		ILightweightLabelDecorator d = ui(() -> PlatformUI.getWorkbench().getDecoratorManager()
				.getLightweightLabelDecorator("mega.lightning.decorators.project"));
		assertNotNull(d, "decorator enabled");
		RecordingDecoration lightning = new RecordingDecoration();
		// The decorator is called directly on the test thread, and every overlay it adds is
		// recorded.
		d.decorate(ExplorerSample.get(), lightning);
		// The sample project, which has Lightning nature, gets exactly one overlay.
		assertEquals(1, lightning.overlays.size());
		RecordingDecoration other = new RecordingDecoration();
		d.decorate(plain, other);
		assertTrue(other.overlays.isEmpty());
	}

	@Test
	public void contextModeShowsTheActiveEditorsBundle() throws Exception {
		ui(() -> {
			org.eclipse.ui.ide.IDE.openEditor(page(), file("src/aura/c/hello/helloHelper.js"));
			AuraCommonNavigator view = explorer();
			// Finds the toolbar contribution with id assist.contextMode and takes its action; it
			// fails if the view has no such item.
			IAction contextMode = ((ActionContributionItem) view.getViewSite().getActionBars().getToolBarManager().find("assist.contextMode")).getAction();
			// The checked state is set before run(), as a click on the toggle button would do.
			contextMode.setChecked(true);
			contextMode.run();
			try {
				CommonViewer v = view.getCommonViewer();
				// In context mode the only root is the bundle of the active editor's file, so
				// helloHelper.js gives c:hello.
				assertEquals(Arrays.asList("c:hello"), labels(v, children(v, TreePath.EMPTY)));
			} finally {
				contextMode.setChecked(false);
				// Switching back also runs in finally, so the view is left in normal mode for
				// other tests.
				contextMode.run();
			}
			// Once context mode is off, namespaces are at the root again.
			assertTrue(labels(view.getCommonViewer(), children(view.getCommonViewer(), TreePath.EMPTY)).contains("c"));
			return null;
		});
	}

	/** Records what a decorator adds. */
	static class RecordingDecoration implements IDecoration {
		/**
		 * Both addOverlay variants record here and the quadrant is ignored; prefixes, suffixes,
		 * colors and fonts are dropped.
		 */
		final List<ImageDescriptor> overlays = new ArrayList<>();

		@Override
		public void addPrefix(String prefix) {
		}

		@Override
		public void addSuffix(String suffix) {
		}

		@Override
		public void addOverlay(ImageDescriptor overlay) {
			overlays.add(overlay);
		}

		@Override
		public void addOverlay(ImageDescriptor overlay, int quadrant) {
			overlays.add(overlay);
		}

		@Override
		public void setForegroundColor(Color color) {
		}

		@Override
		public void setBackgroundColor(Color color) {
		}

		@Override
		public void setFont(Font font) {
		}

		@Override
		public IDecorationContext getDecorationContext() {
			// Returns the default context, since the decorator under test may ask for one.
			return DecorationContext.DEFAULT_CONTEXT;
		}
	}
}
