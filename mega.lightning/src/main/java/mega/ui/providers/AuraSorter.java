/*
 * Orders elements in Aura tree views by a numeric category first, where lower sorts earlier. Ties
 * are broken by source offset for selectable items in the same file, and otherwise by label text
 * through the inherited string comparator. When the viewer is an AuraCommonViewer, its context
 * file lifts any element belonging to that file to category 0, ahead of everything else. Both sort
 * entry points switch to a parallel sort for large arrays and feed it the same compare methods.
 */
package mega.ui.providers;

import com.google.common.collect.Iterables;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Objects;

import mega.core.model.AuraElement;
import mega.core.model.CSSFile;
import mega.core.model.ComponentFile;
import mega.core.model.IAuraModelElement;
import mega.core.model.JSFile;
import mega.ui.outline.IAuraSelectable;
import mega.ui.providers.content.ExtendsContentProvider;
import mega.ui.providers.content.ImplementsContentProvider;
import mega.ui.providers.content.JSReferencesProvider;
import mega.ui.providers.content.ReferencesContentProvider;
import mega.ui.views.AuraCommonViewer;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.jface.viewers.ContentViewer;
import org.eclipse.jface.viewers.IBaseLabelProvider;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.TreePath;
import org.eclipse.jface.viewers.TreePathViewerSorter;
import org.eclipse.jface.viewers.Viewer;

public class AuraSorter extends TreePathViewerSorter {



	@Override
	public void sort(final Viewer viewer, Object[] elements) {
		// Arrays with more than 1024 elements go to Arrays.parallelSort, so compare, category and
		// the label lookup may run on several threads at once; smaller arrays use the inherited
		// sort.
		if (elements.length>1024) {
			Arrays.parallelSort(elements, new Comparator<Object>() {
				@Override
				public int compare(Object o1, Object o2) {
					return AuraSorter.this.compare(viewer, o1, o2);
				}
			});
		} else {
			super.sort(viewer, elements);
		}
	}

	/**
	 * Tree path variant with the same threshold; compareItems receives parentPath but ranks
	 * without it.
	 */
	public void sort(final Viewer viewer, final TreePath parentPath, Object[] elements) {
		if (elements.length>1024) {
			Arrays.parallelSort(elements, new Comparator<Object>() {
				@Override
				public int compare(Object o1, Object o2) {
					return AuraSorter.this.compare(viewer, parentPath, o1, o2);
				}
			});
		} else {
			super.sort(viewer, elements);
		}
	}

	/**
	 * Without a context file no element can reach category 0, so only the type-based ranks apply.
	 */
	public int category(Object element) {
		return category((IFile) null,element);
	}

	/**
	 * An AuraElement matches the context if the context is its own file or one of its CSS or JS
	 * files. A JSFile or CSSFile matches through the file of the model element it adapts to, and a
	 * plain IFile matches by equality. Any match returns 0.
	 */
	private int category(IFile context, Object element) {
		if (context!=null) {
			if (element instanceof AuraElement) {
				IFile file = (IFile) ((AuraElement)element).getAdapter(IFile.class);
				if (context.equals(file)) {
					return 0;
				}
				AuraElement e = (AuraElement)element;
				for (IAdaptable adaptable : Iterables.concat(e.getCSSfiles(), e.getJSfiles())) {
					if (context.equals(adaptable.getAdapter(IFile.class))) return 0;
				}
			} else if (element instanceof JSFile) {
				JSFile e = (JSFile)((JSFile)element).getAdapter(IAuraModelElement.class);
				IFile file = (IFile) e.getAdapter(IFile.class);
				if (context.equals(file)) {
					return 0;
				}
			} else if (element instanceof CSSFile) {
				CSSFile e = (CSSFile)((CSSFile)element).getAdapter(IAuraModelElement.class);
				IFile file = (IFile) e.getAdapter(IFile.class);
				if (context.equals(file)) {
					return 0;
				}
			} else if (element instanceof IFile) {
				IFile file = (IFile)element;
				if (context.equals(file)) {
					return 0;
				}
			}
		}

		// Selectable items get rank 3 before any type check, so a selectable that is also a JSFile
		// still ranks 3.
		if (element instanceof IAuraSelectable) {
			return 3;
		}

		// The default order is extends 1, implements 2, component files 4, JS and other files 5,
		// CSS 6, anything else 10, references 18, referenced-by 19, and a component file named
		// Properties 20. For example, a JSFile (5) sorts before a CSSFile (6).
		if (element instanceof ExtendsContentProvider.ExtendsWrapper) {
			return 1;
		} else if (element instanceof ImplementsContentProvider.ImplementsWrapper || element instanceof ImplementsContentProvider.ImplementsObject) {
			return 2;
		} else if (element instanceof CSSFile) {
			return 6;
		} else if (element instanceof JSFile) {
			return 5;
		} else if (element instanceof IFile) {
			return 5;
		} else if (element instanceof ReferencesContentProvider.ReferencesObject) {
			return 18;
		} else if (element instanceof ReferencesContentProvider.ReferencedByObject) {
			return 19;
		} else if (element instanceof JSReferencesProvider.JSReferencedBy) {
			return 19;
		} else if (element instanceof ComponentFile) {
			final ComponentFile cf = (ComponentFile)element;
			if ("Properties".equals(cf.getName())) {
				return 20;
			}
			return 4;
		} else {
			return 10;
		}
	}

	public int compare(Viewer viewer, TreePath parentPath, Object e1, Object e2) {
		return compareItems(viewer, parentPath, e1,e2);
	}

	public int compare(Viewer viewer, Object e1, Object e2) {
		return compareItems(viewer, null, e1,e2);
	}


	public int compareItems(Viewer viewer, TreePath parentPath, Object e1, Object e2) {
		IFile context = null;
		if (viewer instanceof AuraCommonViewer) {
			context = ((AuraCommonViewer) viewer).getContext();
		}

		int cat1 = category(context, e1);
		int cat2 = category(context, e2);

		if (cat1 != cat2) {
			return cat1 - cat2;
		}

		// Two selectable items from the same file keep their source order; Objects.equals also
		// counts two null files as the same. For example, offsets 40 and 12 give a positive
		// result, which puts the second item first.
		if (e1 instanceof IAuraSelectable && e2 instanceof IAuraSelectable) {
			IAuraSelectable s1 = (IAuraSelectable)e1;
			IAuraSelectable s2 = (IAuraSelectable)e2;
			if (Objects.equals(s1.getFile(), s2.getFile())) {
				return s1.getOffset() - s2.getOffset();
			}
		}

		String name1;
		String name2;

		// use the label provider
		name1 = getLabel(viewer, e1);
		name2 = getLabel(viewer, e2);

		// use the comparator to compare the strings
		return getComparator().compare(name1, name2);
	}

	/**
	 * Gets the String to be considered for the given element.
	 *
	 * @param e1 the element to get the label for
	 * @return the label of the element, never null
	 */
	private String getLabel(Viewer viewer, Object e1) {
		// use the label provider
		String name1;
		if (viewer != null && viewer instanceof ContentViewer) {
			IBaseLabelProvider prov = ((ContentViewer) viewer).getLabelProvider();
			if (prov instanceof ILabelProvider) {
				ILabelProvider lprov = (ILabelProvider) prov;
				name1 = lprov.getText(e1);
			} else {
				name1 = e1.toString();
			}
		} else {
			name1 = e1.toString();
		}
		// A null label becomes the empty string, so the comparator never receives null.
		if (name1 == null) {
			name1 = ""; //$NON-NLS-1$
		}
		return name1;
	}

}
