package mega.ui.providers.content;

import java.util.ArrayList;
import java.util.List;

import mega.core.model.AuraElement;

import org.eclipse.jface.viewers.TreePath;

/**
 * Gives an element a "References" group (the elements its markup references) and a
 * "Referenced By" group (the elements whose markup references it), each only when it has entries.
 */
public class ReferencesContentProvider extends BaseAuraContentProvider {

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
			if (!e.getReferences().isEmpty()) {
				children.add(new ReferencesObject(e));
			}
			if (!e.getReferencedBy().isEmpty()) {
				children.add(new ReferencedByObject(e));
			}
			return children.toArray();
		} else if (parentElement instanceof ReferencesObject) {
			return ((ReferencesObject) parentElement).e.getReferences().toArray();
		} else if (parentElement instanceof ReferencedByObject) {
			return ((ReferencedByObject) parentElement).e.getReferencedBy().toArray();
		}
		return new Object[0];
	}

	/**
	 * Group of the elements referenced by the wrapped element. Equal to any other group of the
	 * same element.
	 */
	public static class ReferencesObject extends RelationGroup {
		public ReferencesObject(AuraElement e) {
			super(e, "References");
		}
	}

	/**
	 * Group of the elements that reference the wrapped element.
	 */
	public static class ReferencedByObject extends RelationGroup {
		public ReferencedByObject(AuraElement e) {
			super(e, "Referenced By");
		}
	}

}
