package mega.ui.providers.content;

import mega.core.model.AuraElement;

/**
 * A group node of the explorer that lists one relation of an element ("References", "Extended By",
 * ...). toString is the label. Two groups are equal when they are of the same class and wrap the
 * same element, so a group rebuilt on each call matches the one already in the viewer.
 */
abstract class RelationGroup implements IViewModel {

	final AuraElement e;
	private final String label;

	RelationGroup(AuraElement e, String label) {
		this.e = e;
		this.label = label;
	}

	@Override
	public String toString() {
		return label;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = getClass().hashCode();
		result = prime * result + ((e == null) ? 0 : e.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null || getClass() != obj.getClass()) {
			return false;
		}
		RelationGroup other = (RelationGroup) obj;
		if (e == null) {
			return other.e == null;
		}
		return e.equals(other.e);
	}

}
