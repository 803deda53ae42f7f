/*
 * Builds two levels: an event element gets one FiredByObject, and that group lists the firing
 * elements. Equal groups, as RelationGroup defines them, let a rebuilt group match the one already
 * in the viewer.
 */
package mega.ui.providers.content;

import mega.core.model.AuraElement;
import mega.core.model.Type;

import org.eclipse.jface.viewers.TreePath;

/**
 * Gives an event a "Fired By" group: the elements that register it.
 */
public class FiresEventContentProvider extends BaseAuraContentProvider {

	@Override
	public boolean hasChildren(TreePath path) {
		// Builds the whole child list, so an expand arrow shows only when a group or entries
		// exist.
		return getChildren(path).length > 0;
	}

	@Override
	public Object[] getChildren(TreePath parentPath) {
		Object parentElement = parentPath.getLastSegment();

		if (parentElement instanceof AuraElement) {
			AuraElement e = (AuraElement) parentElement;
			// Only events get the group, even if another element's fired-by list has entries.
			if (e.getType() == Type.EVENT && !e.getFiredBy().isEmpty()) {
				return new Object[] { new FiredByObject(e) };
			}
		} else if (parentElement instanceof FiredByObject) {
			// Entries are read from the element on each call, never cached.
			return ((FiredByObject) parentElement).e.getFiredBy().toArray();
		}
		return new Object[0];
	}

	/**
	 * The "Fired By" group of an event.
	 */
	public static class FiredByObject extends RelationGroup {
		public FiredByObject(AuraElement e) {
			super(e, "Fired By");
		}
	}

}
