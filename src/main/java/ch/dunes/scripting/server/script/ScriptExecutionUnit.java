/*
 * Packages one script run: the source text, a description, the owning object and a table of named
 * values to expose to the script. Three constructors fill this state from a policy with an
 * optional tag, from a policy event descriptor, or from a bare script. execute() enters a Rhino
 * Context and builds a MainScriptingObject in policy mode for the main owner id. It binds "self"
 * and each stored value, runs the script, and then exits the root object before the Context.
 * getUniqueId and getMainOwnerId expose identifiers built from the same inputs.
 */
package ch.dunes.scripting.server.script;

import ch.dunes.model.client.VSOFactoryClient;
import ch.dunes.model.dunes.IPolicyEventHolder;
import ch.dunes.model.dunes.Policy;
import ch.dunes.model.dunes.PolicyEventDescriptor;
import ch.dunes.model.dunes.PolicyItem;
import ch.dunes.model.dunes.PolicyItemObject;
import ch.dunes.model.dunes.PolicyItemSchedule;
import ch.dunes.scripting.event.PolicyEvent;
import ch.dunes.scripting.jsmodel.Definitions;
import ch.dunes.util.URI;

import java.util.Enumeration;
import java.util.Hashtable;

import org.jboss.logging.Logger;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.ScriptableObject;

public class ScriptExecutionUnit {
	  private String m_script = null;

	  private Object m_self = null;

	  private String m_desc = null;

	  /**
	   * Maps script-visible names to Java values that execute converts with
	   * Definitions.newScriptableObject. Keys are cast to String when read.
	   */
	  private Hashtable m_scriptVariables = new Hashtable();

	  private String m_mainOwnerId = null;
	  
	  private String m_uniqueId;
	  
	  private URI originUri;

	  private VSOFactoryClient m_factory;
	  
	  private String m_scriptInfo;

	  protected Logger log = Logger.getLogger(getClass());

	/**
	 * The id is "policyId:tag", with "generic" standing in for a missing policy or tag. For
	 * example, policy "P1" with tag "t" gives "P1:t", and no policy and no tag gives
	 * "generic:generic". Without a policy, m_mainOwnerId stays null. The factory's user is read at
	 * the end, so factory must not be null.
	 */
	public ScriptExecutionUnit(VSOFactoryClient factory, Policy policy, Object owner, String script, String tag, PolicyEvent jsevent, String desc)
	  {
	    StringBuffer unique = new StringBuffer();
	    if (policy != null)
	    {
	      m_scriptVariables.put("policy", policy);
	      unique.append(policy.getId() + ":");
	      m_mainOwnerId = policy.getId();
	    }
	    else 
	    {
	    	unique.append("generic:");
	    }
	    m_factory = factory;
	    m_self = owner;
	    m_desc = desc;
	    if (tag != null)
	    {
	      m_scriptVariables.put("tag", tag);
	      unique.append(tag);
	    } else {
	    	unique.append("generic");
	    }
	    m_uniqueId = unique.toString();
	    m_script = script;
	    if (jsevent != null)
	      m_scriptVariables.put("event", jsevent);
	    else {
	      log.warn("Script unit without event, it may be a problem !");
	    }
	    m_scriptInfo = "Base Script Runner on '" + m_self + "' user : " +  m_factory.getVSOUser().getDisplayName();
	  }

	  /**
	   * A Policy holder is both "policy" and self, with id "policyId:eventName". A PolicyItem
	   * exposes its policy and tag, with id "policyId:tag:eventName", and self is the item's
	   * object, or its policy for a schedule. Any other holder is only logged, leaving the id,
	   * owner id and self null. Caller variables are added after "policy" and "tag" and override
	   * them, while "event" is added last and overrides a caller's "event".
	   */
	  public ScriptExecutionUnit(VSOFactoryClient factory, PolicyEventDescriptor event, Hashtable variables, PolicyEvent jsevent)
	  {
		m_factory = factory;
		IPolicyEventHolder eventHolder = event.getPolicyEventHolder();
	    if (eventHolder instanceof Policy)
	    {
	      m_self = eventHolder;
	      m_scriptVariables.put("policy", m_self);
	      m_desc = ((Policy)eventHolder).getName();
	      m_uniqueId = ((Policy)eventHolder).getId() + ":" + event.getName();
	      m_mainOwnerId = ((Policy)eventHolder).getId();
	    }
	    else if (eventHolder instanceof PolicyItem)
	    {
	      m_scriptVariables.put("policy", ((PolicyItem)eventHolder).getPolicyGeneric());
	      m_desc = ((PolicyItem)eventHolder).getDescription();
	      m_scriptVariables.put("tag", ((PolicyItem)eventHolder).getTag());
	      PolicyItem pi = (PolicyItem)eventHolder;
	      m_uniqueId = pi.getPolicyGeneric().getId() + ":" + pi.getTag() + ":" + event.getName();
	      m_mainOwnerId = pi.getPolicyGeneric().getId();
	      if (eventHolder instanceof PolicyItemObject)
	        m_self = ((PolicyItemObject)eventHolder).getObject();
	      else if (eventHolder instanceof PolicyItemSchedule)
	        m_self = ((PolicyItemSchedule)eventHolder).getPolicyGeneric();
	    } else {
	    	log.error("Invalide scripting object !");
	    }
	    m_script = event.getScript();
	    if (variables != null) {
	      m_scriptVariables.putAll(variables);
	    }
	    if (jsevent != null)
	      m_scriptVariables.put("event", jsevent);
	    else {
	      log.warn("Script unit without event, it may be a problem !");
	    }
	    
	    m_scriptInfo = "Event : '" + event.getName() + "' on '" + m_self + "' user : " +  m_factory.getVSOUser().getDisplayName();

	  }

	  /**
	   * The id is the current time in milliseconds followed by the script's hash code, so time
	   * 1000 and hash 42 give "100042". script must not be null. No owner id, self or event is
	   * set.
	   */
	  public ScriptExecutionUnit(VSOFactoryClient factory, String script, Hashtable variables, String info) {
	    m_uniqueId = (System.currentTimeMillis() + "" + script.hashCode());
	    m_factory = factory;
	    m_script = script;
	    if (variables != null) {
	      m_scriptVariables.putAll(variables);
	    }
	    m_desc = info;
	    m_scriptInfo = "Simple script with user : " +  m_factory.getVSOUser().getDisplayName();
	  }

	  public String getUnitInfo() {
		  return m_scriptInfo;
	  }
	  
	/**
	 * Returns false only when binding the values or running the script throws. That error is
	 * logged and passed to root.reportError. Exceptions from building the root propagate after
	 * cleanup. The nested finally calls Context.exit even if root.exit throws.
	 */
	public boolean execute() {
	    Context.enter();
	    boolean ret = true;
	    MainScriptingObject root = null;
	    try {
	    
	    log.debug("Executing script : DESC : " + m_desc);

	    String policyId = m_mainOwnerId;
	    // CONTEXT LEVEL for the scripting environment is 1
	    root = new MainScriptingObject(m_factory, policyId, MainScriptingObject.MODE_POLICY);
	    root.setOriginUri(originUri);
	    
	    try {
	      if (m_self != null) {
	        // "self" is bound before the stored values, so a stored value named "self" replaces
	        // it.
	        root.setExternalProperty("self", m_self);
	      }
	      Enumeration keys = m_scriptVariables.keys();
	      while (keys.hasMoreElements()) {
	        String k = (String)keys.nextElement();
	        Object val = Definitions.newScriptableObject(root, m_scriptVariables.get(k));
	        ScriptableObject.putProperty(root, k, val);
	        log.trace("Adding key : " + k + "==" + val);
	      }

	      // The description is passed to both executeScript and reportError, so it is given a
	      // default here.
	      if (m_desc == null) {
	        m_desc = "no infos";
	      }
	      if ((m_script != null) && (m_script.length() > 0))
	        root.executeScript(m_script, m_desc);
	      else
	        log.info("No script !");
	    }
	    catch (Exception ex)
	    {
	      log.error("Script execution error : " + ex, ex);
	      root.reportError(m_desc, ex);
	      ret = false;
	    }

	    log.debug("Done executing script ");
	    } finally {
	      try {
	        if (root != null) {
	          root.exit();
	        }
	      } finally {
	        Context.exit();
	      }
	    }
	    return ret;
	  }

	public String getUniqueId()
	{
		return m_uniqueId;
	}

	public String getMainOwnerId() {
		return m_mainOwnerId;
	}
	
	/**
	 * Changes the policy id that the next execute passes to MainScriptingObject.
	 */
	public void setMainOwnerId(String ownerId) {
		m_mainOwnerId = ownerId;
	}

}
