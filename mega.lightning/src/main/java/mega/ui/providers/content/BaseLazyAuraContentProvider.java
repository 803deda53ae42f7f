/*
 * Adapts the eager tree path methods to the lazy protocol of a TreeViewer. At the root path (no
 * segments) the child count comes from getElements on the saved input, and elsewhere from
 * getChildren. The hasChildren method answers updateHasChildren. Each callback does nothing unless
 * the viewer is a TreeViewer.
 */
package mega.ui.providers.content;

import org.eclipse.jface.viewers.ILazyTreePathContentProvider;
import org.eclipse.jface.viewers.TreePath;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;

public class BaseLazyAuraContentProvider extends BaseAuraContentProvider implements ILazyTreePathContentProvider {

	/**
	 * Kept here as well as in the base class, whose getViewer and getContext follow it.
	 */
	private Viewer viewer;
	private Object newInput;

	@Override
	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
		// The base class is told first so that its getViewer and getContext see the same viewer.
		super.inputChanged(viewer, oldInput, newInput);
		this.viewer = viewer;
		this.newInput = newInput;
	}

	@Override
	public void updateElement(TreePath parentPath, int index) {
		if (viewer instanceof TreeViewer) {
			((TreeViewer)viewer).replace(parentPath, index, new Object());
		}
	}

	@Override
	public void updateChildCount(TreePath treePath, int currentChildCount) {
		if (viewer instanceof TreeViewer) {
			if (treePath.getSegmentCount() == 0) {
				final Object[] elements = getElements(newInput);
				((TreeViewer) viewer).setChildCount(treePath, elements.length);
			} else {
				final Object[] children = getChildren(treePath);
				((TreeViewer) viewer).setChildCount(treePath, children.length);
			}
		}
	}

	@Override
	public void updateHasChildren(TreePath path) {
		if (viewer instanceof TreeViewer) {
			boolean has = hasChildren(path);
			((TreeViewer)viewer).setHasChildren(path, has);
		}
	}

}
