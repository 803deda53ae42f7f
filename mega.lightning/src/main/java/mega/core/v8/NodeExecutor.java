package mega.core.v8;

import com.eclipsesource.v8.NodeJS;
import com.google.common.base.Throwables;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.Function;

import mega.core.ICompletionImageProvider;

/**
 * {@link INodeExecutor} on J2V8: one daemon thread creates Node and runs everything given to it.
 */
public class NodeExecutor implements INodeExecutor {

	private final List<ICompletionImageProvider> imageProviders = new CopyOnWriteArrayList<>();
	private final ExecutorService thread;
	private volatile Thread nodeThread;
	private NodeJS node;

	public NodeExecutor() {
		thread = Executors.newSingleThreadExecutor(r -> {
			Thread t = new Thread(r, "Node");
			t.setDaemon(true);
			nodeThread = t;
			return t;
		});
	}

	/**
	 * Creates Node on its thread and publishes jsHome (the plug-in's js folder, which holds
	 * node_modules) to the scripts as global.megaJsHome. Throws when J2V8 cannot load (no native
	 * build for this machine).
	 */
	public void start(final File jsHome) {
		invokeNodeSync(n -> {
			node = NodeJS.createNodeJS();
			node.getRuntime().add("megaJsHome", jsHome.getAbsolutePath());
			return null;
		});
	}

	/**
	 * Releases Node and ends its thread.
	 */
	public void stop() {
		try {
			invokeNodeSync(n -> {
				if (n != null) {
					n.release();
				}
				return null;
			});
		} finally {
			thread.shutdown();
		}
	}

	@Override
	public void addImageProvider(ICompletionImageProvider provider) {
		imageProviders.add(provider);
	}

	public List<ICompletionImageProvider> getImageProviders() {
		return imageProviders;
	}

	@Override
	public Object invokeNodeSync(Function<NodeJS, Object> fn) {
		if (Thread.currentThread() == nodeThread) {
			return fn.apply(node);
		}
		final Future<Object> result = thread.submit(() -> fn.apply(node));
		try {
			return result.get();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new RuntimeException(e);
		} catch (ExecutionException e) {
			Throwables.throwIfUnchecked(e.getCause());
			throw new RuntimeException(e.getCause());
		}
	}

	@Override
	public void registerJavaMethod(Object object, String javaName, String jsName, Class<?>[] params) {
		invokeNodeSync(n -> {
			n.getRuntime().registerJavaMethod(object, javaName, jsName, params);
			return null;
		});
	}
}
