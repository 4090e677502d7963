/*
 * Watches a remote connection from one background thread. At each survey delay it asks the adaptor
 * whether the connection works. On failure it notifies the listeners and then blocks, retrying
 * reconnect until a check succeeds. startSurvey creates that thread and stopSurvey interrupts it;
 * the delays can be changed between calls.
 */
package ch.dunes.net;

import ch.dunes.util.ThreadHelper;

import java.rmi.RemoteException;
import java.util.Vector;

/**
 * ConnectionChecker is used during RMI Connections. This utility checks the connection in a regular interval
 * and reconnects.
 *
 */
public class ConnectionChecker implements Runnable {

	/**
	 * Set only while a survey thread exists; the synchronized start and stop keep at most one.
	 */
	private Thread connectionCheckThread = null;

	/**
	 * Cleared when the survey thread is interrupted during its sleep, which ends the run loop.
	 */
	private boolean m_running = true;

	private String m_id = null;
	private ConnectionCheckerAdaptor m_adaptor = null;

	private long m_surveyDelay = 1000;
	private long m_reconnectDelay = 10000;
	
	private Vector m_listeners = new Vector();

	public ConnectionChecker(ConnectionCheckerAdaptor adaptor, String id) {
		m_id = id;
		m_adaptor = adaptor;
	}

	public void run() {
		while (m_running) {
			try {
				// An interrupt from stopSurvey lands here and ends the loop.
				ThreadHelper.randomSleep(m_surveyDelay);
				checkConnectionLost();
			} catch (InterruptedException e) {   
				m_running = false;
			}
		}
	}

	private void checkConnectionLost() {
		if (m_adaptor == null || !m_adaptor.shouldCheckConnection())
			return;

		// Any exception from the check counts as a lost connection and is handed to the listeners;
		// a plain false result hands them null.
		boolean connectionOK = false;
		
		Exception remoteException=null; 
		
		try {
			connectionOK = m_adaptor.checkConnection();			
		} catch (RemoteException e) {
			 remoteException=e;
			 connectionOK = false;			
		}
	    catch (Exception e) {
	    	remoteException=e;
	    	System.out.println("Continue !!");
		}
		if (!connectionOK) {
			fireConnectionLost(remoteException);
			tryReconnect();
		}
	}

	public synchronized void startSurvey() {
		if (m_adaptor == null || !m_adaptor.shouldCheckConnection()) {
			return;
		}

		// A second call while a thread is running does nothing.
		if (connectionCheckThread == null) {
			connectionCheckThread = new Thread(this, "Connection Check Thread : " + getId());
			connectionCheckThread.start();
		}
	}

	public synchronized void stopSurvey() {
		if (connectionCheckThread != null) {
			connectionCheckThread.interrupt();
			// Clearing the field lets a later startSurvey create a fresh thread.
			connectionCheckThread = null;			
		}
	}
	

	protected void fireConnectionLost(Exception e) {
		// Copies the listeners first, so a listener may add or remove listeners while being
		// notified; the most recently added listener is called first.
		ConnectionCheckerListener[] listeners = new ConnectionCheckerListener[m_listeners.size()];
		m_listeners.toArray(listeners);
		for (int i= listeners.length-1; i >= 0 ; i--){
			listeners[i].connectionLost(this, e);
		}
	}

	public void addConnectionCheckerListener(ConnectionCheckerListener l){
		// Duplicates are ignored, so a listener is notified once for each loss.
		if (!m_listeners.contains(l)) m_listeners.add(l);
	}
	
	public  void removeConnectionCheckerListener(ConnectionCheckerListener l){
		m_listeners.remove(l);
	}
		

	/**
	 * Retries with no limit, sleeping the reconnect delay between tries, until checkConnection
	 * returns true. It returns false only when interrupted, after setting the interrupt flag again
	 * so the caller can see it.
	 */
	public boolean tryReconnect() {

		long timeoutBlocking = m_reconnectDelay;
		boolean retry = true;
		
		while (retry) {
			try {
				m_adaptor.reconnect();
				retry = !m_adaptor.checkConnection(); // tests if implementation ok, throws exception if server not ready, in this case we do further reconnect tries.
			} catch (RemoteException e) {
				retry=true;
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return false;
			}
			if (!retry) break;
			try {
				Thread.sleep(timeoutBlocking);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return false;
			}
		}

		return true;
	}

	public String getId() {
		return m_id;
	}

	public void setReconnectDelay(long l) {
		m_reconnectDelay = l;
	}


	public long getReconnectDelay() {		
		return m_reconnectDelay;
	}


	public long getSurveyDelay() {
		return m_surveyDelay;
	}


	public void setSurveyDelay(long l) {
		m_surveyDelay = l;		
	}

}
