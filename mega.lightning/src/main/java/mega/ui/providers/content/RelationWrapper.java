package mega.ui.providers.content;

import mega.core.model.AuraElement;

import org.eclipse.core.runtime.IAdaptable;

/**
 * A node that stands for the target of a relation (the element extended or implemented). Adapter
 * requests go to that element. Equal to a wrapper of the same class around the same element.
 */
abstract class RelationWrapper implements IViewModel, IAdaptable {

	private final AuraElement parent;

	RelationWrapper(AuraElement parent) {
		this.parent = parent;
	}

	public AuraElement getParent() {
		return parent;
	}

	@SuppressWarnings("rawtypes")
	@Override
	public Object getAdapter(Class adapter) {
		return parent.getAdapter(adapter);
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = getClass().hashCode();
		result = prime * result + ((parent == null) ? 0 : parent.hashCode());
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
		RelationWrapper other = (RelationWrapper) obj;
		if (parent == null) {
			return other.parent == null;
		}
		return parent.equals(other.parent);
	}

}
