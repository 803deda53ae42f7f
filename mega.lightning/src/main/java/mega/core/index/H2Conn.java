package mega.core.index;

import jodd.db.pool.CoreConnectionPool;

import mega.Activator;

/**
 * Pooled connections to the index: an embedded H2 database file in the plug-in's state location.
 * The indexing jobs, the views and the editors each hold a connection at once.
 */
public class H2Conn extends CoreConnectionPool {

	public H2Conn() {
		setDriver("org.h2.Driver");
		setUrl("jdbc:h2:" + Activator.getDefault().getStateLocation().append("aura").toOSString());
		setUser("sa");
		setPassword("");
		setMaxConnections(20);
		setWaitIfBusy(true);
	}
}
