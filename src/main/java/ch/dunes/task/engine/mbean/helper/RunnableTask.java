package ch.dunes.task.engine.mbean.helper;

import ch.dunes.mbean.util.scheduler.SchedulableRunnable;
import ch.dunes.model.connection.SharedVSOFactoryClient;
import ch.dunes.model.task.Task;
import ch.dunes.model.util.invokers.TaskCenterInvoker;
import ch.dunes.task.engine.TaskRunner;
import ch.dunes.util.DunesServerException;

import java.text.ParseException;
import java.util.Date;

import org.jboss.logging.Logger;

/**
 * Runs one Task per doRun call and keeps its status persisted through sharedFactory; taskRunner is
 * replaced on each run.
 */
public class RunnableTask extends SchedulableRunnable {
	private Logger log=Logger.getLogger(this.getClass().getName());
	
	private Task task;
	
	/*
	 * This is my helper object for the execution of the task
	 */
	private TaskRunner taskRunner;
	
	/*
	 * This is the factory used to persist the task status;
	 * it is also handed to the task runner.
	 */
	private SharedVSOFactoryClient sharedFactory;
	
	public RunnableTask(Task aTask,SharedVSOFactoryClient aSharedFactory) throws ParseException{
		task=aTask;
		sharedFactory=aSharedFactory;
	}

	public void doRun() {
		try {
			log.debug("==== Task '"+task.getName()+"' started...");
			
			//Marks the time when the task has started
			Date executionDate=new Date();
			task.setLastExecutionDate(executionDate);
			
			//Persists the running status (2) of the task
			updateTask(2,executionDate);
			
			//There has to be one runner per task!!!
			taskRunner=new TaskRunner(task,sharedFactory);
			if(taskRunner==null){
				log.debug("Unable to create task runner");
				throw new DunesServerException("Unable to create task runner");
			}
			
			//Executes the task
			taskRunner.execute();
			
			log.debug("==== Task '"+task.getName()+"' finished.");
			
			//Persists the finished status (3) of the task
			updateTask(3,null);
			
			//Free resources.
			taskRunner.terminate();
			
		} catch (DunesServerException ex) {
			// Logged without the stack trace, unlike other exceptions.
			log.warn("==== Task '"+task.getName()+"' failed");
			
			//Persists the failed status (-1) of the task
			updateTask(-1,null);
		}catch (Exception ex) {
			log.warn("==== Task '"+task.getName()+"' failed",ex);
			
			//Persists the failed status (-1) of the task
			updateTask(-1,null);
		} finally {
			// Runs even after a failure, so the task always leaves the scheduler and a recurrent
			// one is re-added whether or not it succeeded.
			this.removeTaskFromScheduler(task);
			
			//I have to readd the task because it is recurrent
			if(task.isTaskRecurrent()){
				this.addTaskToScheduler(task);
			}
		}
	}
	
	public void cancel(){
		// Does nothing before doRun has created a runner.
		if(taskRunner!=null){
			taskRunner.cancel();
		}
	}

	public boolean isRunning() {
		// Stays false until doRun has created a runner.
		if(taskRunner!=null){
			return taskRunner.isRunning();
		}
		return false;
	}

	/**
	 * States used here are 2 running, 3 finished and -1 failed; a persist error is only logged, so
	 * it never interrupts the run.
	 */
	public void updateTask(int state,Date lastExecutionDate) {
		try {
			sharedFactory.updateTaskState(task,state,lastExecutionDate);
		} catch (Exception ex) {
			log.warn("Unable to change state of a task",ex);
		}
	}
	
	private void addTaskToScheduler(Task aTask){
		try {
			TaskCenterInvoker taskCenter=new TaskCenterInvoker();
			taskCenter.addTaskToScheduler(aTask);
		} catch (Exception ex) {
			log.warn("Unable to add the task to scheduler",ex);
		}
	}
	
	private void removeTaskFromScheduler(Task aTask){
		try {
			TaskCenterInvoker taskCenter=new TaskCenterInvoker();
			taskCenter.removeTaskFromScheduler(aTask);
		} catch (Exception ex) {
			log.warn("Unable to remove the task from scheduler",ex);
		}
	}
}
