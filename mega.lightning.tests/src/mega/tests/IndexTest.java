/*
 * Checks the indexer end to end on its own project, indexSample. Setup writes one bundle of each
 * kind, ticks the indexer check box on the Lightning preference page, turns on Lightning nature
 * through the toggle command, and then waits until idx:hello and its JS files are parsed. The
 * tests run in @Order because later ones change the shared index: test 5 rewrites hello.cmp and
 * deletes helloHelper.js, and test 8 switches the nature off and on again. Each check that follows
 * a change polls waitFor, which joins the index job family and skips any check while a rebuild
 * runs.
 */
package mega.tests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;

import mega.Activator;
import mega.AuraPreferences;
import mega.core.index.AuraJob;
import mega.core.index.AuraWorkspace;
import mega.core.model.AuraAttribute;
import mega.core.model.AuraElement;
import mega.core.model.EventType;
import mega.core.model.JSFile;
import mega.core.model.JSMethod;
import mega.core.model.JSRefs;
import mega.core.model.Type;

import org.eclipse.core.commands.Command;
import org.eclipse.core.commands.ParameterizedCommand;
import org.eclipse.core.expressions.EvaluationContext;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.ISources;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.commands.ICommandService;
import org.eclipse.ui.dialogs.PreferencesUtil;
import org.eclipse.ui.handlers.IHandlerService;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The index of a sample project, turned on through the preference page and the project's
 * Enable/Disable Lightning Support command, read back through AuraWorkspace's finders.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
public class IndexTest {
	/**
	 * Shared by all ordered tests and the helpers; set once in setup.
	 */
	private static IProject project;

	@BeforeAll
	static void indexSampleProject() throws Exception {
		// project.create throws if indexSample already exists, so setup needs a workspace that
		// does not yet hold it.
		project = ResourcesPlugin.getWorkspace().getRoot().getProject("indexSample");
		project.create(null);
		project.open(null);
		// hello.cmp uses each markup feature that markupIsIndexedWithItsParts reads back: extends,
		// implements, controller, access, description, attribute, method, registerEvent, two
		// handlers, import, dependency and a child tag.
		write("src/aura/idx/hello/hello.cmp", "<aura:component extends=\"idx:base\" implements=\"idx:greetable\""
				+ " controller=\"apex.HelloController\" access=\"global\" description=\"Says hello\">\n"
				+ "  <aura:attribute name=\"greeting\" type=\"String\" default=\"Hi\" required=\"true\"/>\n"
				+ "  <aura:method name=\"reset\" action=\"{!c.doInit}\" access=\"public\"/>\n"
				+ "  <aura:registerEvent name=\"hi\" type=\"idx:hiEvent\"/>\n"
				+ "  <aura:handler name=\"init\" value=\"{!this}\" action=\"{!c.doInit}\"/>\n"
				+ "  <aura:handler event=\"idx:hiEvent\" action=\"{!c.onHi}\"/>\n"
				+ "  <aura:import library=\"idx:util\" property=\"util\"/>\n"
				+ "  <aura:dependency resource=\"markup://idx:lazy\"/>\n"
				+ "  <idx:myChild label=\"x\"/>{!v.body}\n"
				+ "</aura:component>\n");
		write("src/aura/idx/hello/helloController.js",
				"({\n  doInit : function(cmp, event, helper) {\n    helper.greet(cmp);\n  },\n  onHi : function(cmp) {}\n})\n");
		write("src/aura/idx/hello/helloHelper.js",
				"({\n  greet : function(cmp) {\n    $A.createComponent(\"idx:myChild\", {}, function() {});\n  }\n})\n");
		write("src/aura/idx/hello/hello.css", ".THIS .big { color: red; }\n");
		write("src/aura/idx/myChild/myChild.cmp", "<aura:component>\n  <aura:attribute name=\"label\" type=\"String\"/>\n</aura:component>\n");
		write("src/aura/idx/base/base.cmp", "<aura:component extensible=\"true\"/>\n");
		write("src/aura/idx/greetable/greetable.intf", "<aura:interface/>\n");
		write("src/aura/idx/hiEvent/hiEvent.evt", "<aura:event type=\"APPLICATION\"/>\n");
		// An event with an empty type, for test 4: it must still be indexed, just with no event
		// type.
		write("src/aura/idx/badEvent/badEvent.evt", "<aura:event type=\"\"/>\n");
		// A library whose include points to format.js in the same folder, which test 3 reads as
		// idx:util's JS file.
		write("src/aura/idx/util/util.lib", "<aura:library>\n  <aura:include name=\"format\"/>\n</aura:library>\n");
		write("src/aura/idx/util/format.js", "function format() {\n  return {\n    upper : function(s) { return s; }\n  };\n}\n");

		ui(() -> {
			// Opens the preference dialog on the Lightning page with no parent shell; create()
			// builds the controls without blocking in an event loop.
			PreferenceDialog dialog = PreferencesUtil.createPreferenceDialogOn(null, AuraPreferences.ID_LIGHTNING_PREF_PAGE, null, null);
			dialog.create();
			PreferencePage page = (PreferencePage) dialog.getSelectedPage();
			// The first check box found depth-first on the page is taken as the indexer switch.
			Button indexer = checkBox(page.getControl());
			indexer.setSelection(true);
			// performOk stores the page's values and must accept them; the next check confirms the
			// preference itself changed.
			assertTrue(page.performOk());
			dialog.close();
			return null;
		});
		assertTrue(AuraPreferences.isIndexerEnabled());
		// The project starts without Lightning nature, so this first toggle turns it on and
		// triggers indexing.
		toggleNature();
		// Markup is indexed before JS, so the wait also needs at least one JS file and no dirty
		// ones.
		waitFor(() -> find("idx:hello") != null && !find("idx:hello").getJSfiles().isEmpty()
				&& find("idx:hello").getJSfiles().stream().noneMatch(JSFile::isDirty));
	}

	@Test
	@Order(1)
	public void theIndexStartsWithTheIdeAndHoldsTheSystemTags() {
		// The aura:attribute tag is looked up without a project, which shows the system tags are
		// in the index apart from indexSample.
		AuraElement attribute = AuraWorkspace.get().findRaw("aura", "attribute");
		assertNotNull(attribute);
		assertTrue(attribute.getAttributes().stream().anyMatch(a -> "name".equals(a.getName()) && a.isRequired()));
		// The namespace is taken from the folder under src/aura in the file path.
		assertEquals("idx", Activator.getDefault().getNamespaceResolver().getNamespace(project, new Path("src/aura/idx/hello/hello.cmp")));
	}

	@Test
	@Order(2)
	public void markupIsIndexedWithItsParts() {
		AuraElement hello = find("idx:hello");
		assertEquals(Type.COMPONENT, hello.getType());
		assertEquals("Says hello", hello.getDescription());
		assertEquals("apex.HelloController", hello.getController());
		assertEquals(new Path("/indexSample/src/aura/idx/hello/hello.cmp"), hello.getPath());
		List<String> atts = hello.getAttributes().stream().map(AuraAttribute::getName).sorted().collect(Collectors.toList());
		// Sorted names: body is listed next to greeting, the only attribute hello.cmp declares.
		assertEquals("[body, greeting]", atts.toString());
		AuraAttribute greeting = hello.getAttributes().stream().filter(a -> "greeting".equals(a.getName())).findFirst().get();
		assertTrue(greeting.isRequired());
		assertEquals("Hi", greeting.getDefaultValue());
		assertEquals(hello.getPath().toString(), greeting.getFile().getFullPath().toString());
		assertEquals("reset", hello.getMethods().get(0).getName());
		assertEquals("idx:hiEvent", hello.getFiresElements().get(0).getFullname());
		assertEquals("hi", hello.getFires().get(0).getName());
		// The init handler and the idx:hiEvent handler.
		assertEquals(2, hello.getHandles().size());
		// names() sorts and formats the full names, so one element compares as "[idx:hello]".
		assertEquals("[idx:hello]", names(find("idx:hiEvent").getHandledBy()));
		assertEquals("[idx:base]", names(hello.getExtends()));
		assertEquals("[idx:hello]", names(find("idx:base").getExtendedBy()));
		assertEquals("[idx:greetable]", names(hello.getImplements()));
		assertEquals("[idx:util]", names(hello.getUsesLibrary()));
		assertEquals("[idx:lazy]", names(hello.getDependencies()));
		assertEquals("[hello.css]", hello.getCSSfiles().toString());
		assertEquals(EventType.APPLICATION, find("idx:hiEvent").getEtype());
		assertTrue(names(hello.getReferences()).contains("idx:myChild"));
	}

	@Test
	@Order(3)
	public void javascriptIsParsedInNode() {
		AuraElement hello = find("idx:hello");
		JSFile controller = hello.getJSfiles().stream().filter(f -> f.toString().equals("helloController.js")).findFirst().get();
		// The methods are sorted by their natural order, which puts doInit ahead of onHi.
		List<JSMethod> methods = controller.getMethods().stream().sorted().collect(Collectors.toList());
		assertEquals("doInit", methods.get(0).getName());
		assertEquals("cmp, event, helper", methods.get(0).getArgs());
		// A method's offset and length span starts at its name in the source.
		assertEquals("doInit", text(controller, methods.get(0)).substring(0, 6));
		JSFile helper = hello.getJSfiles().stream().filter(f -> f.toString().equals("helloHelper.js")).findFirst().get();
		JSRefs ref = helper.getJSRefs().iterator().next();
		assertEquals("idx:myChild", ref.getComponent().getFullname());
		// The reference range covers the name inside the string literal without its quotes.
		assertEquals("idx:myChild", text(helper, ref));
		assertEquals("[idx:hello]", names(find("idx:myChild").getReferencedByViaJS()));
		JSFile format = find("idx:util").getJSfiles().get(0);
		// A top-level function has no parent; upper, a member of the object it returns, is its
		// child.
		JSMethod top = format.getMethods().stream().filter(m -> m.getParent() == null).findFirst().get();
		assertEquals("format", top.getName());
		assertEquals("upper", top.getChildren().get(0).getName());
	}

	@Test
	@Order(4)
	public void oddMarkupIsIndexedOrSkippedWithoutStoppingTheRest() {
		AuraElement bad = find("idx:badEvent");
		assertNotNull(bad.getPath());
		// An empty type attribute gives a null event type instead of stopping the indexing.
		assertNull(bad.getEtype());
		// a tag in mixed case references the element itself, with no lower-case placeholder
		assertNull(AuraWorkspace.get().findRaw("idx", "mychild"));
	}

	@Test
	@Order(5)
	public void editsAreFollowed() throws Exception {
		// Rewrites hello.cmp with one attribute and no extends or child tags.
		write("src/aura/idx/hello/hello.cmp", "<aura:component>\n  <aura:attribute name=\"farewell\" type=\"String\"/>\n</aura:component>\n");
		// size() == 1 holds only once the old attributes, body among them, are gone.
		waitFor(() -> find("idx:hello").getAttributes().size() == 1);
		AuraElement hello = find("idx:hello");
		assertEquals("farewell", hello.getAttributes().get(0).getName());
		assertTrue(hello.getExtends().isEmpty());
		// Only the two system tags are referenced now.
		assertEquals("[aura:attribute, aura:component]", names(hello.getReferences()));

		project.getFile("src/aura/idx/hello/helloHelper.js").delete(true, null);
		// Only helloController.js is left after the delete.
		waitFor(() -> find("idx:hello").getJSfiles().size() == 1);
		// Deleting the helper must also clear the JS reference to idx:myChild.
		assertTrue(find("idx:myChild").getReferencedByViaJSRef().isEmpty());
	}

	@Test
	@Order(6)
	public void extendsCyclesEnd() throws Exception {
		// ping and pong extend each other.
		write("src/aura/idx/ping/ping.cmp", "<aura:component extends=\"idx:pong\"><aura:attribute name=\"a\" type=\"String\"/></aura:component>\n");
		write("src/aura/idx/pong/pong.cmp", "<aura:component extends=\"idx:ping\"><aura:attribute name=\"b\" type=\"String\"/></aura:component>\n");
		// Waits until both have a file path and ping's extends has been resolved, so the checks
		// below read the finished cycle.
		waitFor(() -> find("idx:pong") != null && find("idx:pong").getPath() != null && find("idx:ping").getPath() != null
				&& !find("idx:ping").getExtends().isEmpty());
		AuraElement ping = find("idx:ping");
		// Two attributes, a and b, each counted once; collecting them along the extends chain
		// stops even though the chain loops.
		assertEquals(2, ping.getAllAttributes().size());
		assertTrue(ping.getFullHtml(null, true).contains("pong"));
	}

	@Test
	@Order(7)
	public void subinterfacesAreTheInterfacesThatExtendOne() throws Exception {
		// polite extends greetable, so greetable's generated HTML must list polite as a
		// subinterface.
		write("src/aura/idx/polite/polite.intf", "<aura:interface extends=\"idx:greetable\"/>\n");
		waitFor(() -> find("idx:polite") != null && find("idx:polite").getPath() != null);
		String html = find("idx:greetable").getFullHtml(null, true);
		assertTrue(html.contains("All known Subinterfaces"), html);
		assertTrue(html.contains("idx:polite"), html);
	}

	@Test
	@Order(8)
	public void disablingLightningSupportPurgesTheProject() throws Exception {
		// The same command both removes and adds the nature, depending on the project's current
		// state.
		toggleNature();
		// Passes whether the element is gone or kept without a file path.
		waitFor(() -> find("idx:hello") == null || find("idx:hello").getPath() == null);
		assertFalse(AuraWorkspace.get().hasLightningNature(project));
		toggleNature();
		// Turning the nature back on brings the files back into the index.
		waitFor(() -> find("idx:hello") != null && find("idx:hello").getPath() != null);
	}

	private static void toggleNature() throws Exception {
		ui(() -> {
			ICommandService commands = PlatformUI.getWorkbench().getService(ICommandService.class);
			IHandlerService handlers = PlatformUI.getWorkbench().getService(IHandlerService.class);
			Command toggle = commands.getCommand("mega.toggleNature");
			// The project becomes the context's default variable and its current selection, as
			// when the command runs from the project's context menu.
			EvaluationContext context = new EvaluationContext(handlers.getCurrentState(), project);
			context.addVariable(ISources.ACTIVE_CURRENT_SELECTION_NAME, new StructuredSelection(project));
			handlers.executeCommandInContext(new ParameterizedCommand(toggle, null), null, context);
			return null;
		});
	}

	/**
	 * Searches depth-first and returns null when the control tree has no check box.
	 */
	private static Button checkBox(Control control) {
		if (control instanceof Button && (control.getStyle() & SWT.CHECK) != 0) {
			return (Button) control;
		}
		if (control instanceof Composite) {
			for (Control child : ((Composite) control).getChildren()) {
				Button b = checkBox(child);
				if (b != null) {
					return b;
				}
			}
		}
		return null;
	}

	private static AuraElement find(String fullName) {
		// Returns null when nothing in the project has that full name.
		return AuraWorkspace.get().findElementByFullName(project, fullName);
	}

	private static String names(List<AuraElement> elements) {
		// Sorting makes the comparison independent of the order in which the index lists the
		// elements.
		return elements.stream().map(AuraElement::getFullname).sorted().collect(Collectors.toList()).toString();
	}

	private static String text(JSFile file, mega.ui.outline.IAuraSelectable s) {
		String all = mega.core.tern.FileUtil.getText((IFile) file.getAdapter(IFile.class));
		// The substring of the file's text at the selectable's offset and length.
		return all.substring(s.getOffset(), s.getOffset() + s.getLength());
	}

	static void write(String path, String text) throws CoreException {
		// Creates the missing folders, and overwrites the file if it already exists.
		ExplorerSample.write(project, path, text);
	}

	/**
	 * Waits (at most two minutes) until the index jobs are done and the condition holds.
	 */
	static void waitFor(Callable<Boolean> condition) throws Exception {
		// Deadline of 120 000 ms; polling every 200 ms gives about 600 tries.
		long end = System.currentTimeMillis() + 120_000;
		while (System.currentTimeMillis() < end) {
			// Pending index jobs are joined before each check, but resource changes can schedule
			// new ones, so the loop checks again.
			Job.getJobManager().join(AuraJob.AURA_FAMILY, null);
			// The condition is ignored while a rebuild runs, because the index may be only partly
			// filled during it.
			if (!AuraWorkspace.get().isRebuilding() && Boolean.TRUE.equals(condition.call())) {
				return;
			}
			Thread.sleep(200);
		}
		// fail throws, so the method never returns normally after the deadline.
		fail("the index did not get there");
	}

	static <T> T ui(ExplorerSample.UiCall<T> call) throws Exception {
		// Runs the call on the UI thread and throws its exceptions and failed assertions back on
		// the calling thread.
		return ExplorerSample.ui(call);
	}
}
