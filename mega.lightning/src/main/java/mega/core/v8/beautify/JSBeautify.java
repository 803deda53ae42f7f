/*
 * Formats HTML, JavaScript and CSS text through js-beautify's html, js and css functions in the
 * embedded Node. The module is required once, when the shared instance is first made, and each
 * call runs on the Node thread.
 */
package mega.core.v8.beautify;

import com.eclipsesource.v8.V8Array;
import com.eclipsesource.v8.V8Object;

import java.io.File;

import mega.core.JSCore;
import mega.core.v8.INodeExecutor;

/**
 * js-beautify (from npm) in the embedded Node: formats markup, JavaScript and CSS with its
 * default options.
 */
public class JSBeautify {
	private static JSBeautify instance;

	private final INodeExecutor executor;
	private final V8Object module;

	public static synchronized JSBeautify get() {
		if (instance == null) {
			// getExecutor waits for Node to start, so the first call may block, and it throws when
			// the engine is unavailable.
			instance = new JSBeautify(JSCore.instance().getExecutor());
		}
		return instance;
	}

	private JSBeautify(INodeExecutor executor) {
		this.executor = executor;
		this.module = (V8Object) executor.invokeNodeSync(node -> node.require(
				new File(node.getRuntime().getString("megaJsHome"), "node_modules/js-beautify")));
	}

	public String beautify_html(String source) {
		return beautify("html", source);
	}

	public String beautify_js(String source) {
		return beautify("js", source);
	}

	public String beautify_css(String source) {
		return beautify("css", source);
	}

	private String beautify(final String function, final String source) {
		return (String) executor.invokeNodeSync(node -> {
			final V8Array args = new V8Array(node.getRuntime()).push(source);
			try {
				return module.executeStringFunction(function, args);
			} finally {
				// Releases the V8 array even when formatting throws.
				args.release();
			}
		});
	}
}
