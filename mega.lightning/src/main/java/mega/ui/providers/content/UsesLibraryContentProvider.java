/*
 * Builds the tree children that show library usage: a component or app file expands to the
 * libraries it uses, a library element expands to one "Used By" node when anything uses it, and
 * that node expands to the using components. A uses-library entry expands to its library only when
 * no context is set. hasChildren asks getChildren for the whole array, so each check costs a full
 * child computation.
 */
package mega.ui.providers.content;

import mega.core.model.AuraElement;
import mega.core.model.ComponentFile;
import mega.core.model.Type;
import mega.core.model.UsesLibrary;

import org.eclipse.jface.viewers.TreePath;

public class UsesLibraryContentProvider extends BaseAuraContentProvider
{

	@Override
	public boolean hasChildren(TreePath element)
	{
		if (getChildren(element).length > 0)
		{
			return true;
		}

		return false;
	}

	@Override
	public Object[] getChildren(TreePath parentPath)
	{
		Object parentElement = parentPath.getLastSegment();

		if (parentElement instanceof ComponentFile)
		{
			AuraElement e = ((ComponentFile) parentElement).e;
			switch (e.getType())
			{
			case EVENT:
			case INTERFACE:
			case LIBRARY:
			{
				return new Object[] {};
			}
			case COMPONENT:
			case APP:
			{
				// Only component and app files list their uses entries; any other element type
				// falls through to the empty array at the end.
				return e.getUses().toArray();
			}
			default:
				break;
			}
		}
		else if (parentElement instanceof AuraElement)
		{
			AuraElement e = (AuraElement) parentElement;
			if (e.getType() == Type.LIBRARY)
			{
				// A library nobody uses gets no "Used By" node at all, so an empty group never
				// appears.
				if (e.getUsedByComponent().isEmpty())
				{
					return new Object[] {};
				}
				return new Object[] { new UsedByObject(e) };
			}
		}
		else if (parentElement instanceof UsesLibrary)
		{
			// With a context set, a uses entry is a leaf and control reaches the empty array at
			// the end.
			if (getContext() == null)
			{
				AuraElement lib = ((UsesLibrary) parentElement).getLibrary();
				return new Object[] { lib };
			}
		}
		else if (parentElement instanceof UsedByObject)
		{
			return ((UsedByObject) parentElement).e.getUsedByComponent().toArray();
		}
		return new Object[] {};
	}

	/**
	 * Stands for the "Used By" group of one library; equals and hashCode rest only on the wrapped
	 * element, so two wrappers built for the same library are equal.
	 */
	private static class UsedByObject implements IViewModel
	{

		private AuraElement e;

		public UsedByObject(AuraElement e)
		{
			this.e = e;
		}

		@Override
		public String toString()
		{
			return "Used By";
		}

		@Override
		public int hashCode()
		{
			final int prime = 31;
			int result = 1;
			result = prime * result + ((e == null) ? 0 : e.hashCode());
			return result;
		}

		@Override
		public boolean equals(Object obj)
		{
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			UsedByObject other = (UsedByObject) obj;
			if (e == null)
			{
				if (other.e != null)
					return false;
			}
			else if (!e.equals(other.e))
				return false;
			return true;
		}

	}

}
