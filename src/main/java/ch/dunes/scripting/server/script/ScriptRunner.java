/*
 * Queues script execution units and runs them from a background polling thread, or runs them on
 * the caller's thread through the executeAndWait overloads. The executeLater overloads append
 * units to a shared queue. The thread started by start() takes units out in arrival order through
 * nextScriptUnit and hands each one to executeUnit, which by default starts a new thread per unit,
 * so several units can run at the same time. stop() only clears a flag, so the polling thread
 * exits after its current pass, while executeAndStop first drains the queue on the caller's
 * thread.
 */
package ch.dunes.scripting.server.script;

import ch.dunes.model.client.VSOFactoryClient;
import ch.dunes.model.dunes.PolicyEventDescriptor;
import ch.dunes.model.util.PolicyConstants;
import ch.dunes.scripting.event.PolicyEvent;
import ch.dunes.scripting.handler.util.PolicyEventConsumerList;

import java.util.Hashtable;
import java.util.Vector;

import org.jboss.logging.Logger;
import org.mozilla.javascript.Context;

public class ScriptRunner implements Runnable
{
	/**
	 * When true, queued units run one after another on the polling thread itself instead of each
	 * on its own new thread.
	 */
	private static boolean MONO_THREAD_MODE = false;

	/**
	 * Units are added at the end and taken from index 0, so despite the name this acts as a FIFO
	 * queue.
	 */
	private Vector m_stack = new Vector();
	private volatile Thread m_thread = null;
	private boolean running = false;
	private boolean executing = false;
	private String m_lockingId = null;
	/**
	 * Ids of units now executing on worker threads; a duplicate id only logs a warning, and the
	 * unit still starts.
	 */
	private Vector runningScriptIds = new Vector();

	protected Logger log = Logger.getLogger(getClass());


	// Locking is currently disabled: every id is accepted
	private synchronized boolean tryLock( String id ){
		return true;
	}


	private synchronized void unlock( String id ){
	}


	public synchronized void start(){
		// A new thread is created once the flag is cleared, even if the previous thread has not
		// yet left its loop; that thread then fails the identity check in run and exits.
		if ( m_thread == null || !running ){
			m_thread = new Thread(this,"Script runner");
			m_thread.setPriority(PolicyConstants.POLICY_PRIORITY);
			running = true;
			m_thread.start();
		}
	}

	public void stop(){
		running = false;
	}

	private void executeUnit(final ScriptExecutionUnit unit )
	{
		if (MONO_THREAD_MODE ){
			try{
				unit.execute();
			}catch ( Exception ex )  {
				ex.printStackTrace();
			}
		} else {
			if ( runningScriptIds.contains(unit.getUniqueId()) ){
				log.warn("*** <Try to start an unit while another is already running> ***");
			}
			runningScriptIds.add(unit.getUniqueId());
			Runnable run = new Runnable( ) {
				public void run(){
					try{
						unit.execute();
					}catch ( Exception ex ) {
						ex.printStackTrace();
					}
					// The id is removed after execute returns or throws, so it is held only while
					// the unit runs; Vector.remove drops one occurrence, matching the single add
					// above.
					runningScriptIds.remove(unit.getUniqueId());
				}
			} ;
			String title = "Executing script : " + unit.getUnitInfo();
			Thread t = new Thread( run, title );
			t.start();
		}
	}

	public void run()
	{

		// The Rhino context is bound to the current thread, so it is entered here and exited only
		// after the loop ends on this same thread.
		Context.enter();

		// The loop ends when stop() clears the flag or when start() has replaced this thread with
		// a newer one.
		while ( running && m_thread == Thread.currentThread() )
		{

			// The loop sleeps only on an idle pass; after a unit is dispatched it yields and
			// checks the queue again at once.
			boolean sleep = true;		

			if ( hasNextScriptUnit() )
			{
				ScriptExecutionUnit unit = nextScriptUnit();
				if ( unit != null ){
					executeUnit( unit );
					Thread.yield();
					sleep = false;
				}
			}

			if ( sleep ) {
				try{
					Thread.sleep(235);
				}catch ( InterruptedException e ){
					// An interrupt during the idle sleep ends the loop, just as stop() would.
					running =false;
				}
			}
		}

		synchronized ( this ){
			// The field is cleared only if no newer thread was started in the meantime.
			if ( m_thread == Thread.currentThread() ){
				m_thread = null;
			}
		}

		Context.exit();

	}

	public boolean isExecuting(){ 
		return executing; 
	}


	public void executeAndWait( ScriptExecutionUnit unit )
	{
		// executing reflects only these synchronous runs on the caller's thread, not queued units;
		// the finally block resets it even if execute throws.
		executing = true;
		try{
			unit.execute( );
		}finally{
			executing = false;
		}
	}

	public void executeAndWait( VSOFactoryClient factory, PolicyEventDescriptor event,	Hashtable table, PolicyEvent jsevent)
	{
		executing = true;
		try{
			// Events that use a workflow are skipped: nothing runs and the method returns
			// normally.
			if ( !event.isUsingWorkflow() ){
				ScriptExecutionUnit unit = new ScriptExecutionUnit(factory,event,table,jsevent);
				unit.execute( );
			}
		}finally{
			executing = false;
		}
	}


	private void startWorkflow(VSOFactoryClient factory,PolicyEventDescriptor event,Hashtable model,PolicyEvent eventScripting )
	{
		Logger.getLogger(PolicyEventConsumerList.class).error("*************************\nNOT YES IMPLEMENTED : _executeAsScript \n*******************");
	}


	public void executeAndWait( VSOFactoryClient factory, String script,Hashtable table, String info )
	{
		executing = true;
		try{
			ScriptExecutionUnit unit = new ScriptExecutionUnit(factory,script,table,info);
			unit.execute( );
		}finally{
			executing = false;
		}
	}

	//_____________________________________________________________________________
	//
	// * Add a Execution Unit Task 
	//
	//_____________________________________________________________________________
	public void executeLater( ScriptExecutionUnit unit )
	{
		m_stack.add( unit );
	}

	public synchronized void executeLater( VSOFactoryClient factory, PolicyEventDescriptor event,
			Hashtable table, PolicyEvent jsevent)
	{
		ScriptExecutionUnit unit = new ScriptExecutionUnit(factory,event,table,jsevent);
		m_stack.add( unit );
	}


	public synchronized void executeLater( VSOFactoryClient factory, String script,
			Hashtable table, String info)
	{
		ScriptExecutionUnit unit = new ScriptExecutionUnit(factory,script,table,info);
		m_stack.add( unit );
	}

	public synchronized boolean hasNextScriptUnit(){
		return ( m_stack.size() > 0 );
	}


	public synchronized ScriptExecutionUnit nextScriptUnit(){

		ScriptExecutionUnit unit=null;

		String id = null;
		int pos = 0;

		// With m_lockingId null, the head unit is removed and returned on the first pass; tryLock
		// also accepts every id, so the loop never moves past index 0.
		while ( m_stack.size() > 0 )
		{
			unit = (ScriptExecutionUnit)m_stack.get(pos);
			id = m_lockingId;
			if ( id == null ) {
				m_stack.remove( unit );
				return unit;
			}else{

				if ( tryLock(id) ){
					m_stack.remove( unit );
					return unit;
				}
			}
			pos++;
		}

		return null;
	}

	public void executeAndStop()
	{	
		// Remaining units run on the caller's thread; an exception from one unit is logged and the
		// next unit still runs, and the flag is cleared only after the queue is empty.
		while ( hasNextScriptUnit() )
		{
			ScriptExecutionUnit unit = nextScriptUnit();
			try{
				if ( unit != null )
					unit.execute();
			}catch ( Exception ex ){
				log.error("Unit execut error on stop : " + ex);
			}
		}

		stop();
	}

	public boolean isRunning() {
		return running;
	}

}
