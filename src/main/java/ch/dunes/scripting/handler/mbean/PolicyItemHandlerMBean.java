package ch.dunes.scripting.handler.mbean;

import ch.dunes.scripting.handler.util.PolicyEventConsumer;

import org.jboss.system.ServiceMBean;

public interface PolicyItemHandlerMBean extends ServiceMBean {
	String getOwnerId();
	String getOwnerType();
	String debugEnventHandlerHTML();
	void addEventConsumer(PolicyEventConsumer consumer);
	/**
	 * The implementation matches the second argument against the consumer tag together with
	 * policyId.
	 */
	void removeEventConsumer(String policyId,String policyUUID,String eventName);
	
	/**
	 * Reference counting of the handler: every retain increments the count,
	 * every release decrements it. The release function returns true once
	 * the count has dropped to 0 or below.
	 */
	public void retain();
	public boolean release();
	public String displayRegistered();

}
