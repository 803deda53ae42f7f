package mega.core.index;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.jobs.Job;

/**
 * Base for background jobs that all report membership in one shared family, so the job manager can
 * wait for or cancel every such job together.
 */
public abstract class AuraJob extends Job {
	public static final Object AURA_FAMILY = new Object();

	public AuraJob(String name) {
		super(name);
	}

	@Override
	protected abstract IStatus run(IProgressMonitor monitor);

	@Override
	public final boolean belongsTo(Object family) {
		// Membership is by identity with AURA_FAMILY; the method is final so subclasses cannot
		// change it.
		if (family == AURA_FAMILY) {
			return true;
		}

		return false;
	}
}
