/*
 * Colours labels in viewers: workspace resources whose location URI uses the nio scheme turn dark
 * blue, and Aura files without a path use the inactive title colour. Both colours are fetched on
 * the display thread after construction, and decorate waits for them before applying one.
 */
package mega.ui.providers.label.decorator;

import com.google.common.util.concurrent.Futures;

import java.net.URI;
import java.util.concurrent.CompletableFuture;

import mega.core.model.AuraFile;

import org.eclipse.core.resources.IResource;
import org.eclipse.jface.viewers.IDecoration;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.ILightweightLabelDecorator;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;

public class AuraPathDecorator implements ILightweightLabelDecorator {

	/**
	 * Completed by the asyncExec in initColors; Futures.getUnchecked blocks until then and
	 * rethrows a failure as an unchecked exception.
	 */
	private CompletableFuture<Color> darkBlue = new CompletableFuture<>();
	private CompletableFuture<Color> inactive = new CompletableFuture<>();

	public AuraPathDecorator() {
		initColors();
	}

	private void initColors() {
		PlatformUI.getWorkbench().getDisplay().asyncExec(() -> {
			darkBlue.complete(Display.getCurrent().getSystemColor(SWT.COLOR_DARK_BLUE));
			inactive.complete(Display.getCurrent().getSystemColor(SWT.COLOR_TITLE_INACTIVE_FOREGROUND));
		});
	}

	public void addListener(ILabelProviderListener listener) {
	}

	@Override
	public void dispose() {
	}

	@Override
	public boolean isLabelProperty(Object element, String property) {
		return false;
	}

	public void removeListener(ILabelProviderListener listener) {
	}

	@Override
	public void decorate(Object element, IDecoration decoration) {
		if (element == null) {
			return;
		}
		if(element instanceof IResource) {
			// getLocationURI can be null when a resource's location cannot be determined, so it is
			// checked before the scheme is read.
			URI uri = ((IResource) element).getLocationURI();
			if (uri != null) {
				if ("nio".equals(uri.getScheme())) {
					//make it dark-blue
					decoration.setForegroundColor(Futures.getUnchecked(darkBlue));
				}
			} 
		} else if(element instanceof AuraFile) {
			AuraFile af = (AuraFile) element;
			// A file with no path gets the inactive colour rather than the default foreground.
			if (af.getPath() == null) {
				decoration.setForegroundColor(Futures.getUnchecked(inactive));
			}
		}
	}
	
}
