package mega.core.model;

import org.eclipse.core.resources.IFile;

/**
 * Some model elements (most notably, {@link AuraElement}) may want to provide their getAdapter
 * order a specific way so that their usual ability to transparently adapt differently based
 * on specific context can be accounted for.
 */
public interface ISpecialContextProvider
{
    /**
     * Implementations derive this through an owner's IFile adapter, so it may be null when no file
     * adapter exists.
     */
    IFile getFile();
}
