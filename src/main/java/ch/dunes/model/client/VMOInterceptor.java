/*
 * JBoss client proxy interceptor that passes each call down the chain and then hands the call and
 * its result to an optional adaptor. The adaptor class is named by a system property.
 */
package ch.dunes.model.client;

import org.apache.log4j.Logger;
import org.jboss.invocation.Invocation;
import org.jboss.proxy.Interceptor;

/**
 * Interceptor to be used inside client
 */
public class VMOInterceptor extends Interceptor {
	public InterceptorAdaptor redirect ;
	public VMOInterceptor() {
		String className = System.getProperty("com.vmware.jboss.interceptor-adaptor-class") ;
		if ( className != null) {
			try {
				// The class needs a public no-argument constructor. If it cannot be created, the
				// error is logged, redirect stays null, and invoke passes calls through unchanged.
				redirect = (InterceptorAdaptor) Class.forName(className).newInstance() ;
			}
			catch (Exception exc) {
				Logger log = Logger.getLogger(getClass()) ;
				log.error("Unable to create interceptor adaptor class '" + className + "' ",exc) ;
			}
		}
	}
	/* (non-Javadoc)
	 * @see org.jboss.proxy.Interceptor#invoke(org.jboss.invocation.Invocation)
	 */
	public Object invoke(Invocation inv) throws Throwable {
		// If the next interceptor throws, the exception propagates and the adaptor is not called,
		// so it only sees calls that returned.
		Object res = getNext().invoke(inv);
		if (redirect != null)
			redirect.didInvokeWithResult(inv,res) ;
		return res;
	}
}
