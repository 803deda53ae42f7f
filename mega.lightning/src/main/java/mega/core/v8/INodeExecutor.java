package mega.core.v8;

import com.eclipsesource.v8.NodeJS;

import java.util.function.Function;

import mega.core.ICompletionImageProvider;

/**
 * Runs code in the one embedded Node. Node (V8) may only be used from the thread that created it,
 * so every use goes through {@link #invokeNodeSync(Function)}.
 */
public interface INodeExecutor {

	/**
	 * Adds a provider of the icons shown next to Tern completions.
	 */
	void addImageProvider(ICompletionImageProvider provider);

	/**
	 * Runs fn on the Node thread and waits for its result. Called from the Node thread itself, fn
	 * runs at once.
	 */
	Object invokeNodeSync(Function<NodeJS, Object> fn);

	/**
	 * Makes the public method javaName of object callable from JavaScript as the global function
	 * jsName.
	 */
	void registerJavaMethod(Object object, String javaName, String jsName, Class<?>[] params);
}
