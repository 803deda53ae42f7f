/*
 * Viewer filter that keeps every non-Aura object and only those event elements whose event type is
 * not component; a null event type passes, and all other Aura elements are hidden.
 */
package mega.ui.providers.content.filters;

import mega.core.model.AuraElement;
import mega.core.model.EventType;
import mega.core.model.Type;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;

public class AuraNonCmpEventsFilter extends ViewerFilter
{

	@Override
	public boolean select(Viewer viewer, Object parentElement, Object element)
	{
		if (element instanceof AuraElement)
		{
			AuraElement ae = (AuraElement) element;
			if (ae.getType() == Type.EVENT)
			{
				if (EventType.COMPONENT != ae.getEtype())
				{
					return true;
				}
				return false;
			}
			return false;
		}
		return true;
	}

}
