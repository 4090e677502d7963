package ch.dunes.scripting.jsmodel;

import ch.dunes.model.ILogFactory;
import ch.dunes.model.IVSOFactory;
import ch.dunes.model.client.IVSOFactoryClient;
import ch.dunes.model.client.LogQuery;
import ch.dunes.model.client.LogQueryResult;
import ch.dunes.model.client.VSOFactoryClient;
import ch.dunes.model.dunes.IDunesObjectFactory;
import ch.dunes.model.dunes.LogEvent;
import ch.dunes.model.dunes.Policy;
import ch.dunes.model.dunes.PolicyItem;
import ch.dunes.model.dunes.PolicyItemObject;
import ch.dunes.model.dunes.VersionHistoryHelper;
import ch.dunes.model.dunes.VersionHistoryItem;
import ch.dunes.model.users.VSOUser;
import ch.dunes.util.UserToken;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.EvaluatorException;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.Undefined;

/** 
 * This class create a Policy object in the JavaScript engine. It allows
 * a controlled access to policy object.
 * 
 */
public class JSPolicy extends JSObject {

	public static final String JS_NAME = "Policy";

	/**
	 * Create a JSObject for a model object. The object is added to the
	 * JavaScript scope. Nothing is created if the object passed is null
	 *  
	 * @param scope The JavaScript scope
	 * @param vh The model object to inject
	 * @return The Policy object if vh was non null
	 * @throws EvaluatorException In case of problem
	 */
	public static JSPolicy createInstance(Scriptable scope, Object vh) 
		throws EvaluatorException {

        // A null model object gives null instead of a wrapper, so scripts see no Policy object at
        // all.
        if (vh == null) {
        	return null;
        }

        Context ctx = Context.getCurrentContext();
        JSPolicy myObject = null;
        try {
        	Object args[] = { vh }; 
            // newObject builds the instance through the constructor registered under JS_NAME in
            // this scope. Any failure is rethrown as EvaluatorException with the cause's text,
            // including a ClassCastException if that name is bound to another class.
            myObject = (JSPolicy) ctx.newObject(scope, JS_NAME, args);
            myObject.setModelObject(vh);
        } catch (Exception e) {
        	throw new EvaluatorException("Cannot create Policy object : " + e);
        }

        return myObject;
	}

	/**
	 * This is an unchecked cast. Every accessor here assumes the wrapped model object is a Policy
	 * and fails with ClassCastException otherwise.
	 */
	private Policy getPolicy() {
		return (Policy)m_dbObject;
	}

	/**
	 * Getter of the name JavaScript property
	 * @return The name of the policy instance
	 */
	@SuppressWarnings("unused")
	public String jsGet_name() {
		return getPolicy().getName();
	}

	/**
	 * Getter of the description JavaScript property
	 * @return The description of the policy instance
	 */
	@SuppressWarnings("unused")
	public String jsGet_description() {
		return getPolicy().getDescription();
	}

	/**
	 * Getter for the getObjectByTag JavaSCript method
	 * @param value The tag to look for
	 * @return A scriptable object for the object of this tag 
	 * @throws EvaluatorException If the tag doesn't exist or isn't an object item
	 */
	@SuppressWarnings("unused")
	public Object jsFunction_getObjectByTag(String value) throws EvaluatorException {
		Object result = null;
		// The first item whose tag equals the argument decides the result. A matching non-object
		// item throws at once, even if a later item has the same tag.
		Collection items = getPolicy().getPolicyItems();
		Iterator iter = items.iterator();
		while (iter.hasNext()) {
			PolicyItem item = (PolicyItem) iter.next();
			if (item.getTag().equals(value)) {
				if (item instanceof PolicyItemObject) {
					Object real = ((PolicyItemObject) item).getObject();
					return Definitions.newScriptableObject(this, real);
				} else {
					throw new EvaluatorException("Cannot manage schedule items");
				}
			}
		}
		throw new EvaluatorException("No such tag");
	}

	/**
	 * Getter for the forTag JavaSCript method
	 * @param value The tag to look for
	 * @return A scriptable object for the object of this tag 
	 * @throws EvaluatorException If the tag doesn't exist or isn't an object item
	 */
	@SuppressWarnings("unused")
	public Object jsFunction_forTag(String value) throws EvaluatorException {
		return jsFunction_getObjectByTag(value);
	}

	public String getClassName() {
		return JS_NAME;
	}

	/**
	 * JavaScript getter for the valueOf property
	 * @see JSObject#jsGet_valueOf()
	 * @return The typical value of the object
	 */
	@SuppressWarnings("unused")
	public String jsGet_valueOf() {
		// This never throws. If the name cannot be read, the value is just "Policy".
		String ret = JS_NAME;
		try {
			ret += " : " + getPolicy().getName();
		} catch (Throwable e) {
		}
		return ret;
	}

	/**
	 * JavaScript event method OnInit
	 */
	@SuppressWarnings("unused")
	public void jsEvent_OnInit() {
	}

	/**
	 * JavaScript event method OnExit
	 */
	@SuppressWarnings("unused")
	public void jsEvent_OnExit() {
	}

	/**
	 * JavaScript event method OnCustom
	 */
	@SuppressWarnings("unused")
	public void jsEvent_OnCustom() {
	}

	/**
	 * JavaScript getter method for the getAttribute JavaScript function
	 * @param key The name of the attribute to get
	 * @return The JavaScriptObject corresponding to the key
	 * @throws EvaluatorException In case of problem
	 */
	@SuppressWarnings("unused")
	public Object jsFunction_getAttribute(String key) throws EvaluatorException {
		try {
			// This takes the first MBean server found in this JVM. If there is none, next() throws
			// and the caller only sees "Internal error".
			java.util.List mbss = MBeanServerFactory.findMBeanServer(null);
			MBeanServer server = (MBeanServer) mbss.iterator().next();
			try {
				String policyId = getID();
				// The handler is addressed by policy id. An id holding characters not allowed in
				// an unquoted ObjectName value gives MalformedObjectNameException, which ends in
				// "Internal error".
				ObjectName target = new ObjectName("dunes:name=PolicyHandler,id=" + policyId);
				// The signature must list the operation's parameter types in the same order as
				// args, or invoke cannot match the operation.
				String sign[] = { 
						"java.lang.String" 
				};
				Object args[] = { 
						key
				};
				String action = "getAttribute";
				Object ret = server.invoke(target, action, args, sign);
				return Definitions.newScriptableObject(this, ret);
			} catch (MalformedObjectNameException e) {
				e.printStackTrace();
			}
        } catch(Exception ex) {
        	ex.printStackTrace();
        }

        // This is reached only after a failure, because success returns inside the try. The cause
        // is printed, not passed to the script.
        throw new EvaluatorException("Internal error");
    }

	/**
	 * JavaScript method for the setAttribute JavaScript function
	 * @param key The name of the attribute to set
	 * @param value The value of the attribute
	 * @throws EvaluatorException In case of problem
	 */
	@SuppressWarnings("unused")
	public void jsFunction_setAttribute(String key, Object value) throws EvaluatorException {

		try {
			java.util.List mbss = MBeanServerFactory.findMBeanServer(null);
			MBeanServer server = (MBeanServer) mbss.iterator().next();
			try {
				String policyId = getID();
                ObjectName target = new ObjectName("dunes:name=PolicyHandler,id=" + policyId);
                
				String sign[] = { 
						"java.lang.String",
						Object.class.getName()
				};
				Object args[] = { 
						key,
						Definitions.toJavaObject(value) 
				};

				String action = "setAttribute";
				server.invoke(target, action, args, sign);
	            return;
			} catch (MalformedObjectNameException e) {
				e.printStackTrace();
			}
        } catch(Exception ex) {
        	ex.printStackTrace();
        }

        throw new EvaluatorException("Internal error");
    }

	/**
	 * Execute a custom event handler on this object
	 * @param key The name of the custom event handler to execute
	 * @throws EvaluatorException In case of problem
	 */
	@SuppressWarnings("unused")
	public void jsFunction_sendCustomEvent(String key) throws EvaluatorException {

		try {
			java.util.List mbss = MBeanServerFactory.findMBeanServer(null);
			MBeanServer server = (MBeanServer) mbss.iterator().next();
			try {
				String policyId = getID();

                ObjectName target = new ObjectName("dunes:name=PolicyHandler,id=" + policyId);
				String sign [] = { 
						"java.lang.String"
				};
				Object args[] = { 
						key
				};
				String action = "executeCustomEvent";
				server.invoke(target, action, args, sign);
	            return;
			} catch (MalformedObjectNameException e) {
				e.printStackTrace();
			}
        } catch(Exception ex) {
        	ex.printStackTrace();
        }

        throw new EvaluatorException("Internal error");
    }

	/**
	 * Exit this policy
	 * @param reason The reason of the stop
	 * @throws EvaluatorException In case of problem
	 */
	@SuppressWarnings("unused")
	public void jsFunction_exit(String reason) throws EvaluatorException {
		try { 
			// This requires the policy's factory to be an IVSOFactoryClient. Its user is passed to
			// the policy center as the one stopping the policy.
			VSOUser currentUser = ((IVSOFactoryClient) getPolicy().getFactory()).getVSOUser();

			MBeanServer server = MBeanServerFactory.findMBeanServer(null).iterator().next();
			// Start and stop go through the PolicyCenter MBean, not the per-policy handler used
			// for attributes and custom events.
			ObjectName target = new ObjectName("dunes:name=PolicyCenter");
			String sign[] = { 
					VSOUser.class.getName(),
					java.lang.String.class.getName(),
					java.lang.String.class.getName()
			};
			Object args[] = { 
					currentUser,
					getPolicy().getId(),
					reason
			};
			String action = "stopPolicy";
			server.invoke(target, action, args, sign);

		} catch (Exception e) {
			// Any failure, including a wrong factory type, ends here and the cause is dropped.
			throw new EvaluatorException("Cannot stop policy");
		}
	}

	/**
	 * JavaScript getter method for the taggedObjects JavaScript property
	 * @return The array of tagged objects in the policy 
	 */
	@SuppressWarnings("unused")
	public Object jsGet_taggedObjects() {
		// Only object items are included, so this array can be shorter than tags and is not
		// index-aligned with it.
		Object[] result = null;
		Collection items = getPolicy().getPolicyItems();
		Vector all = new Vector();
		Iterator iter = items.iterator();
		while (iter.hasNext()) {
			PolicyItem item = (PolicyItem) iter.next();
			if (item instanceof PolicyItemObject) {
				Object real = ((PolicyItemObject) item).getObject();
				Object val = Definitions.newScriptableObject(this, real);
				all.add(val);
			}
		}
		result = new Object[all.size()];
		all.toArray(result);
		return Definitions.newScriptableObject(this, result);
	}

	/**
	 * JavaScript getter method for the tags JavaScript property
	 * @return The list of tags in this policy as an array of strings
	 */
	@SuppressWarnings("unused")
	public Object jsGet_tags() {
		// Every item's tag is listed whatever its kind. A tag from this list may still make
		// getObjectByTag throw for schedule items.
		String[] result = null;
		Collection items = getPolicy().getPolicyItems();
		Vector all = new Vector();
		Iterator iter = items.iterator();
		while (iter.hasNext()) {
			PolicyItem item = (PolicyItem) iter.next();
			String tag = item.getTag();
			all.add(tag);
		}
		result = new String[all.size()];
		all.toArray(result);
		return Definitions.newScriptableObject(this, result);
	}

	/**
	 * JavaScript getter for the property owner
	 * @return A JSGroup, JSUser or JSLocalUser
	 * @throws EvaluatorException In case of problem
	 */
	@SuppressWarnings("unused")
	public Object jsGet_owner() throws EvaluatorException {
		getPolicy().getHolderId();
		try {
			// Any failure to load the holder becomes an EvaluatorException.
			Object owner = getPolicy().getPolicyHolder();
			return Definitions.newScriptableObject(this, owner);
		} catch (Exception e) {
			throw new EvaluatorException("Cannot load policy owner");
		}
	}

	/**
	 * JavaScript getter method for the id property
	 * @return The id property value
	 */
	@SuppressWarnings("unused")
	public String jsGet_id() {
		return getID();
	}

	/**
	 * JavaScript start method 
	 */
	@SuppressWarnings("unused")
	public void jsFunction_start() throws EvaluatorException {
		try { 
			VSOUser currentUser = ((IVSOFactoryClient) getPolicy().getFactory()).getVSOUser();

			MBeanServer server = MBeanServerFactory.findMBeanServer(null).iterator().next();
			ObjectName target = new ObjectName("dunes:name=PolicyCenter");
			String sign[] = { 
					VSOUser.class.getName(),
					java.lang.String.class.getName()
			};
			Object args[] = { 
					currentUser,
					getPolicy().getId()
			};
			String action = "startPolicy";
			server.invoke(target, action, args, sign);

		} catch (Exception e) {
			throw new EvaluatorException("Cannot start policy");
		}
	}
	
	/**
	 * JavaScript stop method
	 */
	@SuppressWarnings("unused")
	public void jsFunction_stop(String reason) {
		try {
			VSOUser currentUser = ((IVSOFactoryClient) getPolicy().getFactory()).getVSOUser();

			MBeanServer server = MBeanServerFactory.findMBeanServer(null).iterator().next();
			ObjectName target = new ObjectName("dunes:name=PolicyCenter");			
			String sign [] = { 
					VSOUser.class.getName(),
					java.lang.String.class.getName(),
					java.lang.String.class.getName()
			};
			Object args[] = { 
					currentUser,
					getPolicy().getId(),
					reason
			};
			String action = "stopPolicy";
			server.invoke(target, action, args, sign);

		} catch (Exception e) {
			throw new EvaluatorException("Cannot stop policy");
		}
	}

	/**
	 * JavaScript getter for the status property
	 * @return The status of the policy, or "unknown" if it can't be read
	 */
	@SuppressWarnings("unused")
	public String jsGet_status() {
		String status = null;
		try { 
			// This never throws. Any failure yields "unknown" and is logged at debug level only.
			status = ((IVSOFactoryClient) getPolicy().getFactory()).getPolicyState(getPolicy());
		} catch (Exception e) {
			log.debug("Unable to get policy status", e);
			status = "unknown";
		}
		return status;
	}

	@SuppressWarnings("unused")
	public java.lang.Boolean jsGet_autostart() {
		// Only start mode 1 reads as true. Any other value reads false.
		return new Boolean(getPolicy().getStartMode() == 1);
	}

	@SuppressWarnings("unused")
	public void jsSet_autostart(java.lang.Boolean arg) {
		try {
			// Only the 0 to 1 and 1 to 0 changes are saved. Setting the current value, or any
			// other start mode, writes nothing. A null argument fails inside the try and surfaces
			// as EvaluatorException.
			if (getPolicy().getStartMode() == 0 && arg.booleanValue()) {
				// If not started and autostart asked
				getPolicy().setStartMode(1);
				((IVSOFactoryClient) getPolicy().getFactory()).updatePolicyOnly(getPolicy());
			}

			// The start mode is read again after the first block. That block runs only when arg is
			// true, so this one cannot undo it.
			if (getPolicy().getStartMode() == 1 
					&& !arg.booleanValue()) {
				// If autostart set and not asked anymore
				getPolicy().setStartMode(0);
				((IVSOFactoryClient) getPolicy().getFactory()).updatePolicyOnly(getPolicy());
			}
		} catch (Exception e) {
			log.debug("Unable to change policy autostart mode", e);
			throw new EvaluatorException("Unable to change policy autostart mode");
		}
	}

	@SuppressWarnings("unused")
	public void jsFunction_remove() {
		// The factory is cast to IVSOFactory here, and the failure message is passed on to the
		// script.
		try {
			((IVSOFactory) getPolicy().getFactory()).deletePolicy(getPolicy());
		} catch (Exception e) {
			log.debug("Unable to remove policy", e);
			throw new EvaluatorException("Unable to remove policy, reason : " + e.getMessage());
		}
	}

	@SuppressWarnings("unused")
	public String jsGet_currentVersion() {
		// Returns "0" when the policy has no version history entry.
		VersionHistoryItem ptvh = VersionHistoryHelper.getLastVersion((IDunesObjectFactory)getPolicy().getFactory(),
				getPolicy());
		if (ptvh != null) {
			return ptvh.getVersion();
		}

		return "0";
	}
	
	@SuppressWarnings("unused")
	public Object jsGet_credential() {
		try {
			// The token is built from the running user name and password exactly as stored on the
			// policy.
			UserToken token = new UserToken(getPolicy().runningUserName, getPolicy().runningPassword);
			return Definitions.newScriptableObject(this, token);
		} catch (Exception e) {
			log.warn("Unable to get Credentials from policy", e);
			throw new EvaluatorException("Unable to get Credentials from policy, reason : " + e.getMessage());
		}
	}
	
	
	@SuppressWarnings("unused")
	public void jsSet_credential(Object arg) {
		// null and undefined are ignored, with no change and no error.
		if (arg != null && !(arg instanceof Undefined)) {
			try {
				// The value must convert to a UserToken. The policy fields are set before
				// updatePolicyOnly, so if saving fails the in-memory policy keeps the new
				// credentials.
				UserToken token = (UserToken)Definitions.toJavaObject(arg);
				log.info("Changing credentials for Policy '" + getPolicy().getName() + "' to '" + token.getUserName() + "'");
				getPolicy().setRunningUserName(token.getUserName());
				getPolicy().setRunningPassword(new String(token.getPassword()));
				((IVSOFactory) getPolicy().getFactory()).updatePolicyOnly(getPolicy());
			} catch (Exception e) {
				log.warn("Unable to set Credentials from policy", e);
				throw new EvaluatorException("Unable to set Credentials from policy, reason : " + e.getMessage());
			}
		}
	}
	
	@SuppressWarnings("unused")
	public Object jsGet_logEvents() {
		List<LogEvent> logs = new Vector<LogEvent>();
		// Log events come only through a VSOFactoryClient. Any other factory gives an empty array
		// and a warning, never an exception.
		if (getFactory() instanceof VSOFactoryClient) {
			try {
				ILogFactory logFactory = ((VSOFactoryClient)getFactory()).getLogFactory();
				LogQuery query = new LogQuery();
				query.setOriginatorId(getPolicy().getId());
				LogQueryResult result = logFactory.fetchLogEvents(query);
				// A null result or a null event list also gives an empty array.
				if (result != null && result.getLogEvents() != null) {
					logs = result.getLogEvents();
				}
			} catch (Exception e) {
				log.warn("Unable to get log events for policy '" + getPolicy().getName()
						+ "' (Reason : " + e.getMessage() + ")");
				// On failure the array is empty and only the message is logged, without the stack
				// trace.
				logs = new Vector<LogEvent>();
			}
		} else {
			log.warn("Unable to get log events for policy '" + getPolicy().getName()
					+ "', wrong factory");
			logs = new Vector<LogEvent>();
		}
		return Definitions.newScriptableObject(this, logs.toArray());
	}
}
