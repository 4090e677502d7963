package ch.dunes.vso.sdk;

import java.lang.reflect.InvocationTargetException;
import java.util.concurrent.TimeoutException;

/** Calls a method of a plug-in factory by name, giving up after the timeout (milliseconds). */
public interface IInvoker
{
	Object invoke(Object target, String methodName, Class[] parameterTypes, Object[] args, long timeout)
			throws ConcurrentInvocationException, InvocationTargetException, TimeoutException, Exception;
}
