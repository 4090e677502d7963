/*
 * Runs one shared background thread that calls keepAlive on every registered adapter about every
 * 30 seconds. The adapter table maps each adapter to the time of its last call. Registering the
 * first adapter starts the thread, and removing the last one stops it. On each pass the loop calls
 * keepAlive on adapters that are due, drops adapters whose call fails with a remote or server
 * error, and sleeps until the next adapter falls due.
 */
package ch.dunes.model.client;

import ch.dunes.model.IKeepAliveAdapter;
import ch.dunes.util.DunesServerException;

import java.rmi.RemoteException;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import org.jboss.logging.Logger;

/**
 * Periodically poll 
 * 
 * 
 */
public class KeepAliveProcess2 implements Runnable {
	
	/**
	 * Thread priority
	 */
	private static final int THREAD_PRIORITY = 3;
	
	/**
	 * Check interval (in ms)
	 */
	private static final int CHECK_INTERVAL = 30000 ; // 30 sec
	
	/**
	 * Adapter registry 
	 */
	private Hashtable<IKeepAliveAdapter, Long> m_adapters = new Hashtable<IKeepAliveAdapter, Long>() ;

	
	/**
	 * thread state indicator
	 */
	private boolean running;
	
	
	/**
	 * pool thread 
	 */
	private Thread m_poolThread ;
	
	/**
	 * Log
	 */
	protected Logger log = Logger.getLogger(KeepAliveProcess.class ) ;
	
	/**
	 * shared keep alive process 
	 */
	private static KeepAliveProcess2 _shared = new KeepAliveProcess2 () ;
	
	/**
	 * Every caller gets the same instance, created when the class loads, so all adapters share one
	 * thread.
	 */
	public static KeepAliveProcess2 getSharedKeepAlivePorcess() {
		return _shared ;
	}
	
	/**
	 * register an adapter and start the keep alive process if needed 
	 */
	protected synchronized void registerAdapter (IKeepAliveAdapter adapter) {
		synchronized (m_adapters) {
			// Back-dating by half an interval makes the first keepAlive fall due 15 s after
			// registration: diff = 30000 - 15000 = 15000. Registering an adapter that is already
			// present resets its time, because the table keys on equals/hashCode.
			m_adapters.put(adapter,new Long(System.currentTimeMillis()- (CHECK_INTERVAL /2))) ;
			if (m_poolThread == null)
				startGlobal() ;
		}
		
	}
	
	/**
	 * unregister an adapter and stop the keep alive process when none is left 
	 */
	protected synchronized void unregisterAdapter (IKeepAliveAdapter adapter) {
		// When the table becomes empty the thread is interrupted and cleared, so a later
		// registerAdapter starts a fresh one.
		synchronized (m_adapters) {
			m_adapters.remove(adapter) ;
			if ( m_adapters.size() <= 0)
				stopGlobal() ;
		}
	}
	
	/**
	 * start the keep alive process 
	 */
	private synchronized void startGlobal () {
		if (m_poolThread == null) {
			running = true ;
			m_poolThread = new Thread(this,"Global Keep alive process") ;
			m_poolThread.setPriority(THREAD_PRIORITY) ;
			m_poolThread.start() ;
		}
	}
	
	/**
	 * stop the keep alive process 
	 */
	private synchronized void stopGlobal () {
		if (m_poolThread != null) {
			running = false ;
			m_poolThread.interrupt() ;
			m_poolThread = null ;
		}
	}
	
	/**
	 * Execute the keep alive 
	 */
	private synchronized long doKeepAlive  (IKeepAliveAdapter adapter) throws RemoteException,DunesServerException  {
		// This method is synchronized on the process, so registerAdapter and unregisterAdapter
		// wait while a keepAlive call is running.
		adapter.keepAlive() ;
		return System.currentTimeMillis();
	}
	
	public void run () {
		running = true ;
		Vector removedAdapter  = new Vector() ;
		while (running) {
			
			try {
				long nextTimeIn = CHECK_INTERVAL;
				// The loop iterates over a copy of the keys, so adapters can be registered or
				// removed during the pass without disturbing the iteration.
				removedAdapter.removeAllElements();
				removedAdapter.addAll(m_adapters.keySet()) ;
				Iterator iter = removedAdapter.iterator() ;
				while (iter.hasNext()) {
					IKeepAliveAdapter adapter = (IKeepAliveAdapter) iter.next();
					Long lastTrigger = m_adapters.get(adapter);
					// A null time means the adapter was removed after the copy was taken, so it is
					// skipped.
					if (lastTrigger != null) {
						long diff = (CHECK_INTERVAL  - (System.currentTimeMillis() - lastTrigger.longValue()));
						
						if (diff <= 0) {
							try {
								long newTrigger = doKeepAlive(adapter) ;
								synchronized (m_adapters) {
									// The new time is stored only if the adapter is still
									// registered, so an adapter removed during its own call is not
									// added back.
									if (m_adapters.containsKey(adapter))
										m_adapters.put(adapter,new Long(newTrigger)) ;
								}
							}
							catch (RemoteException exc) {
								// shutting down
								unregisterAdapter(adapter) ;
							}
							catch (DunesServerException exc) {
								// shutting down 
								unregisterAdapter(adapter) ;
							}
							catch (Exception exc) {
								// log error but do not release 
								exc.printStackTrace();
							}
						}
						else {
							// Tracks the shortest wait until the next adapter is due, never more
							// than one full interval.
							nextTimeIn = Math.min(nextTimeIn, diff) ;
						}
					}
				}
				// The extra millisecond lets diff reach zero or below on the next pass instead of
				// landing just short of it.
				Thread.sleep(nextTimeIn +1) ;
			}
			catch (InterruptedException interruptedExc) {
				// shutting down
				break ;
			}
			catch (Exception exc) {
				exc.printStackTrace();
			}
			
			
		}
	}
	
	
	/**
	 * Demo that registers 1000 adapters 100 ms apart and then removes them 256 ms apart, printing
	 * each keepAlive call.
	 */
	public static void main (String args[]) {
		try {
			Vector keeper = new Vector ();
			for (int i = 0 ;i < 1000 ;i++) {
				IKeepAliveAdapter newObj = new IKeepAliveAdapter() {
					long startTime = System.currentTimeMillis() ;
					public void keepAlive() throws RemoteException, DunesServerException {
						System.out.println("********** KEEP ALIVE : " + startTime) ;
					}
				} ;
				keeper.add(newObj) ;
				KeepAliveProcess2.getSharedKeepAlivePorcess().registerAdapter(newObj);
				Thread.sleep(100) ;
			}
			Iterator iter = keeper.iterator() ;
			while (iter.hasNext()) {
				KeepAliveProcess2.getSharedKeepAlivePorcess().unregisterAdapter((IKeepAliveAdapter) iter.next());
				Thread.sleep(256) ;
			}
			
		}catch (Exception exc) {
			exc.printStackTrace();
		}
		
	}


	
	
}
