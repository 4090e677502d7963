/*
 * Stores and reads metadata on the JBoss EAR deployment MBean of a named web view by invoking its
 * addMetaData and resolveMetaData operations through JMX. The overloads without a server locate
 * one with MBeanServerLocator and delegate. Any failure, including a web view that is not
 * deployed, is logged at debug level and swallowed. In that case the setter returns nothing and
 * the getter returns null.
 */
package ch.dunes.mbean.util;

import ch.dunes.util.TypedString;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.jboss.logging.Logger;
import org.jboss.mx.util.MBeanServerLocator;

public class WebViewDeployerHelper {

	public static String getDeploymentObjectName(String webViewName) {
		// For example, "shop" gives jboss.j2ee:service=EARDeployment,url='shop.ear'. A name that
		// makes the ObjectName invalid throws, which the callers catch.
		return "jboss.j2ee:service=EARDeployment,url='" + webViewName + ".ear'";
	}

	
	public static void setWebViewAttribute(String webViewName, String key, TypedString value) {
		MBeanServer  server = MBeanServerLocator.locate();
		setWebViewAttribute(server, webViewName, key, value);
	}
	
	public static void setWebViewAttribute(MBeanServer server, String webViewName, String key, TypedString value) {
	    try {
	    	ObjectName oName = new ObjectName(getDeploymentObjectName(webViewName));

			String operation = "addMetaData";

			// Both parameters are declared as Object, so the call matches an operation taking
			// (Object, Object) whatever the runtime types of key and value are.
			String  [] signature = { // the arguments
				Object.class.getName(),
				Object.class.getName(),
	        };
	        
	        Object[] params = // the actual argument values
	        {
	           key,
	           value
	        };

	        // an error will be raised if the WebView is not deployed ! -> so we catch it
	    	server.invoke(oName,
	    			operation,
	                params,
	                signature);
	    }
	    catch (Exception e) {
	     	Logger.getLogger(WebViewDeployerHelper.class).debug("Unable to SET attribute '" + key + "' for WebView " + webViewName, e);
	    }
	}

	public static TypedString getWebViewAttribute(String webViewName, String key) {
		MBeanServer  server = MBeanServerLocator.locate();
		return getWebViewAttribute(server, webViewName, key);
	}

	public static TypedString getWebViewAttribute(MBeanServer server, String webViewName, String key) {
	    try {
	    	ObjectName oName = new ObjectName(getDeploymentObjectName(webViewName));

			String operation = "resolveMetaData";

			String  [] signature = { // the arguments
				Object.class.getName(),
	        };
	        
	        Object[] params = // the actual argument values
	        {
	           key,
	        };

	        // an error will be raised if the WebView is not deployed ! -> so we catch it
	    	Object ret = server.invoke(oName,
	    			operation,
	                params,
	                signature);
	        
	    	// A null result or one of any other type also yields null, so callers cannot tell a
	    	// missing entry from a value of the wrong type.
	    	if (!(ret instanceof TypedString)) {
	    		return null;
	    	}
	        return (TypedString)ret;
	    }
	    catch (Exception e) {
        	Logger.getLogger(WebViewDeployerHelper.class).debug("Unable to GET attribute '" + key + "' for WebView " + webViewName, e);
	    }
	    return null;
	}
	
}
