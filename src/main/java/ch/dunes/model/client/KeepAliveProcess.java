package ch.dunes.model.client;

import ch.dunes.model.IKeepAliveAdapter;
import ch.dunes.util.DunesServerException;

import java.rmi.RemoteException;

import org.jboss.logging.Logger;

/**
 * Periodically poll 
 * 
 * 
 */
public class KeepAliveProcess implements Runnable {
	
	/**
	 * Thread priority
	 */
	private static final int THREAD_PRIORITY = 3;
	
	/**
	 * Check interval (in ms)
	 */
	private static final int CHECK_INTERVAL = 300000 ; // 5 min
	
	/**
	 * Adapter 
	 */
	private IKeepAliveAdapter m_adapter = null ;
	
	/**
	 * last call time 
	 */
	private long m_lastCall ;
	
	/**
	 * thread state indicator
	 */
	private boolean running;
	
	
	/**
	 * pool thread 
	 */
	private Thread m_poolThread ;
	
	/**
	 * process name 
	 */
	private String m_name ;
	
	/**
	 * Log
	 */
	protected Logger log = Logger.getLogger(KeepAliveProcess.class ) ;
	
	/**
	 * create the keep alive process 
	 * @param adapter the adapter to check 
	 * @param name the process name, defaults to the adapter hash code
	 */
	public KeepAliveProcess (IKeepAliveAdapter adapter,String name) {
		if (adapter == null)
			throw new NullPointerException("adatper == null") ;
		m_adapter = adapter ;
		m_lastCall = -1 ;
		m_name = name ;
		if (m_name == null)
			m_name = "(" + adapter.hashCode() + ")" ;
	}
	
	/**
	 * start the keep alive process 
	 */
	protected synchronized void start () {
		if (m_poolThread == null) {
			running = true ;
			m_poolThread = new Thread(this,"Keep alive process : " + m_name) ;
			m_poolThread.setPriority(THREAD_PRIORITY) ;
			m_poolThread.start() ;
		}
	}
	
	/**
	 * stop the keep alive process 
	 */
	protected synchronized void stop () {
		if (m_poolThread != null) {
			running = false ;
			m_lastCall = -1 ;
			m_poolThread.interrupt() ;
			m_poolThread = null ;
		}
	}
	
	/**
	 * Execute the keep alive 
	 */
	private synchronized void doKeepAlive () throws RemoteException,DunesServerException  {
		log.trace("Execute keep alive on : " + m_name) ;
		m_adapter.keepAlive() ;
		m_lastCall = System.currentTimeMillis() ;
	}
	
	public void run () {
		running = true ;
		
		while (running) {
			
			try {
				Thread.sleep(CHECK_INTERVAL) ;
				if (m_adapter != null && running)
					doKeepAlive() ;
			}
			catch (InterruptedException interruptedExc) {
				// shutting down
				break ;
			}
			catch (RemoteException exc) {
				// keep trying on the next interval
				log.warn("Keep alive failed on : " + m_name, exc) ;
			}
			catch (DunesServerException exc) {
				// shutting down 
				running = false ;
			}
			
		}
	}


	
	
}
