package mega.core.model;

import org.eclipse.core.runtime.IAdaptable;

/**
 * Super type of all "Persistent" meta data classes. 
 */
public interface IAuraModelElement extends IAdaptable
{
	/**
	 * Only the workspace, the root of the model, has listeners; other elements take none.
	 */
	default boolean addListener(IAuraModelListener listener) {
		return false;
	}

	default void removeListener(IAuraModelListener listener) {
	}

}
