/*
 * Turns Aura model objects and the wrapper nodes of the content providers into plain text, styled
 * text, icons and navigator descriptions for JFace viewers. Each of getText, getImage and
 * getStyledText walks its own chain of instanceof tests, and the first type that matches decides
 * the result. Wrapper nodes and library references call back into the same methods for the object
 * they hold. getStyledText styles only some types and passes every other element through getText.
 * getDescription adds an HTML description reached through the adapter mechanism. The
 * showTypeInFile flag, set through setShowTypeInFile, changes how JS files of library components
 * are labelled.
 */
package mega.ui.providers.label;

import com.google.common.base.Joiner;
import com.google.common.base.Strings;

import java.util.Optional;

import mega.core.model.AccessType;
import mega.core.model.AuraAttribute;
import mega.core.model.AuraElement;
import mega.core.model.AuraMethod;
import mega.core.model.AuraTag;
import mega.core.model.AuraTag.TagType;
import mega.core.model.CSSFile;
import mega.core.model.ComponentFile;
import mega.core.model.EventHandler;
import mega.core.model.EventRegistration;
import mega.core.model.IAuraModelElement;
import mega.core.model.IHTMLDescription;
import mega.core.model.JSFile;
import mega.core.model.JSMethod;
import mega.core.model.Type;
import mega.core.model.UsesLibrary;
import mega.ui.images.AuraImages;
import mega.ui.providers.content.ComponentContentProvider.NamespaceNode;
import mega.ui.providers.content.ExtendsContentProvider.ExtendsWrapper;
import mega.ui.providers.content.ImplementsContentProvider.ImplementsWrapper;
import mega.ui.providers.content.JSReferencesProvider.JSRefViewElement;
import mega.ui.providers.content.PropertiesContentProvider.FiresWrapper;
import mega.ui.providers.content.PropertiesContentProvider.HandlesWrapper;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.DelegatingStyledCellLabelProvider.IStyledLabelProvider;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.StyledString;
import org.eclipse.jface.viewers.StyledString.Styler;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.navigator.IDescriptionProvider;

/**
 * One instance can serve plain, column, styled-cell and navigator viewers, because it implements
 * each of their label interfaces.
 */
public class AuraLabelProvider extends ColumnLabelProvider implements ILabelProvider, IStyledLabelProvider, IDescriptionProvider {

    /**
     * When true, a JSFile whose component has type LIBRARY is labelled with its top-level methods
     * instead of its toString; it stays false until setShowTypeInFile is called.
     */
    private boolean showTypeInFile;

    /**
     * Listeners are not kept, so this provider never sends label change events.
     */
    @Override
    public void removeListener(final ILabelProviderListener listener) {
    }

    @Override
    public boolean isLabelProperty(final Object element, final String property) {
        // False tells viewers that no property change requires a label refresh.
        return false;
    }

    /**
     * Nothing is released here; images come from AuraImages and are not disposed by this provider.
     */
    @Override
    public void dispose() {
    }

    @Override
    public void addListener(final ILabelProviderListener listener) {
    }

    /**
     * The order of the tests matters when an object is an instance of more than one tested type,
     * because the first match returns; types not matched fall back to toString.
     */
    @Override
    public String getText(Object element) {

        if (element == null) {
            return null;
        }

        if (element instanceof ExtendsWrapper) {
            // The label of the wrapped parent is reused, so a parent labelled "c:base" shows as
            // "Extends: c:base".
            return "Extends: " + getText(((ExtendsWrapper) element).getParent());
        }

        if (element instanceof ImplementsWrapper) {
            return "Implements: " + getText(((ImplementsWrapper) element).getParent());
        }

        if (element instanceof AuraTag) {
            return ((AuraTag) element).getDisplayLabel();
        }

        if (element instanceof AuraElement) {
            return ((AuraElement) element).getDisplayName();
        }

        else if (element instanceof AuraAttribute) {
            return ((AuraAttribute) element).getDisplayName();
        }

        else if (element instanceof AuraMethod) {
            // The name always gets an empty pair of parentheses, with no arguments, for example
            // "init()".
            return ((AuraMethod) element).getName() + "()";
        }

        else if (element instanceof JSFile) {
            final JSFile file = (JSFile) element;

            // Library files in show-type mode list their methods instead of the file's own
            // toString.
            if (file.getComponent().getType() == Type.LIBRARY && this.showTypeInFile) {
                // A null path falls back to the root path instead of throwing.
                final String path = Optional.ofNullable(file.getPath()).orElse(new Path("/")).lastSegment();
                // Only methods with no parent (top-level ones) are kept, each labelled by getText
                // and joined with " | ", so file "lib.js" with methods a(x) and property b gives
                // "lib.js a(x) | b".
                final String methods = Joiner.on(" | ").join(file.getMethods().stream().filter(m -> m.getParent() == null).map(m -> getText(m)).iterator());
                return path + " " + methods;
            }
            return element.toString();
        }

        else if (element instanceof JSMethod) {
            final JSMethod method = (JSMethod) element;
            // A property shows its bare name; a method shows its argument text, and null args give
            // "name()".
            if (method.isProperty()) {
                return method.getName();
            }
            return method.getName() + "(" + Strings.nullToEmpty(method.getArgs()) + ")";
        }

        else if (element instanceof ComponentFile) {
            return ((ComponentFile) element).getName();
        }

        else if (element instanceof CSSFile) {
            final IPath p = ((CSSFile) element).getPath();
            // CSS files with no path still get a label.
            if (p == null) return "Unknown";
            return p.lastSegment();
        }

        else if (element instanceof UsesLibrary) {
            // Shows the library's own label and the property it is bound to, for example "c:util
            // as util".
            return getText(((UsesLibrary) element).getLibrary()) + " as " + ((UsesLibrary) element).getProperty();
        }

        // The tree nodes for Fires/Handles have a simple format: "name : type"
        else if (element instanceof FiresWrapper) {
            final FiresWrapper wrapper = (FiresWrapper) element;
            final EventRegistration er = wrapper.getEventRegistration();
            // The event element is reached through the adapter; when it does not resolve,
            // "unknown" is shown instead of its full name.
            final AuraElement e = (AuraElement) wrapper.getAdapter(AuraElement.class);

            final StringBuffer styledString = new StringBuffer(er.getName());
            styledString.append(" : ");

            if (e != null) {
                styledString.append(e.getFullname());
            }
            else {
                styledString.append("unknown");
            }
            return styledString.toString();
        }

        else if (element instanceof HandlesWrapper) {
            final HandlesWrapper wrapper = (HandlesWrapper) element;
            final AuraElement e = (AuraElement) wrapper.getAdapter(AuraElement.class);
            final EventHandler eh = wrapper.getEventHandler();

            // A null name is treated as empty, so a nameless handler's label starts directly with
            // the type, with no leading " : ".
            final String name = Strings.nullToEmpty(eh.getName());
            final StringBuffer styledString = new StringBuffer(name);

            if (!name.isEmpty()) {
                styledString.append(" : ");
            }

            if (e != null) {
                styledString.append(e.getFullname());
            }
            else if (wrapper.getEventHandler().getValue() != null) {
                styledString.append(wrapper.getEventHandler().getValue());
            }
            else {
                styledString.append("unknown");
            }

            String action = Strings.nullToEmpty(wrapper.getEventHandler().getAction());
            if (!action.isEmpty()) {
                styledString.append(" : " + action);
            }
            return styledString.toString();
        }

        else if (element instanceof IFile) {
            final IFile iFile = (IFile) element;
            // Workspace files show only their file name, without the folder path.
            return iFile.getName();
        }

        return element.toString();
    }

    /**
     * The tests run in a different order than in getText: ComponentFile, CSSFile and NamespaceNode
     * are checked before AuraElement. Anything not matched gets the references icon at the end.
     */
    @Override
    public Image getImage(Object element) {

        if (element == null) {
            return null;
        }

        if (element instanceof ExtendsWrapper) {
            // Wrapper nodes take the icon of the element they wrap.
            return getImage(((ExtendsWrapper) element).getParent());
        }

        if (element instanceof ImplementsWrapper) {
            return getImage(((ImplementsWrapper) element).getParent());
        }

        else if (element instanceof AuraTag) {
            final TagType type = ((AuraTag) element).getType();
            switch (type) {
            case ATTRIBUTE:
                return AuraImages.getImage(AuraImages.DESC_ACCESS_TYPE_PUBLIC);
            case HANDLER:
                return AuraImages.getImage(AuraImages.DESC_JS_METHOD);
            case COMPONENT:
                return AuraImages.getImage(AuraImages.DESC_COMPONENT_ICON);
            default:
                // Tag types other than attribute, handler and component share the references icon.
                return AuraImages.getImage(AuraImages.DESC_REFERENCES);
            }
        }

        else if (element instanceof ComponentFile) {
            ComponentFile cmp = (ComponentFile) element;
            // AuraImages picks the icon from the file's e field.
            return AuraImages.getComponentFileImage(cmp.e);
        }

        else if (element instanceof CSSFile) {
            return AuraImages.getImage(AuraImages.DESC_CSS_FILE_ICON);
        }

        else if (element instanceof NamespaceNode) {
            return AuraImages.getImage(AuraImages.DESC_NAMESPACE_ICON);
        }

        else if (element instanceof AuraElement) {
            final AuraElement e = (AuraElement) element;
            return AuraImages.getComponentImage(e);
        }

        else if (element instanceof FiresWrapper) {
            return AuraImages.getImage(AuraImages.DESC_EVENT_FIRES_ICON);
        }

        else if (element instanceof HandlesWrapper) {
            return AuraImages.getImage(AuraImages.DESC_EVENT_HANDLES_ICON);
        }

        else if (element instanceof UsesLibrary) {
            return AuraImages.getImage(AuraImages.DESC_IMPORT_ICON);
        }

        else if (element instanceof JSFile) {
            return AuraImages.getImage(AuraImages.DESC_JS_FILE);
        }

        else if (element instanceof JSMethod) {
            final JSMethod method = (JSMethod) element;
            if (method.isProperty()) {
                // Properties reuse the global-access icon so they stand apart from methods.
                return AuraImages.getImage(AuraImages.DESC_ACCESS_TYPE_GLOBAL);
            }
            return AuraImages.getImage(AuraImages.DESC_JS_METHOD);
        }

        else if (element instanceof AuraAttribute) {
            final AuraAttribute attr = (AuraAttribute) element;
            AccessType type = attr.getAccessType();
            // An attribute with no access type is drawn as INTERNAL (the protected icon), while a
            // method with none is drawn as PUBLIC.
            if (type == null) type = AccessType.INTERNAL;

            // An access type not listed here leaves the switch and reaches the default references
            // icon at the end of the method.
            switch (type) {
            case INTERNAL:
                return AuraImages.getImage(AuraImages.DESC_ACCESS_TYPE_PROTECTED);
            case PUBLIC:
                return AuraImages.getImage(AuraImages.DESC_ACCESS_TYPE_PUBLIC);
            case PRIVATE:
                return AuraImages.getImage(AuraImages.DESC_ACCESS_TYPE_PRIVATE);
            case GLOBAL:
                return AuraImages.getImage(AuraImages.DESC_ACCESS_TYPE_GLOBAL);
            }
        }
        else if (element instanceof AuraMethod) {
            final AuraMethod attr = (AuraMethod) element;
            AccessType type = attr.getAccessType();
            if (type == null) type = AccessType.PUBLIC;

            switch (type) {
            case INTERNAL:
                return AuraImages.getImage(AuraImages.DESC_METHOD_TYPE_PROTECTED);
            case PUBLIC:
                return AuraImages.getImage(AuraImages.DESC_METHOD_TYPE_PUBLIC);
            case PRIVATE:
                return AuraImages.getImage(AuraImages.DESC_METHOD_TYPE_PRIVATE);
            case GLOBAL:
                return AuraImages.getImage(AuraImages.DESC_METHOD_TYPE_GLOBAL);
            }
        }

        else if (element instanceof JSRefViewElement) {
            final JSRefViewElement topref = (JSRefViewElement) element;
            // A "referenced by" node shows its JS file's icon; otherwise it shows the icon of the
            // component it points to.
            if (topref.referencedBy) {
                return getImage(topref.refs.getJSFile());
            }
            else {
                return getImage(topref.refs.getComponent());
            }
        }

        return AuraImages.getImage(AuraImages.DESC_REFERENCES);
    }

    /**
     * Only UsesLibrary, AuraAttribute, the Fires/Handles wrappers, JSFile and JSRefViewElement get
     * styled text. Every other element gets the unstyled result of getText, and null gives an
     * empty StyledString.
     */
    @Override
    public StyledString getStyledText(Object element) {

        if (element == null) {
            return new StyledString();
        }

        if (element instanceof UsesLibrary) {
            final UsesLibrary uses = (UsesLibrary) element;
            final StyledString styledString = new StyledString(getText(uses.getLibrary()));
            // The " as property" suffix is drawn in the decorations style, apart from the library
            // label.
            styledString.append(" as " + uses.getProperty(), StyledString.DECORATIONS_STYLER);
            return styledString;
        }
        else if (element instanceof AuraAttribute) {
            final AuraAttribute a = (AuraAttribute) element;
            // Attributes here use getName, while getText uses getDisplayName.
            final String name = a.getName();

            Styler initialStyler = null;
            // Required attributes draw their name in the counter style; others use the default
            // style (null styler).
            if (a.isRequired()) {
                initialStyler = StyledString.COUNTER_STYLER;
            }
            final StyledString styledString = new StyledString(name, initialStyler);

            if (a.getType() != null) {
                styledString.append(" : ");
                styledString.append(a.getType(), StyledString.DECORATIONS_STYLER);
            }

            // The default value is wrapped in quotes and parentheses, so name "label", type
            // "String" and default OK render as label : String("OK").
            if (a.getDefaultValue() != null) {
                styledString.append("(\"" + a.getDefaultValue() + "\")", StyledString.QUALIFIER_STYLER);
            }

            return styledString;
        }

        // The tree nodes for Fires/Handles have a simple format: "name : type"
        else if (element instanceof FiresWrapper) {
            final FiresWrapper wrapper = (FiresWrapper) element;
            final EventRegistration er = wrapper.getEventRegistration();
            final AuraElement e = (AuraElement) wrapper.getAdapter(AuraElement.class);

            final StyledString styledString = new StyledString(er.getName());
            styledString.append(" : ");

            if (e != null) {
                styledString.append(e.getFullname(), StyledString.DECORATIONS_STYLER);
            }
            else {
                styledString.append("unknown", StyledString.DECORATIONS_STYLER);
            }

            return styledString;
        }

        else if (element instanceof HandlesWrapper) {
            final HandlesWrapper wrapper = (HandlesWrapper) element;
            final AuraElement e = (AuraElement) wrapper.getAdapter(AuraElement.class);
            final EventHandler eh = wrapper.getEventHandler();

            final String name = Strings.nullToEmpty(eh.getName());
            final StyledString styledString = new StyledString(name);

            // With no name, the type text becomes the main label in the normal style; with a name
            // it is drawn as a decoration after " : ".
            Styler nextStyle = null;

            if (!name.isEmpty()) {
                styledString.append(" : ");
                nextStyle = StyledString.DECORATIONS_STYLER;
            }

            if (e != null) {
                styledString.append(e.getFullname(), nextStyle);
            }
            else if (wrapper.getEventHandler().getValue() != null) {
                styledString.append(wrapper.getEventHandler().getValue(), nextStyle);
            }
            else {
                styledString.append("unknown", nextStyle);
            }

            final String action = Strings.nullToEmpty(wrapper.getEventHandler().getAction());
            if (!action.isEmpty()) {
                styledString.append(" : " + action, StyledString.DECORATIONS_STYLER);
            }

            return styledString;
        }

        else if (element instanceof JSFile) {
            final JSFile file = (JSFile) element;

            if (file.getComponent().getType() == Type.LIBRARY && this.showTypeInFile) {
                final String path = Optional.ofNullable(file.getPath()).orElse(new Path("/")).lastSegment();
                final String methods =
                    Joiner.on(" | ").join(file.getMethods().stream().filter(m -> m.getParent() == null).map(m -> getText(m)).iterator());

                // When no top-level methods exist, the file's toString is shown instead of an
                // empty label.
                if (Strings.nullToEmpty(methods).isEmpty()) {
                    return new StyledString(element.toString());
                }

                // The styled form puts the methods first and the file last, for example "a(x) | b
                // in lib.js", which is the reverse of the getText order.
                final StyledString s = new StyledString(methods);
                s.append(" in " + path, StyledString.QUALIFIER_STYLER);
                return s;
            }
            return new StyledString(element.toString());
        }
        else if (element instanceof JSRefViewElement) {
            final JSRefViewElement topref = (JSRefViewElement) element;
            if (topref.referencedBy) {
                final StyledString string = new StyledString(topref.refs.getJSFile().toString());
                return string;
            }
            else {
                final StyledString string = new StyledString(topref.refs.getComponent().getDisplayName());
                if (topref.includeContext) {
                    final String file = topref.refs.getJSFile().toString();
                    return string.append(" from " + file, StyledString.DECORATIONS_STYLER);
                }
                return string;
            }
        }

        return new StyledString(getText(element));
    }

    /**
     * The element is adapted to IAuraModelElement, and a description is used only when that model
     * element implements IHTMLDescription. The label and the description are always joined by one
     * space, so an element with no description ends in a trailing space.
     */
    @Override
    public String getDescription(Object anElement) {
        String desc = null;
        if (anElement instanceof IAdaptable) {
            final IAuraModelElement e = ((IAdaptable) anElement).getAdapter(IAuraModelElement.class);

            if (e != null && e instanceof IHTMLDescription) {
                desc = ((IHTMLDescription) e).getDescription();
            }
        }

        return getText(anElement) + " " + Strings.nullToEmpty(desc);
    }

    public String getToolTipText(Object element) {
        // The same fixed text is returned for every element.
        return "Tooltip";
    }

    /**
     * No listeners are notified, so labels already shown change only when the viewer refreshes
     * them.
     */
    public void setShowTypeInFile(boolean showTypeInFile) {
        this.showTypeInFile = showTypeInFile;
    }

}
