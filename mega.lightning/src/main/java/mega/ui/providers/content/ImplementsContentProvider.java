package mega.ui.providers.content;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import mega.core.model.AuraElement;

import org.eclipse.jface.viewers.TreePath;

/**
 * Shows the implements relation: an "Implements" group with one "Implements: interface" node per
 * interface the element implements, and for an interface an "Implemented By" group. Groups appear
 * only when the relation has entries.
 */
public class ImplementsContentProvider extends BaseAuraContentProvider {

	@Override
	public boolean hasChildren(TreePath path) {
		return getChildren(path).length > 0;
	}

	@Override
	public Object[] getChildren(TreePath parentPath) {
		Object parentElement = parentPath.getLastSegment();

		if (parentElement instanceof AuraElement) {
			AuraElement e = (AuraElement) parentElement;
			List<Object> children = new ArrayList<>();
			if (!e.getImplements().isEmpty()) {
				children.add(new ImplementsObject(e));
			}
			if (!e.getImplementedBy().isEmpty()) {
				children.add(new ImplementedByObject(e));
			}
			return children.toArray();
		} else if (parentElement instanceof ImplementsObject) {
			List<ImplementsWrapper> wrappers = ((ImplementsObject) parentElement).e.getImplements().stream()
					.map(i -> new ImplementsWrapper(i))
					.collect(Collectors.toList());
			return wrappers.toArray();
		} else if (parentElement instanceof ImplementedByObject) {
			return ((ImplementedByObject) parentElement).e.getImplementedBy().toArray();
		} else if (parentElement instanceof ImplementsWrapper) {
			// Like a library use, the node leads to its interface only when no context is set.
			if (getContext() == null) {
				return new Object[] { ((ImplementsWrapper) parentElement).getParent() };
			}
		}
		return new Object[0];
	}

	/**
	 * The "Implements" group: the interfaces the wrapped element implements.
	 */
	public static class ImplementsObject extends RelationGroup {
		public ImplementsObject(AuraElement e) {
			super(e, "Implements");
		}
	}

	/**
	 * The "Implemented By" group of an interface.
	 */
	public static class ImplementedByObject extends RelationGroup {
		public ImplementedByObject(AuraElement e) {
			super(e, "Implemented By");
		}
	}

	/**
	 * Stands for one implemented interface; it adapts like that interface.
	 */
	public static class ImplementsWrapper extends RelationWrapper {
		public ImplementsWrapper(AuraElement parent) {
			super(parent);
		}
	}

}
