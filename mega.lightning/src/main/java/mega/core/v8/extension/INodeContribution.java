package mega.core.v8.extension;

import mega.core.v8.INodeExecutor;

/**
 * A contribution to the embedded Node, registered under the extension point
 * {@link mega.core.JSCore#EXTENSION_POINT}. It is initialised on the Node thread once Node runs.
 */
public interface INodeContribution {

	/**
	 * Called once Node runs; loads what the contribution needs into it.
	 */
	void init(INodeExecutor executor);

	/**
	 * Releases what {@link #init(INodeExecutor)} loaded.
	 */
	void dispose(INodeExecutor executor);
}
