/*
 * Runs Lightning indexing as a background job: changed files arrive through enqueueDelta, wait in
 * a shared deque, and are parsed in batches of up to 1000 inside a database session, followed by a
 * JavaScript pass. The worker starts stopped, so nothing is queued or parsed until
 * rebuildAndResume clears the flag and requests a rebuild. A rebuild first sets up projects and
 * links, then seeds the deque either with the delta it was given or with a full workspace scan.
 * terminateAndStop sets the flag, cancels, and blocks until the running job ends.
 */
package mega.core.index;


import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.stream.Stream;

import mega.AuraPreferences;
import mega.core.errorhandling.SFDCStatus;
import mega.core.index.AuraWorkspace.Delta;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.ui.IViewReference;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.progress.IWorkbenchSiteProgressService;
import org.eclipse.ui.statushandlers.StatusManager;

public class ParserWorker extends AuraJob {

	private Deque<Delta> workDeque = new ConcurrentLinkedDeque<>();
	private volatile boolean stopped;
	private Parser parser;
	AuraWorkspace workspace;
	/**
	 * Set by rebuildAndResume and consumed by the next run; doing_a_rebuild records that the
	 * current run took the rebuild path, so isRebuilding can report it.
	 */
	private boolean do_a_rebuild;
	private boolean doing_a_rebuild;
	/**
	 * Used once by the next rebuild and then cleared; when null, the rebuild scans the whole
	 * workspace instead.
	 */
	private List<Delta> rebuild_delta;
	private AuraResources resources;

	public ParserWorker(AuraWorkspace workspace, AuraResources resources) {
		super("Indexing Lightning Bundles");
		this.workspace = workspace;
		this.resources = resources;
		this.parser = new Parser(workspace, resources);
		this.stopped = true;
	}

	@Override
	protected IStatus run(IProgressMonitor monitor) {
		if (stopped || !AuraPreferences.isIndexerEnabled())
			return Status.OK_STATUS;
		ErrorCollector collector = new ErrorCollector();
		doing_a_rebuild = do_a_rebuild;
		try {
			SubMonitor mon = SubMonitor.convert(monitor);
			// Progress is split 10 for rebuild setup, 40 for bundle batches and 50 for JavaScript.
			mon.beginTask("", 100);
			if (do_a_rebuild) {
				SubMonitor sub = mon.newChild(10);
				sub.beginTask("", 3);
				resources.setupAuraProjects(sub.newChild(1));

				resources.linkAura(
						ResourcesPlugin.getWorkspace().getRoot().getProject("core")
								.getFile("pom.xml"),
						sub.newChild(1));
				resources.scheduleAnalyzeAuraJarsJob();
				// Clearing rebuild_delta right away means a later rebuild without a delta scans
				// the workspace instead of reusing this list.
				List<Delta> init = rebuild_delta == null ? getInitialDelta(sub.newChild(4)) : rebuild_delta;
				rebuild_delta = null;
				workDeque.addAll(init);
				do_a_rebuild = false;
			}

			SubMonitor step1 = mon.newChild(40);
			step1.beginTask("", getRemainingBatches());
			step1.subTask("Parsing bundles...");
			long deletionThreshold = 500;
			boolean deletionThresholdMet = false;
			long deletionsSeen =0;
			try {
				while (true) {
					// Recomputed on every loop because enqueueDelta can add work while batches
					// run; integer division means 1500 queued deltas report one batch although two
					// are taken.
					step1.setWorkRemaining(getRemainingBatches());
					List<Delta> batch = getBatch();
					if (batch.isEmpty())
						break;
					SubMonitor batchMon = step1.newChild(1);
					batchMon.beginTask("", batch.size());
					// Each batch gets its own session, so model events gathered during the batch
					// reach listeners when it closes.
					try (SessionManager.S s_ = workspace.withSession()) {
						Stream<Delta> stream;
						if (deletionThresholdMet) {
							stream = batch.stream().filter(d -> !d.removed);
						}
						else {
							// Removals are counted across batches; once the total passes 500,
							// removals in that batch and all later ones are skipped. For example,
							// 300 then 250 removals gives 550, so the second batch's 250 removals
							// are dropped and only its additions are parsed.
							deletionsSeen += batch.stream().filter(d -> d.removed).count();
							if (deletionsSeen>deletionThreshold) {
								deletionThresholdMet = true;
								stream = batch.stream().filter(d -> !d.removed);
							}
							else {
								stream = batch.stream();
							}
						}
						stream.forEach(
								r -> parser.processResource(r.file, r.removed, collector, batchMon.newChild(1)));
					}
					// Checked only between batches, so a cancel takes effect after the current
					// batch is committed.
					if (mon.isCanceled() || stopped)
						return Status.CANCEL_STATUS;
				}
			}
			finally {
				if (deletionThresholdMet) {
					// The inferencer is reset on a separate thread so this job does not wait for
					// it.
					SFDCStatus.info("Detected excessive deletions: reset inferencer");
					new Thread( () -> { AuraWorkspace.get().resetTern(); }).start();
				}
			}
			if (doing_a_rebuild) {
				// Clearing the flag before firing keeps the finally block from firing the done
				// event a second time; that block fires it only when an exception or cancel ended
				// the run earlier.
				doing_a_rebuild = false;
				workspace.fireDoneRebuilding();
			}
			SubMonitor step2 = mon.newChild(50);
			step2.subTask("Parsing JavaScript...");
			parser.processJavascript(step2);
		}
		finally {
			// Parse errors are gathered across all batches and logged together, even when the run
			// is cancelled or fails.
			if (!collector.errors.isEmpty()) {
				StatusManager.getManager().handle(collector.getErrors(),
						StatusManager.LOG);
			}
			if (doing_a_rebuild)
				workspace.fireDoneRebuilding();
		}
		return Status.OK_STATUS;
	}

	// Removes linked folders that are dangling or backed by an nio location
	private void clearLinks(IProgressMonitor monitor) {
		IWorkspace workspace = ResourcesPlugin.getWorkspace();
		try {
			// Runs as one workspace operation with AVOID_UPDATE, so resource change notifications
			// are deferred until the walk ends.
			workspace.run(amon -> workspace.getRoot().accept(resource -> {
				if (amon.isCanceled()) {
					throw new OperationCanceledException();
				}
				if (resource.getType() == IResource.FOLDER && resource.isLinked()) {
					URI raw = resource.getRawLocationURI();
					// A link with no raw location is removed only when its path contains ".link";
					// returning true still visits its children.
					if (raw == null && resource.getFullPath().toString().contains(".link")) {
						resource.delete(true, amon);
						SFDCStatus.info("UN-Linked " + resource.getFullPath().toString());
						return true;
					}
					if (raw != null && "nio".equals(raw.getScheme())) {
						resource.delete(true, amon);
						SFDCStatus.info("UN-Linked " + resource.getFullPath().toString());
					}
				}
				return true;
			}), workspace.getRoot(),
					IWorkspace.AVOID_UPDATE, monitor);
		}
		catch (CoreException e) {}
	}

	boolean isRebuilding() {
		// True while a rebuild is requested but has not started yet, or while the running job is
		// still in its rebuild phase.
		return do_a_rebuild || (getState() == Job.RUNNING && doing_a_rebuild);
	}

	private List<Delta> getBatch() {
		List<Delta> batch = new ArrayList<>(1000);
		for (int i = 0; i < 1000 && !workDeque.isEmpty();i++) {
			Delta d = workDeque.pop();
			batch.add(d);
		}
		return batch;
	}

	/**
	 * Counts only full batches; a partial batch left over is not included.
	 */
	private int getRemainingBatches() {
		return workDeque.size() / 1000;
	}

	public void enqueueDelta(List<Delta> collect) {
		if (collect.isEmpty() || stopped || !AuraPreferences.isIndexerEnabled())
			return;
		// Because each removal is pushed to the front, removals in one list end up in reverse
		// order among themselves.
		collect.forEach(d -> { // removals go on the front of the queue
			if (d.removed) {
				workDeque.addFirst(d);
			}
			else {
				workDeque.addLast(d);

			}
		});
		scheduleParser();
	}

	public void scheduleParser() {
		try {
			// The schedule step runs on the UI thread. When the explorer view is open, scheduling
			// goes through that view's progress service; otherwise the job is scheduled directly.
			Runnable run = () -> {
				workspace.waitForUI(true);
				IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
				if (window != null) {
					IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow()
							.getActivePage();
					IViewReference[] viewReferences = page.getViewReferences();
					IViewReference r = Arrays.stream(viewReferences)
							.filter(i -> "mega.lightning.explorer".equals(i.getId()))
							.findFirst().orElse(null);
					if (r != null) {
						IWorkbenchSiteProgressService ps = r.getView(true).getViewSite()
								.getService(
										IWorkbenchSiteProgressService.class);
						ps.schedule(this);
					}
					else {
						this.schedule();
					}
				}
				else {
					this.schedule();
				}
			};
			if (PlatformUI.getWorkbench().getDisplay().getThread() == Thread.currentThread()) {
				run.run();
			}
			else {
				PlatformUI.getWorkbench().getDisplay().asyncExec(run);
			}
		}
		catch (Exception e) {
			this.schedule();
		}
	}


	public void terminateAndStop() {
		stopped = true;
		cancel();
		joinUninterruptibly();
	}

	public void rebuildAndResume(List<Delta> rebuildDelta) {
		if (!AuraPreferences.isIndexerEnabled())
			return;
		// Listeners are told about the rebuild before the job is scheduled, so isRebuilding is
		// already true when they react.
		workspace.fireRebuilding();
		stopped = false;
		do_a_rebuild = true;
		this.rebuild_delta = rebuildDelta;
		scheduleParser();
	}

	public void joinUninterruptibly() {
		boolean intrp = false;
		// Retries join until it returns normally, then restores the thread's interrupt flag if an
		// interrupt was swallowed.
		for (;;) {
			try {
				join();
				break;
			}
			catch (InterruptedException e) {
				intrp = true;
			}
		}
		if (intrp)
			Thread.currentThread().interrupt();
	}

	List<Delta> getInitialDelta(IProgressMonitor monitor) {
		try {
			SubMonitor mon = SubMonitor.convert(monitor);
			mon.beginTask("", 100);
			mon.subTask("Gathering resources...");
			// The collector is built in initial mode, so files in projects without the Lightning
			// nature are left out rather than queued as removals.
			ResourceCollector v = new ResourceCollector(workspace, true);
			ResourcesPlugin.getWorkspace().getRoot().accept(v,
					 IResource.NONE);
			return v.getDelta();
		}
		catch (CoreException e) {
			// The checked CoreException is wrapped so that run aborts and its finally blocks log
			// errors and end the rebuild.
			throw new RuntimeException(e);
		}
	}


}
