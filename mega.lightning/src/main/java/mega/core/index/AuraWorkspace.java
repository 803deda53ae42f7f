/*
 * Keeps an index of Aura/Lightning elements, JS files and CSS files from workspace projects in an
 * embedded database accessed through jodd-db, and answers lookups against it. The single instance
 * becomes available through get() only after both setWorkspace and setWorkbench have run and init
 * has created the schema. init then schedules a job that registers a resource-change listener and
 * a save participant and passes file deltas to a ParserWorker. On start the index either replays
 * deltas saved since the last session or rebuilds fully. A full rebuild happens when the schema
 * scripts changed or the previous session did not reach shutdown(). The class also adds and
 * removes the lightning project nature, remembering in a state file which projects a user set
 * explicitly.
 */
package mega.core.index;

import com.google.common.base.Charsets;
import com.google.common.base.Joiner;
import com.google.common.base.Objects;
import com.google.common.base.Splitter;
import com.google.common.base.Stopwatch;
import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;
import com.google.common.base.Throwables;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.hash.Hashing;
import com.google.common.io.ByteStreams;
import com.google.common.io.CharStreams;
import com.google.common.util.concurrent.UncheckedTimeoutException;
import com.google.common.util.concurrent.Uninterruptibles;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Function;

import jodd.db.DbManager;
import jodd.db.DbQuery;
import jodd.db.DbSession;
import jodd.db.DbSqlException;
import jodd.db.oom.DbOomManager;
import jodd.db.oom.DbOomQuery;
import jodd.db.oom.naming.ColumnNamingStrategy;
import jodd.db.oom.naming.TableNamingStrategy;
import jodd.db.oom.sqlgen.DbSqlBuilder;
import jodd.db.type.SqlTypeManager;

import mega.Activator;
import mega.AuraPreferences;
import mega.core.JSCore;
import mega.core.errorhandling.SFDCStatus;
import mega.core.js.AuraServer;
import mega.core.model.AuraAttribute;
import mega.core.model.AuraElement;
import mega.core.model.AuraMethod;
import mega.core.model.AuraModelEvent;
import mega.core.model.CSSFile;
import mega.core.model.Dependency;
import mega.core.model.EventHandler;
import mega.core.model.EventRegistration;
import mega.core.model.Extends;
import mega.core.model.IAuraModelElement;
import mega.core.model.IAuraModelListener;
import mega.core.model.Implements;
import mega.core.model.JSFile;
import mega.core.model.JSMethod;
import mega.core.model.JSRefs;
import mega.core.model.References;
import mega.core.model.Type;
import mega.core.model.UsesLibrary;
import mega.force.integration.ForceIDE;
import mega.ui.util.XMLUtils;

import net.htmlparser.jericho.Config;
import net.htmlparser.jericho.LoggerProvider;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.IResourceProxy;
import org.eclipse.core.resources.ISaveContext;
import org.eclipse.core.resources.ISaveParticipant;
import org.eclipse.core.resources.ISavedState;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.resources.WorkspaceJob;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.core.runtime.jobs.ISchedulingRule;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.e4.ui.workbench.IWorkbench;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.util.Policy;
import org.eclipse.ui.PlatformUI;
import org.osgi.service.prefs.BackingStoreException;
import org.w3c.dom.Document;

/**
 * The C for MVC -- backed by jodd-db for database operations.
 *
 */
@SuppressWarnings({ "rawtypes", "unused" })
public class AuraWorkspace implements IAuraModelElement {
    // Resource-change listener instance, registered with the workspace for POST_CHANGE events once
    // the indexing job in activate has started.
    private RCL rcl = new RCL();
    // Completed by ready() once init has finished; until then every get() call blocks.
    private static CompletableFuture<AuraWorkspace> INSTANCE = new CompletableFuture<AuraWorkspace>();
    
	// Blocks without reacting to interrupts until the instance is ready; an ExecutionException
	// from the future is rethrown wrapped in a RuntimeException.
	public static AuraWorkspace get() {
        try {
            return Uninterruptibles.getUninterruptibly(INSTANCE);
        } catch (ExecutionException e) {
            throw new RuntimeException(e);
        }
    }
	
    // Waits only one millisecond for the instance: if it was never initialised, the
    // TimeoutException path returns without touching the database.
    public static void shutdown() {
        try {
            Uninterruptibles.getUninterruptibly(INSTANCE, 1, TimeUnit.MILLISECONDS);
            DbSession sess = new DbSession();
            try {
                // The flag is written before SHUTDOWN COMPACT closes the database; init reads it
                // on the next start to choose incremental replay over a full scan.
                DbQuery safe = new DbQuery(sess, "UPDATE PROPERTIES SET VALUE='true' WHERE NAME='safeshutdown'");
                safe.executeUpdate();
                DbQuery q = new DbQuery(sess, "SHUTDOWN COMPACT");
                q.executeUpdate();
            } finally {
                sess.closeSession();
            }
        } catch (ExecutionException e) {
            throw new RuntimeException(e);
        } catch (TimeoutException e) {
            // not a big deal, nothing to shutdown
            return;
        }
    }

    // Both setters are synchronized, so ready() sees a consistent pair and init runs when the
    // second of the two values arrives.
    public synchronized void setWorkspace(IWorkspace workspace) {
        this.workspace = workspace;
        ready();
    }

    public synchronized void setWorkbench(IWorkbench workbench) {
        this.workbench = workbench;
        ready();
    }

    // init runs before INSTANCE is completed, so callers of get() never receive an instance whose
    // database and worker are not set up.
    private void ready() {
        if (workbench != null && workspace != null) {
            init();
            INSTANCE.complete(this);
        }
    }

    // Cache from a project to its outermost enclosing workspace project, filled lazily by
    // getRelatedSFDCCoreProject and kept for the life of the class.
    private static ConcurrentMap<IProject, Optional<IProject>> relations = new ConcurrentHashMap<>();

    private void init() {
        Config.LoggerProvider = LoggerProvider.DISABLED;
        // Both checks are evaluated before createDB opens the database. shouldReloadSchema also
        // stores the new schema version as a side effect.
        boolean shouldReloadSchema = shouldReloadSchema();
        boolean isFirstLoad = isFirstLoad();
        createDB(shouldReloadSchema);
        DbSession sess = new DbSession();
        boolean safeshutdown = false;
        try {
            // A missing row or an SQLException leaves safeshutdown false, which init treats as an
            // unclean previous session.
            DbQuery q = new DbQuery(sess, "SELECT VALUE FROM PROPERTIES WHERE NAME='safeshutdown'");
            ResultSet results = q.execute();
            if (results.first()) {
                safeshutdown = Boolean.parseBoolean(results.getString(1));
            }
        } catch (SQLException ignored) {}
        try {
            // Reset to false at once, so a session that ends without shutdown() leaves false
            // behind and forces a full scan next time.
            DbQuery q = new DbQuery(sess, "UPDATE PROPERTIES SET VALUE='false' WHERE NAME='safeshutdown'");
            q.executeUpdate();
        } finally {
            sess.closeSession();
        }
        // resources and worker are created only here, so any method that uses them needs init to
        // have run first.
        resources = new AuraResources(this);
        worker = new ParserWorker(this, resources);
        final boolean safe = safeshutdown;
        AuraJob j = new AuraJob("Starting Lightning Tools") {
            
            @Override
            protected IStatus run(IProgressMonitor monitor) {
				ForceIDE.executeIfApplicable(() -> {
					AuraServer.get().enableFiltering(true);
					return null;
				});
                // Forces a full scan when the schema changed or the last session did not shut down
                // cleanly. Example: reload=false and safe=true give false, so saved deltas are
                // replayed. isFirstLoad decides whether to wait for the project watcher.
                activate(shouldReloadSchema || !safe, isFirstLoad);
                return Status.OK_STATUS;
            }
        };
        j.schedule();
    }

    // The first load is when the plugin state folder is missing or holds no entry whose name
    // contains "db". For example, a folder holding only project.data counts as a first load.
    private boolean isFirstLoad() {
        File file = Activator.getDefault().getStateLocation().toFile();
        if (file.exists()) {
            for (File f : file.listFiles()) {
                if (f.getName().contains("db")) {
                    return false;
                }
            }
            return true;
        }
        return true;
    }

    // Looks through every job known to the job manager for one named "SFDC Project Watcher" that
    // is currently running.
    private boolean isImportRunning() {
        for (Job job : Job.getJobManager().find(null)) {
            if ("SFDC Project Watcher".equals(job.getName()) && job.getState() == Job.RUNNING) {
                return  true;
            }
        }
        return false;
    }
    
    // Memoised for three seconds, so the 250 ms polling in activate queries the job manager at
    // most once per window; a result may therefore be up to three seconds stale.
    private Supplier<Boolean> importRunning = Suppliers.memoizeWithExpiration(this::isImportRunning, 3, TimeUnit.SECONDS);

    // The participant only asks for a delta on save. That is what lets addSaveParticipant hand
    // back an ISavedState with the changes made since this save on the next start.
    private ISaveParticipant createSaveParticipant() {
        return new ISaveParticipant() {

            @Override
            public void saving(ISaveContext context) throws CoreException {
                // Without needDelta the next session would get no saved resource deltas to replay.
                context.needDelta();
            }

            @Override
            public void rollback(ISaveContext context) {}

            @Override
            public void prepareToSave(ISaveContext context) throws CoreException {}

            @Override
            public void doneSaving(ISaveContext context) {}
        };
    }

    // Skips folders named bin, target, tmp-cache or filemetadata; returning false stops a visitor
    // from descending into them. Files and other resource types always continue.
    protected boolean shouldContinue(IResourceProxy r) {
        if (r.getType() == IResource.FOLDER) {
            if (r.getName().equals("bin") || r.getName().equals("target") || r.getName().equals("tmp-cache") || r.getName().equals("filemetadata")) {
                return false;
            }
            return true;
        } else {
            return true;
        }
    }

    // Same folder filter as the proxy overload, for delta visitors such as the one in
    // getResources.
    protected boolean shouldContinue(IResource r) {
        if (r.getType() == IResource.FOLDER) {
            if (r.getName().equals("bin") || r.getName().equals("target") || r.getName().equals("tmp-cache") || r.getName().equals("filemetadata")) {
                return false;
            }
            return true;
        } else {
            return true;
        }
    }

    // Loads one entity of the given registered class by its id column.
    public <T> T findById(Class<T> clazz, long id) {
        return find(DbEntitySql.findById(clazz, id));
    }
    
    // Chooses the table by suffix: any path ending in "js" is looked up by the path column of
    // JSFile, ".css" by example on CSSFile, and everything else by example on AuraElement.
    public IAuraModelElement findElementByPath(String path) {
    	if (path.endsWith("js")) {
    		return find(DbEntitySql.findByColumn(JSFile.class, "path", new Path(path)));
    	} else if (path.endsWith(".css")) {
    		return find(DbEntitySql.find(new CSSFile().setPath(new Path(path))));
    	}else {
    		return find(DbEntitySql.find(new AuraElement().setPath(new Path(path))));
    	}
    }

    // Query by example: only the fields set on the template become WHERE conditions, here the
    // controller value.
    public IAuraModelElement findElementByController(String controller) {
        return find(DbEntitySql.find(new AuraElement().setController(controller)));
    }
    public IAuraModelElement findElementByModel(String model) {
        return find(DbEntitySql.find(new AuraElement().setModel(model)));
    }

    // The namespace may be a project-specific alias, so it is resolved through NameUtil for that
    // project before the lookup.
    public AuraElement findElementByFullName(IProject project, String ns, String name) {
        String realNS = NameUtil.aliasToNamespace(project, ns);
        return find(DbEntitySql.find(new AuraElement().setName(name).setNamespace(realNS)));
    }

    // The full name is split into namespace and name by NameUtil, and the namespace part is
    // alias-resolved as in the overload above.
    public AuraElement findElementByFullName(IProject project, String fullName) {
        String resolvedNS = NameUtil.aliasToNamespace(project, NameUtil.splitNamespace(fullName));
        String resolvedName = NameUtil.splitName(fullName);
        return find(DbEntitySql.find(new AuraElement().setName(resolvedName).setNamespace(resolvedNS)));
    }

    // Unlike findElementByFullName, the namespace is used as given, with no alias resolution.
    public AuraElement findRaw(String ns, String name) {
        return find(DbEntitySql.find(new AuraElement().setName(name).setNamespace(ns)));
    }
    
    // Same match as findRaw but returns every row, for when more than one element shares the
    // namespace and name.
    public List<AuraElement> findRawList(String ns, String name) {
        return query(DbEntitySql.find(new AuraElement().setName(name).setNamespace(ns)));
    }
    
    // Created in createDB; withSession and every query helper depend on createDB having run first.
    private SessionManager man;

    // Returns a closeable session handle; callers use try-with-resources so the session is
    // released after each query.
    public SessionManager.S withSession() {
        return man.open();
    }

    // Configures jodd's global singletons: the connection provider, the session provider, and
    // naming strategies with no camel-case splitting, prefix or suffix. Table and column names
    // therefore follow class and field names as is, which the raw SQL below relies on.
    private void createDB(boolean destroy) {
        try {
            H2Conn p = new H2Conn();
            p.init();

            man = new SessionManager();
            DbManager dbManager = DbManager.getInstance();
            dbManager.setConnectionProvider(p);
            dbManager.setSessionProvider(man);

            // start adapting oom to use this
            DbOomManager m = DbOomManager.getInstance();
            TableNamingStrategy tns = new TableNamingStrategy();
            tns.setSplitCamelCase(false);
            tns.setSuffix(null);
            tns.setPrefix(null);

            m.setTableNames(tns);

            ColumnNamingStrategy cns = new ColumnNamingStrategy();
            cns.setSplitCamelCase(false);

            m.setColumnNames(cns);

            // Every entity must be registered before any OOM query maps rows to it.
            List<Class<?>> daos = Lists.newArrayList(AuraElement.class, References.class, Extends.class, Implements.class, AuraMethod.class, AuraAttribute.class, EventHandler.class, EventRegistration.class, UsesLibrary.class, JSFile.class, JSMethod.class, CSSFile.class, Dependency.class, JSRefs.class);
            daos.forEach(d -> m.registerEntity(d));

            // Custom SQL types convert paths, element and JS references, and the model enums to
            // and from column values.
            SqlTypeManager.register(IPath.class, PathSqlType.class);
            SqlTypeManager.register(AuraElement.class, AuraElementSqlType.class);
            SqlTypeManager.register(JSFile.class, JSFileSqlType.class);
            SqlTypeManager.register(JSMethod.class, JSMethodSqlType.class);
            SqlTypeManager.register(Type.class, EnumSqlType.class);
            SqlTypeManager.register(mega.core.model.EventType.class, EnumSqlType.class);
            SqlTypeManager.register(mega.core.model.AccessType.class, EnumSqlType.class);
            createSchemas(destroy);

        } catch (Exception e) {
            // Any failure is rethrown unchecked, so init stops and ready() does not complete
            // INSTANCE.
            throw Throwables.propagate(e);
        }
    }

    private void destroySchemas() {
        try (SessionManager.S s = withSession()) {
            // Removes every table and all indexed data; createSchemas then rebuilds them from the
            // bundled scripts.
            DbQuery q = new DbQuery("DROP ALL OBJECTS");
            q.executeUpdate();
        }
    }

    // With destroy, drops everything, runs schema.sql, then seeds system.sql and, where ForceIDE
    // applies, salesforceAura.sql. Without destroy, only schema.sql runs and existing rows stay.
    private void createSchemas(boolean destroy) {
        boolean needsInsert = destroy;
        if (destroy) {
            destroySchemas();
        }

        // creates tables in the embedded db if necessary!
        try (InputStream input = Activator.getDefault().getBundle().getEntry("/db/schema.sql").openStream()) {

            // The whole script is read as UTF-8 and executed as a single update statement.
            String s = CharStreams.toString(new InputStreamReader(input, Charsets.UTF_8));

            DbSession sess = new DbSession();
            try {
                DbQuery q = new DbQuery(sess, s);
                q.executeUpdate();
            } finally {
                sess.closeSession();
            }
        } catch (IOException | DbSqlException e) {
            throw Throwables.propagate(e);
        }

        // Seed data is inserted only after a drop, so rows are not inserted again into tables that
        // were kept.
        if (needsInsert) {
            try (InputStream input = Activator.getDefault().getBundle().getEntry("/db/system.sql").openStream()) {

                String s = CharStreams.toString(new InputStreamReader(input, Charsets.UTF_8));

                DbSession sess = new DbSession();
                try {

                    DbQuery q = new DbQuery(sess, s);
                    q.executeUpdate();
                } finally {
                    sess.closeSession();
                }
            } catch (IOException | DbSqlException e) {
                throw Throwables.propagate(e);
            }
            
			ForceIDE.executeIfApplicable(() -> {
				try (InputStream input = Activator.getDefault().getBundle().getEntry("/db/salesforceAura.sql")
						.openStream()) {

					String s = CharStreams.toString(new InputStreamReader(input, Charsets.UTF_8));

					DbSession sess = new DbSession();
					try {

						DbQuery q = new DbQuery(sess, s);
						q.executeUpdate();
					} finally {
						sess.closeSession();
					}
				} catch (IOException | DbSqlException e) {
					throw Throwables.propagate(e);
				}
				return null;
			});
        }
    }

    // Query by example on the type field; the other getElements and getAll* methods differ only in
    // which template fields they set.
    public List<AuraElement> getElements(Type type) {
        return query(DbEntitySql.find(new AuraElement().setType(type)));
    }


    public List<AuraElement> getElements(Type type, String namespace) {
        return query(DbEntitySql.find(new AuraElement().setType(type).setNamespace(namespace)));
    }

    public List<AuraElement> getElementsByNamespace(String namespace) {
        return query(DbEntitySql.find(new AuraElement().setNamespace(namespace)));
    }
    public long countElementsByNamespace(String namespace) {
        // Counts matching rows without loading entities.
        return count(DbEntitySql.count(new AuraElement().setNamespace(namespace)));
    }

    public List<AuraElement> getAllElements() {
        return query(DbEntitySql.from(AuraElement.class));
    }

    public List<AuraElement> getAllComponents() {
        return query(DbEntitySql.find(new AuraElement().setType(Type.COMPONENT)));
    }

    public List<AuraElement> getAllEvents() {
        return query(DbEntitySql.find(new AuraElement().setType(Type.EVENT)));
    }

    public List<AuraElement> getAllInterfaces() {
        return query(DbEntitySql.find(new AuraElement().setType(Type.INTERFACE)));
    }

    public List<AuraElement> getAllApps() {
        return query(DbEntitySql.find(new AuraElement().setType(Type.APP)));
    }

    public List<AuraElement> getAllLibraries() {
        return query(DbEntitySql.find(new AuraElement().setType(Type.LIBRARY)));
    }
    
    public List<String> getAllNamespaces() {
        // Plain delegate to getNamespaces.
        return getNamespaces();
    }
    
    public List<String> getNamespaces() {
        try (SessionManager.S s = withSession()) {
            // Only elements with a non-null path are included, giving namespaces backed by
            // workspace files, sorted ascending with duplicates removed.
            DbOomQuery query = DbOomQuery.query(DbSqlBuilder.sql("select distinct $C{a.namespace} from $T{AuraElement a} where $C{a.path} is not null order by $C{a.namespace} asc"));
            return query.list(String.class);
        }
    }
    public Map<String, String> getNamespaceToProjectMap() {
        Map<String, String> retVal = Maps.newHashMap();
        try (SessionManager.S s = withSession()) {
            // Derives the project as the first segment of the stored path after its leading slash,
            // e.g. "proj" from "/proj/src/...". If one namespace appears under several projects,
            // put keeps the row that comes last in project order.
            DbOomQuery query = DbOomQuery.query(DbSqlBuilder.sql("select distinct namespace, substring(right(path,length(path)-1), 0, locate('/',right(path,length(path)-1),1)-1) as project from auraelement where path is not null order by project"));
            ResultSet results = query.execute();

            while (results.next()) {
                retVal.put(results.getString(1), results.getString(2));
            }
        } catch (SQLException e) {
            // Throwables.propagate always throws, so an SQL error leaves this method as an
            // unchecked exception rather than returning a partial map.
            Throwables.propagate(e);
        }
        return retVal;
    }
    public Map<String, String> getNamespaceToDirectoryMap() {
        Map<String, String> retVal = Maps.newHashMap();
        try (SessionManager.S s = withSession()) {
            // Derives a leading portion of each path through nested LOCATE calls. As in the map
            // above, a repeated namespace keeps its last row.
            DbOomQuery query = DbOomQuery.query(DbSqlBuilder.sql("select distinct namespace, substring(path, 0, locate('/', path, locate('/', path, -2) - length(path) - 2)) as project from auraelement where path is not null order by project"));
            ResultSet results = query.execute();

            while (results.next()) {
                retVal.put(results.getString(1), results.getString(2));
            }
        } catch (SQLException e) {
            Throwables.propagate(e);
        }
        return retVal;
    }
   
	


    public List<JSFile> getAllJSFiles(boolean dirty) {
        // Filters JS files by their dirty flag, so passing false returns only the non-dirty ones.
        return query(DbEntitySql.find(new JSFile().setDirty(dirty)));
    }



    // Each helper opens a session for exactly one query and closes it afterwards; list maps rows
    // to the registered entity classes.
    private <T> List<T> query(String sql) {
        try (SessionManager.S s = withSession()) {
            DbOomQuery query = DbOomQuery.query(sql);
            return query.list();
        }
    }

    private <T> List<T> query(DbSqlBuilder sql) {
        try (SessionManager.S s = withSession()) {
            DbOomQuery query = DbOomQuery.query(sql);
            return query.list();
        }
    }

    private long count(DbSqlBuilder sql) {
        try (SessionManager.S s = withSession()) {
            DbOomQuery query = DbOomQuery.query(sql);
            // executeCount returns the single count value of a COUNT query.
            return query.executeCount();
        }
    }


    // find returns one mapped entity for queries expected to match at most one row.
    private <T> T find(String sql) {
        try (SessionManager.S s = withSession()) {
            DbOomQuery query = DbOomQuery.query(sql);
            return query.find();
        }
    }


    private <T> T find(DbSqlBuilder sql) {
        try (SessionManager.S s = withSession()) {
            DbOomQuery query = DbOomQuery.query(sql);
            return query.find();
        }
    }

    private IWorkspace workspace;
    private IWorkbench workbench;
    private AuraResources resources;
    private ParserWorker worker;
    // Copy-on-write, so iteration sees a snapshot while listeners are added or removed
    // concurrently.
    private List<IAuraModelListener> listeners = Lists.newCopyOnWriteArrayList();

    // One unit of work for the ParserWorker: a file and whether its index entries should be
    // removed rather than (re)parsed.
    static class Delta {
        IFile file;
        boolean removed;

        public Delta(IFile file, boolean removed) {
            super();
            this.file = file;
            this.removed = removed;
        }

        @Override
        public String toString() {
            return file.toString();
        }

    }

    // Converts each post-change delta into Delta entries and queues them on the worker; events
    // without a delta are ignored.
    private class RCL implements IResourceChangeListener {
        @Override
        public void resourceChanged(IResourceChangeEvent event) {
            IResourceDelta delta = event.getDelta();
            if (delta != null) {
                List<Delta> resources = getResources(delta);
                worker.enqueueDelta(resources);
            }
        }
    }

    // Walks a resource delta and builds the list of files the worker must index or remove. Project
    // eligibility is cached per call, so the nature lookup runs once per project per delta.
    protected List<Delta> getResources(IResourceDelta rd) {
        ConcurrentMap<IProject, Boolean> cache = new ConcurrentHashMap<IProject, Boolean>();
        // A project is eligible only when the indexer preference is on and the project has the
        // lightning nature.
        Function<IProject, Boolean> loader = project -> {
            if (AuraPreferences.isIndexerEnabled() && hasLightningNature(project)) {
                return true;
            }
            return false;
        };
        List<Delta> deltas = Lists.newArrayList();
        try {
            rd.accept(delta -> {
                if (delta.getResource().getType() == IResource.FILE) {
                    IProject p = delta.getResource().getProject();
                    IPath name = delta.getFullPath();
                    String ext = name.getFileExtension();
                    // A non-null Type means the extension is an Aura source type.
                    Type t = Type.findType(ext);
                    if (t != null) {
                        boolean support = cache.computeIfAbsent(p, loader);
                        // removed is true when the file was deleted or its project is not
                        // eligible. Example: a changed .cmp in a project without the nature is
                        // queued as removed, so stale entries are dropped.
                        deltas.add(new Delta((IFile) delta.getResource(), !support || ((delta.getKind() == IResourceDelta.REMOVED))));
                    } else if ("js".equalsIgnoreCase(ext)) {
                        boolean support = cache.computeIfAbsent(p, loader);
                        deltas.add(new Delta((IFile) delta.getResource(), !support || ((delta.getKind() == IResourceDelta.REMOVED))));
                    } else if ("css".equalsIgnoreCase(ext)) {
                        boolean support = cache.computeIfAbsent(p, loader);
                        deltas.add(new Delta((IFile) delta.getResource(), !support || ((delta.getKind() == IResourceDelta.REMOVED))));
                    } else if ("pom.xml".equalsIgnoreCase(name.lastSegment())) {
                        boolean support = cache.computeIfAbsent(p, loader);
                        deltas.add(new Delta((IFile) delta.getResource(), !support || ((delta.getKind() == IResourceDelta.REMOVED))));
                    } else if ("jar".equalsIgnoreCase(ext)) {
                        IFile jarFile = (IFile) delta.getResource();
                        IContainer parent = jarFile.getParent();
                        String pname = new StringBuilder("-").append(parent.getName()).toString();
                        String fname = jarFile.getFullPath().removeFileExtension().lastSegment();
                        // Matches jars whose base name starts with "aura" (any case) and ends with
                        // "-" plus the parent folder name, e.g. "aura-impl-1.0" inside folder
                        // "1.0".
                        if (fname.toLowerCase().startsWith("aura") && fname.endsWith(pname)) {
                            boolean support = cache.computeIfAbsent(p, loader);
                            // Queues the core project's pom.xml instead of the jar itself, while
                            // eligibility is still judged by the jar's own project.
                            deltas.add(new Delta(ResourcesPlugin.getWorkspace().getRoot().getProject("core").getFile("pom.xml"), !support || ((delta.getKind() == IResourceDelta.REMOVED))));
                        }
                    }
                } else if (delta.getFlags() == IResourceDelta.TYPE || (delta.getFlags() & IResourceDelta.DESCRIPTION) != 0) {
                    // A changed type, or a project description whose nature was toggled: every
                    // file below is indexed again, or removed when the project lost the nature.
                    ResourceCollector v = new ResourceCollector(this, false);
                    // Runs a ResourceCollector over the whole subtree and adds every Delta it
                    // gathered.
                    delta.getResource().accept(v, IResource.NONE);
                    deltas.addAll(v.getDelta());

                }

                // Returning false keeps the visitor out of the excluded build and cache folders.
                return shouldContinue(delta.getResource());
            });
            return deltas;

        } catch (CoreException e) {
            throw new RuntimeException(e);
        }
    }

    // Compares the hash of the bundled scripts with the version stored in the instance-scope
    // preference node "database.schema". On a mismatch, including the first run when none is
    // stored, it saves the new hash and returns true.
    private boolean shouldReloadSchema() {
        String current = getCurrentIndexVersion();
        if (current == null) {
            return true;
        }
        IEclipsePreferences node = InstanceScope.INSTANCE.getNode("database.schema");
        String v = node.get("version", null);
        if (!Objects.equal(v, current)) {
            node.put("version", current);
            try {
                node.flush();
            } catch (BackingStoreException e) {
                // A failed flush is only logged; the method still returns true, and since the new
                // hash was not persisted the next start reloads again.
                SFDCStatus.log("Error saving schema version", e);
            }
            return true;
        }
        return false;
    }

    // Waits for a workbench with an active window, then schedules the job that hooks into
    // workspace changes and starts the worker.
    private void activate(boolean forceFullIndexScan, boolean waitForProjectWatcher) {
    	waitForUI(true);
        AuraJob activate = new AuraJob("Indexing Aura Components") {

            @Override
            protected IStatus run(IProgressMonitor monitor) {
                boolean rclAdded = false;
                // Only on a first load: it waits up to 40 × 250 ms = 10 s for the project watcher
                // job to appear, then until it stops running.
                if (waitForProjectWatcher) {
                	try {
                		// give the project watcher up to 10 seconds to start, then wait for it to finish
                		int time = 0;
                		while (!importRunning.get() && time < 40) {
                			Uninterruptibles.sleepUninterruptibly(250, TimeUnit.MILLISECONDS);
                			time++;
                		}
                		while (importRunning.get()) {
                			Uninterruptibles.sleepUninterruptibly(250, TimeUnit.MILLISECONDS);
                		}                	}catch (Exception ignored) {}
                }
                Stopwatch w = Stopwatch.createStarted();
                IWorkspace ws = getWorkspace();
                try {
                    // Returns the state saved by this plugin's participant in the previous
                    // session, or null when there is none.
                    ISavedState ss = ws.addSaveParticipant("mega.lightning", createSaveParticipant());
                    ws.addResourceChangeListener(rcl, IResourceChangeEvent.POST_CHANGE);

                    rclAdded = true;
                    // Incremental path: processResourceChangeEvents replays the deltas since the
                    // last save synchronously into one list, which is handed to the worker in a
                    // single call.
                    if (ss != null && !forceFullIndexScan) {
                        List<Delta> deltas = new ArrayList<Delta>();
                        ss.processResourceChangeEvents(event -> {
                            IResourceDelta delta = event.getDelta();
                            if (delta != null) {
                                List<Delta> resources = getResources(delta);
                                deltas.addAll(resources);
                            }
                        });
                        worker.rebuildAndResume(deltas);
                    } else {
                        // Passing null starts the worker without a delta list, the same call
                        // rebuild() makes after dropping the schema.
                        worker.rebuildAndResume(null);
                    }
                } catch (Exception e) {
                    // On any failure the index is dropped and rebuilt through requestRebuild, then
                    // the error is rethrown so the job ends with it.
                    SFDCStatus.log("WE HIT AN ERROR, TRYING A FULL REBUILD", e);
                    requestRebuild();
                    throw Throwables.propagate(e);
                } finally {
                    // Makes sure the listener is registered even when addSaveParticipant threw
                    // before the registration line.
                    if (!rclAdded) {
                        ws.addResourceChangeListener(rcl, IResourceChangeEvent.POST_CHANGE);
                    }
                }
                w.stop();


                // When a workspace project named "build" exists, it is refreshed to full depth in
                // a separate job holding the workspace root rule.
                if (ResourcesPlugin.getWorkspace().getRoot().getProject("build").exists()) {
                    WorkspaceJob j = new WorkspaceJob("Refresh build project") {

                        @Override
                        public IStatus runInWorkspace(IProgressMonitor monitor) throws CoreException {
                            ResourcesPlugin.getWorkspace().getRoot().getProject("build").refreshLocal(IResource.DEPTH_INFINITE, monitor);
                            return Status.OK_STATUS;
                        }

                    };
                    j.setRule(ResourcesPlugin.getWorkspace().getRoot());
                    j.schedule();
                }




                return Status.OK_STATUS;
            }
        };
        activate.schedule();

    }

    // Retries once per second until ResourcesPlugin hands out the workspace instead of throwing
    // IllegalStateException.
    protected IWorkspace getWorkspace() {
        // can this ever return null despite docs saying it can throw and exception?
        while (true) {
            try {
                return ResourcesPlugin.getWorkspace();
            } catch (IllegalStateException e) {
                Uninterruptibles.sleepUninterruptibly(1, TimeUnit.SECONDS);
            }
        }
    }
    // While true, fire drops events so a rebuild does not emit one event per indexed element.
    private AtomicBoolean rebuilding = new AtomicBoolean(false);

    // START_REBUILDING is fired before the flag is set, so that event itself still goes out.
    void fireRebuilding() {
        fire(new AuraModelEvent(this, AuraModelEvent.EventType.START_REBUILDING));
        rebuilding.set(true);
    }

    void fireDoneRebuilding() {
        // getAndSet clears the flag before firing, so END_REBUILDING passes the check in fire and
        // is sent only when a rebuild was marked as started.
        boolean wasRebuilding = rebuilding.getAndSet(false);
        if (wasRebuilding) {
            fire(new AuraModelEvent(this, AuraModelEvent.EventType.END_REBUILDING));
        }
    }

    @Override
    public boolean addListener(IAuraModelListener listener) {
        // A listener already present is not added twice, and false is returned.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
            return true;
        }
        return false;
    }

    // Events are recorded on the current session through addEvent rather than sent to listeners
    // directly, and are dropped while rebuilding.
    public void fire(AuraModelEvent event) {
        if (!rebuilding.get()) {
            try (SessionManager.S s = withSession()) {
                s.addEvent(event);
            }
        }
    }

    List<IAuraModelListener> getListeners() {
        return listeners;
    }

    @Override
    public void removeListener(IAuraModelListener listener) {
        listeners.remove(listener);

    }

    @Override
    public Object getAdapter(Class adapter) {
        return null;
    }

    // Wraps the checked CoreException from rebuild in a RuntimeException.
    public void requestRebuild() {
        try {
            rebuild();
        } catch (CoreException e) {
            throw new RuntimeException(e);
        }
    }
    // Stops the worker and recreates the schema with seed data, without resuming indexing.
    public synchronized void disableIndexer() {
    	worker.terminateAndStop();
    	createSchemas(true);
    }

    // The worker is stopped first so nothing writes while the tables are dropped. JSCore is reset,
    // and a timeout there means its server never ran. The worker is then resumed without a delta
    // list.
    private synchronized void rebuild() throws CoreException {
        worker.terminateAndStop();
        createSchemas(true);
		try {
			JSCore.instance().reset();
		} catch (UncheckedTimeoutException ignored) {
			// nothing, server was never running
		}

        worker.rebuildAndResume(null);
    }

    private String getCurrentIndexVersion() {
        try (InputStream schema = Activator.getDefault().getBundle().getEntry("/db/schema.sql").openStream();
                InputStream system = Activator.getDefault().getBundle().getEntry("/db/system.sql").openStream()) {
            byte[] a = ByteStreams.toByteArray(schema);
            byte[] b = ByteStreams.toByteArray(system);

            // The version is the hex SHA-1 of schema.sql followed by system.sql, so a change to
            // either script forces a schema reload on the next start.
            return Hashing.sha1().newHasher(a.length + b.length).putBytes(a).putBytes(b).hash().toString();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    // Reads the aura.version property from /core/pom.xml and walks
    // /build/repository/org/auraframework. For each jar whose parent folder equals that version,
    // it collects the sibling folder named after the jar plus ".link", if that folder exists.
    public List<IFolder> getAuraFrameworkRootFiles() {
        List<IFolder> folders = new ArrayList<IFolder>();
        try {
            IWorkspace workspace = ResourcesPlugin.getWorkspace();
            IFile pom = workspace.getRoot().getFile(new Path("/core/pom.xml"));
            if (pom.exists()) {
                String s = new String(Files.readAllBytes(Paths.get(pom.getLocationURI())));
                Document dom = XMLUtils.getDOM(s);
                String version = XMLUtils.getXPathString(dom, "//project/properties/aura.version/text()");
                workspace.getRoot().getFolder(new Path("/build/repository/org/auraframework")).accept(resource -> {
                    if (resource.getType() == IResource.FILE && version.equals(resource.getParent().getName())) {
                        IFile f = (IFile) resource;
                        if ("jar".equals(f.getFileExtension())) {
                            // For example, ".../1.0/aura-1.0.jar" leads to the folder
                            // ".../1.0/aura-1.0.jar.link".
                            IPath path = new Path(new StringBuilder(f.getFullPath().lastSegment().toString()).append(".link").toString());
                            IFolder d = f.getParent().getFolder(path);
                            if (d.exists()) {
                                folders.add(d);
                            }
                        }
                    }
                    return true;
                });


            }
        } catch (CoreException | IOException e) {
            throw new RuntimeException(e);
        }


        return folders;
    }
    public boolean isRebuilding() {
        // Delegates to the worker's own rebuilding state, unlike the event-suppression flag above.
        return worker.isRebuilding();
    }

    public boolean relatedToSFDCCore(IProject project) {
        return getRelatedSFDCCoreProject(project).isPresent();
    }

    // Walks up the project's file-system location and collects every workspace project whose
    // location is a strict ancestor. The last one found is the outermost: a project at /ws/core/ui
    // yields the project at /ws/core if no higher project exists. Returns empty when none encloses
    // it, and caches the result per project.
    public Optional<IProject> getRelatedSFDCCoreProject(IProject project){
        return relations.computeIfAbsent(project, (aproject) -> {
            List<IProject> parents = Lists.newArrayList();
            IPath parent = new Path(aproject.getLocationURI().getPath());
            while (parent.segmentCount() > 0) {
                parent = parent.removeLastSegments(1);
                IContainer container = ResourcesPlugin.getWorkspace().getRoot().getContainerForLocation(parent);
                if (container != null && container instanceof IProject) {
                    parents.add((IProject) container);
                }
            }
            return Optional.ofNullable(Iterables.getLast(parents, null));
        });
    }

    // Explicit calls always apply. A non-explicit call skips any project whose stored flag is
    // "true", so a user's explicit choice is never overridden automatically. The flag is recorded
    // for every updated project, and the nature is only added where missing.
    public void addLightningNature(boolean explicit, IProject... prjs) {
        List<Object[]> entries = new ArrayList<>();
        Map<String, String> pmap = getExplicitSetMap();
        for (IProject p : prjs) {
            try {
                String exp = pmap.get(p.getName());
                boolean canUpdate = explicit || !Boolean.parseBoolean(exp);
                if (canUpdate) {
                    pmap.put(p.getName(), Boolean.toString(explicit));
                    IProjectDescription d = p.getDescription();
                    List<String> natures = new ArrayList<>(Arrays.asList(d.getNatureIds()));
                    if (!natures.contains("mega.lightning.lightningNature")) {
                        natures.add("mega.lightning.lightningNature");
                        d.setNatureIds(natures.stream().toArray(i -> new String[i]));
                        // Each entry is {explicit, project, edited description}, consumed
                        // positionally by setDescription.
                        entries.add(new Object[] {explicit, p, d});
                    }
                }
            } catch (CoreException e) {
                Policy.getStatusHandler().show(e.getStatus(), "Error enabling nature");
            }
        }
        // All descriptions are applied first, then the updated flag map is written to
        // project.data.
        setDescription(entries);
        setExplicitSetMap(pmap);
    }

    // The stored text has the form "name=true;other=false"; blank text gives an empty map. The
    // parsed map is copied into a HashMap so callers can put into it.
    private Map<String, String> getExplicitSetMap() {
        String prjNatures = loadExplicit();
        if (prjNatures.trim().length() == 0) {
            return new HashMap<String, String>();
        } else {
            Map<String, String> pmap = Splitter.on(";").withKeyValueSeparator('=').split(prjNatures);
            pmap = Maps.newHashMap(pmap);
            return pmap;
        }
    }

    private void setExplicitSetMap(Map<String, String> map) {
        String prjNatures = Joiner.on(';').withKeyValueSeparator("=").join(map);
        saveExplicit(prjNatures);
    }

    // Any read error, including a missing file, yields "", which getExplicitSetMap turns into an
    // empty map.
    private String loadExplicit() {
        IPath path = Activator.getDefault().getStateLocation().append("project.data");
        try {
            return com.google.common.io.Files.toString(path.toFile(), Charsets.UTF_8);
        } catch (Exception e) {
            return "";
        }
    }

    private void saveExplicit(String natures) {
        IPath path = Activator.getDefault().getStateLocation().append("project.data");
        try {
            // Overwrites the whole file with the joined map.
            com.google.common.io.Files.write(natures, path.toFile(), Charsets.UTF_8);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    // Closed or missing projects report no nature; a failure reading the description is shown to
    // the user and also counts as no nature.
    public boolean hasLightningNature(IProject p) {
        if (!p.isAccessible()) {
            return false;
        }
        try {
            return Arrays.asList(p.getDescription().getNatureIds()).contains("mega.lightning.lightningNature");
        } catch (CoreException e) {
            Policy.getStatusHandler().show(e.getStatus(), new StringBuilder("Error retrieving nature: ").append(p.getName()).toString());
            return false;
        }
    }

    // Uses the same explicit-flag rule as addLightningNature, but queues a description update for
    // every allowed project, even when the nature was already absent.
    public void removeLightningNature(boolean explicit, IProject... prjs) {
        Map<String, String> pmap = getExplicitSetMap();
        List<Object[]> entries = new ArrayList<>();
        for (IProject p : prjs) {
            try {
                String exp = pmap.get(p.getName());
                boolean canUpdate = explicit || !Boolean.parseBoolean(exp);
                if (canUpdate) {
                    pmap.put(p.getName(), Boolean.toString(explicit));
                    IProjectDescription d = p.getDescription();
                    List<String> natures = new ArrayList<>(Arrays.asList(d.getNatureIds()));
                    natures.remove("mega.lightning.lightningNature");
                    d.setNatureIds(natures.stream().toArray(i -> new String[i]));
                    entries.add(new Object[] {explicit, p, d});
                }

            } catch (CoreException e) {
                Policy.getStatusHandler().show(e.getStatus(), "Error enabling nature");

            }
        }
        setDescription(entries);
        setExplicitSetMap(pmap);

    }

    // Applies all descriptions in one workspace operation under the root rule with AVOID_UPDATE,
    // so change notifications are batched. A failure on one project is shown, and the remaining
    // projects still update.
    private void setDescription(List<Object[]> entries) {
        IRunnableWithProgress r = m -> {
            ISchedulingRule rule = ResourcesPlugin.getWorkspace().getRoot();
            try {
                ResourcesPlugin.getWorkspace().run(mon -> {
                    SubMonitor sub = SubMonitor.convert(mon, "Updating projects", entries.size());
                    for (Object[] entry : entries) {
                        IProject prj = (IProject) entry[1];
                        try {
                            prj.setDescription((IProjectDescription) entry[2], sub.newChild(1));
                        } catch (CoreException e2) {
                            Policy.getStatusHandler().show(e2.getStatus(), new StringBuilder("Error enabling nature for ").append(prj.getName()).toString());
                        }
                    }

                } , rule, IWorkspace.AVOID_UPDATE, m);
            } catch (CoreException e1) {
                SFDCStatus.log(SFDCStatus.newError("Couldn't set natures on projects", e1));
            }

        };
        waitForUI(true);
        try {
            // On the UI thread the work runs under a busy cursor; on any other thread it runs
            // directly with a null monitor.
            if (PlatformUI.getWorkbench().getDisplay().getThread() == Thread.currentThread()) {
                PlatformUI.getWorkbench().getProgressService().busyCursorWhile(r);
            } else {
                r.run(null);
            }
        } catch (InvocationTargetException | InterruptedException e) {
            Policy.getStatusHandler().show(SFDCStatus.newError("Error", e), "Error enabling nature");
        }
    }

    // Loops once per second until the workbench is running and, if requested, has an active
    // window; that window is checked on the UI thread through syncExec. An IllegalStateException,
    // raised deliberately or by PlatformUI before the workbench exists, triggers a retry.
    public void waitForUI(boolean includeActiveWindow) {
        while (true) {
            try {
                if (PlatformUI.getWorkbench() != null && PlatformUI.isWorkbenchRunning()) {
                    if (includeActiveWindow) {
                        final boolean[] active = new boolean[1];
                        PlatformUI.getWorkbench().getDisplay().syncExec(() -> {
                            active[0] = PlatformUI.getWorkbench().getActiveWorkbenchWindow() != null;
                        });
                        if (!active[0]) {
                            throw new IllegalStateException();
                        }
                    }
                    return;
                }
            } catch (IllegalStateException e) {
                Uninterruptibles.sleepUninterruptibly(1, TimeUnit.SECONDS);
            }
        }
    }

	public Collection<? extends String> getAliases(IProject project) {
		return Activator.getDefault().getNamespaceResolver().getAliases(project);
	}

	// Cancels all jobs in the Aura job family and waits for them before resetting JSCore, so no
	// job uses it during the reset. An interrupt restores the thread's flag, and the reset still
	// proceeds.
	public void resetTern() {
		Job.getJobManager().cancel(AuraJob.AURA_FAMILY);
		try {
			Job.getJobManager().join(AuraJob.AURA_FAMILY, null);
		} catch (OperationCanceledException | InterruptedException e) {
			if (e instanceof InterruptedException) {
				Thread.currentThread().interrupt();
			}
		}
		JSCore.instance().reset();
		updateAuraFiles();
	}

	// Schedules the job that analyses Aura jars again.
	public void updateAuraFiles() {
		resources.scheduleAnalyzeAuraJarsJob();

	}




}
