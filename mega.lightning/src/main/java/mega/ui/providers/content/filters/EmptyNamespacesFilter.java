/*
 * Hides namespace and references nodes that would show no visible child: each such node's children
 * are fetched from the viewer's content provider and run through every other filter on the viewer.
 * The viewer must be a CommonViewer with a tree content provider, or the casts fail.
 * isFilterProperty ties refiltering to the REFILTER property, so an update naming it makes the
 * viewer run this check again.
 */
package mega.ui.providers.content.filters;

import java.util.Arrays;

import mega.ui.providers.content.ComponentContentProvider;
import mega.ui.providers.content.ReferencesContentProvider;

import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.ui.navigator.CommonViewer;

public class EmptyNamespacesFilter extends ViewerFilter
{
	public static final String REFILTER = "REFILTER_EMPTY_NS";

	@Override
	public boolean select(Viewer viewer, Object parent, Object element)
	{
		if (element instanceof ComponentContentProvider.NamespaceNode || element instanceof ReferencesContentProvider.ReferencesObject)
		{
			return hasUnfilteredResources(viewer, element);
		}
		return true;
	}

	@Override
	public boolean isFilterProperty(Object element, String property)
	{
		return REFILTER.equals(property);
	}

	// True if at least one child passes all of the viewer's other filters
	boolean hasUnfilteredResources(Viewer viewer, Object obj)
	{
		CommonViewer cv = (CommonViewer) viewer;
		ITreeContentProvider p = (ITreeContentProvider) cv.getContentProvider();
		Object[] children = p.getChildren(obj);

		int length = children.length;
		// This filter is left out so it is not applied to the very children it is judging.
		ViewerFilter[] filters = Arrays.asList(((StructuredViewer) viewer).getFilters()).stream() //
				.filter(f -> f != this) //
				.toArray(ViewerFilter[]::new);

		outer: for (int i = 0; i < length; i++)
		{
			for (int j = 0; j < filters.length; j++)
			{
				if (!filters[j].select(viewer, obj, children[i]))
				{
					// One rejecting filter skips this child; the first child passing all filters
					// returns true, and a node with no children gives false.
					continue outer;
				}
			}
			return true;
		}

		return false;
	}
}
