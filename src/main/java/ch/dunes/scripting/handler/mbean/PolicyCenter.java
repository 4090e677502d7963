/*
 * Manages the lifecycle of per-policy handler MBeans and per-object policy item handler MBeans
 * inside the JMX server. Starting a policy looks it up through a shared root factory connection,
 * registers a PolicyHandler under a name derived from the policy id and invokes its start
 * operation; stopping finds that name, invokes stop and unregisters it. Policy start and stop
 * share one lock, and item handler creation and release share another. A server-valid notification
 * from the ServerChecker MBean starts the autostart policies, and service stop stops every
 * registered policy handler and then releases the root factory. Start and stop outcomes are
 * written as log events through the LogEventWriter MBean.
 */
package ch.dunes.scripting.handler.mbean;

import ch.dunes.mbean.util.DunesMBeanException;
import ch.dunes.mbean.util.ObjectNameHelper;
import ch.dunes.mbean.util.ServerValidityChecker;
import ch.dunes.model.URIGenerator;
import ch.dunes.model.connection.SharedFactoryFinderHelper;
import ch.dunes.model.connection.SharedVSOFactoryClient;
import ch.dunes.model.dunes.Policy;
import ch.dunes.model.users.VSOUser;
import ch.dunes.scripting.server.util.AuthenticationAttributeHelper;
import ch.dunes.util.DunesServerException;
import ch.dunes.util.InternalUserToken;
import ch.dunes.util.URI;
import ch.dunes.util.UserToken;

import java.rmi.RemoteException;
import java.util.Collection;
import java.util.Iterator;
import java.util.Vector;

import javax.management.InstanceNotFoundException;
import javax.management.MBeanException;
import javax.management.MBeanRegistrationException;
import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.MalformedObjectNameException;
import javax.management.Notification;
import javax.management.NotificationListener;
import javax.management.ObjectName;
import javax.management.ReflectionException;

import org.jboss.system.ServiceMBeanSupport;

/**
 * Handle policies singleton A policy center service that provides operations on
 * policy i.e. : start, stop and policy state.
 */
public class PolicyCenter extends ServiceMBeanSupport implements
		PolicyCenterMBean, NotificationListener {

	/**
	 * The user used to connect the root factory.
	 */
	private UserToken rootUser;

	/**
	 * Started or not ?
	 */
	private boolean started = false;

	/**
	 * The roote factory so as to access to the connection.
	 */
	private SharedVSOFactoryClient rootFactory;

	/**
	 * Object to lock
	 */
	private final Object initExitPolicyLocking = new Object();

	/**
	 * Lock for creating and releasing policy item handlers
	 */
	private final Object policyItemLocking = new Object();

	/**
	 * Registers for the server validity notification.
	 */
	protected void startService() {
		log.debug("Starting Policy Center");
		// Autostart policies are not started here; they wait for the server-valid notification
		// that this registration subscribes to.
		registerEndDeployementNotification();
		started = true;
		log.debug("Policy Center Started");
	}

	/**
	 * Stops all started policies and releases the root factory.
	 */
	protected void stopService() {
		log.debug("Stoping Policy Center");
		unregisterEndDeployementNotification();

		stopAllStartedPolicies();

		// Clearing started before the disconnect means a later checkConnection call will not
		// reconnect the factory.
		started = false;
		disconnectRootFactory();

		log.debug("Policy Center Stopped");
	}

	/**
	 * Connects the root factory lazily, and only while the service is started. Otherwise
	 * rootFactory can stay null, which every caller checks. Being synchronized on this instance
	 * keeps two callers from connecting at the same time.
	 */
	private synchronized void checkConnection() {
		if (started
				&& (rootFactory == null || rootFactory.isConnected() == false)) {
			connectRootFactory();
		}
	}

	/**
	 * Find the policy according to policy id
	 *
	 * @param id
	 * @return a policy object
	 * @throws DunesMBeanException
	 *             if policy cannot be find
	 */
	private Policy findPolicy(String id) throws DunesMBeanException {

		log.debug("--findPolicy(" + id + ")");

		checkConnection();

		Policy result = null;

		// A null factory here means the connect step could not obtain one, because
		// connectRootFactory only logs its failures.
		if (rootFactory != null) {
			try {
				result = rootFactory.getPolicyForId(id);
			} catch (RemoteException e) {
				log.error("Connection exception", e);
				throw new DunesMBeanException(
						"Connection exception when fetching policy");
			} catch (DunesServerException e) {
				log.error("Server exception");
				throw new DunesMBeanException(
						"Server exception when fetching policy");
			}

			// A null result from getPolicyForId is treated as an unknown id.
			if (result == null) {
				log.error("Policy not found");
				throw new DunesMBeanException("Policy not found");
			}

			return result;
		}

		log.error("Root factory not connected");

		throw new DunesMBeanException(
				"Root factory not connected, cannot get policy ");
	}

	/**
	 * Start a policy if it is not already started. Failures are written to
	 * the server log.
	 *
	 * @param user
	 *            the user who triggered the start or null if internal
	 * @param policyId
	 *            The id of the policy
	 */
	public void startPolicy(VSOUser user, String policyId)
			throws DunesMBeanException {
		Policy policy = null;
		String uName = "Unknown";
		try {

			// Any exception in this block, including policy not found or already started, is
			// caught below and written as a priority 2 log event instead of reaching the caller.
			policy = findPolicy(policyId);

			UserToken policyUserToken = null;
			if (user == null) {
				// With no user, the credentials come from the policy's stored running user, and
				// the log event names the actor "Internal".
				policyUserToken = retrieveUserToken(policy);
				uName = "Internal";

			} else {
				policyUserToken = user.getInputUserToken();
				uName = user.getDisplayName();
			}

			initPolicy(policy, policyUserToken);
			// Success entries use priority 0 and failure entries use priority 2 throughout this
			// class.
			generateSeverLog(0, uName, policy,
					"Policy started", "Policy has started");
		} catch (Exception e) {
			String txt = "Cannot start policy";
			String moretxt = e.getMessage();
			if ((moretxt == null) || (moretxt.length() == 0)) {
				moretxt = "No information available";
			}
			// policy is still null if the lookup failed; generateSeverLog then writes an empty
			// policy id and URI.
			generateSeverLog(2, uName, policy, txt, moretxt);
		}
	}

	/**
	 * Helper to get the mbean server ObjectName of a policy handler.
	 *
	 * @param policyId
	 *            The policy id
	 * @return The PolicyHandler ObjectName
	 */
	public static String computePolicyHandlerName(String policyId) {
		// For example, id "p1" gives "dunes:name=PolicyHandler,id=p1"; the id is inserted without
		// quoting.
		return "dunes:name=PolicyHandler,id=" + policyId;
	}

	/**
	 * Helper to get the Mbean server correct ObjectName for any argument.
	 * ":" in arguments is replaced by "_".
	 *
	 * @param type
	 *            The object type
	 * @param id
	 *            The object id
	 * @return The PolicyItemHandler ObjectName
	 */
	public static String computePolicyItemHandlerName(String type, String id) {
		// A null type becomes "generic". For example, type "a:b" with id "x:y" gives
		// "dunes:name=PolicyItemHandler,type='a_b',id='x_y'". A null id is concatenated as the
		// text "null".
		if (type != null) {
			type = type.replace(':', '_');
		} else {
			type = "generic";
		}
		if (id != null) {
			id = id.replace(':', '_');
		}
		return "dunes:name=PolicyItemHandler,type='" + type + "',id='" + id
				+ "'";
	}

	private void initPolicy(Policy policy, UserToken user)
			throws DunesMBeanException {
		// Locked to avoid 2 start/stop in same time
		ObjectName policyObjectName = null;
		// Lookup and registration run under the same lock, so two callers cannot both see no
		// handler and both register one. The start invocation below runs after the lock is
		// released.
		synchronized (initExitPolicyLocking) {

			ObjectName findName = null;
			try {
				findName = ObjectNameHelper.findAnyObjectName(getServer(),
						computePolicyHandlerName(policy.getId()));

				// This exception is not caught by the MalformedObjectNameException clause, so
				// "already started" reaches the caller.
				if (findName != null) {
					// Policy is already started !
					throw new DunesMBeanException("Policy already started");
				}
			} catch (MalformedObjectNameException e) {
				e.printStackTrace();
			}

			try {

				UserToken policyUser = user;
				// A null token falls back to the policy's stored running credentials.
				if (policyUser == null) {
					policyUser = retrieveUserToken(policy);
				}

				// Creating Handler
				PolicyHandler handler = new PolicyHandler(policy.getId(),
						policyUser);
				policyObjectName = new ObjectName(
						computePolicyHandlerName(policy.getId()));
				getServer().registerMBean(handler, policyObjectName);
			} catch (Exception e1) {
				e1.printStackTrace();
				throw new DunesMBeanException(
						"Could not register policy handler reason : " + e1);
			}
		}

		try {
			// If start fails, the handler is unregistered so that a later start attempt does not
			// find a stale name and report "already started".
			getServer().invoke(policyObjectName, "start", null, null);
		} catch (Exception e2) {
			log.error("Unable to start policy handler " + e2, e2);
			try {
				getServer().unregisterMBean(policyObjectName);
			} catch (Exception ex) {
				log.error("Unable to unregister handler after start failure policy handler "
						+ e2);
			}
			throw new DunesMBeanException(
					"Could not start policy handler reason : " + e2);
		}
	}

	public void stopPolicy(VSOUser user, String policyId)
			throws DunesMBeanException {
		// A null reason makes the log event use the default detail "Policy has stopped".
		stopPolicy(user, policyId, null);
	}

	public void stopPolicy(VSOUser user, String policyId, String reason)
			throws DunesMBeanException {
		Policy policy = null;
		String uName = "Unknown";
		try {
			policy = findPolicy(policyId);

			if (user == null) {
				uName = "Internal";
			} else {
				uName = user.getDisplayName();
			}
			// exitPolicy throws "Policy not started" when no handler is registered; that case is
			// logged below as a failure.
			exitPolicy(policy);

			// A non-null reason replaces the default detail text of the success event.
			generateSeverLog(0, uName, policy,
					"Policy stopped", reason != null ? reason
							: "Policy has stopped");
		} catch (Exception e) {
			String txt = "Cannot stop policy";
			String moretxt = e.getMessage();
			if ((moretxt == null) || (moretxt.length() == 0)) {
				moretxt = "No information available";
			}
			generateSeverLog(2, uName, policy, txt, moretxt);
		}
	}

	/**
	 * LifeCircule : exit policy
	 *
	 */
	private void exitPolicy(Policy policy) throws DunesMBeanException {
		// Locked to avoid 2 start/stop in same time
		synchronized (initExitPolicyLocking) {
			try {
				ObjectName oName = ObjectNameHelper.findAnyObjectName(
						getServer(),
						computePolicyHandlerName(policy.getId()));

				if (oName == null) {
					// Policy is not started !
					throw new DunesMBeanException("Policy not started");
				}

				// stopPolicyByObjectName only logs errors from stop or unregister, so exitPolicy
				// returns normally in those cases.
				stopPolicyByObjectName(oName);
			} catch (MalformedObjectNameException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Reset policy : stop it and start it again
	 *
	 */
	public void resetPolicy(VSOUser user, String policyId)
			throws DunesMBeanException {

		// The lookup runs outside the lock. Exit and init then run while the lock is held; they
		// take the same monitor again, which Java allows because monitors are reentrant. No other
		// start or stop can interleave between the two steps.
		Policy policy = findPolicy(policyId);
		synchronized (initExitPolicyLocking) {
			// Unlike startPolicy and stopPolicy, errors propagate to the caller and no log events
			// are written. If the policy is not running, exit throws and init is never reached.
			exitPolicy(policy);
			UserToken policyUserToken = null;
			if (user == null) {
				policyUserToken = retrieveUserToken(policy);

			} else {
				policyUserToken = user.getInputUserToken();
			}
			initPolicy(policy, policyUserToken);
		}
	}

	private void stopAllStartedPolicies() {
		log.debug("Stopping all policies (server is shuting down)!");
		try {
			// The wildcard pattern matches every PolicyHandler name, whatever its id.
			ObjectName baseName = new ObjectName("dunes:name=PolicyHandler,*");
			Collection col = getServer().queryNames(baseName, null);

			Iterator iter = col.iterator();
			while (iter.hasNext()) {
				ObjectName oName = (ObjectName) iter.next();
				// Errors are logged per handler inside stopPolicyByObjectName, so the loop
				// continues with the remaining handlers.
				stopPolicyByObjectName(oName);
			}
		} catch (MalformedObjectNameException e) {
			log.error("Unable to stop all policies !", e);
		}

	}

	private void stopPolicyByObjectName(ObjectName oName) {
		// Stop the handler
		try {
			// stop is invoked before unregistering, while the handler can still be reached by
			// name.
			getServer().invoke(oName, "stop", null, null);
			getServer().unregisterMBean(oName);
		} catch (InstanceNotFoundException e) {
			log.error("Static error , we have check existance !");
		} catch (MBeanRegistrationException e) {
			log.error("Unable to unregister PolicyHandler MBean : " + e, e);
		} catch (MBeanException e) {
			log.error("Unable to stop PolicyHandler MBean : " + e, e);
		} catch (ReflectionException e) {
			log.error("Unable to stop PolicyHandler MBean : " + e, e);
		}
	}

	/**
	 * Return the policy state : started or stopped
	 *
	 */
	public String getPolicyState(String policyId) {
		ObjectName oName = null;
		try {
			oName = ObjectNameHelper.findAnyObjectName(getServer(),
					computePolicyHandlerName(policyId));
		} catch (MalformedObjectNameException e1) {
			oName = null;
		}
		// A missing handler or a malformed name is reported as "stopped".
		if (oName == null) {
			return "stopped";
		}

		try {
			// Otherwise the handler's own PolicyState attribute is returned as it is; a failed
			// attribute read also falls back to "stopped".
			return (String) getServer()
					.getAttribute(oName, "PolicyState");
		} catch (Exception e) {
			e.printStackTrace();
		}

		return "stopped";
	}

	public void setAuthentication(String val) {
		// While started, the factory is reconnected with the new credentials. Before start, the
		// token is only stored and used at the next connect.
		if (started) {
			disconnectRootFactory();
		}
		rootUser = AuthenticationAttributeHelper.getUserTokenForAttributeName(
				val);
		if (started) {
			connectRootFactory();
		}
	}

	private void connectRootFactory() {
		// if factory exists, release it
		if (rootFactory != null) {
			disconnectRootFactory();
		}

		// Without configured authentication, an internal token is created and kept in rootUser, so
		// getAuthentication then reports its user name.
		if (rootUser == null) {
			rootUser = new InternalUserToken();
		}

		try {
			rootFactory = SharedFactoryFinderHelper.findFactory(getServer(),
					rootUser);
			// retain is paired with the release in disconnectRootFactory. A failure here is only
			// logged, so rootFactory can remain null.
			rootFactory.retain();
		} catch (Exception e) {
			log.error("Cannot find root factory, reason : " + e, e);
		}
	}

	private void disconnectRootFactory() {
		if (rootFactory != null) {
			rootFactory.release();
			rootFactory = null;
		}
	}

	public String getAuthentication() {
		if (rootUser == null) {
			return "?/?";
		}
		// The user name is shown and the password is always masked.
		return rootUser.getUserName() + "/" + "******";
	}

	// Notification that server did start
	private void registerEndDeployementNotification() {
		try {
			// With a null filter, every notification from the ServerChecker MBean reaches
			// handleNotification, which picks out the one type it needs.
			getServer().addNotificationListener(
					new ObjectName("dunes:name=ServerChecker"), this,
					null, this.getClass().getName());
		} catch (Exception ex) {
			log.error("Unable to add a notification listener");

		}
	}

	private void unregisterEndDeployementNotification() {
		try {
			getServer().removeNotificationListener(
					new ObjectName("dunes:name=ServerChecker"), this,
					null, this.getClass().getName());
		} catch (Exception ex) {
			log.error("Unable to remove a notification listener");

		}
	}

	public void handleNotification(Notification notif, Object handback) {
		// The type is compared ignoring case, and any other notification type is ignored.
		if ("com.vmware.vco.server-valid"
				.equalsIgnoreCase(notif.getType())) {
			onServerDidStart();
		}
	}

	private void onServerDidStart() {

		// Start all autostart policies
		log.info("Starting all policy set as 'When server start, start this policy' ...");

		boolean isServerValid;
		try {
			// A failure to read validity is treated the same as an invalid server, so no autostart
			// happens.
			isServerValid = ServerValidityChecker.isServerValid(getServer());
		} catch (Exception ex) {
			isServerValid = false;
			log.warn("Unable to get 'ServerValid' field of MBean 'ServerChecker'");
			log.debug("Unable to get 'ServerValid' field of MBean 'ServerChecker'", ex);
		}
		if (!isServerValid) {
			log.debug("Server is not valid, no 'autostart' policy will be started");
		} else {

			checkConnection();
			Vector result = null;

			if (rootFactory != null) {
				try {
					result = (Vector) rootFactory.getAllPolicies();
				} catch (RemoteException e) {
					log.error("Connection exception when fetching all policies", e);
					result = null;
				} catch (DunesServerException e) {
					log.error("Server exception when fetching all policies");
					result = null;
				}
			} else {
				log.error("Cannot find all policies (Root factory not connected)");
			}

			if (result != null) {
				if (result.size() > 0) {

					// Walk the list from the last policy to the first
					for (int ii = result.size() - 1; ii >= 0; ii--) {
						Policy currPolicy = (Policy) result.elementAt(ii);

						// Start mode 1 : start with the server
						if (currPolicy.getStartMode() == 1) {
							log.debug("Starting policy '"
									+ currPolicy.getName()
									+ "' with priority '"
									+ currPolicy.getPriority() + "'");
							try {
								// Failures are recorded as log events inside startPolicy and do
								// not stop the loop.
								startPolicy(null, currPolicy.getId());
							} catch (DunesMBeanException e) {
								log.error(
										"Unable to start a autostart policy",
										e);
							}
						} // Not autostart policy

					}
				}
			}
		}

		log.info("Starting all policy set as 'When server start, start this policy' done.");
	}

	/**
	 * Create the policy item handler if needed and retain it
	 */
	public void retainOrCreatePolicyItem(URI uri) {
		// One lock covers both creation and release, so the registration check and the retain or
		// release call cannot interleave with another thread.
		synchronized (policyItemLocking) {
			ObjectName oName = null;
			try {
				oName = new ObjectName(computePolicyItemHandlerName(uri
						.getDunesObjectName(), uri.getId()));
			} catch (MalformedObjectNameException e) {
				log.error("Bad ObjectName !", e);
				return;
			}

			try {
				// The first retain for a URI creates, registers and starts the handler; later
				// retains only invoke retain on the existing one.
				if (!getServer().isRegistered(oName)) {

					// Create instance
					PolicyItemHandler handler = new PolicyItemHandler(uri);
					getServer().registerMBean(handler, oName);
					try {
						getServer().invoke(oName, "start", null, null);
					} catch (Exception e2) {
						log.error("Unable to start policy handler " + e2);
						// After a failed start the handler is unregistered, so the retain
						// invocation below fails and is logged by the outer catch.
						getServer().unregisterMBean(oName);
					}
				}

				// Call retain
				getServer().invoke(oName, "retain", null, null);
			} catch (Exception e1) {
				log.error("Unable to create PolicyItemHandler MBean !", e1);
			}
		}
	}

	/**
	 * Called when a dunes object is released; the handler is stopped and
	 * unregistered when release returns true
	 */
	public void releaseOrDestroyPolicyItem(URI uri) {
		synchronized (policyItemLocking) {
			ObjectName oName = null;
			try {
				oName = new ObjectName(computePolicyItemHandlerName(uri
						.getDunesObjectName(), uri.getId()));
			} catch (MalformedObjectNameException e) {
				log.error("Bad ObjectName !", e);
				return;
			}

			try {
				// An unregistered name is only logged; the release invocation then fails and that
				// failure is logged by the catch below.
				if (!getServer().isRegistered(oName)) {
					// Not registered ! it may be a serioud error
					log
							.error("Not registered ! it may be a serioud error");
				}
				Boolean ret = (Boolean) getServer().invoke(oName,
						"release", null, null);

				// A true result from release triggers stop and then unregister; a false result
				// leaves the handler registered.
				if (ret) {
					// Must be destroyed !
					getServer().invoke(oName, "stop", null,
							null);
					getServer().unregisterMBean(oName);
				}
			} catch (Exception e1) {
				log.error("Error while releasing policy Item mbean !", e1);
			}
		}
	}

	private void generateSeverLog(int priority, String username, Policy policy,
			String text, String more) {
		log.debug("--Generating Event in Database !");
		MBeanServer server;
		// Uses the first MBean server found, not getServer(). If none exists, the iterator's next
		// throws NoSuchElementException, which the outer catch absorbs.
		try {

			// retreive mbean server
			server = (MBeanServerFactory.findMBeanServer(null)
					.iterator().next());
			try {
				String policyId = "";
				String orgUri = "";
				// Without a policy, the event carries an empty id and origin URI.
				if (policy != null) {
					policyId = policy.getId();
					orgUri = URIGenerator.toUri(policy).toString();
				}

				ObjectName target;
				target = new ObjectName("dunes:name=LogEventWriter");

				// The signature must match insertLogEvent's parameters in order: priority, text,
				// detail, origin URI, user name, policy id.
				String[] sign = { "int", "java.lang.String", "java.lang.String",
						"java.lang.String", "java.lang.String",
						"java.lang.String" };
				Object[] args = { new Integer(priority), text, more, orgUri,
						username, policyId };

				String action = "insertLogEvent";
				server.invoke(target, action, args, sign);

			} catch (MalformedObjectNameException e) {
				e.printStackTrace();
			}

		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	private UserToken retrieveUserToken(Policy policy) {
		UserToken policyUser = null;
		// Only the exact running user name "internal" selects an internal token. Any other name is
		// paired with the stored password after it passes through UserToken.decodePassword.
		if ("internal".equals(policy.getRunningUserName())) {
			log.debug("Init policy in internal mode");
			policyUser = new InternalUserToken();
		} else {
			// Decode the stored password
			String realPassword = UserToken.decodePassword(new String(
					policy.getRunningPassword()));
			policyUser = new UserToken(policy.getRunningUserName(),
					realPassword);

		}
		return policyUser;
	}
}
