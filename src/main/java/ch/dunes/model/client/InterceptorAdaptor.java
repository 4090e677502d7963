/*
 * Callback that receives each intercepted invocation with its result.
 */
package ch.dunes.model.client;

import org.jboss.invocation.Invocation;

public interface InterceptorAdaptor {
	public void didInvokeWithResult(Invocation invocation,Object result);
}
