/*
 * Shows Aura navigator labels by passing plain text and icons through a JFace decorating provider
 * with no decorator. Styled text and descriptions go straight to the wrapped AuraLabelProvider.
 * Namespace nodes also get a component count looked up in the workspace index each time.
 */
package mega.ui.providers.label;

import mega.core.index.AuraWorkspace;
import mega.ui.providers.content.ComponentContentProvider;

import org.eclipse.jface.viewers.DecoratingLabelProvider;
import org.eclipse.jface.viewers.DelegatingStyledCellLabelProvider;
import org.eclipse.jface.viewers.StyledString;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.ui.navigator.IDescriptionProvider;

/**
 * Delegates to an {@link AuraLabelProvider} and adds the number of
 * components to the description of a NamespaceNode.
 */
public class AuraNavigatorLabelProvider extends DecoratingLabelProvider implements DelegatingStyledCellLabelProvider.IStyledLabelProvider, IDescriptionProvider {

    /**
     * This is the same instance handed to super, so plain, styled and description labels all share
     * one provider and one showTypeInFile setting.
     */
    private AuraLabelProvider l;

    public AuraNavigatorLabelProvider() {
        this(new AuraLabelProvider());
    }

    public AuraNavigatorLabelProvider(final AuraLabelProvider l) {
        // With no decorator given, text and images from the wrapped provider pass through
        // unchanged.
        super(l, null);
        this.l = l;
    }

    @Override
    public Color getForeground(Object element) {
        return super.getForeground(element);
    }

    @Override
    public Font getFont(Object element) {
        return super.getFont(element);
    }

    @Override
    public StyledString getStyledText(Object element) {
        return l.getStyledText(element);
    }

    @Override
    public String getDescription(Object anElement) {

        if (anElement instanceof ComponentContentProvider.NamespaceNode) {
            // The count is queried from AuraWorkspace on every call, keyed by the node's namespace
            // field, and appended as " (N components)".
            return l.getDescription(anElement) + " (" + AuraWorkspace.get().countElementsByNamespace(((ComponentContentProvider.NamespaceNode) anElement).namespace) + " components)";
        }
        return l.getDescription(anElement);
    }
}
