/*
 * Shows an Aura element's description as its label when one is set, falling back to the parent
 * label for a null description or non-Aura objects.
 */
package mega.ui.providers.label;

import mega.core.model.AuraElement;

import org.eclipse.jface.viewers.ILabelProvider;

public class AuraDetailsLabelProvider extends AuraLabelProvider implements ILabelProvider
{

	@Override
	public String getText(final Object element)
	{
		if (element instanceof AuraElement)
		{
			String description = ((AuraElement) element).getDescription();
			if (description != null)
			{
				return description;
			}
		}
		return super.getText(element);
	}
}
