/*
 * Mirrors the fired-by provider for handlers: an event element gets one HandledByObject, and that
 * group lists the elements that handle it. Groups are rebuilt on each call and still match the
 * ones in the viewer through RelationGroup's equality.
 */
package mega.ui.providers.content;

import mega.core.model.AuraElement;
import mega.core.model.Type;

import org.eclipse.jface.viewers.TreePath;

/**
 * Gives an event a "Handled By" group: the elements that handle it.
 */
public class HandlesEventContentProvider extends BaseAuraContentProvider {

	@Override
	public boolean hasChildren(TreePath path) {
		// Builds the full child list, so a node has an expand arrow only when it has real
		// children.
		return getChildren(path).length > 0;
	}

	@Override
	public Object[] getChildren(TreePath parentPath) {
		Object parentElement = parentPath.getLastSegment();

		if (parentElement instanceof AuraElement) {
			AuraElement e = (AuraElement) parentElement;
			// Non-event elements get no group, whatever their handled-by list holds.
			if (e.getType() == Type.EVENT && !e.getHandledBy().isEmpty()) {
				return new Object[] { new HandledByObject(e) };
			}
		} else if (parentElement instanceof HandledByObject) {
			// The handlers are read from the wrapped element each time, so index changes appear on
			// refresh.
			return ((HandledByObject) parentElement).e.getHandledBy().toArray();
		}
		return new Object[0];
	}

	/**
	 * The "Handled By" group of an event.
	 */
	public static class HandledByObject extends RelationGroup {
		public HandledByObject(AuraElement e) {
			super(e, "Handled By");
		}
	}

}
