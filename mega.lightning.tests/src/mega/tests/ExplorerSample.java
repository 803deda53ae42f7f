package mega.tests;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicReference;

import mega.AuraPreferences;
import mega.core.index.AuraJob;
import mega.core.index.AuraWorkspace;
import mega.core.model.AuraElement;
import mega.core.model.JSFile;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.ResourceUtil;
import org.eclipse.ui.texteditor.ITextEditor;

/**
 * The sample project of the explorer and command tests, indexed once per test run: namespace c
 * with the bundle hello (markup, controller, helper, CSS, SVG), the components base, child
 * (global) and helloTest, the interface greetable, an application event and a component event;
 * namespace other with one component.
 */
final class ExplorerSample {

	static final String PROJECT = "explorerSample";

	static final String HELLO_CMP = "<aura:component extends=\"c:base\" implements=\"c:greetable\">\n"
			+ "  <aura:attribute name=\"greeting\" type=\"String\" default=\"Hi\"/>\n"
			+ "  <aura:registerEvent name=\"hi\" type=\"c:hiEvent\"/>\n"
			+ "  <aura:handler name=\"init\" value=\"{!this}\" action=\"{!c.doInit}\"/>\n"
			+ "  <c:child/>\n"
			+ "</aura:component>\n";

	private static IProject project;

	private ExplorerSample() {
	}

	/**
	 * Creates and indexes the project the first time; later calls return it, once its JS files are
	 * parsed again after a rebuild that another test asked for.
	 */
	static synchronized IProject get() throws Exception {
		if (project != null) {
			waitForJs(project);
			return project;
		}
		AuraPreferences.setIndexerEnabled(true);
		IProject p = ResourcesPlugin.getWorkspace().getRoot().getProject(PROJECT);
		if (!p.exists()) {
			p.create(null);
		}
		p.open(null);
		write(p, "src/aura/c/hello/hello.cmp", HELLO_CMP);
		write(p, "src/aura/c/hello/helloController.js",
				"({\n  doInit : function(cmp, event, helper) {\n    helper.greet(cmp);\n  }\n})\n");
		write(p, "src/aura/c/hello/helloHelper.js",
				"({\n  greet : function(cmp) {\n    $A.createComponent(\"c:child\", {}, function() {});\n  }\n})\n");
		write(p, "src/aura/c/hello/hello.css", ".THIS { color: red; }\n");
		write(p, "src/aura/c/hello/hello.svg", "<svg xmlns=\"http://www.w3.org/2000/svg\"/>\n");
		write(p, "src/aura/c/base/base.cmp", "<aura:component extensible=\"true\">{!v.body}</aura:component>\n");
		write(p, "src/aura/c/child/child.cmp",
				"<aura:component access=\"global\">\n  <aura:attribute name=\"label\" type=\"String\"/>\n</aura:component>\n");
		write(p, "src/aura/c/helloTest/helloTest.cmp", "<aura:component/>\n");
		write(p, "src/aura/c/greetable/greetable.intf", "<aura:interface/>\n");
		write(p, "src/aura/c/hiEvent/hiEvent.evt", "<aura:event type=\"APPLICATION\"/>\n");
		write(p, "src/aura/c/pingEvent/pingEvent.evt", "<aura:event type=\"COMPONENT\"/>\n");
		write(p, "src/aura/other/plain/plain.cmp", "<aura:component/>\n");
		AuraWorkspace.get().addLightningNature(true, p);
		waitFor(p, "c:pingEvent");
		waitFor(p, "other:plain");
		waitForJs(p);
		project = p;
		return p;
	}

	private static void waitForJs(IProject p) throws Exception {
		AuraElement hello = waitFor(p, "c:hello");
		// the JS files are parsed after the markup: wait until both are there and parsed
		long end = System.currentTimeMillis() + 120_000;
		while (hello.getJSfiles().size() < 2 || hello.getJSfiles().stream().anyMatch(JSFile::isDirty)) {
			if (System.currentTimeMillis() > end) {
				fail("the JS files of c:hello were not parsed");
			}
			Thread.sleep(200);
			Job.getJobManager().join(AuraJob.AURA_FAMILY, null);
		}
	}

	/**
	 * Waits until the element is indexed and the index jobs are done (at most two minutes).
	 */
	static AuraElement waitFor(IProject p, String fullName) throws Exception {
		long end = System.currentTimeMillis() + 120_000;
		while (System.currentTimeMillis() < end) {
			Job.getJobManager().join(AuraJob.AURA_FAMILY, null);
			AuraElement e = AuraWorkspace.get().findElementByFullName(p, fullName);
			if (e != null && !AuraWorkspace.get().isRebuilding()) {
				Job.getJobManager().join(AuraJob.AURA_FAMILY, null);
				return e;
			}
			Thread.sleep(200);
		}
		fail(fullName + " was not indexed");
		return null;
	}

	static AuraElement element(String fullName) throws Exception {
		AuraElement e = AuraWorkspace.get().findElementByFullName(get(), fullName);
		assertNotNull(e, fullName);
		return e;
	}

	static IFile file(String path) throws Exception {
		return get().getFile(path);
	}

	static void write(IProject p, String path, String text) throws CoreException {
		IFile f = p.getFile(path);
		mkdirs(f.getParent());
		ByteArrayInputStream in = new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
		if (f.exists()) {
			f.setContents(in, true, false, null);
		} else {
			f.create(in, true, null);
		}
	}

	private static void mkdirs(IContainer c) throws CoreException {
		if (c instanceof IFolder && !c.exists()) {
			mkdirs(c.getParent());
			((IFolder) c).create(true, true, null);
		}
	}

	/**
	 * Runs on the UI thread and returns the result; exceptions and failed assertions are rethrown here.
	 */
	static <T> T ui(UiCall<T> call) throws Exception {
		AtomicReference<T> result = new AtomicReference<>();
		AtomicReference<Throwable> error = new AtomicReference<>();
		Display.getDefault().syncExec(() -> {
			try {
				result.set(call.call());
			} catch (Throwable t) {
				error.set(t);
			}
		});
		if (error.get() instanceof Exception) {
			throw (Exception) error.get();
		} else if (error.get() != null) {
			throw (Error) error.get();
		}
		return result.get();
	}

	/**
	 * The file of the active text editor: in the bundle editor, the file of its active tab.
	 */
	static IFile activeTextFile() throws Exception {
		return ui(() -> {
			IEditorPart e = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().getActiveEditor();
			if (e == null) {
				return null;
			}
			ITextEditor text = e.getAdapter(ITextEditor.class);
			return ResourceUtil.getFile(text != null ? text.getEditorInput() : e.getEditorInput());
		});
	}

	/**
	 * Lets the UI thread run its pending work (async updates of the viewer, editor activation).
	 */
	static void flushUi() throws Exception {
		ui(() -> {
			while (Display.getCurrent().readAndDispatch()) {
				// drain
			}
			return null;
		});
	}

	interface UiCall<T> {
		T call() throws Exception;
	}
}
