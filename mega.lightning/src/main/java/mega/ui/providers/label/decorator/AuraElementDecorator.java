/*
 * Adds icon overlays to Aura model nodes in viewers: a deprecated marker on elements whose support
 * type is DEPRECATED, and a required marker on attributes flagged as required. A ComponentFile is
 * first unwrapped to its element, so a file shows the same overlay as the element it holds. At
 * construction a system colour is resolved asynchronously on the workbench display thread.
 */
package mega.ui.providers.label.decorator;

import java.util.concurrent.CompletableFuture;

import mega.core.model.AuraAttribute;
import mega.core.model.AuraElement;
import mega.core.model.ComponentFile;
import mega.ui.images.AuraImages;

import org.eclipse.jface.viewers.IBaseLabelProvider;
import org.eclipse.jface.viewers.IDecoration;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.ILightweightLabelDecorator;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;

public class AuraElementDecorator implements ILightweightLabelDecorator, IBaseLabelProvider  {

	/**
	 * Completed only once the asyncExec in initColors runs on the display thread, because
	 * Display.getCurrent() returns the display only on its own thread; the constructor returns
	 * before this happens.
	 */
	private CompletableFuture<Color> darkGreen = new CompletableFuture<>();
	
	public AuraElementDecorator() {
		initColors();
	}
	
	private void initColors() {
		PlatformUI.getWorkbench().getDisplay().asyncExec(() -> {
			darkGreen.complete(Display.getCurrent().getSystemColor(SWT.COLOR_DARK_GREEN));
		});
	}

	@Override
	public void addListener(ILabelProviderListener listener) {
	}

	@Override
	public void dispose() {
		
	}

	/**
	 * Returning false means no property change triggers a re-decoration; overlays are recomputed
	 * only when the viewer asks again.
	 */
	@Override
	public boolean isLabelProperty(Object element, String property) {
		return false;
	}

	@Override
	public void removeListener(ILabelProviderListener listener) {
		
	}

	@Override
	public void decorate(Object element, IDecoration decoration) {
		if(element instanceof ComponentFile) {
			element = ((ComponentFile)element).e;
		}
		if (element instanceof AuraElement) {
			AuraElement ae = (AuraElement) element;
			switch (ae.getSupportType()) {
			case DEPRECATED:
				decoration.addOverlay(AuraImages.DESC_ICONS_OVERLAYS_DEPRECATED, IDecoration.BOTTOM_RIGHT);
				break;
			default:
				break;
			}
			String access = ae.getAccesstype();
			if("global".equalsIgnoreCase(access)) {
			}
		} else if (element instanceof AuraAttribute) {
			if (((AuraAttribute) element).isRequired()) {
				decoration.addOverlay(AuraImages.DESC_ICONS_OVERLAYS_REQUIRED, IDecoration.BOTTOM_RIGHT);
			}
		}
	}
	
}
