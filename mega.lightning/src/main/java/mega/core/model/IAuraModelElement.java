package mega.core.model;

import org.eclipse.core.runtime.IAdaptable;

/**
 * Super type of all "Persistent" meta data classes. 
 */
public interface IAuraModelElement extends IAdaptable
{

}
