/*
 * Captures, from a PolicyEventDescriptor and its holder, what is needed to react to a policy
 * event: the script or linked workflow with its bindings, the gauge bounds, and the owning
 * policy's id, tag, description, URI and priority. The serialized fields hold this plain data. The
 * factory, resolved owner object and timing values are transient and built on demand. getFactory
 * looks up and retains a shared factory through the first MBean server, getOwnerObject resolves
 * the owner URI with it, and getPolicy and getLinkedWorkflow fetch live objects by id. finalize
 * releases the retained factory.
 */
package ch.dunes.scripting.handler.util;

import ch.dunes.model.URIGenerator;
import ch.dunes.model.connection.SharedFactoryFinderHelper;
import ch.dunes.model.connection.SharedVSOFactoryClient;
import ch.dunes.model.dunes.IPolicyEventHolder;
import ch.dunes.model.dunes.Policy;
import ch.dunes.model.dunes.PolicyEventDescriptor;
import ch.dunes.model.dunes.PolicyGaugeEventDescriptor;
import ch.dunes.model.dunes.PolicyItemObject;
import ch.dunes.model.dunes.PolicyItemSchedule;
import ch.dunes.model.type.ConvertorContext;
import ch.dunes.model.workflow.Workflow;
import ch.dunes.scripting.server.script.LogHelper;
import ch.dunes.util.DunesServerException;
import ch.dunes.util.URI;
import ch.dunes.util.UserToken;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.rmi.RemoteException;
import java.util.Collection;

import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;

import org.jboss.logging.Logger;

/** Internal class.
 * Used to consume policy events
 */
public class PolicyEventConsumer implements Serializable{
	
	private static final long serialVersionUID = 2L;
	
	private UserToken ownerUser;
	private String policyId;
	private String tag;
	private String description;
	private String script;
	private URI ownerUri;
	private String eventName;
	private int priority;
	private boolean gaugeEvent = false;
	private Double minValue;
	private Double maxValue;
	private String workflowId;
	/**
	 * Set only when a non-empty workflow id exists; otherwise it stays null.
	 */
	private Collection workflowBindings;

	private transient SharedVSOFactoryClient factory;
	private transient Object ownerObject;
	/**
	 * Field initializers do not run on deserialization, so a deserialized consumer has 0 here, not
	 * -1.
	 */
	private transient long lastTrigged = -1;
	private transient long lastExecutionTime = -1;
	
	protected Logger log = Logger.getLogger(getClass());
	
	public PolicyEventConsumer(UserToken user, PolicyEventDescriptor ped) {
		ownerUser = user;
	
		// retrieve the policy item in wich the event has been declared
		IPolicyEventHolder holder = ped.getPolicyEventHolder();
		
		// extract data from event holder
		workflowId = ped.getWorkflowId();
		eventName = ped.getName();
		script = ped.getScript();
		if (ped instanceof PolicyGaugeEventDescriptor) {
			PolicyGaugeEventDescriptor gauge = (PolicyGaugeEventDescriptor) ped;
			minValue = gauge.getMinValue();
			maxValue = gauge.getMaxValue();
			gaugeEvent = true;
		} else {
			gaugeEvent = false;
		}
			
		// The same test as useWorklow, so bindings are kept exactly when a workflow is used.
		if (workflowId != null && workflowId.length() > 0) {
			workflowBindings = ped.getBindings();
		}
		
		// An object item supplies its own URI. A root Policy gets tag "root" and a URI generated
		// from the policy. A schedule item takes the URI of its policy. Any other holder causes an
		// IllegalArgumentException.
		if (holder instanceof PolicyItemObject) {
			PolicyItemObject pi = (PolicyItemObject) holder;
			policyId = pi.getPolicyGeneric().getId();
			tag = pi.getTag();
			description = pi.getDescription();
			ownerUri = pi.getUri();
			priority = ((Policy)pi.getPolicyGeneric()).getPriority();
		} else {
			if (holder instanceof Policy) {
				Policy root = (Policy) holder;
				policyId = root.getId();
				tag = "root";
				description = root.getDescription();
				try {
					// If URI generation throws, ownerUri stays null.
					ownerUri = URIGenerator.toUri(root);
				} catch (UnsupportedEncodingException e) {
					//will never occur
				}
				priority = root.getPriority();
			} else {
				if (holder instanceof PolicyItemSchedule) {
					PolicyItemSchedule pi = (PolicyItemSchedule) holder;
					policyId = pi.getPolicyGeneric().getId();
					tag = pi.getTag();
					description = pi.getDescription();
					try {
						ownerUri = URIGenerator.toUri(pi.getPolicyGeneric());
					} catch (UnsupportedEncodingException e) {
						//not happen
					}
					priority = ((Policy)pi.getPolicyGeneric()).getPriority();
				} else {
					throw new IllegalArgumentException("Unsupported PolicyEventDescriptor holder : " + holder);
				}
			}
		}
	}

	public int getPriority() {
		return priority;
	}
	public String getDescription() {
		return description;
	}
	public String getEventName() {
		return eventName;
	}
	
	/**
	 * The first call looks up a factory through the first registered MBean server and retains it.
	 * On failure it logs to the policy and returns null, and the next call tries the lookup again
	 * because factory is still null.
	 */
	public SharedVSOFactoryClient getFactory() {
		if (factory == null) {
			
    		/*Jboss context*/ 			
			MBeanServer server =
				MBeanServerFactory.findMBeanServer(null).iterator().next();
			
			try {
				factory = SharedFactoryFinderHelper.findFactory(server, ownerUser);
				factory.retain();
			} catch (Exception e) {
				// occurs if the password is not valid anymore
				LogHelper.doLog(policyId, "Bad username/password in policy !" ,2);
			}
		}
		return factory;
	}
	
	public Object getOwnerObject() {
		if (ownerObject == null) {
			try {
				// Uses the factory field as it stands. A failure is logged and null is returned,
				// and the next call resolves again.
				ownerObject = URIGenerator.fromUri(ownerUri, factory, ConvertorContext.SERVER_CONTEXT);
			} catch (Exception e) {
				log.error("Unable to find object",e);
			}
		}
		return ownerObject;
	}
	
	public URI getOwnerUri() {
		return ownerUri;
	}

	public UserToken getOwnerUser() {
		return ownerUser;
	}

	public String getPolicyId() {
		return policyId;
	}
	
	public String getScript() {
		return script;
	}

	public String getTag() {
		return tag;
	}

	/**
	 * Returns null after logging when the lookup throws, including when getFactory returned null.
	 */
	public Policy getPolicy() {
		Policy ret = null;
		try {
			ret = getFactory().getPolicyForId(policyId);
		} catch (Exception e) {
			log.error("Policy Not found",e);
			LogHelper.doLog(policyId, "Policy not found fo reason : " + e.getMessage() ,2);
		}
		return ret;
	}

	/**
	 * True only when both the policy id and the tag are equal to this consumer's.
	 */
	public boolean match(String otherPolicyId, String otherTag) {
		if (		policyId.equals(otherPolicyId) 
				&& 	tag.equals(otherTag)) {
			return true;
		}
		return false;
	}


	public void startExecuting() {
		lastTrigged = System.currentTimeMillis();
	}
	public void endExecuting() {
		// A duration in milliseconds: a trigger at 1000 and an end at 1250 give 250.
		lastExecutionTime = System.currentTimeMillis() - lastTrigged;
	}
	

	public long getLastTrigged() {
		return lastTrigged;
	}
	public boolean isGaugeEvent() {
		return gaugeEvent;
	}
	public Double getMaxValue() {
		return maxValue;
	}
	public Double getMinValue() {
		return minValue;
	}

	public Collection getWorkflowBindings() {
		return workflowBindings;
	}
	
	public String getWorkflowId() {
		return workflowId;
	}

	public boolean useWorklow() {
		return workflowId != null && workflowId.length() > 0;
	}

	/**
	 * Returns null when no workflow id is set.
	 */
	public Workflow getLinkedWorkflow() throws DunesServerException, RemoteException{
		if (useWorklow()) {
			getFactory();
			return getFactory().getWorkflowForId(workflowId);
		}
		return null;
	}

	/**
	 * Balances the retain done in getFactory; a factory that was never looked up is not released.
	 */
	protected void finalize() throws Throwable {
		if (factory != null) {
			factory.release();
		}
		super.finalize();
	}

}
