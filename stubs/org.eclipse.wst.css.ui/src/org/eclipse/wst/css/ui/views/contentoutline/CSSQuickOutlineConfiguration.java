/*
 * Stand-in for WST CSS's CSSQuickOutlineConfiguration (org.eclipse.wst.css.ui is served by no
 * registry): the quick outline (Ctrl+O) of a CSS editor lists the rules of the file's CSS model;
 * choosing one selects it in the editor (the rules are IndexedRegions).
 */
package org.eclipse.wst.css.ui.views.contentoutline;

import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.wst.css.core.internal.provisional.document.ICSSModel;
import org.eclipse.wst.css.core.internal.provisional.document.ICSSStyleRule;
import org.eclipse.wst.sse.ui.quickoutline.AbstractQuickOutlineConfiguration;
import org.w3c.dom.css.CSSRule;
import org.w3c.dom.css.CSSRuleList;

@SuppressWarnings("restriction")
public class CSSQuickOutlineConfiguration extends AbstractQuickOutlineConfiguration {

	@Override
	public ILabelProvider getLabelProvider() {
		return new LabelProvider() {
			@Override
			public String getText(Object element) {
				return element instanceof ICSSStyleRule ? ((ICSSStyleRule) element).getSelectorText() : ((CSSRule) element).getCssText();
			}
		};
	}

	@Override
	public ITreeContentProvider getContentProvider() {
		return new ITreeContentProvider() {
			@Override
			public Object[] getElements(Object input) {
				if (!(input instanceof ICSSModel)) return new Object[0];
				CSSRuleList rules = ((ICSSModel) input).getDocument().getCssRules();
				Object[] elements = new Object[rules.getLength()];
				for (int i = 0; i < elements.length; i++) {
					elements[i] = rules.item(i);
				}
				return elements;
			}

			@Override
			public Object[] getChildren(Object parent) {
				return new Object[0];
			}

			@Override
			public Object getParent(Object element) {
				return null;
			}

			@Override
			public boolean hasChildren(Object element) {
				return false;
			}

			@Override
			public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
			}

			@Override
			public void dispose() {
			}
		};
	}
}
