/*
 * Extends the Aura label provider so that element labels also name the folder holding the element,
 * while images are left undecorated.
 */
package mega.ui.providers.label.decorator;

import mega.core.model.AuraElement;
import mega.ui.providers.label.AuraLabelProvider;

import org.eclipse.core.runtime.IPath;
import org.eclipse.jface.viewers.ILabelDecorator;
import org.eclipse.swt.graphics.Image;

public class AuraLabelDecorator extends AuraLabelProvider implements ILabelDecorator {

	/**
	 * Images are not decorated here; always returns null.
	 */
	@Override
	public Image decorateImage(Image image, Object element) {
		return null;
	}

	@Override
	public String decorateText(String text, Object element) {
		if(element instanceof AuraElement) {
			AuraElement ae = (AuraElement) element;
			IPath p = ae.getPath();
			// Drops the last path segment to show the parent folder in native separators, so "cmp"
			// with path /p/aura/cmp/cmp.cmp becomes "cmp - " plus that folder; a null path or text
			// leaves the label unchanged.
			if(p!=null&&text!=null) return text + " - " + p.removeLastSegments(1).removeTrailingSeparator().toOSString();
		}
		return text;
	}
	
}
