package ch.dunes.vso.sdk;

import java.lang.reflect.InvocationTargetException;

/** Calls the plug-in in the caller's thread; the timeout is not watched. */
public class DirectInvoker implements IInvoker
{
	public Object invoke(Object target, String methodName, Class[] parameterTypes, Object[] args, long timeout)
			throws InvocationTargetException, NoSuchMethodException, IllegalAccessException
	{
		return target.getClass().getMethod(methodName, parameterTypes).invoke(target, args);
	}
}
