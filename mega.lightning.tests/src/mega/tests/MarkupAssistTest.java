/*
 * Drives the markup tab's content assist, hover and hyperlink detectors by calling the editor's
 * source viewer configuration directly instead of sending key or mouse events. index writes
 * components in the namespaces c, cc and cd, an event and a controller, adds the Lightning nature
 * and waits for each name to be indexed. Before each test open shows mhello.cmp on its markup tab,
 * reaches the configuration by reflection and resets the document to HELLO, so edits from an
 * earlier test never carry over; close then discards them. All viewer work runs inside ui on the
 * display thread.
 */
package mega.tests;

import static mega.tests.ExplorerSample.ui;
import static mega.tests.ExplorerSample.waitFor;
import static mega.tests.ExplorerSample.write;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import mega.AuraPreferences;
import mega.core.index.AuraWorkspace;
import mega.ui.editors.AuraMultipageEditor;
import mega.ui.editors.assist.AuraMarkupSourceViewerConfiguration;
import mega.ui.editors.assist.AuraNamespaceProposal;
import mega.ui.editors.hyperlinks.AuraComponentHyperlink;
import mega.ui.editors.hyperlinks.AuraControllerHyperlink;
import mega.ui.editors.hyperlinks.AuraCssHyperlink;
import mega.ui.editors.hyperlinks.AuraEventHyperlink;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.ITextHover;
import org.eclipse.jface.text.ITextHoverExtension2;
import org.eclipse.jface.text.ITextSelection;
import org.eclipse.jface.text.Region;
import org.eclipse.jface.text.TextUtilities;
import org.eclipse.jface.text.contentassist.ICompletionProposal;
import org.eclipse.jface.text.hyperlink.IHyperlink;
import org.eclipse.jface.text.hyperlink.IHyperlinkDetector;
import org.eclipse.jface.text.source.SourceViewerConfiguration;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.texteditor.AbstractTextEditor;
import org.eclipse.wst.sse.ui.StructuredTextEditor;
import org.eclipse.wst.sse.ui.internal.StructuredTextViewer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Content assist, hover and hyperlinks of the markup tab, through the source viewer configuration
 * that plugin.xml registers for the markup content type, on an indexed project.
 */
@SuppressWarnings("restriction")
public class MarkupAssistTest {

	/**
	 * Each line is a target of some test: greeting for v. expressions and the attribute link, the
	 * event type for the event link, the handler action for controller proposals and links, class
	 * big for the CSS link, and c:mchild with label already set for tag and attribute proposals.
	 */
	private static final String HELLO = "<aura:component>\n"
			+ "  <aura:attribute name=\"greeting\" type=\"String\"/>\n"
			+ "  <aura:registerEvent name=\"ping\" type=\"c:mpingEvent\"/>\n"
			+ "  <aura:handler name=\"init\" value=\"{!this}\" action=\"{!c.doInit}\"/>\n"
			+ "  <div class=\"big\">{!v.greeting}</div>\n"
			+ "  <c:mchild label=\"x\"/>\n"
			+ "</aura:component>\n";
	/**
	 * ".big" first appears inside a comment, so the CSS link must pass over the comment and the
	 * .small rule to select the real rule.
	 */
	private static final String CSS = ".THIS .small { }\n/* .big */\n.THIS .big { color: red }\n";

	private static IProject project;
	private AuraMultipageEditor editor;
	private StructuredTextViewer viewer;
	private SourceViewerConfiguration config;

	@BeforeAll
	public static void index() throws Exception {
		AuraPreferences.setIndexerEnabled(true);
		project = ResourcesPlugin.getWorkspace().getRoot().getProject("markupSample");
		if (!project.exists()) {
			project.create(null);
		}
		project.open(null);
		write(project, "src/aura/c/mhello/mhello.cmp", HELLO);
		write(project, "src/aura/c/mhello/mhelloController.js", "({\n  doInit : function(cmp) {\n  },\n  other : function(cmp) {\n  }\n})\n");
		write(project, "src/aura/c/mhello/mhello.css", CSS);
		// The descriptions "A child." and "The label." are what the proposal info and hover tests
		// look for; size is left unset in HELLO so it stays proposable.
		write(project, "src/aura/c/mchild/mchild.cmp", "<aura:component access=\"global\" description=\"A child.\">\n"
				+ "  <aura:attribute name=\"label\" type=\"String\" description=\"The label.\"/>\n"
				+ "  <aura:attribute name=\"size\" type=\"Integer\"/>\n</aura:component>\n");
		write(project, "src/aura/c/mpingEvent/mpingEvent.evt", "<aura:event type=\"COMPONENT\"/>\n");
		// The namespaces cc and cd share the prefix c, so a tag starting with "<c" must offer more
		// than one namespace.
		write(project, "src/aura/cc/one/one.cmp", "<aura:component/>\n");
		write(project, "src/aura/cd/two/two.cmp", "<aura:component/>\n");
		AuraWorkspace.get().addLightningNature(true, project);
		// Tests query the index, so each component and the event must be indexed before any test
		// runs.
		waitFor(project, "cc:one");
		waitFor(project, "cd:two");
		waitFor(project, "c:mpingEvent");
		waitFor(project, "c:mchild");
		waitFor(project, "c:mhello");
	}

	@BeforeEach
	public void open() throws Exception {
		ui(() -> {
			IFile file = project.getFile("src/aura/c/mhello/mhello.cmp");
			editor = (AuraMultipageEditor) IDE.openEditor(page(), file);
			editor.flipToMarkupTab();
			// After flipToMarkupTab the current page is the structured text editor whose viewer
			// the tests drive.
			StructuredTextEditor markup = (StructuredTextEditor) editor.getCurrentEditor();
			viewer = markup.getTextViewer();
			// getSourceViewerConfiguration is protected on AbstractTextEditor; reflection is the
			// way to get the configuration the editor really uses.
			Method m = AbstractTextEditor.class.getDeclaredMethod("getSourceViewerConfiguration");
			m.setAccessible(true);
			config = (SourceViewerConfiguration) m.invoke(markup);
			// Resets the text because the editor may reopen with the document a previous test
			// edited.
			viewer.getDocument().set(HELLO);
			return null;
		});
	}

	@AfterEach
	public void close() throws Exception {
		ui(() -> page().closeAllEditors(false));
	}

	private static IWorkbenchPage page() {
		return PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
	}

	private IDocument doc() {
		return viewer.getDocument();
	}

	/** Replaces the first occurrence of the text and returns the offset after the replacement. */
	private int edit(String text, String replacement) throws Exception {
		// If the text is absent, indexOf gives -1 and replace throws; for edit("label=\"x\"",
		// "label=\"x\" ") the result is the offset right after the added space.
		int at = doc().get().indexOf(text);
		doc().replace(at, text.length(), replacement);
		return at + replacement.length();
	}

	private List<ICompletionProposal> propose(int offset) throws Exception {
		// Finds the partition type at the offset, preferring the partition that ends there, then
		// asks the assistant for that partition's processor, the same path a Ctrl+Space would
		// take.
		String partition = TextUtilities.getContentType(doc(), config.getConfiguredDocumentPartitioning(viewer), offset, true);
		ICompletionProposal[] proposals = config.getContentAssistant(viewer).getContentAssistProcessor(partition)
				.computeCompletionProposals(viewer, offset);
		List<ICompletionProposal> list = new ArrayList<>();
		for (ICompletionProposal p : proposals) {
			list.add(p);
		}
		return list;
	}

	/**
	 * Matches by substring and returns the first hit, so a short text such as "c" depends on
	 * proposal order.
	 */
	private static ICompletionProposal find(List<ICompletionProposal> proposals, String display) {
		for (ICompletionProposal p : proposals) {
			if (p.getDisplayString().contains(display)) {
				return p;
			}
		}
		return null;
	}

	private static List<String> displays(List<ICompletionProposal> proposals) {
		List<String> list = new ArrayList<>();
		proposals.forEach(p -> list.add(p.getDisplayString()));
		return list;
	}

	@Test
	public void markupTabUsesTheAuraConfiguration() throws Exception {
		assertTrue(config instanceof AuraMarkupSourceViewerConfiguration);
	}

	@Test
	public void tagProposalsOfferNamespacesThenTheirTags() throws Exception {
		ui(() -> {
			// edit returns the end of the inserted text; subtracting the newline and closing tag
			// leaves the caret right after "<c".
			int offset = edit("</aura:component>", "<c\n</aura:component>") - "\n</aura:component>".length();
			List<ICompletionProposal> proposals = propose(offset);
			ICompletionProposal c = find(proposals, "c");
			assertTrue(c instanceof AuraNamespaceProposal, displays(proposals).toString());
			assertNotNull(find(proposals, "cc"));
			// Applying the namespace proposal inserts the colon, so the next request one character
			// further on asks for the tags of c.
			c.apply(doc());
			assertTrue(doc().get().contains("<c:\n</aura:component>"));

			List<ICompletionProposal> tags = propose(offset + 1);
			ICompletionProposal child = find(tags, "c:mchild");
			assertNotNull(child, displays(tags).toString());
			assertTrue(child.getAdditionalProposalInfo().contains("A child."));
			child.apply(doc());
			assertTrue(doc().get().contains("<c:mchild"));
			return null;
		});
	}

	@Test
	public void attributeProposalsLeaveOutTheOnesSet() throws Exception {
		ui(() -> {
			// The trailing space puts the caret where a new attribute name would start in the
			// c:mchild tag.
			int offset = edit("label=\"x\"", "label=\"x\" ");
			List<String> proposals = displays(propose(offset));
			assertTrue(proposals.stream().anyMatch(d -> d.startsWith("size")), proposals.toString());
			assertFalse(proposals.stream().anyMatch(d -> d.startsWith("label")), proposals.toString());
			return null;
		});
	}

	@Test
	public void expressionProposalsReplaceTheValueAndLeaveTheCaretInsideTheQuotes() throws Exception {
		ui(() -> {
			// The replacement ends with the closing quote; minus one puts the caret right after
			// "{!v.gr", inside the value.
			int offset = edit("label=\"x\"", "label=\"{!v.gr\"") - 1;
			ICompletionProposal greeting = find(propose(offset), "greeting");
			assertNotNull(greeting);
			greeting.apply(doc());
			assertTrue(doc().get().contains("label=\"{!v.greeting}\""));
			int end = doc().get().indexOf("{!v.greeting}\"") + "{!v.greeting}".length();
			// The caret must end after the closing brace and before the quote, not after the
			// quote.
			assertEquals(end, greeting.getSelection(doc()).x);

			// Edits the same document again, now in the handler's action value, where controller
			// methods are proposed.
			offset = edit("action=\"{!c.doInit}\"", "action=\"{!c.\"") - 1;
			List<String> methods = displays(propose(offset));
			assertTrue(methods.stream().anyMatch(d -> d.startsWith("doInit")), methods.toString());
			assertTrue(methods.stream().anyMatch(d -> d.startsWith("other")), methods.toString());
			return null;
		});
	}

	@Test
	public void resourceValueOffersEachNamespaceOnceInsideTheQuotes() throws Exception {
		ui(() -> {
			// Subtracting the length of the quote and the rest leaves the caret between the two
			// quotes of resource="".
			int offset = edit("</aura:component>", "<aura:dependency resource=\"\"/></aura:component>")
					- "\"/></aura:component>".length();
			List<ICompletionProposal> proposals = propose(offset);
			// Exactly one proposal displays as "c"; a count above one would mean the namespace was
			// listed twice.
			assertEquals(1, displays(proposals).stream().filter("c"::equals).count(), displays(proposals).toString());
			proposals.stream().filter(p -> p.getDisplayString().equals("c")).findFirst().get().apply(doc());
			assertTrue(doc().get().contains("<aura:dependency resource=\"markup://c:\"/>"), doc().get());
			return null;
		});
	}

	@Test
	public void hoverShowsTheDocumentationOfTagsAndAttributes() throws Exception {
		ui(() -> {
			String partition = TextUtilities.getContentType(doc(), config.getConfiguredDocumentPartitioning(viewer), 0, true);
			// Uses the hover of the first configured state mask for the partition at the start of
			// the document.
			ITextHover hover = config.getTextHover(viewer, partition, config.getConfiguredTextHoverStateMasks(viewer, partition)[0]);
			// Plus three lands inside the tag name, after "c:m".
			int tag = doc().get().indexOf("c:mchild") + 3;
			Object info = ((ITextHoverExtension2) hover).getHoverInfo2(viewer, hover.getHoverRegion(viewer, tag));
			assertTrue(String.valueOf(info).contains("A child."), String.valueOf(info));
			// Plus two lands inside the attribute name label of the c:mchild tag.
			int attribute = doc().get().indexOf("label=") + 2;
			info = ((ITextHoverExtension2) hover).getHoverInfo2(viewer, hover.getHoverRegion(viewer, attribute));
			assertTrue(String.valueOf(info).contains("The label."), String.valueOf(info));
			return null;
		});
	}

	/**
	 * Asks each detector in turn and returns the first link of the first detector that finds any,
	 * or null when none does.
	 */
	private IHyperlink link(int offset) {
		for (IHyperlinkDetector detector : config.getHyperlinkDetectors(viewer)) {
			IHyperlink[] links = detector.detectHyperlinks(viewer, new Region(offset, 0), false);
			if (links != null) {
				return links[0];
			}
		}
		return null;
	}

	@Test
	public void hyperlinksResolveEachKind() throws Exception {
		ui(() -> {
			String text = doc().get();
			// Each offset is inside a name: the component tag, the controller method in the
			// expression, and the event type.
			assertTrue(link(text.indexOf("c:mchild") + 3) instanceof AuraComponentHyperlink);
			assertTrue(link(text.indexOf("{!c.doInit}") + 5) instanceof AuraControllerHyperlink);
			assertTrue(link(text.indexOf("c:mpingEvent") + 3) instanceof AuraEventHyperlink);
			// Minus three from the end, past the closing quote and brace, lands inside "greeting";
			// opening that link must select the attribute definition in the same document.
			int at = edit("label=\"x\"", "label=\"{!v.greeting}\"") - 3;
			link(at).open();
			assertEquals(doc().get().indexOf("name=\"greeting\""), ((ITextSelection) viewer.getSelectionProvider().getSelection()).getOffset());
			return null;
		});
	}

	@Test
	public void classLinkSelectsTheRuleFromTheAttributeNameOrValue() throws Exception {
		ui(() -> {
			// Plus two lands inside the attribute name class, not its value.
			IHyperlink fromName = link(doc().get().indexOf("class=") + 2);
			assertTrue(fromName instanceof AuraCssHyperlink);
			fromName.open();
			ITextSelection selection = (ITextSelection) editor.getCurrentEditor().getSelectionProvider().getSelection();
			// The selection in the CSS page must be the whole rule, showing that the comment and
			// the .small rule were skipped.
			assertEquals(".THIS .big { color: red }", selection.getText());
			return null;
		});
	}

	@Test
	public void unterminatedExpressionLinksWithoutError() throws Exception {
		ui(() -> {
			// The expression has no closing brace; minus three still lands inside "greeting", and
			// opening the link must not throw.
			int at = edit("label=\"x\"", "label=\"{!v.greeting\"") - 3;
			IHyperlink link = link(at);
			assertNotNull(link);
			link.open();
			at = edit("action=\"{!c.doInit}\"", "action=\"{!c.doInit\"") - 3;
			IHyperlink controller = link(at);
			assertTrue(controller instanceof AuraControllerHyperlink);
			controller.open();
			return null;
		});
	}
}
