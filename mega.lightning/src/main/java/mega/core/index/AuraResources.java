/*
 * Prepares Lightning support from the Aura framework: a background job gathers framework
 * JavaScript from jar roots and feeds it in batches to the Tern server, the core project gets
 * resource filters and the Lightning nature, and jars matching the version in core's pom are
 * linked as folders. The workspace field and the one job instance are shared by these paths;
 * linkAura and setupAuraProjects batch their changes in a workspace runnable locked on the root.
 */
package mega.core.index;

import com.google.common.base.Stopwatch;
import com.google.common.collect.Lists;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import mega.core.JSCore;
import mega.core.errorhandling.SFDCStatus;
import mega.core.js.AuraServer;
import mega.core.model.JSFile;
import mega.core.tern.FileSpec;
import mega.core.tern.FileUtil;
import mega.lightning.LightningNature;
import mega.nio.fs.URIUtil;
import mega.ui.util.XMLUtils;

import org.eclipse.core.resources.FileInfoMatcherDescription;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceFilterDescription;
import org.eclipse.core.resources.IResourceVisitor;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.IWorkspaceRunnable;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.resources.WorkspaceJob;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.core.runtime.jobs.Job;
import org.w3c.dom.Document;

/**
 * Schedule Aura analysis
 */
public class AuraResources {
	/**
	 * A single job instance, so repeated scheduling reuses it rather than queueing separate
	 * analyses.
	 */
	private Job analyzeAuraFrameworkJars;
	private AuraWorkspace workspace;

	public AuraResources(AuraWorkspace workspace) {
		this.workspace = workspace;
		this.analyzeAuraFrameworkJars = new AuraJob("Initialize Lightning JavaScript Support") {
			@Override
			protected IStatus run(IProgressMonitor progress) {
				analyzeAuraFramwork(progress);
				return Status.OK_STATUS;
			}
		};
	}

	public void scheduleAnalyzeAuraJarsJob() {
		analyzeAuraFrameworkJars.schedule();
	}

	/**
	 * Progress starts at four units; the later setWorkRemaining rescales what is left to one unit
	 * per batch, so earlier steps only set how far the bar has moved.
	 */
	public void analyzeAuraFramwork(IProgressMonitor monitor) {
		Stopwatch s = Stopwatch.createStarted();
		SubMonitor mon = SubMonitor.convert(monitor, 4);

		mon.subTask("Locating Lightning system components from jars...");

		List<IFolder> auraFiles = AuraWorkspace.get().getAuraFrameworkRootFiles();
		List<IFile> files = new ArrayList<>();

		// Roots whose names contain -test, -sources or -resources are skipped; a root that fails
		// to visit is logged and any files its visitor already collected are still kept.
		auraFiles
				.stream()
				.filter(f -> {
					return !f.getName().contains("-test") &&
							!f.getName().contains("-sources") &&
							!f.getName().contains("-resources");
				})
				.forEach(f -> {
					ResourceFileVisitor v = new ResourceFileVisitor(this);
					try {
						f.accept(v);
					} catch (CoreException e1) {
						SFDCStatus.log(e1);
					}

					files.addAll(v.getFiles());
				});

		Map<String, Object> lib = new HashMap<>();
		Map<String, Object> jsToLib = new HashMap<>();
		Map<String, Object> jsToCmp = new HashMap<>();

		// The three maps are filled only in debug mode; otherwise they reach queryInit empty.
		if (JSCore.instance().isDebuging()) {
			mon.worked(1);
			mon.subTask("Locating libraries...");

			AuraWorkspace.get().getAllLibraries().forEach(e -> {
				IFile file = (IFile) e.getAdapter(IFile.class);
				if (file != null) {
					String path = file.getFullPath().makeRelative().toString();
					if (filterBlacklisted(file)) {
						// A library is mapped by full name to its path only if its own file is not
						// blacklisted, yet its JS files are still checked one by one.
						lib.put(e.getFullname(), path);
					}

					List<JSFile> jSfiles = e.getJSfiles();
					jSfiles
							.forEach(f -> {
								IFile afile = (IFile) f.getAdapter(IFile.class);
								if (afile != null && filterBlacklisted(afile)) {
									String fn = afile
											.getFullPath()
											.makeRelative()
											.toString();

									String libName = file
											.getFullPath()
											.makeRelative()
											.toString();
									jsToLib.put(fn, libName);
								}
							});
				}
			});

			mon.worked(1);
			mon.subTask("Locating components...");

			AuraWorkspace.get().getAllComponents().forEach(e -> {
				IFile file = (IFile) e.getAdapter(IFile.class);
				if (file != null) {
					List<JSFile> jSfiles = e.getJSfiles();
					jSfiles
							.forEach(f -> {
								IFile afile = (IFile) f.getAdapter(IFile.class);
								if (afile != null && filterBlacklisted(afile)) {
									String fn = afile
											.getFullPath()
											.makeRelative()
											.toString();

									String cmpName = file
											.getFullPath()
											.makeRelative()
											.toString();
									jsToCmp.put(fn, cmpName);
								}
							});
				}
			});

			mon.worked(1);
		} else {
			mon.worked(2);
		}

		mon.subTask("Processing...");

		// The last argument tells the server whether any framework JavaScript was found at all.
		AuraServer.get().queryInit(lib, jsToLib, jsToCmp, files.isEmpty() ? false : true);

		mon.subTask("Analyzing...");

		List<IFile> filtered = null;
		if (!debug_avoidAuraAnalysis()) {
			filtered = files
					.stream()
					.filter(AuraResources::filterBlacklisted)
					.collect(Collectors.toList());
		} else {
			filtered = new ArrayList<>();
		}

		// Files go to Tern in groups of 100, one progress unit each; for example 250 files become
		// batches of 100, 100 and 50.
		List<List<IFile>> partition = Lists.partition(filtered, 100);

		mon.setWorkRemaining(partition.size());

		for (int i = 0; i < partition.size(); i++) {
			List<IFile> part = partition.get(i);
			List<FileSpec> spec = FileUtil.getFiles(part);
			JSCore.instance().getTernServer().addFiles(spec);
			mon.worked(1);

			// Cancellation is checked only after a batch is added, so batches already sent stay
			// loaded and the finishing timing message is not logged.
			if (mon.isCanceled()) {
				SFDCStatus.info("Canceled: Analyze Lightning System JavaScript Support");
				return;
			}
		}

		SFDCStatus.info(
				new StringBuilder()
						.append("Analyzed Lightning System JavaScript Support in ")
						.append(s)
						.toString());
	}

	private boolean debug_avoidAuraAnalysis() {
		return false;
	}

	/**
	 * Returns false, that is excludes, only for a scrollerLib/bootstrap.js path or a file whose
	 * path ends in ExportSymbolsHelper.js; every other file passes.
	 */
	private static boolean filterBlacklisted(IFile file) {
		String path = file.getFullPath().toString();
		if (path.endsWith("/scrollerLib/bootstrap.js") || path.endsWith("ExportSymbolsHelper.js")) {
			return false;
		}

		return true;
	}

	/**
	 * Of the 100 progress units, only the 50 given to the workspace runnable are used.
	 */
	public void setupAuraProjects(IProgressMonitor monitor) {
		SubMonitor mon = SubMonitor.convert(monitor, 100);

		mon.subTask("Set up resource filters on Project 'core'");

		IProject core = ResourcesPlugin
				.getWorkspace()
				.getRoot()
				.getProject("core");

		// One-element arrays let the flags be set inside the loop and read later in the anonymous
		// runnable, which can capture only effectively final locals.
		final boolean[] hasTarget = new boolean[1];
		final boolean[] hastmpcache = new boolean[1];
		final List<IResourceFilterDescription> toDelete = new ArrayList<>();
		final List<IProject> addNatures = Lists.newArrayList();

		boolean cleanOld = false;

		if (core.isAccessible()) {
			try {
				IResourceFilterDescription[] filters = core.getFilters();
				if (filters != null) {
					for (IResourceFilterDescription f : filters) {
						// A substring test of the argument's text is used, so any filter mentioning
						// "target" or "tmp-cache" counts; a compound filter's arguments do not.
						String o = String.valueOf(f
								.getFileInfoMatcherDescription()
								.getArguments());

						// Finding an existing filter for a name means none is created for it
						// below, so running this method again adds no duplicates.
						if (o.contains("target")) {
							hasTarget[0] = true;
							if (cleanOld) {
								toDelete.add(f);
							}
						}

						if (o.contains("tmp-cache")) {
							hastmpcache[0] = true;
							if (cleanOld) {
								toDelete.add(f);
							}
						}
					}
				}
			} catch (CoreException e) {
				SFDCStatus.log(SFDCStatus.newError("Error retrieving filters ", e));
			}
		}

		IProject[] prjs = ResourcesPlugin
				.getWorkspace()
				.getRoot()
				.getProjects();

		Arrays
				.stream(prjs)
				.forEach(p -> {
					// Projects that already have the nature are reconfigured right away, outside
					// the batched runnable; those without it are queued only if named core or
					// related to the core project.
					if (p.isAccessible()) {
						if (!workspace.hasLightningNature(p)) {
							if ("core".equals(p.getName()) ||
									workspace.relatedToSFDCCore(p)) {
								addNatures.add(p);
							}
						} else {
							LightningNature.configureProject(p);
						}
					}
				});

		// The workspace is modified only if a filter is missing or some project needs the nature.
		if (!hasTarget[0] || !hastmpcache[0] || !addNatures.isEmpty()) {
			try {
				ResourcesPlugin
						.getWorkspace()
						.run(new IWorkspaceRunnable() {

							@Override
							public void run(IProgressMonitor monitor) throws CoreException {
								if (core.isAccessible()) {
									if (!hasTarget[0]) {
										// FOLDERS with INHERITABLE hides every folder named target
										// at any depth under core, not only at its top level.
										core
												.createFilter(
														IResourceFilterDescription.FOLDERS | IResourceFilterDescription.INHERITABLE,
														new FileInfoMatcherDescription(
																"org.eclipse.ui.ide.multiFilter",
																"1.0-name-matches-false-false-target"),
														IResource.BACKGROUND_REFRESH,
														null);

										SFDCStatus.info("Created resource filter for target for project: core");
									}

									if (!hastmpcache[0]) {
										core
												.createFilter(
														IResourceFilterDescription.FOLDERS | IResourceFilterDescription.INHERITABLE,
														new FileInfoMatcherDescription(
																"org.eclipse.ui.ide.multiFilter",
																"1.0-name-matches-false-false-tmp-cache"),
														IResource.BACKGROUND_REFRESH,
														null);

										SFDCStatus.info("Created resource filter for tmp-cache for project: core");
									}
								}

								for (IProject prj : addNatures) {
									workspace.addLightningNature(false, prj);
								}
							}
						},
								ResourcesPlugin.getWorkspace().getRoot(),
								IWorkspace.AVOID_UPDATE,
								mon.newChild(50));
			} catch (CoreException e) {
				SFDCStatus.log(SFDCStatus.newError("Error setting up projects", e));
			}
		}
	}

	/**
	 * Acts only when the file sits directly in the root of a project named core, compared ignoring
	 * case; any other file returns at once.
	 */
	public void linkAura(IFile pom, IProgressMonitor monitor) {
		if (pom.getParent() == null ||
				pom.getProject() == null ||
				!pom.getParent().equals(pom.getProject())) {
			return;
		}

		if (!"core".equalsIgnoreCase(pom.getProject().getName())) {
			return;
		}

		if (!pom.isAccessible()) {
			SFDCStatus.info("':core' project is not available. Please add '<module>:core</module>' to your list of partial build modules. If using para, set 'ide-search-all-files: true' and run 'para refresh'");
			return;
		}

		// A pom that is out of sync with disk gets a refresh job scheduled and this call returns
		// without linking.
		if (!pom.isSynchronized(IResource.DEPTH_ZERO)) {
			triggerSyncPom(pom);
			return;
		}

		monitor.subTask("Refreshing Aura jars and virtual resources");

		try {
			String s = FileUtil.getText(pom);
			Document dom = XMLUtils.getDOM(s);

			// The version is read from the aura.version property of the pom and decides which jars
			// are linked and which old links are removed.
			String version = XMLUtils.getXPathString(dom, "//project/properties/aura.version/text()");

			IWorkspace workspace = ResourcesPlugin.getWorkspace();
			List<IFolder> created = new ArrayList<>();

			workspace
					.run(new IWorkspaceRunnable() {
						@Override
						public void run(IProgressMonitor mon) throws CoreException {
							workspace
									.getRoot()
									.accept(new IResourceVisitor() {
										@Override
										public boolean visit(IResource resource) throws CoreException {
											// Throwing here stops the traversal; the exception is
											// caught below and dropped without a message.
											if (mon.isCanceled()) {
												throw new OperationCanceledException();
											}

											if (resource.getType() == IResource.FILE) {
												// For version 1.2, a file x-1.2.jar inside a folder
												// named 1.2 gets a sibling linked folder
												// x-1.2.jar.link.
												if (version.equals(resource.getParent().getName())) {
													IFile f = (IFile) resource;
													if (f.getFullPath().toString().endsWith(version + ".jar")) {
														Path path = new Path(
																f.getFullPath()
																		.lastSegment()
																		.toString() +
																		".link");

														IFolder d = f
																.getParent()
																.getFolder(path);

														URI rawLocationURI = d.getRawLocationURI();
														// A folder left without a raw location is deleted so
														// that it is recreated as a fresh link below.
														if (rawLocationURI == null) {
															d.delete(true, mon);
														}

														if (!d.exists()) {
															URIUtil.PURI p = URIUtil
																	.parse(f.getLocationURI().toString());

															// The link target is the jar's own location with its
															// URI scheme replaced by nio.
															URI u = p
																	.setScheme("nio")
																	.toURI();

															d.createLink(u, IResource.NONE, mon);
															// Marking the link derived flags it as generated
															// content rather than project source.
															d.setDerived(true, mon);

															SFDCStatus.info(
																	"Linked " +
																			d.getFullPath().toString() +
																			" -> " +
																			u.toString());
															created.add(d);
														}
													}
												}
											} else if (resource.getType() == IResource.FOLDER &&
													resource.isLinked()) {
												URI raw = resource.getRawLocationURI();
												if (raw == null &&
														resource.getFullPath().toString().contains(".link")) {
													resource.delete(true, mon);
													SFDCStatus.info(
															"UN-Linked " +
																	resource.getFullPath().toString());
												}

												// Any nio link whose path does not end with the
												// current version's .jar.link is removed, so links
												// left from an earlier version disappear once the
												// version changes.
												if (raw != null) {
													if ("nio".equals(raw.getScheme()) &&
															!resource
																	.getFullPath()
																	.toString()
																	.endsWith(version + ".jar.link")) {
														resource.delete(true, mon);
														SFDCStatus.info(
																"UN-Linked " +
																		resource.getFullPath().toString());
													}
												}
											}

											return true;
										}
									});
						}
					},
							workspace.getRoot(),
							IWorkspace.AVOID_UPDATE,
							monitor);
		} catch (OperationCanceledException e) {
			// Silent
		} catch (CoreException e) {
			// Workspace failures other than cancellation are rethrown unchecked.
			throw new RuntimeException(e);
		}
	}

	private void triggerSyncPom(final IFile pom) {
		// Refreshes only the pom itself, DEPTH_ZERO, under a rule on the workspace root so the
		// refresh does not overlap other workspace changes.
		WorkspaceJob j = new WorkspaceJob("Refresh pom") {
			@Override
			public IStatus runInWorkspace(IProgressMonitor monitor) throws CoreException {
				pom.refreshLocal(IResource.DEPTH_ZERO, monitor);
				return Status.OK_STATUS;
			}
		};

		j.setRule(ResourcesPlugin.getWorkspace().getRoot());
		j.schedule();
	}

}
