/*
 * Supplies the methods of Aura apps, components and interfaces as tree children. They appear
 * either directly or grouped under a single Methods node when useCategory is set.
 */
package mega.ui.providers.content;

import mega.core.model.AuraElement;

import org.eclipse.jface.viewers.TreePath;

public class MethodsContentProvider extends BaseAuraContentProvider {
	private boolean useCategory;

	@Override
	public boolean hasChildren(TreePath path) {
		if (path.getLastSegment() instanceof AuraElement) {
			return !((AuraElement)path.getLastSegment()).getMethods().isEmpty();
		}
		else {
			return false;
		}
	}
	
	@Override
	public Object[] getChildren(TreePath parentPath) {
		Object parentElement = parentPath.getLastSegment();

		if (parentElement instanceof AuraElement) {
			AuraElement e = (AuraElement)parentElement;
			// Types not listed in the switch fall out of it and end with the empty array below.
			switch(e.getType()) {
				case APP: 
				case COMPONENT:
				case INTERFACE:
					if (useCategory) {
						if (e.getMethods().isEmpty()) {
							return new Object[0];
						}
						else {
							return new Object[] { new MethodsObject(e) };
						}	
					}
					else {
						return e.getMethods().toArray();	
					}
				case LIBRARY:
				case EVENT:
					return new Object[0];
			}	
		}
		
		// Expanding the grouping node yields the methods of the element it wraps.
		if (parentElement instanceof MethodsObject) {
			return ((MethodsObject)parentElement).e.getMethods().toArray();
		}
		else {
			return new Object[0];
		}
	}
	
	/**
	 * Grouping node labelled Methods. It equals any other such node for the same element, so a
	 * fresh instance built on each getChildren call still matches the item already in the tree.
	 */
	private static class MethodsObject {
		private AuraElement e;
		public MethodsObject(AuraElement e) {
			this.e = e;
		}
		public String toString() {
			return "Methods";
		}
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + ((e == null) ? 0 : e.hashCode());
			return result;
		}
		public boolean equals(Object obj) {
			if (this == obj) {
				return true;
			}
			if (obj == null) {
				return false;
			}
			if (getClass() != obj.getClass()) {
				return false;
			}
			MethodsObject other = (MethodsObject) obj;
			if (e == null) {
				if (other.e != null) {
					return false;
				}
			} else if (!e.equals(other.e)) {
				return false;
			}
			return true;
		}
	}
}
