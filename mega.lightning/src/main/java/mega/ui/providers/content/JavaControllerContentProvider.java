/*
 * Resolves the controller and model references of an Aura element into Java elements so a tree
 * viewer can show them as children. getChildren adapts the expanded node and strips the reference
 * prefix with getJavaType. It then asks findChild, which reads a shared Guava cache keyed by type
 * name. On a miss, loadCache searches the referencing file's Java project and then the core-app
 * workspace project, trying package fragments before a JDT type search. When both searches fail,
 * it yields a FakeJavaElement.
 */
package mega.ui.providers.content;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

import mega.core.errorhandling.SFDCStatus;
import mega.core.model.AuraElement;
import mega.core.model.FakeJavaElement;
import mega.core.model.IAuraModelElement;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.IPackageFragment;
import org.eclipse.jdt.core.IPackageFragmentRoot;
import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jface.viewers.TreePath;

public class JavaControllerContentProvider extends BaseAuraContentProvider {
	/**
	 * Static, so one cache serves every instance, holding up to 300 entries. loadCache never
	 * returns null, as a Guava LoadingCache requires of its loader. Unresolved types are cached as
	 * FakeJavaElement and are not looked up again until evicted.
	 */
	private static LoadingCache<CacheKey, IJavaElement> cache = CacheBuilder.newBuilder()
			.initialCapacity(50)
			.maximumSize(300)
			.build(new CacheLoader<CacheKey, IJavaElement>() {
				@Override
				public IJavaElement load(CacheKey key) throws Exception {
					return loadCache(key.type, key.file);
				}
			});
	private class CacheKey {
		String type;
		IFile file;
		public CacheKey(String type, IFile file) {
			this.type = type;
			this.file = file;
		}
		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			// Only the type name is hashed and compared in equals. References to one type from
			// different files therefore share an entry, and the file of the first load decides
			// which project was searched.
			result = prime * result + ((type == null) ? 0 : type.hashCode());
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
			CacheKey other = (CacheKey) obj;
			if (type == null) {
				if (other.type != null) {
					return false;
				}
			} else if (!type.equals(other.type)) {
				return false;
			}
			return true;
		}
		
	}
	
	private static final String SERVICE_COMPONENT_PROTOCOL = "serviceComponent://";
	private static final String JAVA_CONTROLLER_PROTOCOL = "java://";
	private static final String JS_PROTOCOL = "js://";
	private static final String JAVA_EXT = ".java";
	private static final String CLASS_EXT = ".class";

	
	@Override
	public Object[] getChildren(TreePath parentPath) {
		// If the node adapts to IAuraModelElement, the adapted model is used instead.
		Object parentElement = parentPath.getLastSegment();
		
		if (parentElement instanceof IAdaptable) {
			IAuraModelElement e = ((IAdaptable)parentElement).getAdapter(IAuraModelElement.class);
			if (e != null) {
				parentElement = e;
			}
		}
		
		if (parentElement instanceof AuraElement) {
			List<IJavaElement> chs = new ArrayList<IJavaElement>();
			AuraElement e = (AuraElement)parentElement;
			String controller = e.getController();
			if (controller != null) {
				String type = getJavaType(controller);
				if (!type.startsWith(JS_PROTOCOL)) {
					IJavaElement je = findChild(e, type);
					if (je != null) {
						chs.add(je);
					}
				}
			}
			String model = e.getModel();
			if (model != null) {
				String type = getJavaType(model);
				if (!type.startsWith(JS_PROTOCOL)) {
					IJavaElement je = findChild(e, type);
					if (je != null) {
						chs.add(je);
					}
				}
			}

			return chs.stream().toArray(s -> { return new IJavaElement[s]; });
		}
		else {
			return new Object[0];
		}
	}
	
	private String getJavaType(String javaReference) {
		if (javaReference.startsWith(SERVICE_COMPONENT_PROTOCOL)) {
			javaReference = javaReference.substring(SERVICE_COMPONENT_PROTOCOL.length(), javaReference.length());
		}
		else if (javaReference.startsWith(JAVA_CONTROLLER_PROTOCOL)) {
			javaReference = javaReference.substring(JAVA_CONTROLLER_PROTOCOL.length(), javaReference.length());
		}
		return javaReference;
	}

	/**
	 * Returns null when the element has no backing IFile or the type has no dot, since an
	 * unqualified name cannot be split into package and class.
	 */
	private IJavaElement findChild(AuraElement e, String type) {
		IJavaElement retVal = null;
		IFile file = (IFile) e.getAdapter(IFile.class);
		if (file != null) {
			if (type.lastIndexOf('.') > -1) {
				try {
					retVal = cache.get(new CacheKey(type, file));
				}
				catch (ExecutionException ex) {
					SFDCStatus.log(new StringBuilder("JavaElement cache had an issue loading -> ").append(type).toString(), ex);
				}
			}
		}
		return retVal;
	}

	private static IJavaElement loadCache(String type, IFile file) {
		IJavaElement retVal = null;
		IJavaProject javaProject = null;
		if (file != null) {
			String pack = null;
			String name = null;
			int i = type.lastIndexOf('.');
			if (i > -1) {
				pack = type.substring(0, i);
				name = type.substring(i + 1);
			}
			
			if (pack != null
				&& name != null) {
				
				// The referencing file's own Java project is tried first; a CoreException is only
				// warned about, so the fallback below still runs.
				try {
					javaProject = getJavaProject(file.getProject());

					if (javaProject != null) {
						retVal = findType(javaProject, type, pack, name);
					}
				}
				catch (CoreException ex) {
					SFDCStatus.warn(new StringBuilder("Issue finding type in project: ").append(type).toString(), ex);
				}
				
				// Falls back to the core-app workspace project when the first project is not a
				// usable Java project or does not contain the type.
				try {
					if (javaProject == null) {
						javaProject = getJavaProject(ResourcesPlugin.getWorkspace().getRoot().getProject("core-app"));
						if (javaProject != null) {
							retVal = findType(javaProject, type, pack, name);
						}
					}
					else if (retVal == null) {
						javaProject = getJavaProject(ResourcesPlugin.getWorkspace().getRoot().getProject("core-app"));
						if (javaProject != null) {
							retVal = findType(javaProject, type, pack, name);
						}
					}	
				}
				catch (CoreException ex) {
					SFDCStatus.log(new StringBuilder("Couldn't find type in project: ").toString(), ex);
				}
			}
		}
		
		// Everything unresolved becomes a FakeJavaElement tied to the last project tried, which
		// may be null.
		if (retVal == null) {
			retVal = new FakeJavaElement(type, javaProject);
		}
		return retVal;
	}

	/**
	 * Returns null unless the project exists, is open and has the Java nature; the project's Java
	 * model is opened if it is closed.
	 */
	private static IJavaProject getJavaProject(IProject p) throws CoreException {
		if (p != null 
			&& p.exists()
			&& p.isOpen()
			&& p.hasNature(JavaCore.NATURE_ID)) {
			
			IJavaProject javaProject = JavaCore.create(p);
			if (javaProject != null && p.isOpen() && !javaProject.isOpen()) {
				javaProject.open(new NullProgressMonitor());
			}
			
			return javaProject;
		}
		return null;
	}

	/**
	 * Scans package fragments first and only then asks IJavaProject.findType, logging whether that
	 * second search succeeded.
	 */
	private static IJavaElement findType(IJavaProject javaProject, String type, String pack, String name) throws JavaModelException {
		IJavaElement retVal = null;
		retVal = findFromFragments(javaProject, type, pack, name);
		
		if (retVal == null) {
			retVal = searchForType(javaProject, type);
			SFDCStatus.log(new StringBuilder("Double searched for this type '").append(type).append("' and found it? ").append(retVal != null).toString(), null);
		}
		return retVal;
	}

	private static IJavaElement searchForType(IJavaProject javaProject, String type) throws JavaModelException {
		IType found = javaProject.findType(type);
		if (found != null) {
			return found;
		}
		return null;
	}

	/**
	 * For pkg.Foo, returns the first child of package pkg named Foo.java in a source root or
	 * Foo.class in a binary root. That child is the compilation unit or class file, not the IType
	 * that searchForType returns.
	 */
	private static IJavaElement findFromFragments(IJavaProject javaProject, String type, String pack, String name) throws JavaModelException {
		IPackageFragmentRoot[] roots = javaProject.getPackageFragmentRoots();			
		for (IPackageFragmentRoot root : roots) {
			IPackageFragment frag = root.getPackageFragment(pack);
			if (frag != null && frag.exists()) {
				String extension = JAVA_EXT;
				if (root.getKind() == IPackageFragmentRoot.K_BINARY) {
					extension = CLASS_EXT;
				}
										
				for (IJavaElement child : frag.getChildren()) {
					if (new StringBuilder(name).append(extension).toString().equals(child.getElementName())) {
						return child;
					}
				}
			}
		}
		return null;
	}
}
