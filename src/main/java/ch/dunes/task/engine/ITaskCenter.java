package ch.dunes.task.engine;

import ch.dunes.model.task.Task;

/**
 * TaskCenter interface
 */
public interface ITaskCenter 
{
	// =========================
	// === Constants
	// =========================
	
	/**
	 * System property for the maximum concurrent task.
	 */
    public static final String MAX_THREADS_PROPERTY = "ch.dunes.task.max-concurrent-tasks";
    
    /**
     * Default number of concurrent task.
     */
    public static final int DEFAULT_MAX_THREADS = 10;
    
    // =========================
	// === Methods
	// =========================
    
	/**
	 * Add the task to the scheduler.
	 * 
	 * @param aTask
	 */
	public void addTaskToScheduler(Task aTask);
	
	/**
	 * Remove the task from the scheduler.
	 * 
	 * @param aTask
	 */
	public void removeTaskFromScheduler(Task aTask);
	
	/**
	 * Cancel a task.
	 * 
	 * @param task
	 */
	public void cancelTask(Task task);
	
	/**
	 * Suspend a task. 
	 * 
	 * @param task
	 */
	public void suspendTask(Task task);
	
	/**
	 * Resume a paused task.
	 * 
	 * @param task
	 */
	public void resumeTask(Task task);
	
	/**
	 * Add a new task to be scheduled by the task center.
	 * 
	 * @param task The task to be scheduled.
	 */
	public void taskHasBeenInserted(Task task);
	
	/**
	 * Notify the task center that a task has been removed. This allows the task
	 * center to clean up some internal data. 
	 * 
	 * @param task The task to be removed.
	 */
	public void taskHasBeenRemoved(Task task);
	
	/**
	 * Notify the task center that a task has been updated.
	 * 
	 * @param task The task to be updated.
	 */
	public void taskHasBeenUpdated(Task task);
}
