package mega.ui.providers.label;

import org.eclipse.jface.viewers.LabelProvider;

/**
 * A label provider that returns null as the text of every element.
 */
public class NullLabelProvider extends LabelProvider {
    public NullLabelProvider() {
    }

    /**
     * Every element gets null text, whatever it is.
     */
    @Override
    public String getText(Object element) {
        return null;
    }
}
