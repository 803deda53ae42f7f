package mega.ui.providers.content;

import mega.core.model.AuraElement;
import mega.core.model.JSFile;
import mega.core.model.JSRefs;
import mega.ui.outline.IAuraSelectable;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.jface.viewers.TreePath;

/**
 * References to components from JavaScript. An element that JS code references gets a
 * "JS Referenced By" group listing each reference by its JS file; a JS file lists the components
 * it references. Each entry opens the JS file at the reference.
 */
public class JSReferencesProvider extends BaseAuraContentProvider {

	@Override
	public boolean hasChildren(TreePath path) {
		return getChildren(path).length > 0;
	}

	@Override
	public Object[] getChildren(TreePath parentPath) {
		Object parentElement = parentPath.getLastSegment();

		if (parentElement instanceof AuraElement) {
			AuraElement e = (AuraElement) parentElement;
			if (!e.getReferencedByViaJSRef().isEmpty()) {
				return new Object[] { new JSReferencedBy(e) };
			}
		} else if (parentElement instanceof JSReferencedBy) {
			return ((JSReferencedBy) parentElement).e.getReferencedByViaJSRef().stream()
					.map(r -> new JSRefViewElement(r, true, false)).toArray();
		} else if (parentElement instanceof JSFile) {
			return ((JSFile) parentElement).getJSRefs().stream()
					.map(r -> new JSRefViewElement(r, false, false)).toArray();
		}
		return new Object[0];
	}

	/**
	 * The "JS Referenced By" group of an element.
	 */
	public static class JSReferencedBy extends RelationGroup {
		public JSReferencedBy(AuraElement e) {
			super(e, "JS Referenced By");
		}
	}

	/**
	 * One JS reference as shown in the tree: by its JS file when referencedBy is set, else by the
	 * referenced component (followed by the file when includeContext is set). It selects the
	 * reference's range in the JS file.
	 */
	public static class JSRefViewElement implements IViewModel, IAdaptable, IAuraSelectable {
		public final JSRefs refs;
		public final boolean referencedBy;
		public final boolean includeContext;

		public JSRefViewElement(JSRefs refs, boolean referencedBy, boolean includeContext) {
			this.refs = refs;
			this.referencedBy = referencedBy;
			this.includeContext = includeContext;
		}

		@SuppressWarnings("rawtypes")
		@Override
		public Object getAdapter(Class adapter) {
			if (adapter == IFile.class) {
				return getFile();
			}
			if (adapter == AuraElement.class) {
				return referencedBy ? refs.getJSFile().getComponent() : refs.getComponent();
			}
			return refs.getAdapter(adapter);
		}

		@Override
		public IFile getFile() {
			return refs.getFile();
		}

		@Override
		public int getOffset() {
			return refs.getOffset();
		}

		@Override
		public int getLength() {
			return refs.getLength();
		}

		@Override
		public int getStartOffset() {
			return refs.getStartOffset();
		}

		@Override
		public int getEndOffset() {
			return refs.getEndOffset();
		}

		@Override
		public boolean contains(int offset) {
			return refs.contains(offset);
		}

		@Override
		public int hashCode() {
			final int prime = 31;
			int result = referencedBy ? 1231 : 1237;
			result = prime * result + ((refs == null) ? 0 : refs.hashCode());
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj) {
				return true;
			}
			if (obj == null || getClass() != obj.getClass()) {
				return false;
			}
			JSRefViewElement other = (JSRefViewElement) obj;
			if (referencedBy != other.referencedBy) {
				return false;
			}
			if (refs == null) {
				return other.refs == null;
			}
			return refs.equals(other.refs);
		}
	}

}
