package mega.core;

import com.google.common.util.concurrent.UncheckedTimeoutException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import mega.core.tern.TernServer;
import mega.core.v8.INodeExecutor;
import mega.core.v8.NodeExecutor;
import mega.core.v8.extension.INodeContribution;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.ILog;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;

/**
 * The JavaScript engine: one Node (J2V8) running Tern and the contributions of the extension
 * point {@link #EXTENSION_POINT}. Node starts in the background when the engine is first asked
 * for; the getters wait for it.
 */
public class JSCore {
	public static final String EXTENSION_POINT = "mega.nodeContribution";
	private static final long START_TIMEOUT_SECONDS = 120;
	private static JSCore instance;

	private final CountDownLatch started = new CountDownLatch(1);
	private final Map<String, INodeContribution> contributions = new LinkedHashMap<>();
	private final NodeExecutor executor = new NodeExecutor();
	private TernServer ternServer;
	private volatile String failure;

	public static synchronized JSCore instance() {
		if (instance == null) {
			instance = new JSCore();
			instance.start();
		}
		return instance;
	}

	private void start() {
		new Thread(() -> {
			try {
				executor.start(jsHome());
				ternServer = new TernServer(executor);
				for (IConfigurationElement e : Platform.getExtensionRegistry().getConfigurationElementsFor(EXTENSION_POINT)) {
					try {
						final INodeContribution c = (INodeContribution) e.createExecutableExtension("class");
						executor.invokeNodeSync(n -> {
							c.init(executor);
							return null;
						});
						contributions.put(e.getAttribute("id"), c);
					} catch (CoreException | RuntimeException ex) {
						log(IStatus.ERROR, "Node contribution " + e.getAttribute("id") + " failed to start", ex);
					}
				}
			} catch (Throwable t) {
				// No J2V8 build for this machine (e.g. Arm): everything but JavaScript still runs.
				failure = "The JavaScript engine is not available on " + System.getProperty("os.arch")
						+ " (J2V8 has no build for it): JavaScript parsing, completion and formatting are off. " + t;
				log(IStatus.WARNING, failure, t);
			} finally {
				started.countDown();
			}
		}, "Starting Node").start();
	}

	/**
	 * Waits until Node runs; throws UncheckedTimeoutException if it never started.
	 */
	private void awaitStarted() {
		try {
			if (!started.await(START_TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
				throw new UncheckedTimeoutException("The JavaScript engine did not start");
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new UncheckedTimeoutException(e);
		}
		if (failure != null) {
			throw new UncheckedTimeoutException(failure);
		}
	}

	/**
	 * Starts Tern afresh: it forgets every file it was given.
	 */
	public void reset() {
		awaitStarted();
		ternServer.reset();
	}

	/**
	 * True when the tracing option mega.lightning/debug/js is on.
	 */
	public boolean isDebuging() {
		return "true".equalsIgnoreCase(Platform.getDebugOption("mega.lightning/debug/js"));
	}

	public TernServer getTernServer() {
		awaitStarted();
		return ternServer;
	}

	public INodeExecutor getExecutor() {
		awaitStarted();
		return executor;
	}

	public List<ICompletionImageProvider> getImageProviders() {
		awaitStarted();
		return executor.getImageProviders();
	}

	/**
	 * The contribution registered with this id, or null.
	 */
	public <T extends INodeContribution> T getContribution(String id, Class<T> clazz) {
		awaitStarted();
		return clazz.cast(contributions.get(id));
	}

	/**
	 * The plug-in's js folder (scripts and node_modules) as a folder on disk: inside the unpacked
	 * bundle, or copied once out of the bundle jar into the state location.
	 */
	private static File jsHome() throws IOException {
		final Bundle bundle = FrameworkUtil.getBundle(JSCore.class);
		final File root = FileLocator.getBundleFile(bundle);
		if (root.isDirectory()) {
			return new File(root, "js");
		}
		final File out = Platform.getStateLocation(bundle).append("js-" + bundle.getVersion()).toFile();
		final File done = new File(out, ".complete");
		if (!done.exists()) {
			try (ZipFile zip = new ZipFile(root)) {
				for (Enumeration<? extends ZipEntry> en = zip.entries(); en.hasMoreElements();) {
					final ZipEntry entry = en.nextElement();
					if (entry.getName().startsWith("js/") && !entry.isDirectory()) {
						final File f = new File(out, entry.getName().substring(3));
						f.getParentFile().mkdirs();
						try (InputStream in = zip.getInputStream(entry)) {
							Files.copy(in, f.toPath(), StandardCopyOption.REPLACE_EXISTING);
						}
					}
				}
			}
			done.createNewFile();
		}
		return out;
	}

	private static void log(int severity, String message, Throwable t) {
		final Bundle bundle = FrameworkUtil.getBundle(JSCore.class);
		ILog log = Platform.getLog(bundle);
		log.log(new Status(severity, bundle.getSymbolicName(), message, t));
	}
}
