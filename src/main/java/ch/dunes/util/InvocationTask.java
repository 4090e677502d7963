/*
 * Repeatedly calls a public no-argument method on a target object. The method is found by name at
 * construction, and each timer run invokes it. If the lookup failed, or an invocation throws, the
 * task prints to standard error and cancels itself, so the timer stops running it.
 */
package ch.dunes.util;

import java.lang.reflect.Method;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class InvocationTask extends TimerTask {
	private Object target = null;
	private Method call = null;
	
	/**
	 * Used only by main, to make a plain target object for the test method.
	 */
	private InvocationTask(){
		
	}
	
	/**
	 * Crate new scheduled task to invoke a method on an object every time it run
	 * @param o
	 * @param methodName
	 */
	public InvocationTask(Object o,String methodName){
		target = o;
		try {
			// A null parameter-type array selects the no-argument overload; getMethod finds public
			// methods only, including inherited ones.
			call = o.getClass().getMethod(methodName, null);
		} catch (NoSuchMethodException e) {
			System.err.println("Invokation Task initialisation error NoSuchMethodException, task will be canceled !");
			call = null;
		}
	}
	
	public void run(){
		try {
			if(call!=null){
				call.invoke(target, null);
			}else{
				System.err.println("Invokation Task error method is null, task canceled !");
				cancel();
			}
		} catch (Exception e) {
			System.err.println("Invokation Task execution error method return an error : "+e);
			e.printStackTrace();
			cancel();
		}
	}
	
	public void test(){
		System.out.println("Executed at :"+new Date());
	}
	
	public static void main(String[] args){
		Timer timer = new Timer(true);
		InvocationTask tT = new InvocationTask();
		InvocationTask task = new InvocationTask(tT,"test");
		System.out.println("Start timer");
		// The timer runs the task after 3000 ms and then every 1000 ms. Its thread is a daemon, so
		// the loop below keeps the JVM alive until the main thread is interrupted.
		timer.schedule(task, 3000,1000);
		while(true){
			try {
				Thread.sleep(10000);
			} catch (InterruptedException e) {
				return;
			}
		}
	}
}
