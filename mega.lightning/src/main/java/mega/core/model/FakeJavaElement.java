/*
 * Stands in for a Java type that could not be resolved: an IJavaElement of kind TYPE that answers
 * with the given type name for its name, handle and toString. It reports that it does not exist
 * and is read-only, and returns null for each of its resources, its path and its openable. Its
 * parent is the project it was created with, which may be null.
 */
package mega.core.model;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.jobs.ISchedulingRule;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.IJavaModel;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.IOpenable;

/**
 * Placeholder for a server controller or model class that was not found in the workspace. It does
 * not exist and shows as the class name.
 */
public class FakeJavaElement implements IJavaElement {
	private final String type;
	private final IJavaProject project;

	public FakeJavaElement(String type, IJavaProject project) {
		this.type = type;
		this.project = project;
	}

	@Override
	public String toString() {
		return type;
	}

	@Override
	public boolean exists() {
		return false;
	}

	@Override
	public IJavaElement getAncestor(int ancestorType) {
		return null;
	}

	@Override
	public String getAttachedJavadoc(IProgressMonitor monitor) {
		return null;
	}

	@Override
	public IResource getCorrespondingResource() {
		return null;
	}

	@Override
	public String getElementName() {
		return type;
	}

	@Override
	public int getElementType() {
		// TYPE is the IJavaElement constant, inherited through the interface.
		return TYPE;
	}

	@Override
	public String getHandleIdentifier() {
		return type;
	}

	@Override
	public IJavaModel getJavaModel() {
		// The Java model comes from the project, so an element made without a project has none.
		return project == null ? null : project.getJavaModel();
	}

	@Override
	public IJavaProject getJavaProject() {
		return project;
	}

	@Override
	public IOpenable getOpenable() {
		return null;
	}

	@Override
	public IJavaElement getParent() {
		return project;
	}

	@Override
	public IPath getPath() {
		return null;
	}

	@Override
	public IJavaElement getPrimaryElement() {
		return this;
	}

	@Override
	public IResource getResource() {
		return null;
	}

	@Override
	public ISchedulingRule getSchedulingRule() {
		return null;
	}

	@Override
	public IResource getUnderlyingResource() {
		return null;
	}

	@Override
	public boolean isReadOnly() {
		return true;
	}

	@Override
	public boolean isStructureKnown() {
		return false;
	}

	@SuppressWarnings("unchecked")
	@Override
	public <T> T getAdapter(Class<T> adapter) {
		// Only a class this element is an instance of is adapted to; any other class, such as
		// IResource, gives null.
		return adapter.isInstance(this) ? (T) this : null;
	}
}
