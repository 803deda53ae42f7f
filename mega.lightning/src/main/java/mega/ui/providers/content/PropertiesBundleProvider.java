/*
 * Shows the event definition that a fires or handles entry from PropertiesContentProvider refers
 * to. It also maps those entries back to their component file as parent.
 */
package mega.ui.providers.content;

import mega.core.model.AuraElement;
import mega.core.model.ComponentFile;
import mega.core.model.IAuraModelElement;

import org.eclipse.jface.viewers.TreePath;

public class PropertiesBundleProvider extends BaseAuraContentProvider {
	
	@Override
	public boolean hasChildren(TreePath path) {
		// Decided by building the full child array, so it does the same work as getChildren.
		if (getChildren(path).length > 0) {
			return true;	
		}
		else {
			return false;
		}
	}
	
	@Override
	public TreePath[] getParents(Object element) {
		// The parent path is a single new ComponentFile built from the component that registers or
		// handles the event.
		if (element instanceof PropertiesContentProvider.FiresWrapper) {
			AuraElement e = ((PropertiesContentProvider.FiresWrapper)element).e.getComponent();
			ComponentFile c = new ComponentFile(e);					
			return new TreePath[] { new TreePath(new Object[] {c}) };
		}
		else if (element instanceof PropertiesContentProvider.HandlesWrapper) {
			AuraElement e = ((PropertiesContentProvider.HandlesWrapper)element).e.getComponent();
			ComponentFile c = new ComponentFile(e);
			return new TreePath[] { new TreePath(new Object[] {c}) };
		}
		else {
			return new TreePath[0];
		}
	}
	
	@Override
	public Object[] getChildren(TreePath parentPath) {
		Object parentElement = parentPath.getLastSegment();
		IAuraModelElement model = null;
		
		if (parentElement instanceof PropertiesContentProvider.FiresWrapper) {
			// Children appear only when no context is set. With a context, or when the event
			// cannot be resolved, the entry has none.
			if (getContext() == null) {
				IAuraModelElement e = ((PropertiesContentProvider.FiresWrapper)parentElement).getEventRegistration().getEvent();
				if (e != null) {
					model = e;
				}
			}
		}
		
		if (parentElement instanceof PropertiesContentProvider.HandlesWrapper) {
			if (getContext() == null) {
				IAuraModelElement e = ((PropertiesContentProvider.HandlesWrapper)parentElement).getEventHandler().getEvent();
				if (e != null) {
					model = e;
				}
			}
		}
				
		if (model != null) {
			return new Object[] { model };
		}
		else {
			return new Object[0];
		}
	}
}
