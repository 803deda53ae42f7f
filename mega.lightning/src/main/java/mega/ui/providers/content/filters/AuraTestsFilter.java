/*
 * Hides test code: namespace nodes whose text ends with test, Aura elements whose names end with
 * test in any case, and elements holding a JS file whose name ends with Test.js.
 */
package mega.ui.providers.content.filters;

import java.util.List;

import mega.core.model.AuraElement;
import mega.core.model.JSFile;
import mega.ui.providers.content.ComponentContentProvider;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;

public class AuraTestsFilter extends ViewerFilter
{
	@Override
	public boolean select(Viewer viewer, Object parentElement, Object element)
	{
		if (element instanceof ComponentContentProvider.NamespaceNode && element.toString().toLowerCase().endsWith("test"))
		{
			return false;
		}

		if (element instanceof AuraElement)
		{
			AuraElement ae = (AuraElement) element;
			if (ae.getName().toLowerCase().endsWith("test"))
			{
				return false;
			}
			List<JSFile> jSfiles = ae.getJSfiles();
			for (JSFile f : jSfiles)
			{
				// Unlike the name check above, this match is case-sensitive: helperTest.js is
				// hidden but helpertest.js is not.
				if (f.getPath().lastSegment().endsWith("Test.js"))
				{
					return false;
				}
			}
		}

		return true;
	}
}
