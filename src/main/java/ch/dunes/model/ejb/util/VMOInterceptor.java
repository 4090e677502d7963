/*
 * Container interceptor that creates a LicenseWardenInvoker when the container creates it, then
 * passes each invocation on unchanged through the base class.
 */
package ch.dunes.model.ejb.util;

import ch.dunes.model.util.invokers.LicenseWardenInvoker;

import org.jboss.ejb.plugins.AbstractInterceptor;
import org.jboss.invocation.Invocation;

public class VMOInterceptor extends AbstractInterceptor {


    private LicenseWardenInvoker licenseWarden = null;	

	public VMOInterceptor() {

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.jboss.ejb.plugins.AbstractInterceptor#create()
	 */
	@Override
	public void create() throws Exception {
		super.create();	
		// One invoker per interceptor instance, built in create rather than in the constructor.
		licenseWarden = new LicenseWardenInvoker();

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.jboss.ejb.plugins.AbstractInterceptor#invoke(org.jboss.invocation.Invocation)
	 */
	@Override
	public Object invoke(Invocation mi) throws Exception {
		String methodName = null;
		if (mi.getMethod() != null) {
			methodName = mi.getMethod().getName();
		}
		
		// The call is forwarded as is; its result and exceptions pass straight back.
		return super.invoke(mi);
	}

}
