package ch.dunes.mbean.util;

import javax.management.InstanceNotFoundException;
import javax.management.MBeanException;
import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.ReflectionException;

/**
 * A class for invoking MBean operations very easily
 */
public class MBeanInvoker
{
	private MBeanServer mbeanServer = null;
	
	/**
	 * Constructor
	 * 
	 * @param	server	The MBeanServer to use.
	 */
	public MBeanInvoker(MBeanServer server)
		throws DunesMBeanException
	{
	    // Rejecting a null server here lets every later call use mbeanServer without a check.
	    if (server == null) {
	    	throw new DunesMBeanException("MBeanServer is null");
	    }
		this.mbeanServer = server;
	}
	
	/**
	 * Invoke this MBean operation
	 * 
	 * @param 	objName		the simple name of the objectName
	 * @param 	opName		the name of the operation
	 * @param 	params		the operation arguments
	 * @throws 	DunesMBeanException		on error	
	 * @return	an object containing the operation result
	 */
	public Object invokeMBean(ObjectName objName, String opName, Object[] params)
		throws DunesMBeanException
	{
        // The signature comes from the runtime classes of the arguments. An Integer argument
        // yields "java.lang.Integer", not "int", and an ArrayList yields "java.util.ArrayList",
        // not "java.util.List". Such operations need the overload with an explicit signature.
        // Every element must be non-null.
        if (params != null) {
        	if (params.length > 0) {
        		String[] signature = new String[params.length];
                for (int ii=0; ii<params.length; ii++) { 
                		signature[ii] = params[ii].getClass().getName();
                	}
                return invokeMBean(objName, opName, params, signature);
            }
        	else {
        		return invokeMBean(objName, opName, params, new String[0]);
        	}
        }
        else { // null
            // A null argument array passes both params and signature as null.
            return invokeMBean(objName, opName, null, null);
        }      
	}
	
	/**
	 * Invoke this MBean operation
	 * 
     * @param   objName     the simple name of the objectName
	 * @param 	opName 		the name of the operation
	 * @param 	params 		the operation arguments
	 * @param 	signature 	a string array containing the full java class name of the arguments
     * @throws  DunesMBeanException      on error   
	 * @return	an object containing the operation result
	 */
	public Object invokeMBean(ObjectName objName, String opName, Object[] params, String[] signature)
		throws DunesMBeanException
	{
        try {	 
            // Error codes: 2 means no MBean with that name, 4 means the operation itself threw, 5
            // means the operation could not be found or reflectively called. Unchecked JMX
            // exceptions propagate unwrapped.
            return mbeanServer.invoke(objName, opName, params, signature);
        }
        catch (InstanceNotFoundException ex) {
            throw new DunesMBeanException(
            		2L, 
                    "Unable to invoke method '" + opName + "'", ex);
        }
        catch (MBeanException ex) {
            throw new DunesMBeanException(
            		4L, 
                    "Unable to invoke method '" + opName + "'", ex);
        }
        catch (ReflectionException ex) {
            throw new DunesMBeanException(
            		5L, 
                    "Unable to invoke method '" + opName + "'", ex);
        }
	}
	
	
	/**
	 * Check whether an MBean exists in the server
	 * 
	 * @param 	objName		the ObjectName of the MBean
	 * @return	true if the MBean is registered in this server, false otherwise
	 */
	public boolean isRegistered(ObjectName objName)
	{
		return mbeanServer.isRegistered(objName);
	}
}
