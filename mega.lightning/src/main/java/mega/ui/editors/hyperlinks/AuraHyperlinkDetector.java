/*
 * Turns the caret position in Aura markup into navigation links. It maps the offset to the
 * structured DOM element and to the text region under it, which may be a tag name, an attribute
 * name or an attribute value. It then picks a link type from the attribute name, the tag name or
 * the expression prefix of the value. detectHyperlinks wraps _detectHyperlinks and drops Aura
 * links whose exists() is false. Region helpers strip quotes and expression braces and split
 * comma-separated values, so a link covers only the piece under the caret. {!m.} and {!v.}
 * references resolve within the same document to InternalElementHyperlink targets, which move the
 * selection.
 */
package mega.ui.editors.hyperlinks;

import com.google.common.base.CharMatcher;
import com.google.common.base.Splitter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import mega.core.errorhandling.SFDCStatus;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.ITextViewer;
import org.eclipse.jface.text.Region;
import org.eclipse.jface.text.TextSelection;
import org.eclipse.jface.text.TextUtilities;
import org.eclipse.jface.text.hyperlink.AbstractHyperlinkDetector;
import org.eclipse.jface.text.hyperlink.IHyperlink;
import org.eclipse.jface.text.hyperlink.IHyperlinkDetector;
import org.eclipse.osgi.util.NLS;
import org.eclipse.wst.html.ui.internal.HTMLUIMessages;
import org.eclipse.wst.html.ui.internal.Logger;
import org.eclipse.wst.sse.core.StructuredModelManager;
import org.eclipse.wst.sse.core.internal.provisional.IStructuredModel;
import org.eclipse.wst.sse.core.internal.provisional.IndexedRegion;
import org.eclipse.wst.sse.core.internal.provisional.text.IStructuredDocument;
import org.eclipse.wst.sse.core.internal.provisional.text.IStructuredDocumentRegion;
import org.eclipse.wst.sse.core.internal.provisional.text.ITextRegion;
import org.eclipse.wst.sse.core.internal.provisional.text.ITextRegionList;
import org.eclipse.wst.xml.core.internal.provisional.document.IDOMNode;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class AuraHyperlinkDetector extends AbstractHyperlinkDetector implements IHyperlinkDetector {

    @Override
    public IHyperlink[] detectHyperlinks(ITextViewer textViewer, IRegion region, boolean canShowMultipleHyperlinks) {
        // All detection work happens in the private method; this wrapper only filters its result.
        IHyperlink[] links = _detectHyperlinks(textViewer, region, canShowMultipleHyperlinks);
        if (links == null) {
            return null;
        }

        // Links that are not AuraAbstractHyperlink are kept as they are; Aura links survive only
        // when their target exists().
        IHyperlink[] existing = Arrays.stream(links).filter(l -> {
            if (l instanceof AuraAbstractHyperlink) {
                return ((AuraAbstractHyperlink)l).exists();
            }
            return true;
        }).toArray(s -> new IHyperlink[s]);

        // An empty array is turned into null, so a result where every link was filtered out looks
        // the same as finding nothing.
        return existing.length == 0 ? null : existing;
    }

    private IHyperlink[] _detectHyperlinks(ITextViewer textViewer, IRegion region, boolean canShowMultipleHyperlinks) {
        if (textViewer == null || region == null) {
            return null;
        }

        IDocument document = textViewer.getDocument();
        if (document == null) {
            return null;
        }

        // getCurrentNode also tries offset - 1, so a caret just past the end of a tag still finds
        // its node.
        Node currentNode = getCurrentNode(document, region.getOffset());

        // Only element nodes from the SSE DOM go on; text, comments and other node types give no
        // link.
        if (currentNode == null || !(currentNode instanceof IDOMNode) || currentNode.getNodeType() != Node.ELEMENT_NODE) {
            return null;
        }

        Element element = (Element)currentNode;

        // The structured region is the whole tag, and the text region is the single token inside
        // it that holds the offset.
        IStructuredDocumentRegion documentRegion = ((IStructuredDocument)document).getRegionAtCharacterOffset(region.getOffset());
        ITextRegion textRegion = documentRegion.getRegionAtCharacterOffset(region.getOffset());

        ITextRegion nameRegion = null;
        IRegion valueRegion = null;
        String name = null;
        String value = null;
        String rawValue = null;
        String tagName = null;
        boolean isTagName = false;

        // The code reads region 1 of the tag as the tag name and treats the region two places
        // before the value as its attribute name, skipping the "=". For <aura:handler
        // name="init">, the value "init" sits at index 4, so the attribute name comes from index
        // 2; index >= 4 keeps that lookup inside the tag.
        if ("XML_TAG_ATTRIBUTE_VALUE".equals(textRegion.getType())) {
            ITextRegionList regions = documentRegion.getRegions();

            tagName = documentRegion.getText(regions.get(1));

            int index = regions.indexOf(textRegion);
            if (index >= 4) {
                nameRegion = regions.get(index - 2);
                valueRegion = textRegionToRegion(documentRegion, textRegion);
                name = documentRegion.getText(nameRegion);
                // rawValue keeps its quotes and braces for the expression match near the end,
                // while value has them stripped by the next step.
                rawValue = getText(document, valueRegion);

                valueRegion = adjustValueRegionStripQuotes(document, valueRegion);
                value = getText(document, valueRegion);
            }
        }
        else if ("XML_TAG_ATTRIBUTE_NAME".equals(textRegion.getType())) {
            ITextRegionList regions = documentRegion.getRegions();
            int index = regions.indexOf(textRegion);
            if (index <= regions.size() - 3) {
                nameRegion = textRegion;
                valueRegion = textRegionToRegion(documentRegion, regions.get(index + 2));
                name = documentRegion.getText(nameRegion);
                valueRegion = adjustValueRegionStripQuotes(document, valueRegion);
                value = getText(document, valueRegion);
            }
        }
        else if ("XML_TAG_NAME".equals(textRegion.getType())) {
            ITextRegionList regions = documentRegion.getRegions();
            int index = regions.indexOf(textRegion);
            if (index == 1) {
                nameRegion = regions.get(index);
                tagName = documentRegion.getText(nameRegion);
                String[] tagNameA = tagName.split(":");
                if (tagNameA.length == 2) {
                    isTagName = true;
                    valueRegion = textRegionToRegion(documentRegion, textRegion);
                    name = tagNameA[0];
                    value = tagNameA[1];
                }
            }
        }

        // Both stay null when the caret is on any other token or an index check failed.
        if (name == null || value == null) {
            return null;
        }

        IRegion targetRegion = valueRegion;
        // The model's base location is used as the workspace path of the edited file, and its
        // project and folder anchor every link built below.
        IPath basePath = new Path(((IDOMNode)currentNode).getModel().getBaseLocation());

        if (basePath == null) {
            return null;
        }

        IFile targetFile = ResourcesPlugin.getWorkspace().getRoot().getFile(basePath);

        // Tag-name links are returned first and take namespace and name as two arguments, unlike
        // the single-string component links further down.
        if (isTagName) {
            return new IHyperlink[]{new AuraComponentHyperlink(targetFile.getProject(), targetRegion, name, value)};
        }

        // Any "class" attribute becomes a CSS link. The value is split on whitespace with empty
        // pieces dropped, so "box  wide" gives ["box", "wide"].
        if (name.equalsIgnoreCase("class")) {
            List<String> classes = Splitter.on(CharMatcher.BREAKING_WHITESPACE)
                .trimResults().omitEmptyStrings().splitToList(value);
            return new IHyperlink[]{new AuraCssHyperlink(targetFile.getProject(), targetRegion, targetFile, classes)};
        }

        // For aura:include, "name" points at a file beside the edited one. ".js" is appended when
        // missing, so "helper" resolves to helper.js in the same folder.
        if ("aura:include".equalsIgnoreCase(tagName)) {
            if ("name".equalsIgnoreCase(name)) {
                String file = value;
                if (!value.endsWith(".js")) {
                    file = value + ".js";
                }

                IPath target = targetFile.getFullPath().removeLastSegments(1).append(file);

                return new IHyperlink[]{new AuraFileHyperlink(targetFile.getProject(), target, targetRegion)};
            }

            // "imports" may list several entries, and only the one under the caret is used. A
            // single segment resolves like "name" above; three segments "ns:name:file" go to
            // AuraLibImportHyperlink; any other count falls through to the checks below.
            if ("imports".equalsIgnoreCase(name)) {
                IRegion selectedImport = splitCSVRegion(region, document, valueRegion);
                if (selectedImport != null) {
                    String txt = getText(document, selectedImport);
                    List<String> libRef = Splitter.on(":").splitToList(txt);

                    if (libRef.size() == 1) {
                        String val =  libRef.get(0);
                        String file = val;
                        if (!val.endsWith(".js")) {
                            file = val + ".js";
                        }

                        IPath target = targetFile.getFullPath().removeLastSegments(1).append(file);
                        return new IHyperlink[]{new AuraFileHyperlink(targetFile.getProject(), target, selectedImport)};
                    }

                    if (libRef.size() == 3) {
                        return new IHyperlink[]{new AuraLibImportHyperlink(targetFile.getProject(), libRef, selectedImport)};
                    }
                }
            }
        }

        // Check for aura:method's "name" attribute
        if (tagName != null && tagName.equalsIgnoreCase("aura:method") && name.equals("name")) {
            // The method name is wrapped as "{!c.<name>}", so the controller link receives the
            // same form as a handler expression.
            return new IHyperlink[]{new AuraControllerHyperlink(targetFile.getProject(), targetRegion, targetFile, name, "{!c.".concat(value).concat("}"))};
        }

        // "event" attribute references an event
        if (name.equalsIgnoreCase("event")) {
            // This is checked before the "resource" branch, so an "event" attribute never reaches
            // the expression matching.
            return new IHyperlink[]{new AuraEventHyperlink(targetFile.getProject(), targetRegion, value)};
        }

        // "type" attribute is treated as an event reference
        if (name.equalsIgnoreCase("type")) {
            // Any attribute named "type" returns here, so the "resource" branch below reads the
            // element's type attribute rather than seeing the caret on it.
            return new IHyperlink[]{new AuraEventHyperlink(targetFile.getProject(), targetRegion, value)};
        }

        if (name.equalsIgnoreCase("library")) {
            return new IHyperlink[]{new AuraComponentHyperlink(targetFile.getProject(), targetRegion, value)};
        }

        if (name.equalsIgnoreCase("implements")
            || name.equalsIgnoreCase("extends")
            || name.equalsIgnoreCase("template")
            || name.equalsIgnoreCase("track")) {
            // Multiple values currently possible. Make sure we grab the selected text that is the CSV.
            IRegion selectedImport = splitCSVRegion(region, document, valueRegion);
            // When the caret sits on a comma or gap, no entry matches and control continues to the
            // later checks.
            if (selectedImport != null) {
                String component = getText(document, selectedImport);
                return new IHyperlink[]{new AuraComponentHyperlink(targetFile.getProject(), selectedImport, component)};
            }
        }

        if (name.equalsIgnoreCase("resource")) {
            String tmp = value.replace("markup://","");
            String type = element.getAttribute("type");
            if ("event".equalsIgnoreCase(type)) {
                return new IHyperlink[]{new AuraEventHyperlink(targetFile.getProject(), targetRegion, tmp)};
            }

            if ("component".equalsIgnoreCase(type)) {
                return new IHyperlink[]{new AuraComponentHyperlink(targetFile.getProject(), targetRegion, tmp)};
            }
        }

        // The match accepts "{!" or "{#" followed by v., m. or c., with optional spaces. Spaces
        // are then removed, so "{! c.doInit }" becomes "{!c.doInit}". The lookups below search
        // only the "{!" forms, so a "{#" value ends at the final null.
        if (rawValue != null && rawValue.matches(".*\\{\\s*(!|#)\\s*(v|m|c)\\..*")) {
            rawValue = rawValue.replace(" ", "");

            // is this a controller reference: {!c._______ e.g.: {!c.doInit}
            int firstIndex = rawValue.indexOf("{!c.");
            if (firstIndex != -1) {
                // A controller link receives the whole raw value, not just the method name.
                return new IHyperlink[]{new AuraControllerHyperlink(targetFile.getProject(), targetRegion, targetFile, name, rawValue)};
            }

            // is this a model reference: {!m._______ e.g.: {!m.value}
            firstIndex = rawValue.indexOf("{!m.");
            if (firstIndex != -1) {
                // Keeps the text between "{!m." and the next "}" (or closing quote when the brace
                // is missing), e.g. "{!m.value}" gives "value".
                rawValue = rawValue.substring(firstIndex + 4).replaceAll("(?s)[}\"'].*", "");
                return createHyperlinksToModel(textViewer, targetRegion, element, rawValue);
            }

            // is this a Component variable reference: {!v._______ e.g.: {!v.value}
            firstIndex = rawValue.indexOf("{!v.");
            if (firstIndex != -1) {
                // Same extraction as for models: "{!v.label}" gives "label", which is matched
                // against aura:attribute names.
                rawValue = rawValue.substring(firstIndex + 4).replaceAll("(?s)[}\"'].*", "");
                return createHyperlinksToComponentVar(textViewer, targetRegion, element, rawValue);
            }
        }

        return null;
    }

    /**
     * Returns the first comma-separated entry that overlaps the caret region, or null when none
     * does.
     */
    private IRegion splitCSVRegion(IRegion activeRegion, IDocument document, IRegion valueRegion) {

        // Assume that the valueRegion is a comma separated list of values.
        // Of that list: are we in hover mode over one of the regions?
        List<IRegion> splitValueintoCSV = splitValueintoCSV(document, valueRegion);
        for (IRegion reg : splitValueintoCSV) {
            if (TextUtilities.overlaps(activeRegion, reg))
                return reg;
        }

        return null;
    }

    private Region textRegionToRegion(IStructuredDocumentRegion documentRegion, ITextRegion textRegion) {

        // Text region offsets are relative to their tag, so the tag's start offset is added to get
        // a document offset. getTextLength leaves out trailing whitespace owned by the region.
        return new Region(documentRegion.getStartOffset() + textRegion.getStart(), textRegion.getTextLength());
    }

    /**
     * Shrinks a value region step by step. For "{!v.label}" in quotes at offset 10, length 12,
     * stripping the quotes gives offset 11, length 10. The word-expression match then gives offset
     * 15, length 5, which covers "label".
     */
    private IRegion adjustValueRegionStripQuotes(IDocument document, IRegion valueRegion) {
        String text = getText(document, valueRegion);
        IRegion tmp = valueRegion;
        if ((text.length() > 1 && text.startsWith("\"") && text.endsWith("\"")) || (text.startsWith("'") && text.endsWith("'"))) {
            tmp = new Region(tmp.getOffset() + 1, tmp.getLength() - 2);
            text = getText(document, tmp);
        }

        if (text.matches("\\{![m|v|c]\\.(\\w*)\\}")) {
            tmp = new Region(tmp.getOffset() + 4, tmp.getLength() - 5);
            text = getText(document, tmp);
        }

        // For expressions that are not a single word, only the opening brace is dropped and the
        // region keeps its end.
        if (text.length() > 1 && text.startsWith("{!") && text.endsWith("}")) {
            tmp = new Region(tmp.getOffset() + 1, tmp.getLength() - 1);
            text = getText(document, tmp);
        }

        return tmp;
    }

    private String getText(IDocument document, IRegion region) {
        try {
            return document.get(region.getOffset(), region.getLength());
        }catch(BadLocationException e) {
            // A bad region gives an empty string, not an exception, so callers keep going with "".
            return "";
        }
    }

    /**
     * Finds the identifier-character run around offset within one line. For "a foo.bar" at offset
     * 4, the backward scan stops on the space at 1, so start is 2; the forward scan stops on '.'
     * at 5. The result is Region(2, 3), "foo".
     */
    public static IRegion findWord(IDocument document, int offset) {
        int start= -1;
        int end= -1;

        try {

            int pos= offset;
            while (pos >= 0) {
                char c= document.getChar(pos);
                if (c == '\n') {
                    ++pos;
                    break;
                }

                if (!Character.isJavaIdentifierPart(c)) {
                    ++pos;
                    break;
                }
                --pos;
            }
            // A word at the start of the document runs the scan down to -1.
            start= Math.max(pos, 0);

            pos= offset;
            int length= document.getLength();

            while (pos < length) {
                char c= document.getChar(pos);

                if (c == '\n')
                    break;

                if (!Character.isJavaIdentifierPart(c))
                    break;
                ++pos;
            }
            end= pos;

        } catch (BadLocationException x) {}

        // Both bounds are set only when neither scan threw; for example, offset == document length
        // throws on the first getChar and yields null.
        if (start > -1 && end > -1) {
            return new Region(start, end - start);
        }
        return null;
    }

    /**
     * Splits the value into comma-separated entries, trimming whitespace around each. Whitespace
     * before a word moves lastStart forward, and an entry ends just after its last identifier
     * character, lastChar. For "a, b" at offset 0, this gives Region(0, 1) and Region(3, 1).
     */
    private List<IRegion> splitValueintoCSV(IDocument document, IRegion valueRegion) {
        int start = valueRegion.getOffset();
        int end = start + valueRegion.getLength();
        List<IRegion> split = new ArrayList<>();
        int pos = start, lastStart = start, lastChar = 0;
        boolean inword = false;
        while (pos < end) {
            try {
                char c = document.getChar(pos);

                if (c == ',') {
                    split.add(new Region(lastStart, Math.min(pos, lastChar + 1) - lastStart));
                    lastStart = pos+1;
                    inword = false;
                } else if (Character.isWhitespace(c)) {
                    if (!inword)
                        lastStart++;
                } else if (Character.isJavaIdentifierPart(c)) {
                    inword = true;
                    lastChar = pos;
                }
            } catch (BadLocationException e) {
                // A failed read is logged and the scan moves on to the next character.
                SFDCStatus.log(e);
            }
            pos++;
        }

        // The final entry has no comma after it, so it is added once the loop ends.
        if (lastStart < end) {
            split.add(new Region(lastStart, Math.min(pos, lastChar + 1) - lastStart));
        }

        return split;
    }

    private IRegion createHyperlinkRegion(IStructuredDocumentRegion documentRegion, ITextRegion valueRegion) {
        return new Region(documentRegion.getStartOffset(valueRegion), valueRegion.getTextLength());
    }

    private Node getCurrentNode(IDocument document, int offset) {
        IndexedRegion inode = null;
        IStructuredModel sModel = null;
        try {
            // Each model obtained for read is released in the finally block, including when no
            // region is found.
            sModel = StructuredModelManager.getModelManager().getExistingModelForRead(document);
            if (sModel != null) {
                inode = sModel.getIndexedRegion(offset);
                if (inode == null) {
                    inode = sModel.getIndexedRegion(offset - 1);
                }
            }

        }
        finally {
            if (sModel != null) {
                sModel.releaseFromRead();
            }
        }
        if (inode instanceof Node) {
            return (Node)inode;
        }
        return null;
    }

    /**
     * Apart from checking that the name is not empty, varName is not used: every aura:component in
     * the document with a "model" attribute gets a link to that attribute node.
     */
    private IHyperlink[] createHyperlinksToModel(ITextViewer textViewer, IRegion hyperlinkRegion, Element element, String varName) {
        List links = new ArrayList(1);
        if (varName.length() > 0) {
            NodeList variableDeclarations = element.getOwnerDocument().getElementsByTagName("aura:component");
            for (int i = 0; i < variableDeclarations.getLength(); i++) {
                Node item = variableDeclarations.item(i);
                Node nameNode = item.getAttributes().getNamedItem("model");
                if (nameNode != null) {
                    links.add(new InternalElementHyperlink(textViewer, hyperlinkRegion, nameNode));
                }
            }
        }
        if (!links.isEmpty()) {
            return (IHyperlink[])links.toArray(new IHyperlink[links.size()]);
        }
        return null;
    }

    /**
     * Links each aura:attribute whose "name" equals varName. "{!v.label}" finds <aura:attribute
     * name="label">, and duplicates give several links.
     */
    private IHyperlink[] createHyperlinksToComponentVar(ITextViewer textViewer, IRegion hyperlinkRegion, Element element, String varName) {
        List links = new ArrayList(1);
        if (varName.length() > 0) {
            NodeList variableDeclarations = element.getOwnerDocument().getElementsByTagName("aura:attribute");
            for (int i = 0; i < variableDeclarations.getLength(); i++) {
                Node item = variableDeclarations.item(i);
                Node nameNode = item.getAttributes().getNamedItem("name");
                if (nameNode != null && varName.equals(nameNode.getNodeValue())) {
                    links.add(new InternalElementHyperlink(textViewer, hyperlinkRegion, nameNode));
                }
            }
        }
        if (!links.isEmpty()) {
            return (IHyperlink[])links.toArray(new IHyperlink[links.size()]);
        }
        return null;
    }

    /**
     * Points at a DOM node in the same document, here an attribute node, and jumps to where that
     * node starts in the viewer.
     */
    private static class InternalElementHyperlink implements IHyperlink {

        private IRegion fHyperlinkRegion;

        private Node fTarget = null;

        private ITextViewer fViewer = null;

        public InternalElementHyperlink(ITextViewer textViewer, IRegion hyperlinkRegion, Node targetNode) {
            fHyperlinkRegion = hyperlinkRegion;
            fTarget = targetNode;
            fViewer = textViewer;
        }

        @Override
        public IRegion getHyperlinkRegion() {
            return fHyperlinkRegion;
        }

        @Override
        public String getHyperlinkText() {
            if (fTarget instanceof IndexedRegion) {
                try {
                    // Document lines are zero-based, so one is added for the displayed line
                    // number.
                    int line = fViewer.getDocument().getLineOfOffset(((IndexedRegion) fTarget).getStartOffset()) + 1;
                    return NLS.bind(HTMLUIMessages.Hyperlink_line, new String[]{fTarget.getNodeName(), fTarget.getNodeValue(), String.valueOf(line)});
                }
                catch (BadLocationException e) {
                    Logger.logException(e);
                }
            }
            // Used when the node has no document position or its line lookup failed.
            return NLS.bind(HTMLUIMessages.Open, fTarget.getNodeName());
        }

        @Override
        public String getTypeLabel() {
            return null;
        }

        @Override
        public void open() {
            if (fTarget instanceof IndexedRegion) {
                // The selection and the reveal both take document offsets, folded or not.
                int offset = ((IndexedRegion)fTarget).getStartOffset();
                fViewer.getSelectionProvider().setSelection(new TextSelection(offset, 0));
                fViewer.revealRange(offset, 0);
            }
        }
    }

}
