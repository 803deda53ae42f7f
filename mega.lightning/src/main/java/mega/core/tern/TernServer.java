package mega.core.tern;

import com.eclipsesource.v8.V8;
import com.eclipsesource.v8.V8Array;
import com.eclipsesource.v8.V8Object;
import com.eclipsesource.v8.utils.MemoryManager;
import com.eclipsesource.v8.utils.V8ObjectUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mega.core.JSCore;
import mega.core.v8.INodeExecutor;

/**
 * Tern (from npm) running in the embedded Node with the aura Tern plug-in (js/tern/aura.js). Files
 * are named by their workspace-relative path ("proj/src/aura/c/hello/helloController.js").
 */
public class TernServer {

	private final INodeExecutor executor;
	private final V8Object module;

	public static TernServer get() {
		return JSCore.instance().getTernServer();
	}

	public TernServer(INodeExecutor executor) {
		this.executor = executor;
		this.module = (V8Object) executor.invokeNodeSync(node -> {
			final V8Object home = node.getRuntime();
			final V8Object m = node.require(new File(home.getString("megaJsHome"), "tern/server.js"));
			m.executeVoidFunction("create", null);
			return m;
		});
	}

	/**
	 * Sends a Tern request ({query: {...}, files: [...]}) and returns Tern's answer.
	 */
	@SuppressWarnings("unchecked")
	public Map<String, Object> request(Map<String, ?> doc) {
		return (Map<String, Object>) executor.invokeNodeSync(node -> {
			final V8 v8 = node.getRuntime();
			final MemoryManager mem = new MemoryManager(v8);
			try {
				final V8Array args = new V8Array(v8).push(V8ObjectUtils.toV8Object(v8, doc));
				final Object ret = module.executeFunction("request", args);
				return ret instanceof V8Object ? V8ObjectUtils.toMap((V8Object) ret) : new HashMap<String, Object>();
			} finally {
				mem.release();
			}
		});
	}

	/**
	 * Gives Tern the current text of the files.
	 */
	public void addFiles(List<FileSpec> files) {
		final List<Object> specs = new ArrayList<>();
		for (FileSpec f : files) {
			final Map<String, Object> spec = new HashMap<>();
			spec.put("name", f.name);
			spec.put("text", f.text);
			specs.add(spec);
		}
		call("addFiles", specs);
	}

	/**
	 * Makes Tern forget the files (workspace paths, with or without the leading slash).
	 */
	public void removeFiles(List<String> names) {
		call("removeFiles", new ArrayList<Object>(names));
	}

	/**
	 * Replaces the server by a new one that knows no files.
	 */
	public void reset() {
		executor.invokeNodeSync(node -> {
			module.executeVoidFunction("create", null);
			return null;
		});
	}

	private void call(final String function, final List<Object> list) {
		executor.invokeNodeSync(node -> {
			final V8 v8 = node.getRuntime();
			final MemoryManager mem = new MemoryManager(v8);
			try {
				module.executeVoidFunction(function, new V8Array(v8).push(V8ObjectUtils.toV8Array(v8, list)));
				return null;
			} finally {
				mem.release();
			}
		});
	}
}
