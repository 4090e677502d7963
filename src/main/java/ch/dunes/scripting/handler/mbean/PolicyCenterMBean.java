package ch.dunes.scripting.handler.mbean;

import ch.dunes.mbean.util.DunesMBeanException;
import ch.dunes.model.users.VSOUser;
import ch.dunes.util.URI;

import org.jboss.system.ServiceMBean;

/**
 * Operations exposed through the MBean server. Each policyIWL is the policy id that PolicyCenter
 * resolves with findPolicy. The Authentication getter and setter form one attribute naming the
 * root factory user.
 */
public interface PolicyCenterMBean extends ServiceMBean {

	/**
	 * STart a policy by ID
	 * @throws DunesMBeanException 
	 */
	void startPolicy(VSOUser user, String policyIWL) throws  DunesMBeanException;
	
	/**
	 * Stop a policy by ID
	 * @throws DunesMBeanException 
	 */
	void stopPolicy(VSOUser user, String policyIWL) throws  DunesMBeanException;
	
	/**
	 * Stop a policy by ID with stop notice
	 * @throws DunesMBeanException 
	 */
	void stopPolicy(VSOUser user, String policyIWL, String reason) throws DunesMBeanException;
    
    /**
     * Reset a policy by ID
     * @throws DunesMBeanException 
     */
    void resetPolicy(VSOUser user, String policyIWL) throws  DunesMBeanException;
	
	/**
	 * Return the policy state : started / stopped
	 */
	String getPolicyState(String policyIWL);

	/**
	 * Set the authentication for the root factory
	 */
	public void setAuthentication(String val);
	
	/**
	 * Get the authentication for the root factory
	 */
	public String getAuthentication();


	/**
	 * Called when a dunes object is retained
	 * 
	 * @param uri
	 */
	void retainOrCreatePolicyItem(URI uri);

	/**
	 * Called when a dunes object is released
	 * @param uri
	 */
	void releaseOrDestroyPolicyItem(URI uri);

}
