/*
 * Gives each thread a reference-counted database session: nested open calls share one DbSession,
 * and only the outermost close ends it. Model events added while the session is open are buffered.
 * When the last close runs, listeners receive them as one unmodifiable list. getDbSession returns
 * the current thread's session, which is null outside an open block.
 */
package mega.core.index;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jodd.db.DbSession;
import jodd.db.DbSessionProvider;
import jodd.db.jtx.DbJtxTransactionManager;

import mega.core.model.AuraModelEvent;
import mega.core.model.IAuraModelListener;

public class SessionManager implements DbSessionProvider {

	public static class S implements AutoCloseable {
		private int count;
		private DbSession session;
		private List<AuraModelEvent> events = new ArrayList<>();

		S open() {
			if (++count == 1) {
				session = new DbSession();
			}
			return this;
		}

		@Override
		public void close() {
			// The events are copied before being cleared, so every listener sees the same fixed
			// list.
			if (--count == 0) {
				session.closeSession();
				session = null;
				if (!events.isEmpty()) {
					List<AuraModelEvent> immutable = Collections
							.unmodifiableList(new ArrayList<>(events));
					events.clear();
					for (IAuraModelListener listener : AuraWorkspace.get()
							.getListeners()) {
						listener.handleEvent(immutable);
					}
				}
			}
		}

		public DbSession get() {
			return session;
		}

		public void addEvent(AuraModelEvent event) {
			events.add(event);
		}
	}

	private DbJtxTransactionManager transactionManager;

	ThreadLocal<S> sessions = null;

	public SessionManager() {
		// Each thread lazily creates its own S, so sessions and event buffers are never shared
		// between threads.
		this.sessions = ThreadLocal.withInitial(S::new);

	}

	public S open() {
		return sessions.get().open();
	}

	public DbSession getDbSession() {
		return sessions.get().get();
	}

}
