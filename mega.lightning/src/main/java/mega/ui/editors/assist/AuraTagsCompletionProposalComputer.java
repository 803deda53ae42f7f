package mega.ui.editors.assist;

import com.google.common.base.Strings;
import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.TimeUnit;

import mega.core.index.AuraWorkspace;
import mega.core.index.NameUtil;
import mega.core.model.AuraAttribute;
import mega.core.model.AuraBasicAttributeType;
import mega.core.model.AuraCollectionAttributeType;
import mega.core.model.AuraElement;
import mega.core.model.JSFile;
import mega.core.model.JSMethod;
import mega.core.model.Type;
import mega.core.tern.FileUtil;
import mega.ui.images.AuraImages;
import mega.ui.providers.label.AuraLabelProvider;
import mega.ui.util.LocationUtil;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IPath;
import org.eclipse.jface.text.contentassist.CompletionProposal;
import org.eclipse.swt.graphics.Image;
import org.eclipse.wst.html.ui.internal.contentassist.HTMLTagsCompletionProposalComputer;
import org.eclipse.wst.sse.core.internal.provisional.text.IStructuredDocumentRegion;
import org.eclipse.wst.sse.core.internal.provisional.text.ITextRegion;
import org.eclipse.wst.sse.core.internal.provisional.text.ITextRegionList;
import org.eclipse.wst.sse.ui.contentassist.CompletionProposalInvocationContext;
import org.eclipse.wst.xml.core.internal.provisional.document.IDOMNode;
import org.eclipse.wst.xml.ui.internal.contentassist.ContentAssistRequest;
import org.w3c.dom.NamedNodeMap;

/**
 * Proposes Aura components as tag names, Aura attributes as attribute names, and expressions,
 * fixed values and workspace elements as attribute values. Workspace lists are cached per instance
 * for 20 seconds.
 */
@SuppressWarnings("restriction")
public class AuraTagsCompletionProposalComputer extends HTMLTagsCompletionProposalComputer {

	private static final String				SELECT_A_NAMESPACE_TO_REVEAL_TAG_PROPOSALS	= "Select a namespace to reveal tag proposals";
	/**
	 * Each memoizer is created on first use and then reused. A cached list can be up to 20 seconds
	 * stale, so new workspace elements may not show up at once.
	 */
	private Supplier<List<AuraElement>>		componentMemoizer;
	private Supplier<List<String>>			namespaceMemoizer;
	private Supplier<List<AuraElement>>		eventMemoizer;
	private Supplier<List<AuraElement>>		libraryMemoizer;
	private Supplier<List<AuraElement>>		interfaceMemoizer;



	/**
	 * The memoized lists are not reset when a session ends. They are refreshed only when their
	 * 20-second timeout runs out.
	 */
	@Override
	public void sessionEnded() {
		super.sessionEnded();
	}



	private List<AuraElement> getAllComponents() {
		if (componentMemoizer == null) {
			// The workspace is captured once, when the memoizer is built. Every later reload
			// queries that same instance.
			AuraWorkspace workspace = AuraWorkspace.get();
			componentMemoizer = Suppliers.memoizeWithExpiration(() -> {
				return workspace.getAllComponents();
			}, 20L, TimeUnit.SECONDS);
		}
		// The memoizer hands back the same cached list on every call until it expires, so callers
		// must not modify it.
		return componentMemoizer.get();
	}



	private List<String> getAllNamespaces() {
		if (namespaceMemoizer == null) {
			AuraWorkspace workspace = AuraWorkspace.get();
			namespaceMemoizer = Suppliers.memoizeWithExpiration(() -> {
				return workspace.getAllNamespaces();
			}, 20L, TimeUnit.SECONDS);
		}
		return namespaceMemoizer.get();
	}



	private List<AuraElement> getAllEvents() {
		if (eventMemoizer == null) {
			AuraWorkspace workspace = AuraWorkspace.get();
			eventMemoizer = Suppliers.memoizeWithExpiration(() -> {
				return workspace.getAllEvents();
			}, 20L, TimeUnit.SECONDS);
		}
		return eventMemoizer.get();
	}



	private List<AuraElement> getAllLibraries() {
		if (libraryMemoizer == null) {
			AuraWorkspace workspace = AuraWorkspace.get();
			libraryMemoizer = Suppliers.memoizeWithExpiration(() -> {
				return workspace.getAllLibraries();
			}, 20L, TimeUnit.SECONDS);
		}
		return libraryMemoizer.get();
	}



	private List<AuraElement> getAllInterfaces() {
		if (interfaceMemoizer == null) {
			AuraWorkspace workspace = AuraWorkspace.get();
			interfaceMemoizer = Suppliers.memoizeWithExpiration(() -> {
				return workspace.getAllInterfaces();
			}, 20L, TimeUnit.SECONDS);
		}
		return interfaceMemoizer.get();
	}



	/**
	 * Only components are offered as tag names. Events, interfaces and libraries are offered only
	 * as attribute values.
	 */
	@Override
	protected void addTagNameProposals(ContentAssistRequest contentAssistRequest, int childPosition, CompletionProposalInvocationContext context) {
		List<AuraElement> components = getAllComponents();
		doAddTagNameProposals(contentAssistRequest, components, contentAssistRequest.getMatchString(), false, null);
	}



	/**
	 * Do the heavy lifting of creating actual tag proposals.
	 * From the {@link AuraTagsCompletionProposalComputer#addTagNameProposals(ContentAssistRequest, int, CompletionProposalInvocationContext)}
	 * method we initiate a call to this with all the components (but not all tag candidates such as events or libraries).
	 * Since we can also get content assist on tag attributes, we also initiate a call here to allow the content-assister
	 * to suggest events, extended/implemented components, and even libraries.
	 * @param contentAssistRequest
	 * @param auraElementList
	 *            The list of candidates we need to potentially create suggestions on.
	 * @param matchString
	 *            The currently typed string that we will potentially be matching our candidates against.
	 * @param isSuggestionForAttribute
	 *            True, if only the quoted element name should be proposed (attribute value suggestions), or else false.
	 * @param prepend
	 *            A string (possibly null) to prepend to the inserted string (used for inserting "markup://" on resource attribute).
	 */
	private void doAddTagNameProposals(ContentAssistRequest contentAssistRequest, List<AuraElement> auraElementList, String matchString, boolean isSuggestionForAttribute, String prepend) {

		IDOMNode node = (IDOMNode) contentAssistRequest.getNode();
		IFile file = FileUtil.getFileFor(node.getModel());
		IProject project = file.getProject();
		String tagName = matchString;
		// A null prepend becomes "" so the concatenation below never inserts the text "null".
		prepend = Strings.nullToEmpty(prepend);
		// A value typed with the prefix is matched without it, e.g. "markup://ui:bu" as "ui:bu".
		if (startWithIgnoreCase(tagName, prepend)) tagName = tagName.substring(prepend.length());


		/*
		 * We check to see that we have not typed any colons yet,
		 * in which case namespaces and aliases might match up.
		 */
		List<String> potentialNamespaces = Lists.newArrayList();
		if (tagName.contains(":") == false) {
			// The cached namespace list is copied before the aliases are added, so the memoized
			// list stays unchanged.
			List<String> allNamespaces = Lists.newArrayList(getAllNamespaces());
			allNamespaces.addAll(AuraWorkspace.get().getAliases(project));
			for (String candidate : allNamespaces) {
				if (startWithIgnoreCase(candidate, tagName)) {
					potentialNamespaces.add(candidate);
				}
			}

			/*
			 * If more than two namespaces match, reveal the namespace proposals,
			 * otherwise reveal the tag proposals.
			 */
			if (potentialNamespaces.size() > 2) {
				// With three or more matching namespaces and aliases, only namespace proposals are
				// shown. With zero to two matches, the code falls through to element proposals. An
				// empty match string matches every namespace.
				for (String candidate : potentialNamespaces) {
					// The cursor ends up right after the colon. For example, for "ns:" the offset
					// is 2 + 1 = 3. An attribute value is quoted, with the prefix, and the cursor
					// stays before the closing quote.
					String proposedText = isSuggestionForAttribute ? "\"" + prepend + candidate + ":\"" : candidate + ":";
					contentAssistRequest.addProposal(new AuraNamespaceProposal(proposedText,
							contentAssistRequest.getReplacementBeginPosition(),
							contentAssistRequest.getReplacementLength(),
							isSuggestionForAttribute ? proposedText.length() - 1 : candidate.length() + 1,
							AuraImages.getImage(AuraImages.DESC_NAMESPACE_ICON),
							candidate, null,
							new NamespaceHtmlDescription(SELECT_A_NAMESPACE_TO_REVEAL_TAG_PROPOSALS)));
				}
				// Element proposals are skipped here. Applying a namespace proposal reopens
				// content assist through LightningCompletionListner, which then offers that
				// namespace's tags.
				return;
			}
		}



		// If the typed namespace is one of the project's aliases, each candidate's namespace is
		// converted to its alias before comparing. Otherwise the full name is compared as is.
		String ns = NameUtil.splitNamespace(tagName);
		boolean isAlias = AuraWorkspace.get().getAliases(project).contains(ns);
		for (AuraElement auraElement : auraElementList) {
			String fullname = auraElement.getFullname();
			boolean proceed = false;
			if (isAlias == false) proceed = startWithIgnoreCase(fullname, tagName);
			else {
				String namespace = NameUtil.namespaceToAlias(project, NameUtil.splitNamespace(fullname));
				String name = NameUtil.splitName(fullname);
				proceed = startWithIgnoreCase(namespace.concat(":").concat(name), tagName);
			}
			if (proceed) {
				int cursorAdjustment = 0;

				String proposedText = isSuggestionForAttribute	? "\"" + prepend + NameUtil.getFullName(project, auraElement, isAlias, ns) + "\""
																: auraElement.getMultiLineReplacementString(project, isAlias, ns).substring(1);

				String displayText = isSuggestionForAttribute	? auraElement.getFullname()
																: auraElement.getContentAssistDisplayString(project, isAlias, ns, true);

				cursorAdjustment = isSuggestionForAttribute ? proposedText.length() - 1 : getCursorPositionForProposedText(proposedText);

				contentAssistRequest.addProposal(new AuraCompletionProposal(proposedText,
						contentAssistRequest.getReplacementBeginPosition(),
						contentAssistRequest.getReplacementLength(), cursorAdjustment,
						getContentAssistImage(auraElement), displayText, null, auraElement));
			}
		}
	}



	/**
	 * Get the aura:attributes of the exact node under our cursor.
	 * From this we find the corresponding AuraElement, and then display those of its aura:attributes
	 * that match the typed string and are not yet set on the node.
	 */
	@Override
	protected void addAttributeNameProposals(ContentAssistRequest contentAssistRequest, CompletionProposalInvocationContext context) {
		// The node name is used as the full element name for the lookup. If it is unknown, no
		// proposals are added. Attributes already on the node, or with a null name, are skipped.
		IDOMNode node = (IDOMNode) contentAssistRequest.getNode();
		NamedNodeMap attributes = node.getAttributes();
		String tagName = node.getNodeName();
		String matchString = contentAssistRequest.getMatchString();


		IProject project = FileUtil.getFileFor(node.getModel()).getProject();
		AuraElement element = AuraWorkspace.get().findElementByFullName(project, tagName);

		/*
		 * Get aura:attributes. Attributes already present on the node are not displayed again.
		 */
		if (element != null) {
			Collection<AuraAttribute> attrs = element.getAllAttributes();
			if (attrs != null) {
				for (AuraAttribute attribute : attrs) {
					String attrName = attribute.getName();
					if (attrName != null) {
						if (startWithIgnoreCase(attrName, matchString)) {
							if (attributes.getNamedItem(attrName) == null) {
								String proposedText = attribute.getContentAssistReplacementString();
								int cursorAdjustment = getCursorPositionForProposedText(proposedText);
								contentAssistRequest.addProposal(new AuraCompletionProposal(proposedText,
										contentAssistRequest.getReplacementBeginPosition(),
										contentAssistRequest.getReplacementLength(), cursorAdjustment,
										getContentAssistImage(attribute), labelProvider.getStyledText(attribute), null, attribute));
							}
						}
					}
				}
			}
		}
	}



	/**
	 * Propose attribute values depending on the attribute under the cursor:
	 * attribute and controller expressions, fixed values, events, interfaces,
	 * components and libraries.
	 */
	@Override
	protected void addAttributeValueProposals(ContentAssistRequest contentAssistRequest, CompletionProposalInvocationContext context) {
		IDOMNode node = (IDOMNode) contentAssistRequest.getNode();
		IFile file = FileUtil.getFile(context.getDocument());
		// Value proposals are offered only when the edited file is itself an indexed Aura element.
		AuraElement auraElement = (AuraElement) AuraWorkspace.get().findElementByPath(file.getFullPath().toString());
		if (auraElement == null) return;

		IPath elementPath = file.getFullPath();
		// The controller file is derived from the element's path. If no JS file is found there,
		// jsFile is null and every controller-method proposal is skipped.
		IPath controllerPath = LocationUtil.convertPath(elementPath, "Controller", "js");
		String tagName = node.getNodeName();
		JSFile jsFile = auraElement.getJSfile(controllerPath);

		String text = contentAssistRequest.getMatchString();
		// Quotes are stripped so the prefix checks see only the typed value. For example,
		// "\"{!v.fo" becomes "{!v.fo".
		if (text.indexOf("\"") != -1)
			text = text.replace("\"", "");
		String matchString = text;

		/*
		 * Check for expression prefixes using lastIndexOf(), so the last typed prefix wins.
		 * The 'm.' position is looked up but not used.
		 */
		int cIndex = matchString.lastIndexOf("c.");
		int vIndex = matchString.lastIndexOf("v.");



		if (vIndex != -1) {
			addPotentialAttributeValues(contentAssistRequest, auraElement, matchString.substring(vIndex + 2));
		}
		if (cIndex != -1) {
			addPotentialJSMethods(contentAssistRequest, jsFile, matchString.substring(cIndex + 2));
		}



		/*
		 * Search backwards from the region under the cursor for the nearest attribute name region.
		 */
		IStructuredDocumentRegion open = node.getFirstStructuredDocumentRegion();
		ITextRegionList openRegions = open.getRegions();
		int regionIndex = openRegions.indexOf(contentAssistRequest.getRegion());
		// If the region is not in the start tag, the method returns early. The v./c. proposals
		// added above stay, but the fallback hints at the end are not added.
		if (regionIndex < 0) {
			return;
		}

		ITextRegion nameRegion = null;
		// The search walks backwards, starting at the cursor region itself. If no attribute name
		// is found, nameRegion is left at the first region, whose text matches none of the names
		// checked below.
		while (regionIndex >= 0) {
			nameRegion = openRegions.get(regionIndex--);
			if (nameRegion.getType() == "XML_TAG_ATTRIBUTE_NAME") break;
		}
		if (nameRegion != null) {
			String attributeName = open.getText(nameRegion);

			/*
			 * We don't want to suggest anything for these.
			 */
			if (attributeName.equals("description") || attributeName.equals("name")) {
				// Returning here also skips the "v."/"c." fallback hints.
				return;
			}
			/*
			 * Type: required
			 */
			if (attributeName.equals("required")) {
				addBasicProposal(contentAssistRequest, "true", matchString);
				addBasicProposal(contentAssistRequest, "false", matchString);
			}
			/*
			 * Type: access
			 */
			if (attributeName.equals("access")) {
				addBasicProposal(contentAssistRequest, "global", matchString, "Available in all namespaces.");
				addBasicProposal(contentAssistRequest, "public", matchString, "Available within the same namespace.");
				addBasicProposal(contentAssistRequest, "internal", matchString, "Available within any internal namespace. An internal namespace is a namespace loaded from the filesystem. This is the default access value.");
				addBasicProposal(contentAssistRequest, "private", matchString, "Available within the component, app, interface, or event and can’t be referenced externally.");
			}
			/*
			 * Type: 'type' (aura:attribute, aura:registerEvent, aura:dependency)
			 */
			if (attributeName.equals("type")) {
				/*
				 * aura:attribute type= has basic, as well as collection types to show as suggestions.
				 */
				if (tagName.equals("aura:attribute")) {
					AuraBasicAttributeType.list().forEach(basicType -> {
						String proposedText = basicType.getName();
						addBasicProposal(contentAssistRequest, proposedText, matchString);
					});
					AuraCollectionAttributeType.list().forEach(collectionType -> {
						String proposedText = collectionType.getName();
						addBasicProposal(contentAssistRequest, proposedText, matchString);
					});
				}

				/*
				 * aura:registerEvent uses the type=, which implies that we should have events associated on them.
				 */
				else if (tagName.equalsIgnoreCase("aura:registerEvent")) {
					doAddTagNameProposals(contentAssistRequest, getAllEvents(), matchString, true, null);
				}
				else if (tagName.equals("aura:dependency")) {
					Type.list().forEach(type -> {
						String proposedText = type.getName();
						addBasicProposal(contentAssistRequest, proposedText, matchString);
					});
				}
			}
			/*
			 * Type: event
			 */
			if (attributeName.equals("event")) {
				doAddTagNameProposals(contentAssistRequest, getAllEvents(), matchString, true, null);
			}
			/*
			 * Type: resource (components and events, prefixed with "markup://")
			 */
			if (attributeName.equals("resource")) {
				doAddTagNameProposals(contentAssistRequest, Lists.newArrayList(Iterables.concat(getAllComponents(), getAllEvents())), matchString, true, "markup://");
			}
			/*
			 * Type: library
			 */
			if (attributeName.equals("library")) {
				getAllLibraries().forEach(library -> {
					// Libraries are matched on their plain full name only. Aliases are not applied
					// here.
					addElementNameProposal(contentAssistRequest, library, library.getFullname(), matchString);
				});
			}
			/*
			 * Type: action
			 */
			if (attributeName.equals("action") && cIndex == -1) {
				// These cIndex == -1 guards (and vIndex for isTrue) prevent a second round of
				// proposals built from the raw string. That round was already done above using the
				// text after the typed prefix.
				addPotentialJSMethods(contentAssistRequest, jsFile, matchString);
			}
			/*
			 * Type: implements
			 */
			if (attributeName.equals("implements") && cIndex == -1) {
				doAddTagNameProposals(contentAssistRequest, getAllInterfaces(), matchString, true, null);
			}
			/*
			 * Type: extends
			 */
			if (attributeName.equals("extends") && cIndex == -1) {
				doAddTagNameProposals(contentAssistRequest, getAllComponents(), matchString, true, null);
			}
			/*
			 * Type: isTrue
			 */
			if (attributeName.equals("isTrue") && vIndex == -1) {
				addPotentialAttributeValues(contentAssistRequest, auraElement, matchString);
			}
			/*
			 * Attributes starting with "on" get controller methods.
			 */
			if (attributeName.startsWith("on") && cIndex == -1) {
				addPotentialJSMethods(contentAssistRequest, jsFile, matchString);
			}

		}
		// The hints appear only if nothing else was proposed. They are still filtered by the match
		// string, so for example "x" gets no hint at all.
		if (contentAssistRequest.getProposals().size() == 0) {
			addBasicProposal(contentAssistRequest, "v.", matchString, "Type \"v.\" to get content assist on attributes");
			addBasicProposal(contentAssistRequest, "c.", matchString, "Type \"c.\" to get content assist on controller methods");
		}

	}



	private void addBasicProposal(ContentAssistRequest contentAssistRequest, String string, String matchString) {
		addBasicProposal(contentAssistRequest, string, matchString, null);
	}



	/**
	 * The value is inserted in quotes but displayed without them. A null description means the
	 * proposal shows no extra info.
	 */
	private void addBasicProposal(ContentAssistRequest contentAssistRequest, String proposedText, String matchString, String description) {
		if (startWithIgnoreCase(proposedText, matchString) == false) return;
		int cursorAdjustment = getCursorPositionForProposedText(proposedText);
		contentAssistRequest.addProposal(new CompletionProposal("\"" + proposedText + "\"",
				contentAssistRequest.getReplacementBeginPosition(),
				contentAssistRequest.getReplacementLength(),
				cursorAdjustment, null, proposedText, null, description));
	}



	private void addElementNameProposal(ContentAssistRequest contentAssistRequest, AuraElement auraElement, String proposedText, String matchString) {
		// The filter uses the element's full name, while proposedText is what gets inserted.
		if (startWithIgnoreCase(auraElement.getFullname(), matchString) == false) return;
		int cursorAdjustment = getCursorPositionForProposedText(proposedText);
		contentAssistRequest.addProposal(
				new AuraCompletionProposal("\"" + proposedText + "\"",
						contentAssistRequest.getReplacementBeginPosition(),
						contentAssistRequest.getReplacementLength(), cursorAdjustment, getContentAssistImage(auraElement),
						auraElement.getFullname(), null, auraElement));
	}



	private void addPotentialJSMethods(ContentAssistRequest contentAssistRequest, JSFile jsFile, String matchString) {
		if (jsFile == null) {
			return;
		}
		Collection<JSMethod> methods = jsFile.getMethods();
		methods.stream().filter(method -> {
			return startWithIgnoreCase(method.getName(), matchString);
		}).forEach(method -> {
			// The proposal replaces the whole attribute value with a quoted controller expression,
			// for example "{!c.doInit}".
			String proposedText = "\"{!c." + method.getName() + "}\"";
			int cursorAdjustment = proposedText.length() - 1;
			contentAssistRequest.addProposal(
					new AuraCompletionProposal(proposedText,
							contentAssistRequest.getReplacementBeginPosition(),
							contentAssistRequest.getReplacementLength(), cursorAdjustment, getContentAssistImage(method),
							labelProvider.getStyledText(method), null, method));
		});

	}



	private void addPotentialAttributeValues(ContentAssistRequest contentAssistRequest, AuraElement auraElement, String matchString) {
		List<AuraAttribute> attrs = auraElement.getAllAttributes();
		attrs.stream().filter(attribute -> {
			return startWithIgnoreCase(attribute.getName(), matchString);
		}).forEach(attribute -> {
			// This inserts a quoted attribute expression, for example "{!v.label}", replacing the
			// typed value.
			String proposedText = "\"{!v." + attribute.getName() + "}\"";
			int cursorAdjustment = proposedText.length() - 1;
			contentAssistRequest.addProposal(
					new AuraCompletionProposal(proposedText,
							contentAssistRequest.getReplacementBeginPosition(),
							contentAssistRequest.getReplacementLength(), cursorAdjustment, getContentAssistImage(attribute),
							labelProvider.getStyledText(attribute), null, attribute));
		});
	}



	@Override
	protected void addStartDocumentProposals(ContentAssistRequest contentAssistRequest, CompletionProposalInvocationContext context) {
		super.addStartDocumentProposals(contentAssistRequest, context);
	}



	/*
	 * =======================================
	 * 		Content Assist Helper Methods
	 * =======================================
	 */

	/**
	 * This provider is used for getting the icons and styled strings only,
	 * that's the only information we need here from it.
	 */
	private static AuraLabelProvider	labelProvider	= new AuraLabelProvider();



	private Image getContentAssistImage(Object elementOrAttribute) {
		return labelProvider.getImage(elementOrAttribute);
	}



	/**
	 * Checks case-insensitively whether a string starts with another one.
	 *
	 * @param s The string that should start with sub
	 * @param sub The prefix
	 */
	public boolean startWithIgnoreCase(String s, String sub) {
		// Both arguments must be non-null. An empty sub always matches. A sub longer than s never
		// does. For example, ("aura:if", "AURA:") returns true.
		return s.regionMatches(true, 0, sub, 0, sub.length());
	}



	@Override
	protected void addTagCloseProposals(ContentAssistRequest contentAssistRequest, CompletionProposalInvocationContext context) {
		super.addTagCloseProposals(contentAssistRequest, context);
	}



	@Override
	protected void addEndTagProposals(ContentAssistRequest contentAssistRequest, CompletionProposalInvocationContext context) {
		super.addEndTagProposals(contentAssistRequest, context);
	}



	@Override
	protected void addEndTagNameProposals(ContentAssistRequest contentAssistRequest, CompletionProposalInvocationContext context) {
		super.addEndTagNameProposals(contentAssistRequest, context);
	}



	@Override
	protected void addTagInsertionProposals(ContentAssistRequest contentAssistRequest, int childPosition, CompletionProposalInvocationContext context) {
		super.addTagInsertionProposals(contentAssistRequest, childPosition, context);
	}
}
