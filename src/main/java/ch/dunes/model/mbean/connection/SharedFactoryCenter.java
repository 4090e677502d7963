/*
 * Tracks shared remote factories per user and releases them after a period without use.
 * getFactoryJndiNameForUser looks a factory up by a name derived from the user and the JMS flag,
 * and connects a new one when none is bound. retainJndiName and releaseJndiName adjust a per-name
 * count kept by a background thread. Every 30 seconds that thread releases and disconnects each
 * name whose count is zero or less and which has had no retain or release for 60 seconds. The
 * thread only exists between startService and stopService, so the counting methods need the
 * service started.
 */
package ch.dunes.model.mbean.connection;

import ch.dunes.model.connection.SharedVSOFactoryClient;
import ch.dunes.util.DunesServerException;
import ch.dunes.util.UserToken;

import java.io.Serializable;
import java.rmi.RemoteException;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.security.auth.login.LoginException;

import org.jboss.system.ServiceMBeanSupport;

/**
 * A mbean that stores the shared factories for optimized remote connections.
 * 
 * It also checks whether a shared factory must be unbound from the InitialContext
 * due to inactivity on a regular basis.
 *
 */
public class SharedFactoryCenter extends ServiceMBeanSupport implements SharedFactoryCenterMBean {

	/**
	 * The timeout before releasing an inactive factory
	 */
	private static final long RELEASE_TIMEOUT = 60 * 1000;

	/**
	 * The period used to check with wich factories must be released
	 */
	private static final long CHECK_RELEASE_PERIOD_IN_MSEC = 30 * 1000;
	

	/**
	 * Set only in startService, so retainJndiName and releaseJndiName fail before the service
	 * starts.
	 */
	private ReleasePoolThread releaseThreadPool = null;

	@Override
	protected void startService() throws Exception {
		super.startService();
		this.releaseThreadPool = new ReleasePoolThread();
		this.releaseThreadPool.start();
	}
	
	@Override
	protected void stopService() throws Exception {
		// Only clears the running flag, so the thread may keep sleeping for up to one check period
		// before it exits.
		this.releaseThreadPool.stopPool();
		super.stopService();
	}

	/**
	 * Returns the name only; it does not add to the retain count, which retainJndiName does
	 * separately.
	 */
	public synchronized String getFactoryJndiNameForUser( UserToken user, boolean withJms ) throws LoginException {
		if (user == null) {
			return null;
		}
		String name = SharedVSOFactoryClient.computeJndiName(user.getUserName(), withJms);
		SharedVSOFactoryClient ret;
		
		try {
			InitialContext context = new InitialContext();
			ret =  (SharedVSOFactoryClient) context.lookup(name);
		} catch (NamingException e ) {
			ret = null;
		}
		if (ret == null) {
			createAndBindFactory(user, withJms);
		} else {
			// A name already bound for another user's token is refused rather than shared.
			if (ret.getVSOUser().getInputUserToken().sameUser(user) == false) {
				throw new LoginException("Bad username/password");
			}
		}
		return name;
	}

	public synchronized void retainJndiName(String name) {
		this.releaseThreadPool.retain(name);
	}

	public synchronized void releaseJndiName(String name) {
		this.releaseThreadPool.release(name);
	}
	
	/**
	 * Runs on the pool thread while it holds the pool lock; an unbound name is only logged, not
	 * reported to the caller.
	 */
	public void releaseAndDisconnectJndiName( String name ) {
		SharedVSOFactoryClient ret = null;		
		try {
			InitialContext context = new InitialContext();
			ret =  (SharedVSOFactoryClient) context.lookup(name);
		} catch (NamingException e ) {
			this.log.debug("NamingException : ", e);
		}
		if (ret != null) {
			ret.doRelease();
		} else {
			this.log.warn("Try to release a Shared Factory that is not bound : " + name);
		}			
	}
	
	private void createAndBindFactory(UserToken user, boolean withJms) throws LoginException {
		SharedVSOFactoryClient factory = new SharedVSOFactoryClient(user, withJms);
		// The same flag drives both the name computation and whether notifications are enabled.
		factory.setNotificationEnabled(withJms);
		// Connection failures are logged and reported to the caller as a LoginException.
		try {
			factory.connect();
		} catch (RemoteException | DunesServerException | NamingException e) {
			log.error("Cannot connect and bind shared Policy Factory : " + e,e);
			throw (LoginException) new LoginException("Cannot connect and bind shared Policy Factory : " + e).initCause(e);
		}
	}
	
	private class ReleasePoolThread extends Thread implements Serializable {

		/**
		 * Maps each name to its count and last-use time, and is guarded by its own monitor rather
		 * than the center's.
		 */
		private final Hashtable<String, RetainToken> releasePool = new Hashtable<String, RetainToken>();
		private volatile boolean running = true;
		
		private ReleasePoolThread() {
			super("Shared Factory release pool");
		}
		
		@Override
		public void run() {
			log.debug("Release pool started");
			while (this.running) {
				try {
					// Sleeps before each check, so the first release check happens 30 seconds
					// after start.
					Thread.sleep(SharedFactoryCenter.CHECK_RELEASE_PERIOD_IN_MSEC);
					checkRelease();
				} catch (InterruptedException e) {
					this.running = false;
				}
			}
			log.debug("Release pool stopped");
		}
		
		public void stopPool() {
			log.debug("Stopping release pool");
			this.running = false;
		}
		
		private void checkRelease() {
			synchronized(this.releasePool) {
				// Iterates over a copy of the keys so entries can be removed from the pool inside
				// the loop.
				List<String> keys = new Vector<String>(this.releasePool.keySet());
				Iterator<String> iter = keys.iterator();
				while (iter.hasNext()){
					String name = iter.next();
					RetainToken token = this.releasePool.get(name);
					if (token.shouldRelease()) {
						SharedFactoryCenter.this.releaseAndDisconnectJndiName(name);
						this.releasePool.remove(name);
					}
				}
			}
		}

		private void retain(String name) {
			synchronized (this.releasePool) {
				RetainToken value = this.releasePool.get(name);
				// The first retain for a name creates its token, which puts that name under the
				// release checks.
				if (value == null) {
					value = new RetainToken();
					this.releasePool.put(name, value);
				}
				value.retain();
			}
		}
		
		private void release(String name) {
			synchronized (this.releasePool) {
				RetainToken value = this.releasePool.get(name);
				// Only an existing token is decremented, and nothing stops its count from going
				// below zero.
				if (value != null) {
					value.release();
				} else {
					log.warn("Try to release a non-existing factory : " + name);
				}
			}

		}
	}// class ReleasePoolThread
	
	private class RetainToken implements Serializable {
		public long count = 0;
		public long lastOperation;
		public synchronized void retain() {
			this.lastOperation = System.currentTimeMillis();
			count = count + 1;
		}
		public synchronized void release() {
			this.lastOperation = System.currentTimeMillis();
			count = count - 1;
		}
		public synchronized boolean shouldRelease() {
			// Example: last use at 10,000 ms gives false at 50,000 (40,000 < 60,000) but true at
			// 80,000 if count ≤ 0; a check runs every 30 seconds, so release comes 60 to 90
			// seconds after the last use.
			if (System.currentTimeMillis() - this.lastOperation < SharedFactoryCenter.RELEASE_TIMEOUT) {
				return false;
			}
			return count <= 0;
		}
	}
}
