/*
 * Builds the properties part of an Aura outline tree, where a component file expands into its
 * methods, fired events, handled events and attributes. Fired and handled events are wrapped in
 * FiresWrapper and HandlesWrapper so they can be adapted, located in the source by offset and
 * matched by equality. PropertiesBundleProvider expands those wrappers further. getParents
 * reverses the mapping, building fresh ComponentFile or wrapper objects for the parent.
 */
package mega.ui.providers.content;

import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import mega.core.model.AuraAttribute;
import mega.core.model.AuraElement;
import mega.core.model.AuraMethod;
import mega.core.model.ComponentFile;
import mega.core.model.EventHandler;
import mega.core.model.EventRegistration;
import mega.core.model.IHTMLDescription;
import mega.ui.outline.IAuraSelectable;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.jface.viewers.TreePath;

public class PropertiesContentProvider extends BaseAuraContentProvider {
	private boolean useCategory;

	@Override
	public boolean hasChildren(TreePath path) {
		if (getChildren(path).length > 0) {
			return true;	
		}
		else {
			return false;
		}
	}
	
	@Override
	public TreePath[] getParents(Object element) {
		// Each case rebuilds the parent instead of looking it up. Wrappers, methods and attributes
		// lead to a new ComponentFile of their element. A bare handler or registration leads to a
		// new wrapper, which equals any existing wrapper of the same object.
		if (element instanceof FiresWrapper) {
			AuraElement e = ((FiresWrapper)element).e.getComponent();
			ComponentFile c = new ComponentFile(e);					
			return new TreePath[] { new TreePath(new Object[] {c}) };
		}
		else if (element instanceof HandlesWrapper) {
			AuraElement e = ((HandlesWrapper)element).e.getComponent();
			ComponentFile c = new ComponentFile(e);
			return new TreePath[] { new TreePath(new Object[] {c}) };
		}
		else if (element instanceof AuraMethod) {
			AuraElement e = ((AuraMethod)element).getElement();
			ComponentFile c = new ComponentFile(e);
			return new TreePath[] { new TreePath(new Object[] { c}) };
		}
		else if (element instanceof AuraAttribute) {
			AuraElement e = ((AuraAttribute)element).getElement();
			ComponentFile c = new ComponentFile(e);
			return new TreePath[] { new TreePath(new Object[] { c}) };
		}
		else if (element instanceof EventHandler) {
			HandlesWrapper wrap = new HandlesWrapper((EventHandler)element);
			return new TreePath[] { new TreePath(new Object[] { wrap }) }; 
		}
		else if (element instanceof EventRegistration) {
			FiresWrapper wrap = new FiresWrapper((EventRegistration)element);
			return new TreePath[] { new TreePath(new Object[] { wrap }) }; 
		}
		else {
			return new TreePath[0];
		}
	}
	
	@Override
	public Object[] getChildren(TreePath parentPath) {
		Object parentElement = parentPath.getLastSegment();

		if (parentElement instanceof ComponentFile) {
			ComponentFile file = (ComponentFile)parentElement;
			AuraElement e = file.e;
			// Only apps, events, components and interfaces have children; libraries and any
			// unlisted type get an empty array.
			switch(e.getType()) {
				case APP: 
				case EVENT:
				case COMPONENT:
				case INTERFACE:
					// With useCategory set, a single Properties node is returned whenever
					// attributes exist, and nothing otherwise, even if the element has methods or
					// events.
					if (useCategory) {
						if (e.getAttributes().isEmpty()) {
							return new Object[0];
						}
						else {
							return new Object[] { new PropertiesObject(e) };
						}	
					}
					else {
						// Without a context every property kind is listed; with one, only fires
						// and handles entries are.
						if (getContext() == null) {
							// Concatenates the streams in order. For example, two methods, one
							// fired event, no handlers and three attributes give six children: the
							// methods first, then the FiresWrapper, then the attributes.
							List<Object> props = Stream
								.of(
										e.getMethods().stream(), 
										e.getFires().stream().map(f -> new FiresWrapper(f)), 
										e.getHandles().stream().map(h -> new HandlesWrapper(h)), 
										e.getAttributes().stream()
									)
								.flatMap(x -> x)
								.collect(Collectors.toList());
							return props.stream().toArray(size -> { return new Object[size]; });
						}
						else {
							List<Object> props = Stream
									.of(
											e.getFires().stream().map(f -> new FiresWrapper(f)), 
											e.getHandles().stream().map(h -> new HandlesWrapper(h))
										)
									.flatMap(x -> x)
									.collect(Collectors.toList());
							return props.stream().toArray(size -> { return new Object[size]; });
						}
					}
				case LIBRARY:
					return new Object[0];
			}	
			
		}

		return new Object[0];
	}
	
	/**
	 * Wraps an event registration for the tree. It adapts to the registration itself as
	 * description, to its event as AuraElement, or for any other class to whatever the owning
	 * component adapts to, and it reports the registration's source range.
	 */
	public static class FiresWrapper implements IViewModel, IAdaptable, IAuraSelectable {
		EventRegistration e;

		public FiresWrapper(EventRegistration e) {
			this.e = e;
		}
		
		@Override
		public Object getAdapter(Class adapter) {
			if (adapter == IHTMLDescription.class) {
				return e;
			}
			else if (adapter == AuraElement.class) {
				return e.getEvent();
			}
			else {
				return e.getComponent().getAdapter(adapter);
			}
		}

		public EventRegistration getEventRegistration() {
			return e;
		}

		@Override
		public int getOffset() {
			return e.getOffset();
		}

		@Override
		public int getLength() {
			return e.getLength();
		}

		@Override
		public IFile getFile() {
			// The file is the one behind the owning component, not the event.
			return (IFile)e.getComponent().getAdapter(IFile.class);
		}
		
		public AuraElement getComponent() {
			return e.getComponent();
		}

		/**
		 * Equality and hash follow the wrapped registration, so a wrapper created anew in
		 * getChildren or getParents matches one already shown.
		 */
		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + ((e == null) ? 0 : e.hashCode());
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj) {
				return true;
			}
			if (obj == null) {
				return false;
			}
			if (getClass() != obj.getClass()) {
				return false;
			}
			FiresWrapper other = (FiresWrapper) obj;
			if (e == null) {
				if (other.e != null) {
					return false;
				}
			} else if (!e.equals(other.e)) {
				return false;
			}
			return true;
		}

		@Override
		public int getStartOffset() {
			return getOffset();
		}

		@Override
		public int getEndOffset() {
			return getOffset() + getLength();
		}

		/**
		 * Half-open range: with offset 10 and length 5, positions 10 to 14 match and 15 does not.
		 */
		@Override
		public boolean contains(int offset) {
			if (getStartOffset() <= offset && offset < getEndOffset()) {
				return true;
			}
			else {
				return false;
			}
		}
	}

	/**
	 * Plays the same role as FiresWrapper for an event handler, with the same adapter rules,
	 * source range and equality on the wrapped object.
	 */
	public static class HandlesWrapper implements IViewModel, IAdaptable, IAuraSelectable {
		EventHandler e;

		public HandlesWrapper(EventHandler e) {
			this.e = e;
		}
		
		@Override
		public Object getAdapter(Class adapter) {
			if (adapter == IHTMLDescription.class) {
				return e;
			}
			else if (adapter == AuraElement.class) {
				return e.getEvent();
			}
			else {
				return e.getComponent().getAdapter(adapter);
			}
		}

		public EventHandler getEventHandler() {
			return e;
		}

		@Override
		public int getOffset() {
			return e.getOffset();
		}

		@Override
		public int getLength() {
			return e.getLength();
		}

		@Override
		public IFile getFile() {
			return (IFile)e.getComponent().getAdapter(IFile.class);
		}
		
		public AuraElement getComponent() {
			return e.getComponent();
		}

		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + ((e == null) ? 0 : e.hashCode());
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj) {
				return true;
			}
			if (obj == null) {
				return false;
			}
			if (getClass() != obj.getClass()) {
				return false;
			}
			HandlesWrapper other = (HandlesWrapper) obj;
			if (e == null) {
				if (other.e != null) {
					return false;
				}
			} else if (!e.equals(other.e)) {
				return false;
			}
			return true;
		}

		@Override
		public int getStartOffset() {
			return getOffset();
		}

		@Override
		public int getEndOffset() {
			return getOffset() + getLength();
		}

		@Override
		public boolean contains(int offset) {
			if (getStartOffset() <= offset && offset < getEndOffset()) {
				return true;
			}
			else {
				return false;
			}
		}
	}
	
	/**
	 * Grouping node labelled Properties, equal to any other such node for the same element.
	 */
	public static class PropertiesObject implements IViewModel {
		private AuraElement e;
		public PropertiesObject(AuraElement e) {
			this.e = e;
		}
		public String toString() {
			return "Properties";
		}
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + ((e == null) ? 0 : e.hashCode());
			return result;
		}
		public boolean equals(Object obj) {
			if (this == obj) {
				return true;
			}
			if (obj == null) {
				return false;
			}
			if (getClass() != obj.getClass()) {
				return false;
			}
			PropertiesObject other = (PropertiesObject) obj;
			if (e == null) {
				if (other.e != null) {
					return false;
				}
			} else if (!e.equals(other.e)) {
				return false;
			}
			return true;
		}
	}
}
