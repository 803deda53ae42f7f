package mega.core.index;

import java.util.ArrayList;
import java.util.List;

import mega.Activator;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;

/**
 * Problems met while indexing a batch, reported together once the batch is done.
 */
public class ErrorCollector {
	final List<IStatus> errors = new ArrayList<>();

	public void add(IStatus status) {
		errors.add(status);
	}

	public IStatus getErrors() {
		return new MultiStatus(Activator.PLUGIN_ID, IStatus.WARNING, errors.toArray(new IStatus[errors.size()]),
				"Problems while indexing Lightning components", null);
	}
}
