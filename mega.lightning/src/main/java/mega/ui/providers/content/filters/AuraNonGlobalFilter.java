/*
 * Shows an Aura element only when its access type equals GLOBAL ignoring case, so a null access
 * type hides it; non-Aura objects always pass.
 */
package mega.ui.providers.content.filters;

import mega.core.model.AuraElement;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;

public class AuraNonGlobalFilter extends ViewerFilter
{

	@Override
	public boolean select(Viewer viewer, Object parentElement, Object element)
	{
		if (element instanceof AuraElement)
		{
			AuraElement ae = (AuraElement) element;
			return "GLOBAL".equalsIgnoreCase(ae.getAccesstype());
		}
		return true;
	}

}
