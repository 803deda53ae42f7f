package mega.nio.fs;

import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A held lock that close() releases. It is backed by a semaphore, not an owner-bound lock, so any
 * thread may release it (an output stream may be closed by another thread than the one that opened
 * it). Closing more than once releases only once.
 */
public class AutoCloseLock implements AutoCloseable {

	private final Semaphore semaphore;

	private final AtomicBoolean held = new AtomicBoolean(true);

	AutoCloseLock(Semaphore semaphore) {
		semaphore.acquireUninterruptibly();
		this.semaphore = semaphore;
	}

	@Override
	public void close() {
		if (held.compareAndSet(true, false)) {
			semaphore.release();
		}
	}
}
