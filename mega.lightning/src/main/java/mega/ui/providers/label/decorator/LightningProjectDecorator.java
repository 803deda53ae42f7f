/*
 * Puts a lightning overlay on projects that have the lightning nature, and keeps it current by
 * listening for workspace changes. The resource listener is added lazily on the first decorate
 * call and removed in dispose, with the active flag tracking whether it is registered. When a
 * change touches a project's description, where natures are stored, the listener fires a
 * label-changed event for those projects so that viewers call decorate again.
 */
package mega.ui.providers.label.decorator;

import java.util.ArrayList;
import java.util.List;

import mega.core.errorhandling.SFDCStatus;
import mega.core.index.AuraWorkspace;
import mega.ui.images.AuraImages;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.IResourceDeltaVisitor;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.viewers.BaseLabelProvider;
import org.eclipse.jface.viewers.IDecoration;
import org.eclipse.jface.viewers.ILightweightLabelDecorator;
import org.eclipse.jface.viewers.LabelProviderChangedEvent;

public class LightningProjectDecorator extends BaseLabelProvider implements ILightweightLabelDecorator {

	/**
	 * True while rcl is registered; it keeps the listener from being added twice and is reset in
	 * dispose.
	 */
	private boolean active = false;
	
	@Override
	public void dispose() {
		super.dispose();
		ResourcesPlugin.getWorkspace().removeResourceChangeListener(rcl);
		active = false;
	}

	private IResourceChangeListener rcl = new IResourceChangeListener() {
		
		@Override
		public void resourceChanged(IResourceChangeEvent event) {
			try {
				List<IProject> prjs = new ArrayList<>();
				if (event == null || event.getDelta() == null) return;
				event.getDelta().accept(new IResourceDeltaVisitor() {
					
					@Override
					public boolean visit(IResourceDelta delta) throws CoreException {
						// Returning true for the root lets the visitor reach the project deltas
						// below it; returning false everywhere else skips files and folders.
						if (delta.getResource().getType() == IResource.ROOT) return true;
						if(delta.getResource().getType() == IResource.PROJECT) {
							// The flags must equal DESCRIPTION alone; a delta that carries other
							// flags as well is not collected.
							if(delta.getFlags() == IResourceDelta.DESCRIPTION) {
								prjs.add((IProject)delta.getResource());
							}
						}
						return false;
					}
				});
				if(!prjs.isEmpty()) {
					fireLabelProviderChanged(new LabelProviderChangedEvent(LightningProjectDecorator.this, prjs.stream().toArray(s -> new IProject[s])));
				}
			} catch (CoreException e) {
				SFDCStatus.log(SFDCStatus.newError("Error listening for changes", e));
			}
		}
	};

	@Override
	public void decorate(Object element, IDecoration decoration) {
		if (element == null) {
			return;
		}
		if(!active) {
			ResourcesPlugin.getWorkspace().addResourceChangeListener(rcl);
			active = true;
		}
		if(element instanceof IProject) {
			IProject p = (IProject)element;
			if(AuraWorkspace.get().hasLightningNature(p)) {
				decoration.addOverlay(AuraImages.DESC_ICONS_OVERLAYS_LIGHTNING_PROJECT, IDecoration.TOP_LEFT);
			}
		}
	}

}
