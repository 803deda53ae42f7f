/*
 * Configures the quick outline with the same content provider the editor outline uses, created
 * without a file path so that getElements fills it in. Labels come from Aura labels wrapped in a
 * navigator decorating provider, and no content selection provider is supplied.
 */
package mega.ui.outline;

import mega.ui.providers.label.AuraLabelProvider;

import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.ui.internal.navigator.NavigatorDecoratingLabelProvider;
import org.eclipse.wst.sse.ui.IContentSelectionProvider;
import org.eclipse.wst.sse.ui.quickoutline.AbstractQuickOutlineConfiguration;

public class AuraQuickOutline extends AbstractQuickOutlineConfiguration {
	

	public ITreeContentProvider getContentProvider() {
		return new OutlineContentProvider(null);
	}

	public IContentSelectionProvider getContentSelectionProvider() {
		return null;
	}

	public ILabelProvider getLabelProvider() {
		return new NavigatorDecoratingLabelProvider(new AuraLabelProvider());
	}
}
