package ch.dunes.task.engine;

import ch.dunes.model.connection.SharedVSOFactoryClient;
import ch.dunes.model.task.Task;
import ch.dunes.model.util.invokers.WorkflowEngineInvoker;
import ch.dunes.model.workflow.Workflow;
import ch.dunes.model.workflow.WorkflowToken;
import ch.dunes.util.DunesServerException;
import ch.dunes.util.ITerminate;
import ch.dunes.util.UserToken;

import org.jboss.logging.Logger;

/**
 * TaskRunner.
 */
public class TaskRunner implements ITerminate, Runnable 
{
	/**
	 * Logger.
	 */
	private Logger log = Logger.getLogger(this.getClass().getName());
	
	// =========================
	// === Members
	// =========================
	
	/**
	 * The shared factory.
	 */
	private SharedVSOFactoryClient sharedFactory = null;
	
	/**
	 * Reference to the workflow engine service.
	 */
	private WorkflowEngineInvoker workflowEngine = null;
	
	/**
	 * Execution thread.
	 */
	private Thread executionThread = null;
	
	/**
	 * The workflow token.
	 */
	private WorkflowToken token = null;
	
	/**
	 * The user token.
	 */
	private UserToken userToken = null;
	
	/**
	 * The task.
	 */
	private Task task = null;
	
	/**
	 * Is running flag.
	 */
	private volatile boolean isRunning = false;

	// =========================
	// === Constructor
	// =========================

	/**
	 * Create a new task runner.
	 * 
	 * @param aTask The task.
	 * @param aSharedFactory The shared factory.
	 */
	public TaskRunner(Task aTask, SharedVSOFactoryClient aSharedFactory)
	{
		// The task and shared factory are kept as given. Each runner creates its own
		// WorkflowEngineInvoker, which is used both to start and to cancel its workflow.
		task = aTask;
		sharedFactory = aSharedFactory;
		workflowEngine = new WorkflowEngineInvoker();
	}

	// =========================
	// === Public Methods
	// =========================
	
	/**
	 * Start the execution thread.
	 */
	public void start()
	{
		// Each call makes a new thread. Only the latest one is kept, and it is the one cancel()
		// interrupts.
		executionThread = new Thread(this);
		isRunning = true;
		executionThread.start();
	}		

	/**
	 * Execution method.
	 * 
	 * @throws InterruptedException
	 */
	public void execute() throws InterruptedException, DunesServerException
	{
		log.debug("Task '" + task.getName() + "' execution...");
		
		// A null workflow id skips everything below and ends in the "No workflow" exception.
		String wfId = task.getWorkflowId();

		if (wfId != null)
		{
			// =====================
			// === Get the workflow
			Workflow workflow = null;
			// A lookup that throws and one that returns null both end as "Can't find workflow".
			// The cause is only logged.
			try 
			{ 
				workflow = sharedFactory.getWorkflowForId(wfId);
			} 
			catch(Exception ex) 
			{ 
				workflow = null;
				log.warn("Unable to find workflow", ex);
			}
			
			if (workflow == null)
			{
				throw new DunesServerException("Can't find workflow");
			}
			
			// =======================
			// === Create the user token
			String passwd = UserToken.decodePassword(task.getRunningPassword());
			log.debug("Task-user : ['" + task.getRunningUserName() + "']");
			userToken = new UserToken(task.getRunningUserName(), passwd);
			
			// Any failure to start is rethrown as DunesServerException. The token keeps its
			// previous value.
			try 
			{
				// =======================
				// === Execute the workflow
				token = workflowEngine.executeNewWorkflowFromTask(
						workflow, 
						task.getParameters(), 
						userToken,
						task.getId());
			} 
			catch(Exception ex) 
			{ 
				log.warn("Unable to execute workflow from task", ex);
				throw new DunesServerException("Unable to execute workflow from task");
			}
			
			// =======================
			// === Check the initial state
			if ("failed".equals(token.getGlobalState()))
			{
				// Only the token returned when the workflow starts is checked. "failed" is
				// compared case-sensitively.
				log.debug("Task '" + task.getName() + "' execution failed.");
				throw new DunesServerException("Workflow failed");
			}
			
			log.debug("Task '" + task.getName() + "' execution done.");
		}
		else
		{
			throw new DunesServerException("No workflow");
		}
	}	
	
	/**
	 * Cancel task execution.
	 */
	public void cancel()
	{
		// If the runner is not running, only end() is called.
		log.debug("Task '" + task.getName() + "' canceling...");
		
		// =========================
		// === Cancel the workflow
		if (isRunning())
		{
			// Both tokens are set only after execute() has started the workflow. Before that,
			// cancelling can only interrupt the thread.
			if (token != null && userToken != null)
			{
				try
				{
					workflowEngine.cancelWorkflow(token, userToken);
				}
				catch(Exception ex)
				{
					log.warn("Unable to cancel workflow from task", ex);
				}					
			}
						
			// ==========================
			// === Interrupt the thread
			if (executionThread != null)
			{
				executionThread.interrupt();
			}						
		}
	
		// ==========================
		// === Erase the task
		end();
		
		log.debug("Task '" + task.getName() + "' canceled.");
	}
	
	// =========================
	// === Interface ITerminate
	// =========================
		
	/**
	 * Implement the terminate interface.
	 */
	public void terminate()
	{
		end();
	}	

	// =========================
	// === Methods Runnable
	// =========================
	
	/**
	 * Overwritten run method.
	 */
	public void run()
	{
		// isRunning is true from start() until run() finishes. cancel() relies on it to decide whether
		// to cancel the workflow and interrupt the thread.
		isRunning = true;
		try 
		{ 
			execute(); 
		}
		catch(InterruptedException ex) 
		{
			// An interrupt is logged without its stack. Everything else, including a failed
			// workflow, is logged as an error.
			log.warn("Task execution interrupted.");
		}
	    catch(Exception ex)
		{
	    	log.error("Task execution error : " + ex, ex); 	
		}
		
	    // Every exception is caught above, so end() is reached on all paths.
	    end();
		isRunning = false;
	}
	
	/**
	 * Return if is running.
	 * 
	 * @return True if is running.
	 */
	public boolean isRunning()
	{
		return isRunning;
	}
	
	// =========================
	// === Private Methods
	// =========================	
	
	/**
	 * End and clean up.
	 */
	private void end()
	{

	}
}
