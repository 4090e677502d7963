package ch.dunes.util;

import java.util.Date;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Wrapper class that will run any TimerTask scheduled using JitterTask and reschedule is execution
 * with a random jitter.
 */
public class JitterTask extends TimerTask {

	/**
	 * Timer task to execute
	 */
	private TimerTask innerTask = null;
	
	/**
	 * Inner execution timer task, a new one is scheduled once for each execution. 
	 */
	private TimerTask executionTask = null;
	
	/**
	 * Run Timer 
	 */
	private Timer innerTimer = null;
	
	/**
	 * If this task is cancelled or not
	 */
	private boolean reschedule = true;
	
	/**
	 * Time between each execution
	 */
	private long period = 0;

	/**
	 * Schedule the task on the timer after the given delay, then repeatedly with the given period, both with jitter
	 * @param timer
	 * @param task
	 * @param delay
	 * @param period
	 */
	public static JitterTask scheduleJitterTask(Timer timer,TimerTask task,long delay, long period){
		JitterTask jt = new JitterTask(task,period);
		jt.executeWithTimer(timer, delay);
		return jt;
	}
	
	private JitterTask(TimerTask task,long per){
		innerTask = task;
		period = per;
	}
	
	private void executeWithTimer(Timer timer,long delay){
		innerTimer = timer;
		reschedule(delay);
	}
	
	private void reschedule(long delay){
		executionTask = new LocalTask();
		long jitter = 0;
		Random r = new Random(System.currentTimeMillis());
		if(delay > 10){
			jitter = ((r.nextLong()%(long)(delay * 0.10)));
		}
		innerTimer.schedule(executionTask, delay + jitter);
	}
	
	/*
	 * Run method that is called from the execution task everytime with some jitter
	 */
	private void _doRun(){
		run();
	}
	
	/**
	 * Execute inner task
	 */
	public void run(){
		TimerTask task;
		synchronized(this){
			task = innerTask;
		}
		if(task == null){
			return;
		}
		long startTime = System.currentTimeMillis();
		task.run();
		long endTime = System.currentTimeMillis();
		synchronized(this){
			if(reschedule){
				reschedule(Math.max(0, period - (endTime - startTime)));
			}
		}
	}
	
	private synchronized void doCancel(){
		reschedule = false;
		innerTimer = null;
		innerTask = null;
		if(executionTask != null){
			executionTask.cancel();
		}
	}
	
	public boolean cancel(){
		// this task is never scheduled itself, so pending executions are tracked by reschedule
		boolean ret = super.cancel() || reschedule;
		if(ret){
			doCancel();
		}
		return ret;
	}
	
	/**
	 * Test code
	 */
	public static void main(String[] args){
		TestTask task = new TestTask();
		Timer timer = new Timer(false);
		System.out.println("START : "+new Date()+" -- "+ System.currentTimeMillis()%1000);
		JitterTask.scheduleJitterTask(timer, task, 1000,2000);
	}
	
	private class LocalTask extends TimerTask{
		public void run(){
			JitterTask.this._doRun();
		}
	}
	
	private static class TestTask extends TimerTask{
		public void run(){
			System.out.println("Date : "+new Date()+" -- "+ System.currentTimeMillis()%1000);
		}
	}
}
