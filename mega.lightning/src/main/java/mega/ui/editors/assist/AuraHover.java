/*
 * Supplies hover help for markup tags and attributes whose names contain a namespace colon. It
 * looks them up in the workspace index for the project of the hovered file and returns the
 * matching element or attribute HTML. The inherited hover processor chooses which compute method
 * runs; attribute-name and attribute-value hovers share one lookup, and any miss returns null.
 * Additional info falls back from a content-model node to its parent, and the two control creators
 * are built lazily, with the hover creator wrapping the presenter creator.
 */
package mega.ui.editors.assist;

import java.util.Collection;

import mega.core.index.AuraWorkspace;
import mega.core.model.AuraAttribute;
import mega.core.model.AuraElement;
import mega.core.tern.FileUtil;
import mega.ui.editors.assist.text.HoverControlCreator;
import mega.ui.editors.assist.text.PresenterControlCreator;

import org.eclipse.core.resources.IProject;
import org.eclipse.jface.text.IInformationControlCreator;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.ITextHover;
import org.eclipse.jface.text.ITextHoverExtension;
import org.eclipse.jface.text.ITextHoverExtension2;
import org.eclipse.jface.text.ITextViewer;
import org.eclipse.wst.html.ui.internal.taginfo.HTMLTagInfoHoverProcessor;
import org.eclipse.wst.sse.core.internal.provisional.text.IStructuredDocumentRegion;
import org.eclipse.wst.sse.core.internal.provisional.text.ITextRegion;
import org.eclipse.wst.xml.core.internal.contentmodel.CMNode;
import org.eclipse.wst.xml.core.internal.provisional.document.IDOMNode;

@SuppressWarnings("restriction")
public class AuraHover extends HTMLTagInfoHoverProcessor implements ITextHover, ITextHoverExtension, ITextHoverExtension2 {

    /**
     * Created on the first call to getHoverControlCreator and reused for later hovers.
     */
    private IInformationControlCreator fHoverControlCreator;
    /**
     * Created on the first call to getInformationPresenterControlCreator and also handed to the
     * hover creator, so both share one presenter creator.
     */
    private IInformationControlCreator fPresenterControlCreator;

    /**
     * Provide hover information tool tip especially valuable for helping users
     * with aura tags and attributes.
     */
    /*
     * (non-Javadoc)
     *
     * @see org.eclipse.wst.html.ui.internal.taginfo.HTMLTagInfoHoverProcessor#computeTagAttNameHelp(org.eclipse.wst.xml.core.internal.provisional.document.IDOMNode,
     *      org.eclipse.wst.xml.core.internal.provisional.document.IDOMNode,
     *      org.eclipse.wst.sse.core.text.IStructuredDocumentRegion,
     *      org.eclipse.wst.sse.core.text.ITextRegion)
     */
    @Override
    protected String computeTagAttNameHelp(IDOMNode xmlnode, IDOMNode parentNode,
            IStructuredDocumentRegion flatNode, ITextRegion region) {
        // Hovering an attribute name shows the same text as hovering its value: the attribute's
        // documentation.
        return computeTagAttValueHelp(xmlnode, parentNode, flatNode, region);
    }

    /*
     * (non-Javadoc)
     *
     * @see org.eclipse.wst.html.ui.internal.taginfo.HTMLTagInfoHoverProcessor#computeTagAttValueHelp(org.eclipse.wst.xml.core.internal.provisional.document.IDOMNode,
     *      org.eclipse.wst.xml.core.internal.provisional.document.IDOMNode,
     *      org.eclipse.wst.sse.core.text.IStructuredDocumentRegion,
     *      org.eclipse.wst.sse.core.text.ITextRegion)
     */
    @Override
    protected String computeTagAttValueHelp(IDOMNode xmlnode, IDOMNode parentNode,
            IStructuredDocumentRegion flatNode, ITextRegion region) {
        String nodeName = xmlnode.getNodeName(); // aura:component
        ITextRegion attrNameRegion = getAttrNameRegion(xmlnode, region);
        String attName = flatNode.getText(attrNameRegion); // extends attribute
                                                           // on aura:component

        if (nodeName != null && attName != null) {
            // Only namespaced names such as "aura:component" are looked up; plain tags like "div"
            // fall through to null.
            if (nodeName.contains(":")) {
                // The lookup is scoped to the project that owns the file behind the node's model.
                IProject project = FileUtil.getFileFor(xmlnode.getModel()).getProject();
                AuraElement findElementByFullName = AuraWorkspace.get().findElementByFullName(project, nodeName);
                if (findElementByFullName != null) {
                    Collection<AuraAttribute> attributes = findElementByFullName.getAttributes();
                    for (AuraAttribute auraAttribute : attributes) {
                        // An exact, case-sensitive match on the attribute name; the first matching
                        // attribute in the element's collection wins.
                        if (attName.equals(auraAttribute.getName())) {
                            return auraAttribute.getHtml(true);
                        }
                    }
                }
            }
        }

        // Also reached when either name is null, when the element is not indexed, or when it has
        // no attribute of that name.
        return null;

    }

    /**
     * By default, this method returns a url that the browser will take you
     * to a new document for both tags and attributes. We can specifically
     * provide our own information by hooking it up to our in memory model.
     */
    @Override
    protected String computeTagNameHelp(IDOMNode xmlnode, IDOMNode parentNode,
            IStructuredDocumentRegion flatNode, ITextRegion region) {
        String nodeName = xmlnode.getNodeName(); // aura:component
        if (nodeName != null) {
            // The same colon test as for attributes, so only namespaced tags get component HTML.
            if (nodeName.contains(":")) {
                IProject project = FileUtil.getFileFor(xmlnode.getModel()).getProject();
                AuraElement findElementByFullName = AuraWorkspace.get().findElementByFullName(project, nodeName);
                if (findElementByFullName != null) {
                    return findElementByFullName.getHtml(true);
                }
            }
        }
        return null;

    }

    @Override
    protected String getAdditionalInfo(CMNode parentOrOwner, CMNode cmnode) {
        String addlInfo = null;
        // A null content-model node gives no info, even when a parent is supplied.
        if (cmnode == null)
            return null;
        addlInfo = getInfoProvider().getInfo(cmnode);
        // Falls back to the parent's info only when the node itself has none.
        if (addlInfo == null && parentOrOwner != null)
            addlInfo = getInfoProvider().getInfo(parentOrOwner);

        return addlInfo;
    }



    public IInformationControlCreator getInformationPresenterControlCreator() {
        if (fPresenterControlCreator == null)
            fPresenterControlCreator = new PresenterControlCreator(null);
        return fPresenterControlCreator;
    }

    public IInformationControlCreator getHoverControlCreator() {
        // Built after the presenter creator so that it can hand off to it.
        if (fHoverControlCreator == null)
            fHoverControlCreator = new HoverControlCreator(getInformationPresenterControlCreator());
        return fHoverControlCreator;
    }

    @Override
    public Object getHoverInfo2(ITextViewer textViewer, IRegion hoverRegion) {
        // Delegates to the inherited getHoverInfo, so the extended hover path yields the same
        // object as the plain one.
        return getHoverInfo(textViewer, hoverRegion);
    }

}
