/*
 * Runs Processable work on background threads and tells registered listeners when each run starts,
 * ends or fails. Each executeProcessable call wraps the work in a ProcessTask that owns its own
 * thread. In wait mode the caller polls until that thread dies and then rethrows any stored
 * exception. Otherwise the task is kept in a table keyed by name so it can later be interrupted by
 * name or by originator. Task events reach listeners on the task's thread, while the direct
 * notifications reach them on the caller's thread.
 */
package ch.dunes.gui;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * ProcessCenter is a class to handle 
 * processes launching in a time efficient way.
 * 
 * When a process is executed, this class launches
 * a thread to call the execute() method contained
 * in the Processable object.
 * 
 * This object allows two way of calling processables. (hehe)
 * - In a synchronous way when user chooses (or wait flag is true)
 * - In an asynchronous way when user chooses (or wait flag is false)
 * 
 * Each processable is defined by an originator and a  
 * name. The originator behaviour is not really one since
 * this value is transfered through firing events, but there is 
 * no "controller" role check. If two or
 * more processable objects with the same name are started,
 * only the last one is killed.
 */
public class ProcessCenter {
	
	/**
	 * Created when the class loads. The constructor is also public, so separate instances with
	 * their own listeners and tasks can exist.
	 */
	private static ProcessCenter _singleton = new ProcessCenter();
	
	private Vector listeners;
	/**
	 * Maps a name to its most recent asynchronous task. Entries are only replaced here, never
	 * removed, so a name may still map to a task whose thread has finished; interrupting that dead
	 * thread has no effect.
	 */
	private Hashtable tasks;
	
	/**
	 * Gets the singleton of this class.
	 */
	public static ProcessCenter getProcessCenter() {
		return _singleton;
	}
	
	/**
	 * Constructor
	 */
	public ProcessCenter() {
		listeners = new Vector();
		tasks = new Hashtable();
	}
	
	/**
	 * Executes a Processable in the wild world.
	 * 
	 * Each call to this method creates a new task with
	 * a new thread.
	 * 
	 * If the wait flag is set to true this method
	 * will wait for the execution to launch an
	 * error or finish normally. In this case
	 * the passed name is ignored.
	 * 
	 * The name is used internally as a hash key. If
	 * two processables are started with the same name,
	 * only the last one will remain in the tasks table.
	 * This "bug" can be used to cancel older calls to the
	 * same processable.
	 */
	public void executeProcessable(Processable process, Object originator, String processName, boolean wait) 
			throws Exception {
		// The thread is created inside the ProcessTask constructor but only started here.
		ProcessTask pt = new ProcessTask(process, originator, processName);
		pt.getThread().start();
		if (wait) {
			// Polls every 1 ms. If the waiting thread is interrupted, the InterruptedException is
			// thrown to the caller while the task may still be running.
			while (pt.getThread().isAlive()) {
				try { Thread.sleep(1); } catch (InterruptedException ie) { throw ie; }
			}
			// The worker writes the exception before its thread ends, and that is visible here
			// once isAlive has returned false.
			if ( pt.hasError() ) {
				throw pt.getError();
			}
		} else {
			// Only asynchronous tasks are stored, so a waited task cannot be interrupted by name.
			// A null processName makes Hashtable throw NullPointerException here, after the thread
			// has already started.
			tasks.put(processName, pt);
		}
	}
	
	/**
	 * Interrupt a specific thread
	 * Any thread associated with the passed name
	 * will be interrupted
	 * It might not be stopped immediately 
	 * (see Thread.interrupt method description for info)
	 */
	public void interruptProcessable(String processName) {
		// Only the last task started under this name is found. Earlier tasks with the same name
		// are out of reach.
		ProcessTask pt = (ProcessTask)tasks.get(processName);
		if (pt != null) {
			pt.getThread().interrupt();
		}
	}

    /**
     * Interrupts all processables 
     * with the same originator.
     * There is no control role check there
     */
    public void interruptAllProcessables(Object originator) {
    	ProcessTask task;
    	Enumeration enumEl = tasks.elements();
    	while (enumEl.hasMoreElements()) {
    		task = (ProcessTask)enumEl.nextElement();
    		// Matches by identity, not equals, and interrupts every stored task from that
    		// originator.
    		if (task.getOriginator() == originator) {
    			task.getThread().interrupt(); 
    		}
    	}
    }
    
    /**
     * Directly notify a name/originator has been started.
     * 
     * If a processable cannot use the "executeProcessable" method,
     * this method can be used to notify the process has started.
     * The same way, to be ended normally, "directNotificationEnd" method
     * should be called.
     */
    public void directNotificationStart(Object originator, String processName) {
        fireStart(originator, processName);
    }
    
    /**
     * Directly notify a name/originator has been ended.
     * 
     * If a processable cannot use the "executeProcessable" method,
     * this method can be used to notify the process has ended.
     */
    public void directNotificationEnd(Object originator, String processName) {
        fireEnd(originator, processName);
    }
    
    /**
     * Notifies all the listeners that a process "has started" 
     */
    private void fireStart(Object originator, String processName) {
        // Copying into an array lets listeners add or remove listeners during a callback without
        // disturbing this pass. Listeners are called newest first.
        Object[] list = new Object[listeners.size()];
        listeners.toArray(list);
        for (int i=list.length -1; i >=0; i--) {
            ((ProcessCenterListener)list[i]).startProcessable(originator, processName);
        }
    }
    
    /**
     * Notifies all the listeners that a process "has ended"
     */
    private void fireEnd(Object originator, String processName) {
        Object[] list = new Object[listeners.size()];
        listeners.toArray(list);
        for (int i=list.length -1; i >=0; i--) {
            ((ProcessCenterListener)list[i]).endProcessable(originator, processName);
        }
    }
		
    /**
     * Notifies all the listeners that a process "has failed"
     */
    private void fireError(Object originator, String processName, Exception error) {
        Object[] list = new Object[listeners.size()];
        listeners.toArray(list);
        for (int i=list.length -1; i >=0; i--) {
            ((ProcessCenterListener)list[i]).errorProcessable(originator, processName, error);
        }
    }    
    
	/**
	 * Adds a listener
	 */
	public void addProcessCenterListener(ProcessCenterListener pl) {
		// Duplicates are allowed, so a listener added twice is notified twice.
		listeners.add(pl);
	}
		
	/**
	 * Removes a listener
	 */
	public void removeProcessCenterListener(ProcessCenterListener pl) {
		listeners.remove(pl);
	}	
		
	/**
	 * Represents an asynchronous process,
	 * wrapping a Processable object.
	 */
	private class ProcessTask implements Runnable {

		private Processable m_main;
		private Thread m_thread;
		private Object m_result;
		private Exception m_throwable;
		private Object m_originator; 
		private String m_name;
			
		/**
		 * Constructor of a ProcessControl object
		 */
		public ProcessTask(Processable main, Object originator, String name) { 
			m_main = main;
			m_name = name;
			m_originator = originator;
			createThread();
		}
		
		private void createThread() {
			// The thread name includes the task name, which reads "null" when no name was given.
			m_thread = new Thread(this, "Processable : " + m_name);
			// slightly below normal priority
			m_thread.setPriority(3);
		}
		
		/**
		 * This is the main thread entry point
		 * From Runnable implementation
		 */
		public void run() {
			// Start is always fired, end only on a normal return, and error on any caught
			// Exception. An Error escapes run with no event, and m_throwable stays null, so a
			// waiting caller returns normally.
			fireStart(m_originator, m_name);
			try {
				m_result = m_main.execute();
				fireEnd(m_originator, m_name);
			} catch (InterruptedException ie) {
				// An interruption is recorded and reported like any other failure but is not
				// printed.
				m_throwable = ie;
				m_result = null;
				fireError(m_originator, m_name, m_throwable);
			} catch (Exception e) {
				e.printStackTrace();
				m_throwable = e;
				m_result = null;
				fireError(m_originator, m_name, m_throwable);
			}
		}
		
		/**
		 * Gets the thread to control it
		 */
		public Thread getThread() {
			return m_thread;
		}

        /**
         * Returns the start originator
         */
        public Object getOriginator() {
            return m_originator; 
        }
                
		/**
		 * Gets the process returned result
		 */
		public Object getResult() {
			return m_result; 
		}
		
		/**
		 * Gets the exception if an error occured
		 */
		public Exception getError() {
			return m_throwable;
		}
		
		/**
		 * Allows to check if the process has
		 * failed
		 */
		public boolean hasError() {
			return m_throwable != null;
		}
	}

}
