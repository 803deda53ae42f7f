package mega.ui.providers.content;

import mega.core.model.JSFile;
import mega.core.model.JSMethod;

import org.eclipse.jface.viewers.TreePath;

/**
 * The methods of a JS file: a file holds its top-level methods and properties, a method holds the
 * ones nested in it (as in a library).
 */
public class JSMethodsProvider extends BaseAuraContentProvider {

	@Override
	public boolean hasChildren(TreePath path) {
		return getChildren(path).length > 0;
	}

	@Override
	public Object[] getChildren(TreePath parentPath) {
		Object parentElement = parentPath.getLastSegment();

		if (parentElement instanceof JSFile) {
			return ((JSFile) parentElement).getMethods().stream().filter(m -> m.getParent() == null).toArray();
		} else if (parentElement instanceof JSMethod) {
			return ((JSMethod) parentElement).getChildren().toArray();
		}
		return new Object[0];
	}

}
