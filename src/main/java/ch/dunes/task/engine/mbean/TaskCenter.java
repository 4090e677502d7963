package ch.dunes.task.engine.mbean;

import ch.dunes.mbean.util.ServerValidityChecker;
import ch.dunes.mbean.util.scheduler.RunnableScheduler;
import ch.dunes.model.connection.SharedFactoryFinderHelper;
import ch.dunes.model.connection.SharedVSOFactoryClient;
import ch.dunes.model.task.Task;
import ch.dunes.model.task.TaskHelper;
import ch.dunes.model.util.PolicyConstants;
import ch.dunes.task.engine.mbean.helper.RunnableTask;
import ch.dunes.util.DunesServerException;
import ch.dunes.util.InternalUserToken;

import java.rmi.RemoteException;
import java.text.ParseException;
import java.util.Collection;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.Notification;
import javax.management.NotificationListener;
import javax.management.ObjectName;
import javax.naming.InitialContext;
import javax.naming.Name;
import javax.naming.NamingException;

import org.jboss.naming.NonSerializableFactory;
import org.jboss.system.ServiceMBeanSupport;

/**
 * Task Manager.
 */
public class TaskCenter
extends 
	ServiceMBeanSupport 
implements 
	TaskCenterMBean,
	NotificationListener 
{
	// =========================
	// === Members
	// =========================
	
	/**
	 * Shared Factory Client.
	 */
	private SharedVSOFactoryClient sharedFactory;
	
	/**
	 * The scheduler.
	 */
	private RunnableScheduler scheduler;
	
	/**
	 * Table containing all task registered in/by the scheduler.
	 * Key=Task's id, Value=RunnableTask.
	 */
	private Hashtable scheduledTasks;
	
	// =========================
	// === Methods
	// =========================
	
	// =========================
	// === Service Methods
	// =========================
	
	/**
	 * Method called when the service starts.
	 * 
	 * @throws Exception
	 */
    protected void startService() throws Exception
    {
        // Failures are logged and rethrown. Steps after the failing one are skipped, and the
        // service does not count as started.
        try
        {
            // ==================================
            // === Register notification listener
        	this.registerEndDeployementNotification();
        	
            // ===============================
        	// === Create the task center
            init();

            // ===============================
            // === Bind the object with JNDI
            bind();
           
            // ==================
            // === Trace
            this.log.debug("TaskCenter started");
        }
        catch(Exception ex)
        {
        	log.error("Unable to initialize the TaskCenter MBean", ex);
        	throw ex;
        }
    }
   
    /**
     * Method called when the service stops.
     * 
     * @throws Exception
     */
    protected void stopService() throws Exception
    {
        // ================
        // === Unbind
        unbind();

        // ================
        // === Erase data
        end();
        
        // ================================
        // === Unregister notification listener
        unregisterEndDeployementNotification();

        // ==================
        // === Trace
        this.log.debug("TaskCenter stopped");
    }    
    
    // =========================
	// === Method MBean
	// =========================
    
	/**
	 * Add the task to the scheduler.
	 * 
	 * @param aTask
	 */
	public void addTaskToScheduler(Task aTask)
	{
		// The task is reloaded by id, so the stored state is scheduled. The passed object only
		// supplies the id.
		try 
		{
			// ========================
			// === Get the task by id
			Task task = sharedFactory.getTaskForId(aTask.getId());
			addTask(task);
		}
		catch(Exception ex) 
		{
			log.warn("Unable to add a task", ex);        	
		} 
	}
	
	/**
	 * Remove the task from the scheduler.
	 * 
	 * @param task
	 */
	public void removeTaskFromScheduler(Task task)
	{
        // Entries are looked up by task id. An id that is not scheduled makes this a no-op.
        try 
        {
        	// ============================
        	// === Get scheduled task
            RunnableTask runnableTask = (RunnableTask)scheduledTasks.get(task.getId());
            
        	if (runnableTask != null)
        	{
        		// =======================
        		// === Cancel the task
        		if (runnableTask.isRunning())
        		{
    				// A running task is cancelled before its entry is dropped, so removal stops
    				// work already in progress.
    				runnableTask.cancel();        			
        		}
        		
        		//=======================
        		// === Remove it
        		log.info("Removing task '" + task.getName() + "' to schedule");
        		// The scheduler and the table are updated together, so each scheduled runnable has
        		// exactly one table entry.
        		scheduler.remove(runnableTask);
        		scheduledTasks.remove(task.getId());
        	}
        } 
        catch(Exception ex) 
        {	        	
        	log.warn("Unable to remove a task", ex);        	
        }		
	}
	
	/**
	 * Cancel a task.
	 * 
	 * @param task
	 */
	public void cancelTask(Task task)
	{
		// The task is unscheduled first, then state -2 is stored.
		removeTaskFromScheduler(task);
		updateTask(task, Task.STATE_CANCELED);
	}

	/**
	 * Pause a task. 
	 * 
	 * @param task
	 */
	public void suspendTask(Task task)
	{
		// Stores state 4, which addTask treats as suspended and never schedules.
		removeTaskFromScheduler(task);		
		updateTask(task, Task.STATE_SUSPENDED);
	}
	
	/**
	 * Resume a paused task.
	 * 
	 * @param task
	 */
	public void resumeTask(Task task)
	{
		// The stored state must leave 4 before rescheduling. addTaskToScheduler reloads the task
		// from the factory, so setting state 1 on this object alone would not be enough.
		updateTask(task, Task.STATE_PENDING);
		task.setState(Task.STATE_PENDING);
		addTaskToScheduler(task);
	}
	
	// ========================
	// == Notification Methods
	// ========================
	
	/**
	 * Add a new task to be scheduled by the task center.
	 * 
	 * @param task The task to be scheduled.
	 */
	public void taskHasBeenInserted(Task task)
	{
		//===================
		//=== Add the task
		addTaskToScheduler(task);				
	}
	
	/**
	 * Notify the task center that a task has been removed. This allows the task
	 * center to clean up some internal data. 
	 * 
	 * @param task The task to be removed.
	 */
	public void taskHasBeenRemoved(Task task)
	{
		// ====================
		// === Remove the task
		removeTaskFromScheduler(task);			
	}
	
	/**
	 * Notify the task center that a task has been updated.
	 * 
	 * @param task The task to be updated.
	 */
	public void taskHasBeenUpdated(Task task)
	{
		// =====================
		// === Remove the task
		removeTaskFromScheduler(task);
		
		// =================
		// === Add the task
		addTaskToScheduler(task);			
	}	
	
	// =========================
	// === ServiceMBeanSupport
	// =========================

	public String getName() 
	{
		return "TaskCenter";
	}

	protected ObjectName getObjectName(MBeanServer server, ObjectName name) throws MalformedObjectNameException 
	{
		// Falls back to TaskCenterMBean.OBJECT_NAME when no name is supplied.
		return name == null ? OBJECT_NAME : name;
	}
	
	// =========================
	// === Private Methods
	// =========================
	
    /**
     * Bind TaskCenter to JNDI.
     * 
     * @throws NamingException Exception occurring during bind operation.
     */
	private void bind() throws NamingException
	{
		InitialContext rootCtx = new InitialContext();
		Name fullName = rootCtx.getNameParser("").parse(JNDI_NAME);
		// Binds this live instance under JNDI_NAME. rebind replaces any existing binding, and true
		// creates missing subcontexts.
		NonSerializableFactory.rebind(fullName, this, true);
	}

    /**
     * Unbind TaskCenter from JNDI
     */
	private void unbind()
	{
		try
		{
	        InitialContext rootCtx = new InitialContext();
	        // Both the JNDI entry and the NonSerializableFactory entry are removed, so neither
	        // still refers to this instance.
	        rootCtx.unbind(JNDI_NAME);
	        NonSerializableFactory.unbind(JNDI_NAME);
		}
		catch (NamingException ex)
		{
			log.error("Failed to unbind", ex);
		}                  
	}

	// =========================
	// === Notification Listener
	// =========================
	
	/**
	 * Handle notifications.
	 * 
	 * @param notif The notification.
	 * @param handback The handback.
	 */
	public void handleNotification(Notification notif, Object handback)
	{
		// Only this notification type, matched case-insensitively, triggers loading. All other
		// notifications are ignored.
		if( "com.vmware.vco.server-valid".
				equalsIgnoreCase(notif.getType()))
		{
			try
			{
				//===============================
				//=== Load tasks when container started
		    	 loadAllFutureAndRecurrentTasks();
			}
			catch(Exception ex)
			{
    		   log.warn("Unable to initialize TaskCenter", ex); 
			}
		}
	}
	
	/**
	 * Initialize the task center.
	 */
	private void init()
	{
        // =====================
        // === Connect factory
        connectSharedFactory();
        
        // ===================
        // === Scheduler init
        scheduledTasks = new Hashtable();
  	    // The pool size comes from MAX_THREADS_PROPERTY, default 10. The scheduler must be started
  	    // before tasks are added.
  	    scheduler = new RunnableScheduler(getMaxSizeFromProperty(), PolicyConstants.TASK_PRIORITY);
  	  
        scheduler.start();
    }

	/**
	 * Erase the task center.
	 */
	private void end()
	{
		// ==============================
		// === Remove all scheduled tasks
		if (scheduledTasks != null)
		{                    			
			// ===================================
			// === Get all scheduled task objects
			Collection col = scheduledTasks.values();
			
			if (col != null)
			{
				Iterator iter = col.iterator();
				while(iter.hasNext()) 
				{
					RunnableTask element = (RunnableTask)iter.next();
					// Each runnable is taken out of the scheduler before it is stopped. The table
					// is then set to null, so later scheduling calls fail inside their catch
					// blocks.
					scheduler.remove(element);
				}	
			}
			scheduledTasks.clear();
			scheduledTasks = null;
		}
  	  
		// ==========================
		// === Stop the schedule
  	  	if (scheduler != null)
  	  	{
  	  		scheduler.stop();
  	  		scheduler = null;
  	  	}

  	  	// ================
  	  	// === Unconnect
  	  	disconnectSharedFactory();
	}
	
	/**
	 * Load all future/recurrent and error 
	 */
	private void loadAllFutureAndRecurrentTasks() 
	{
		log.info("Loading all future and recurrent tasks...");
		
		// ===============================
		// === Check if server is valid
		boolean isServerValid = false;
	    // Any error while reading validity counts as "not valid", and then no task is loaded.
	    try { isServerValid = ServerValidityChecker.isServerValid(getServer()); }
	    catch(Exception ex) 
	    { 
	        isServerValid = false;
	        // ===================
	        // === Trace
	    	log.warn("Unable to get 'ServerValid' field of MBean 'ServerChecker'");
	    	log.debug("Unable to get 'ServerValid' field of MBean 'ServerChecker'", ex);
	    }	
	    
	    // =======================
	    // === Load all task
	    if (!isServerValid)
	    {
	    	log.debug("Server is not valid, no task will be loaded");
	    }
	    else
	    {
			new Date();
		    
			// ====================
			// === Retrieve tasks
		    try
		    {
				// ====================
				// === Get all task
				Vector tasks = (Vector)sharedFactory.getAllTasks();
	
				// ===================================================
				// === Loop through all tasks and add them to schedule
				if (tasks != null && tasks.size() > 0)
				{
					// ===================
					// === Trace
					log.debug("== Found " + tasks.size() + " task(s).");
					
					Iterator iter = tasks.iterator();
					while (iter.hasNext())
					{
					    Task currTask = (Task) iter.next();
					    // Tasks are loaded in order. A failing task is logged and the loading
					    // goes on with the tasks after it.
					    try
					    {
					        addTask(currTask);
					    }
					    catch(Exception ex)
					    {
					        log.error("Unable to load task '" + currTask.getName() + "'", ex);
					    }
					}
				}
				else
				{
					log.info("No task to load");
				}
		    }
			catch(Exception ex)
			{
				// ===================
				// === Trace
				log.error("Unable to load all tasks", ex);
			}
	    }

	    log.info("Loading all future and recurrent tasks done.");
	}
	
	/**
	 * Register notification listener.
	 */
	private void registerEndDeployementNotification()
	{
		try 
		{
			// ===========================
			// === Add a notification listener
			getServer().addNotificationListener(
		            new ObjectName("dunes:name=ServerChecker"), 
		            this, 
		            null, 
		            this.getClass().getName());			
		} 
		catch (Exception ex) 
		{
			log.error("Unable to add a notification listener");
		}
	}
	
	/**
	 * Unregister notification listener.
	 */
	private void unregisterEndDeployementNotification()
	{
		try 
		{
			// ===========================
			// === Remove the notification listener

            getServer().removeNotificationListener(
		            new ObjectName("dunes:name=ServerChecker"), 
		            this, 
		            null, 
		            this.getClass().getName());
		} 
		catch (Exception ex) 
		{
			log.error("Unable to remove a notification listener");
		}		
	}	
	
	/**
	 * Connect to shared factory and retain it.
	 */
	private void connectSharedFactory()
	{
		// The previous factory is released first, so each retain() is matched by exactly one
		// release().
		if (sharedFactory != null)
		{
			disconnectSharedFactory();
		}
		
		try
		{
			// =======================
			// === Get shared factory
			sharedFactory = SharedFactoryFinderHelper.findFactory(
					this.getServer(), 
					new InternalUserToken());
			// Matched by release() in disconnectSharedFactory.
			sharedFactory.retain();
		} 
		catch (Exception ex)
		{
			// ====================
			// === Trace
			log.error("Cannot find shared factory", ex);
			throw new IllegalStateException("Cannot find shared factory", ex);
		}		
	}
	
	/**
	 * Disconnect shared factory.
	 */
	private void disconnectSharedFactory()
	{
		if (sharedFactory != null)
		{
			sharedFactory.release();
			sharedFactory = null;
		}
	}
		
	/**
	 * Get the max size from system property : ITaskCenter.MAX_THREADS_PROPERTY
	 * Returns ITaskCenter.DEFAULT_MAX_THREADS if ITaskCenter.MAX_THREADS_PROPERTY
	 * is missing or wrong
	 * 
	 * @return The max size.
	 */
	private int getMaxSizeFromProperty()
	{
		int retMaxSize = DEFAULT_MAX_THREADS;
		String val = System.getProperty(MAX_THREADS_PROPERTY);
		if (val != null)
		{
			try
			{
				// The value is taken as parsed, including zero or negative. "25" gives 25. "abc"
				// or " 25" (parseInt does not trim) gives 10.
				retMaxSize = Integer.parseInt(val);
			}
			catch(NumberFormatException ex)
			{
				// ===========================
				// === Note : no trace here to avoid logging system startup
				retMaxSize = DEFAULT_MAX_THREADS;
			}
		}
		
		return retMaxSize;
	}
	
	/**
	 * Return true if the task is scheduled.
	 * 
	 * @param aTask The task
	 * @return True if the task is scheduled.
	 */
	private boolean isTaskScheduled(Task aTask)
	{
		return scheduledTasks.containsKey(aTask.getId());
	}	
	
    /**
     * Update task state into the database.
     * 
     * @param task      Task object
     * @param aNewState New state value
     * 
     * @see ch.dunes.model.task.TaskHelper
     */
    private void updateTask(Task task, int aNewState)
    {
        try 
        {
        	// A failed state update is only logged. Scheduling goes on regardless.
        	sharedFactory.updateTaskState(task, aNewState, null);
        } 
        catch(Exception ex) 
        { 	
        	log.warn("Unable to change state of a task", ex);
        }
    }
    
    /**
     * Add recurrent task to schedule.
     * 
     * @param task
     * @throws ParseException
     */
	private void addRecurrentTask(Task task)
	throws ParseException
	{
	    // ==================================
    	// === Compute next schedule time
    	// ==================================
    	log.debug("==== Task '" + task.getName() + "' is a recurrent one, computing next execution time.");
    	// A null date means no further run. The task is then marked state 3 and unscheduled.
    	Date nextExecutionDate = TaskHelper.getNextExecutionDateFromNow(task);
    	
        if (nextExecutionDate != null)
        {
    		// State 1 is stored before the runnable is queued.
    		updateTask(task, Task.STATE_PENDING);       

		    // ==========================          	    		
		    // === Convert to a schedulable
		    // ==========================
		    RunnableTask runnableTask = new RunnableTask(task, sharedFactory);
		    
		    // ==========================
	    	// === Set the planned time
		    // ==========================
		    runnableTask.setNextRun(nextExecutionDate.getTime());
    		    		    
    		// ===================
    		// === Trace
		    log.info("Adding recurrent task '" + task.getName() + "' to schedule [" + nextExecutionDate + "]");
		    
		    // =====================
		    // === Add to schedule
		    scheduler.add(runnableTask);
		    // Keyed by task id. put() replaces any earlier runnable for the same id.
		    scheduledTasks.put(task.getId(), runnableTask);     			    
        }
        else
        {
        	// ===================
        	// === Trace
		    log.info("Reschedule time is after the end recurrence date, task '" + task.getName() + "' will be ignored.");            			
        	
            // ==========================
            // === Task completed
        	// ==========================
            updateTask(task, Task.STATE_FINISHED);
            
            // ==========================
            // === Remove from schedule
			removeTaskFromScheduler(task);
        }		
	}

	/**
	 * Add one-time and restarted task.
	 * 
	 * @param task
	 * @throws ParseException
	 */
	private void addOnetimeTask(Task task)
	throws ParseException
	{
		// Case #2 also goes through here, so the planned time may already be past. A null
		// execution date throws.
		updateTask(task, Task.STATE_PENDING);       

	    // ==========================          	    		
	    // === Convert to a schedulable
	    // ==========================
	    RunnableTask runnableTask = new RunnableTask(task, sharedFactory);
	    runnableTask.setNextRun(task.getExecutionDate().getTime());
	    
	    // ==================
	    // === Trace
	    log.info("Adding task '" + task.getName() + "' to schedule [" + task.getExecutionDate() + "]");
	    
	    scheduler.add(runnableTask);
	    scheduledTasks.put(task.getId(), runnableTask);
	}
	
	/**
	 * Add task to schedule.
	 * 
	 * @param task
	 * @throws RemoteException
	 * @throws DunesServerException
	 * @throws ParseException
	 */
	private void addTask(Task task)
	throws RemoteException, 
	DunesServerException,     				
	ParseException
	{
		// === State 4 : suspended
		if (task.getState() != Task.STATE_SUSPENDED)
		{
			// =================================
			// === Check if task's is already scheduled
			// =================================
		    Date now = new Date();
		    
			// Any earlier entry is removed, and cancelled if running, before re-adding. This keeps
			// one runnable per task id.
			if (isTaskScheduled(task))
			{
				removeTaskFromScheduler(task);
			}
			
			// Recurrent tasks are checked first, so their execution date and restart mode are not
			// looked at here.
			if (task.isTaskRecurrent())
			{
				// ===========================
		    	// === Compute next schedule time recurrent tasks
		    	// ===========================
				addRecurrentTask(task);
		    }
			else if (now.compareTo(task.getExecutionDate()) < 0)
			{
		    	// ==================================
		    	// === Case #1 : planned time is in the future.
				// ==================================
				addOnetimeTask(task);
			}
		    else if (task.getRestartMode() == Task.MODE_RESTART_IN_THE_PAST
		    		 && task.getLastExecutionDate() == null)
		    {
		    	// ==================================
		    	// === Case #2 : Option 'Restart' is set to 'True' and last executed time 
		    	// === is null, in this case we need to schedule it immediately
				// ==================================
				addOnetimeTask(task);		    
		    }
		    else
		    {			                
		        // ==================================
		    	// === Case #3 : Planned time is in the past.
				// ==================================
		    	log.info("Task '" + task.getName() + "' is planned in the past [" 
		    			+ task.getExecutionDate() + "], it will be ignored.");
				// A past one-time task without restart, or one already executed, is stored as -1
				// and never scheduled.
				updateTask(task, Task.STATE_ERROR);
		    }		    					
		}
		else
		{
			// An entry already scheduled for a suspended task is not removed here.
			// taskHasBeenUpdated removes it before calling in.
			log.info("Task '" + task.getName() + "' is suspended, it won't be scheduled.");
		}
	}
}
