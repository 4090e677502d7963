package ch.dunes.vso.sdk;

import java.lang.reflect.InvocationTargetException;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Calls the plug-in in a worker thread and waits at most the timeout for its answer. One invoker
 * runs one call at a time: a second call while one runs is refused with
 * ConcurrentInvocationException, so a datasource that shares one invoker serializes its calls.
 */
public class TimeoutedInvoker implements IInvoker
{
	private static final ExecutorService executor = Executors.newCachedThreadPool(new ThreadFactory() {
		public Thread newThread(Runnable r) {
			Thread t = new Thread(r, "Plug-in invoker");
			t.setDaemon(true);
			return t;
		}
	});

	private boolean running;

	public Object invoke(final Object target, final String methodName, final Class[] parameterTypes, final Object[] args, long timeout)
			throws ConcurrentInvocationException, InvocationTargetException, TimeoutException, Exception
	{
		synchronized (this) {
			if (running) {
				throw new ConcurrentInvocationException("A call to '" + methodName + "' waits for the previous call on " + target);
			}
			running = true;
		}
		try {
			Future<Object> future = executor.submit(new Callable<Object>() {
				public Object call() throws Exception {
					return target.getClass().getMethod(methodName, parameterTypes).invoke(target, args);
				}
			});
			try {
				return future.get(timeout, TimeUnit.MILLISECONDS);
			} catch (TimeoutException e) {
				future.cancel(true);
				throw e;
			} catch (ExecutionException e) {
				if (e.getCause() instanceof Exception) {
					throw (Exception) e.getCause();
				}
				throw e;
			}
		} finally {
			synchronized (this) {
				running = false;
			}
		}
	}
}
