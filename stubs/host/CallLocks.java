/*
 * Stand-in for the JBoss 4 host's locking of stateful session beans (see ServerHost): a call locks
 * the bean for its own length only. OpenEJB also locks a bean for the whole transaction it first
 * joins, so a server factory created or called inside a client's call stayed locked to every other
 * thread until that call ended (a script run for it waited AccessTimeout, then failed). JBoss 4 tied
 * only beans implementing SessionSynchronization to a transaction; the server's beans implement none.
 * The container takes the factory through its LockFactory setting (ServerHost).
 */
package host;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.openejb.core.stateful.LockFactory;
import org.apache.openejb.core.stateful.StatefulContainer;

public class CallLocks implements LockFactory {

	public StatefulLock newLock(String beanId) {
		return new CallLock();
	}

	public void setContainer(StatefulContainer container) {
	}

	static class CallLock implements StatefulLock {
		private final ReentrantLock lock = new ReentrantLock();

		/** Taken by OpenEJB when the bean joins a transaction: no lock beyond the call. */
		public void lock() {
		}

		/** Ends the call's lock, if this thread holds it (the transaction's end releases nothing else). */
		public void unlock() {
			if (lock.isHeldByCurrentThread())
				lock.unlock();
		}

		public boolean isHeldByCurrentThread() {
			return lock.isHeldByCurrentThread();
		}

		/** Asked when the bean is in another transaction: the call under way holds it already. */
		public boolean tryLock() {
			return lock.isHeldByCurrentThread() || lock.tryLock();
		}

		public boolean tryLock(long time, TimeUnit unit) throws InterruptedException {
			return lock.tryLock(time, unit);
		}
	}
}
