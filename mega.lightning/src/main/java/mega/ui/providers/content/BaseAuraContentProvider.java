package mega.ui.providers.content;

import mega.ui.views.AuraCommonViewer;

import org.eclipse.core.resources.IFile;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.ITreePathContentProvider;
import org.eclipse.jface.viewers.TreePath;
import org.eclipse.jface.viewers.Viewer;

/**
 * Base content provider that remembers its viewer and exposes the viewer's
 * context file. The element based methods delegate to the tree path ones.
 */
public class BaseAuraContentProvider implements ITreePathContentProvider, ITreeContentProvider {

	/**
	 * Stays null until inputChanged, so getContext returns null before any input is set.
	 */
	private Viewer viewer;

	@Override
	public void dispose() {
	}

	@Override
	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
		this.viewer = viewer;
	}

	protected Viewer getViewer() {
		return viewer;
	}

	/**
	 * Returns the context file of an AuraCommonViewer. Any other viewer, or no viewer yet, gives
	 * null.
	 */
	public IFile getContext() {
		Viewer v = getViewer();
		if (v instanceof AuraCommonViewer) {
			return ((AuraCommonViewer)v).getContext();
		}
		return null;
	}

	/**
	 * Defaults describe an empty tree; subclasses override the path-based methods.
	 */
	@Override
	public Object[] getElements(Object inputElement) {
		return new Object[0];
	}

	@Override
	public Object[] getChildren(TreePath parentPath) {
		return new Object[0];
	}

	@Override
	public TreePath[] getParents(Object element) {
		return new TreePath[0];
	}

	@Override
	public boolean hasChildren(TreePath path) {
		return false;
	}

	/**
	 * Element-based calls wrap the element in a one-segment path, so subclasses need to override
	 * only the path-based versions.
	 */
	@Override
	public Object[] getChildren(Object parentElement) {
		return getChildren(new TreePath(new Object[] { parentElement }));
	}

	@Override
	public Object getParent(Object element) {
		// The last segment of the first parent path is the parent; none means a root element.
		TreePath[] parents = getParents(element);
		return parents.length == 0 ? null : parents[0].getLastSegment();
	}

	@Override
	public boolean hasChildren(Object element) {
		return hasChildren(new TreePath(new Object[] { element }));
	}

}
