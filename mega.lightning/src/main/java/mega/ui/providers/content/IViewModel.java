package mega.ui.providers.content;

/**
 * Marker for the nodes that exist only in the views (group nodes and wrappers), as opposed to the
 * persistent model elements.
 */
public interface IViewModel {

}
