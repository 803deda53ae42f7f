/*
 * Project nature whose configure and deconfigure forward the project set by the platform to static
 * hooks with empty bodies, so adding or removing the nature has no further effect here.
 */
package mega.lightning;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectNature;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.QualifiedName;

public class LightningNature implements IProjectNature {
	public static final String NATURE_ID = "mega.lightning.lightningNature";

	/**
	 * Qualified name for a project property under the mega.nature qualifier.
	 */
	public static final QualifiedName EXPLICIT = new QualifiedName("mega.nature", "explicit");

	private IProject project;

	@Override
	public void configure() throws CoreException {
		configureProject(project);

	}

	/**
	 * Being static, this can run for a project without a nature instance; configure passes the
	 * stored project.
	 */
	public static void configureProject(IProject p) {
	}

	@Override
	public void deconfigure() throws CoreException {
		deconfigureProject(project);
	}

	public static void deconfigureProject(IProject p) {
	}

	@Override
	public IProject getProject() {
		return project;
	}

	@Override
	public void setProject(IProject project) {
		this.project = project;
	}

}
