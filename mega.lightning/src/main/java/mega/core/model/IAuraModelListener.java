/*
 * Callback that receives model change events, given as one list per call.
 */
package mega.core.model;

import java.util.List;

public interface IAuraModelListener
{
    void handleEvent(List<AuraModelEvent> e);
}
