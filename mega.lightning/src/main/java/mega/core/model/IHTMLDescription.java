package mega.core.model;

/**
 * Simple interface for anything that is able to give an HTML description of itself.
 * Provides simple abstraction to let objects that need a description of another object
 * get one within their own context.
 */
public interface IHTMLDescription
{
    /**
     * @param standalone Be careful with this. It should be false if you intend to further embed this 
     * fragment into a larger document.
     */
    String getHtml(boolean standalone);
    /**
     * So hackie: don't want to bother with more general support yet, so I'm adding this here.
     * If the calling context provides a base element, then that will provide a better
     * context about the description. For example, a getter might be defined on a 
     * super type for some bean, but for the sub-type, that getter may have
     * significance. Since descriptions are in standalone documentation, the id being passed
     * in is only a general one about a file that context can also be provided for other 
     * IHTMLDescription. (This also might get sticky when it come to where the render happens like
     * showing dependencies).
     * 
     */
    String getFullHtml(IAuraModelElement id, boolean standalone);

    /**
     * Implementations return the stored text as is, which may be null, or an empty string, so
     * callers must handle both.
     */
    String getDescription();
}
