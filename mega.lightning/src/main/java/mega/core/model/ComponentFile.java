/*
 * Wraps an AuraElement as a view model, passing attribute, method, type and adapter queries
 * straight to it. Equality and hashing depend only on the wrapped element.
 */
package mega.core.model;

import java.util.Collection;

import mega.ui.providers.content.IViewModel;

import org.eclipse.core.runtime.IAdaptable;

public class ComponentFile implements IAdaptable, IViewModel {

	public AuraElement e;
	private String defaultName = null;
	
	public ComponentFile(AuraElement element) {
		this.e = element;
	}
	
	/**
	 * Accepts any object that adapts to AuraElement; a non-adaptable object, or one that adapts to
	 * null, throws IllegalArgumentException.
	 */
	public ComponentFile(Object element) {
		if(element instanceof IAdaptable) {
			this.e = ((IAdaptable) element).getAdapter(AuraElement.class);
		}
		if(this.e==null) {
			throw new IllegalArgumentException("element must adapt to AuraElement");
		}
	}
	
	public ComponentFile(AuraElement element, String defaultName) {
		this.e = element;
		this.defaultName = defaultName;
	}

	/**
	 * The name is chosen in order: an explicit default name, then the last path segment, then the
	 * element's full name.
	 */
	public String getName() {
		if(defaultName!=null) {
			return defaultName;
		}
		if(e.getPath()!=null) {
			return e.getPath().lastSegment();
		}
		return e.getFullname();
	}

	@SuppressWarnings("rawtypes")
	@Override
	public Object getAdapter(Class adapter) {
		return e.getAdapter(adapter);
	}

	public Collection<AuraAttribute> getAttributes() {
		return e.getAttributes();
	}
	
	public Type getType() {
		return e.getType();
	}
	
	public Collection<AuraMethod> getMethods() {
		return e.getMethods();
	}
	
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// The hash uses only the wrapped element, matching equals, so two wrappers of one element
		// with different default names count as equal.
		result = prime * result + ((e == null) ? 0 : e.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		ComponentFile other = (ComponentFile) obj;
		if (e == null) {
			if (other.e != null)
				return false;
		} else if (!e.equals(other.e))
			return false;
		return true;
	}

}
