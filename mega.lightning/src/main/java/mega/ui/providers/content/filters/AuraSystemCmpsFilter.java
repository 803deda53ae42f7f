/*
 * Hides Aura elements named after built-in markup tags such as attribute or handler, but only
 * directly beneath a references or referenced-by node; elsewhere, and for non-Aura objects,
 * everything passes.
 */
package mega.ui.providers.content.filters;

import com.google.common.base.Strings;
import com.google.common.collect.Sets;

import java.util.Set;

import mega.core.model.AuraElement;
import mega.ui.providers.content.ReferencesContentProvider;

import org.eclipse.jface.viewers.TreePath;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;

public class AuraSystemCmpsFilter extends ViewerFilter
{

	private static final Set<String> systemCmps = Sets.newHashSet( //
			"attribute", "component", "handler", "dependency", "set", "import", "registerevent", "event", "method", "library", "clientlibrary", "application",
			"interface");

	@Override
	public boolean select(Viewer viewer, Object parentElement, Object element)
	{
		// The parent may arrive as a TreePath or as the element itself, so the last segment is
		// taken in the path case.
		Object last = parentElement;
		if (last instanceof TreePath)
		{
			last = ((TreePath) parentElement).getLastSegment();
		}

		if (last instanceof ReferencesContentProvider.ReferencesObject || last instanceof ReferencesContentProvider.ReferencedByObject)
		{
			if (element instanceof AuraElement)
			{
				AuraElement ae = (AuraElement) element;
				// A null name becomes empty and lowercasing makes the match ignore case, so an
				// element named "Handler" is hidden.
				return !systemCmps.contains(Strings.nullToEmpty(ae.getName()).toLowerCase());
			}
		}

		return true;
	}

}
