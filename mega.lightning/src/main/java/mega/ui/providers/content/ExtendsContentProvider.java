package mega.ui.providers.content;

import java.util.ArrayList;
import java.util.List;

import mega.core.model.AuraElement;
import mega.core.model.Type;

import org.eclipse.jface.viewers.TreePath;

/**
 * Shows the extends relation. A component, application or event extends at most one element: it
 * gets an "Extends: parent" node. An interface may extend several: it gets an "Extends" group.
 * Any element that others extend gets an "Extended By" group. Nodes appear only when the relation
 * has entries.
 */
public class ExtendsContentProvider extends BaseAuraContentProvider {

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
			List<AuraElement> parents = e.getExtends();
			if (e.getType() == Type.INTERFACE) {
				if (!parents.isEmpty()) {
					children.add(new ExtendsObject(e));
				}
			} else {
				for (AuraElement parent : parents) {
					children.add(new ExtendsWrapper(parent));
				}
			}
			if (!e.getExtendedBy().isEmpty()) {
				children.add(new ExtendedByObject(e));
			}
			return children.toArray();
		} else if (parentElement instanceof ExtendsObject) {
			return ((ExtendsObject) parentElement).e.getExtends().toArray();
		} else if (parentElement instanceof ExtendedByObject) {
			return ((ExtendedByObject) parentElement).e.getExtendedBy().toArray();
		} else if (parentElement instanceof ExtendsWrapper) {
			// Like a library use, the node leads to its element only when no context is set.
			if (getContext() == null) {
				return new Object[] { ((ExtendsWrapper) parentElement).getParent() };
			}
		}
		return new Object[0];
	}

	/**
	 * The "Extends" group of an interface: the interfaces it extends.
	 */
	public static class ExtendsObject extends RelationGroup {
		public ExtendsObject(AuraElement e) {
			super(e, "Extends");
		}
	}

	/**
	 * The "Extended By" group: the elements that extend the wrapped one.
	 */
	public static class ExtendedByObject extends RelationGroup {
		public ExtendedByObject(AuraElement e) {
			super(e, "Extended By");
		}
	}

	/**
	 * Stands for the element that a component extends; it adapts like that element, so opening it
	 * opens the parent's file.
	 */
	public static class ExtendsWrapper extends RelationWrapper {
		public ExtendsWrapper(AuraElement parent) {
			super(parent);
		}
	}

}
