/*
 * Logs how long each invocation takes. invoke reads the clock before and after passing the call on
 * through the base class, then logs the method with its arguments and the formatted duration.
 */
package ch.dunes.model.ejb.util;

import ch.dunes.util.TimeHelper;

import org.jboss.ejb.plugins.AbstractInterceptor;
import org.jboss.invocation.Invocation;

public class PerfInterceptor extends AbstractInterceptor {

	public PerfInterceptor() {
	}

	@Override
	public void create() throws Exception {
		super.create();
	}

	public Object invoke(Invocation mi) throws Exception {
		long now = System.currentTimeMillis();
		// If the call throws, nothing is logged for it.
		Object retValue = super.invoke(mi);
		long after = System.currentTimeMillis();
		log.info("<---- " + getDisplayMethodWithArgs(mi) + " took "
				+ (TimeHelper.formatDuration(after - now,true,false)));
		return retValue;
	}

	/**
	 * Builds text such as name('a', 'b'). Arguments print through string concatenation, so null
	 * shows as null. Without a method the result is Unknown.
	 */
	private static String getDisplayMethodWithArgs(Invocation mi) {
		String display = "Unknown";
		if (mi.getMethod() != null) {
			display = mi.getMethod().getName() + "(";
			Object[] args = mi.getArguments();
			if (args != null && args.length > 0) {
				for (int ii = 0; ii < args.length; ii++) {
					display += "'" + args[ii] + "'";
					if (ii < args.length - 1) {
						display += ", ";
					}
				}
			}
			display += ")";
		}
		return display;
	}
}
