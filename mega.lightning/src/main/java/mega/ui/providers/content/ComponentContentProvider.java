/*
 * Supplies a tree of namespaces and their components for Aura views and patches it as the model
 * changes. With no context file, the roots are one node per workspace namespace, each expanding to
 * that namespace's components. With a context file, the single root is the component that file
 * belongs to, found through Java controller or model lookups or by path. Namespace nodes are built
 * afresh on each call and compared by value, so removes, updates and adds can address existing
 * viewer items with new instances.
 */
package mega.ui.providers.content;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import mega.core.index.AuraWorkspace;
import mega.core.model.AuraElement;
import mega.core.model.AuraModelEvent;
import mega.core.model.IAuraModelElement;
import mega.core.model.JSFile;
import mega.core.model.JSMethod;
import mega.ui.providers.content.filters.EmptyNamespacesFilter;
import mega.ui.views.RootObject;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.ITypeRoot;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jface.viewers.TreePath;
import org.eclipse.ui.navigator.CommonViewer;

public class ComponentContentProvider extends AuraUpdatingContentProvider {

	/**
	 * Equality and hash cover the owning provider as well as the namespace. Nodes from different
	 * provider instances never match, while two nodes of one provider with the same name, or both
	 * null, always do.
	 */
	public class NamespaceNode implements IViewModel {
		public String namespace;

		public NamespaceNode(String namespace) {
			this.namespace = namespace;
		}
		@Override
		public String toString() {
			return namespace;
		}
		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + getOuterType().hashCode();
			result = prime * result + ((namespace == null) ? 0 : namespace.hashCode());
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
			NamespaceNode other = (NamespaceNode) obj;
			if (!getOuterType().equals(other.getOuterType())) {
				return false;
			}
			if (namespace == null) {
				if (other.namespace != null) {
					return false;
				}
			} else if (!namespace.equals(other.namespace)) {
				return false;
			}
			return true;
		}
		private ComponentContentProvider getOuterType() {
			return ComponentContentProvider.this;
		}

	}

	@Override
	protected void handleDelete(CommonViewer commonViewer, List<AuraModelEvent> list) {
		noRedraw(commonViewer, ()->{
			Set<String> nss = new HashSet<>();
			for (AuraModelEvent event : list) {
				IAuraModelElement e = event.getModelElement();
				if (e instanceof AuraElement) {
					AuraElement ae = (AuraElement) e;
					// Removal uses the full path of namespace then component, matching where
					// getParents places a component.
					commonViewer.remove(new TreePath(new Object[] {new NamespaceNode(ae.getNamespace()), ae }));
					nss.add(ae.getNamespace());
				}
			}
			//let the affected namespaces be filtered again in case they are now empty
			for (String ns : nss) {
				// Passing a property name makes the viewer refilter this node for filters that
				// treat the property as relevant, which can hide a namespace that is now empty.
				commonViewer.update(new NamespaceNode(ns),new String[] {
					"REFILTER_EMPTY_NS"
				});
			}
		});
	}

	@Override
	protected void handleCreate(CommonViewer commonViewer, List<AuraModelEvent> list) {
		noRedraw(commonViewer, ()->{
			// Children are grouped by parent so that each parent gets one add call. Components go
			// under their namespace node, and JS methods go under the path of namespace, component
			// and JS file.
			ArrayListMultimap<Object,Object> parentChild = ArrayListMultimap.create();

			List<IAuraModelElement> models = list.stream().map(e->e.getModelElement()).collect(Collectors.toList());

			List<AuraElement> elems = models.stream().filter(e->(e instanceof AuraElement)).map(e->(AuraElement)e).collect(Collectors.toList());
			elems.forEach(e->parentChild.put(new NamespaceNode(e.getNamespace()), e));

			List<JSMethod> methods = models.stream().filter(e -> e instanceof JSMethod).map(e->(JSMethod)e).collect(Collectors.toList());
			methods.forEach(js -> {
				AuraElement ae = js.getJSFile().getComponent();
				parentChild.put(new TreePath(new Object[] { new NamespaceNode(ae.getNamespace()),ae, js.getJSFile()}), js);
			});

			Set<String> nss = new HashSet<>();
			nss.addAll(elems.stream().map(e->e.getNamespace()).collect(Collectors.toSet()));
			nss.addAll(methods.stream().map(js -> js.getJSFile().getComponent().getNamespace()).collect(Collectors.toSet()));

			boolean removeFilter = false;
			// If even one affected namespace has no viewer item, the first EmptyNamespacesFilter
			// is taken off during the adds. It is put back afterwards, and adding a filter
			// refreshes the viewer.
			for (String ns : nss) {
				if (commonViewer.testFindItem(new NamespaceNode(ns)) == null) {
					removeFilter = true;
					break;
				}
			}

			EmptyNamespacesFilter filter = null;
			if (removeFilter) {
				filter = Arrays.asList(commonViewer.getFilters()).stream().filter(f->f instanceof EmptyNamespacesFilter).map(f->(EmptyNamespacesFilter)f).findFirst().orElse(null);
				if (filter!=null) {
					commonViewer.removeFilter(filter);
				}
			}

			// The parent key is either a NamespaceNode or a TreePath; the viewer's add accepts
			// both forms.
			parentChild.asMap().forEach((parent,children)-> commonViewer.add(parent, children.stream().toArray(s-> new Object[s])));

			if (removeFilter && filter!=null) {
				commonViewer.addFilter(filter);
			}
		});
	}


	@Override
	public Object[] getChildren(TreePath parentPath) {
		Object parentElement = parentPath.getLastSegment();
		// A parent that adapts to a model element is replaced by that element, so wrapped elements
		// expand like the model object itself.
		if (parentElement instanceof IAdaptable) {
			IAuraModelElement e = ((IAdaptable)parentElement).getAdapter(IAuraModelElement.class);
			if (e!=null) {
				parentElement = e;
			}
		}

		if (parentElement == AuraWorkspace.get()) {
			List<String> namespaces = AuraWorkspace.get().getNamespaces();
			List<NamespaceNode> n = Lists.newArrayList();
			for (String ns : namespaces) {
				n.add(new NamespaceNode(ns));
			}
			return n.toArray();
		}

		if (parentElement instanceof NamespaceNode) {
			NamespaceNode n = (NamespaceNode)parentElement;
			List<AuraElement> cmps = AuraWorkspace.get().getElementsByNamespace(n.namespace);
			return cmps.toArray();
		}

		return new Object[0];
	}

	@Override
	public TreePath[] getParents(Object element) {
		if (element instanceof AuraElement) {
			AuraElement ae = (AuraElement)element;
			NamespaceNode parent = new NamespaceNode(ae.getNamespace());
			return new TreePath[] { new TreePath(new Object[] { parent } ) };
		} else if (element instanceof NamespaceNode) {
			return new TreePath[] { TreePath.EMPTY };
		}

		return new TreePath[0];
	}

	/**
	 * Always true, so every node is offered as expandable until its children are fetched.
	 */
	@Override
	public boolean hasChildren(TreePath path) {
		return true;
	}

	@Override
	public Object[] getElements(Object inputElement) {
		if (inputElement instanceof RootObject) {
			RootObject o = (RootObject)inputElement;

			// A RootObject that wraps a component shows just that component. Otherwise, with no
			// context, a workspace input lists its namespaces and any other input yields nothing.
			if (o.obj instanceof AuraElement) {
				return new Object[] {o.obj};
			}

			if (getContext()==null) {
				if (o.obj == AuraWorkspace.get()) {
					List<String> namespaces = AuraWorkspace.get().getNamespaces();
					List<NamespaceNode> n = Lists.newArrayList();
					for (String ns : namespaces) {
						n.add(new NamespaceNode(ns));
					}
					return n.toArray();
				}
			} else {
				IAuraModelElement me = null;

		 		if (getContext().getFullPath().lastSegment().endsWith("java")) {
		  			IJavaElement je = JavaCore.create(getContext());
		  			if (je != null) {
		  				IType p = ((ITypeRoot) je).findPrimaryType();
		  				if (p!=null) {
		  					String qualified = p.getFullyQualifiedName();
		  					if (qualified != null) {
		  						String s1 = new StringBuilder().append("serviceComponent://").append(qualified).toString();
		  						String s2 = new StringBuilder().append("java://").append(qualified).toString();
		  						me = AuraWorkspace.get().findElementByController(s1);
		  						if (me == null) {
		  							me = AuraWorkspace.get().findElementByController(s2);
		  						}
		  						if (me == null) {
		  							me = AuraWorkspace.get().findElementByModel(s1);
		  						}

		  						if (me == null) {
		  							me = AuraWorkspace.get().findElementByModel(s2);
		  						}
		  					}
		  				}
		  			}
		  		} else {
		  			// Other files are looked up by full workspace path; a JS file found this way
		  			// is replaced by its component, so the component becomes the root.
		  			me = AuraWorkspace.get().findElementByPath(getContext().getFullPath().toString());
		  			if (me instanceof JSFile) {
		  				me = ((JSFile)me).getComponent();
		  			}
		  		}
		 		if (me != null) {
		 			return new Object[] {me};
		 		}
			}
		}

		return new Object[0];
	}

}
