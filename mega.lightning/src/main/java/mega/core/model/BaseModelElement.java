/*
 * Adapts to itself when the requested class is a supertype of its runtime class, and to null
 * otherwise.
 */
package mega.core.model;

public class BaseModelElement implements IAuraModelElement {

	@SuppressWarnings("rawtypes")
	@Override
	public Object getAdapter(Class adapter) {
		if(adapter.isAssignableFrom(this.getClass())) {
			return this;
		}
		return null;
	}

}
