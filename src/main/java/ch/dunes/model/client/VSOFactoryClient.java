/*
 * Client-side front end to a remote model server: it opens one session per instance and forwards
 * almost every model operation to the remote proxy, always while holding proxy_locker so that
 * calls on the proxy never overlap. Objects the server returns are passed through
 * ObjectFactoryCacheHelper, so each id maps to one local instance in objectCaching, and delete
 * calls remove that instance once the server call returns. After connecting, a JMS topic
 * connection delivers change, log and plugin messages to onMessage, which updates or drops cached
 * objects, buffers execution log lines per id and passes events on to registered listeners.
 * Connecting follows a fixed order: remote proxy, credential check, JMS topics, keep-alive thread,
 * and finally the connection-available notification. A JMS failure caused by a socket or I/O error
 * starts a bounded reconnect loop before listeners are told that the connection is lost.
 */
package ch.dunes.model.client;

import ch.dunes.locking.LockingInfo;
import ch.dunes.log.ScriptingExecutionLog;
import ch.dunes.login.ldap.LdapElement;
import ch.dunes.messaging.MessagingConstants;
import ch.dunes.model.AlreadyRegisteredException;
import ch.dunes.model.CustomProperty;
import ch.dunes.model.IModelObject;
import ch.dunes.model.IVSOFactory;
import ch.dunes.model.NotRegisteredException;
import ch.dunes.model.ObjectFactoryCacheHelper;
import ch.dunes.model.ObjectFactoryHelper;
import ch.dunes.model.ServerDunesObject;
import ch.dunes.model.StringRepresentation;
import ch.dunes.model.ar.AccessRights;
import ch.dunes.model.ar.IAccessRightsOwner;
import ch.dunes.model.authorization.AuthorizationElement;
import ch.dunes.model.authorization.AuthorizationReference;
import ch.dunes.model.config.ConfigCategory;
import ch.dunes.model.config.ConfigItem;
import ch.dunes.model.configuration.ConfigurationElement;
import ch.dunes.model.configuration.ConfigurationElementCategory;
import ch.dunes.model.configuration.ConfigurationElementContent;
import ch.dunes.model.debugger.Breakpoint;
import ch.dunes.model.debugger.DebugLocation;
import ch.dunes.model.debugger.ScriptSlotEntry;
import ch.dunes.model.dunes.ContentSignature;
import ch.dunes.model.dunes.Policy;
import ch.dunes.model.dunes.PolicyContent;
import ch.dunes.model.dunes.PolicyGeneric;
import ch.dunes.model.dunes.PolicyTemplate;
import ch.dunes.model.dunes.PolicyTemplateCategory;
import ch.dunes.model.dunes.ScriptModule;
import ch.dunes.model.dunes.ScriptModuleCategory;
import ch.dunes.model.dunes.ScriptModuleContent;
import ch.dunes.model.dunes.VersionHistory;
import ch.dunes.model.pkg.Package;
import ch.dunes.model.pkg.PackageContent;
import ch.dunes.model.pkg.PackageExportOption;
import ch.dunes.model.pkg.impexp.PackageImport;
import ch.dunes.model.pkg.impexp.PackageInfo;
import ch.dunes.model.resource.ResourceElement;
import ch.dunes.model.resource.ResourceElementCategory;
import ch.dunes.model.resource.ResourceElementContent;
import ch.dunes.model.sdk.FinderAttribute;
import ch.dunes.model.sdk.FinderEvent;
import ch.dunes.model.sdk.ModuleInfo;
import ch.dunes.model.sdk.SDKFinderException;
import ch.dunes.model.sdk.SDKModuleExecuteCommandException;
import ch.dunes.model.sdk.SDKNoSuchTypeException;
import ch.dunes.model.sdk.SDKTypeDescription;
import ch.dunes.model.task.Task;
import ch.dunes.model.type.ConvertorContext;
import ch.dunes.model.users.VSOUser;
import ch.dunes.model.webview.WebView;
import ch.dunes.model.webview.WebViewContent;
import ch.dunes.model.workflow.SubWorkflowToken;
import ch.dunes.model.workflow.SubWorkflowTokenContent;
import ch.dunes.model.workflow.Workflow;
import ch.dunes.model.workflow.WorkflowCategory;
import ch.dunes.model.workflow.WorkflowContent;
import ch.dunes.model.workflow.WorkflowInput;
import ch.dunes.model.workflow.WorkflowInputContent;
import ch.dunes.model.workflow.WorkflowToken;
import ch.dunes.model.workflow.WorkflowTokenContent;
import ch.dunes.query.DunesQuery;
import ch.dunes.query.DunesQueryResult;
import ch.dunes.stats.CallCollectorCenter;
import ch.dunes.stats.CallCollectorItem;
import ch.dunes.stats.ICallCollector;
import ch.dunes.util.DunesServerException;
import ch.dunes.util.UserToken;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.SocketException;
import java.rmi.RemoteException;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;

import javax.ejb.CreateException;
import javax.ejb.EJBObject;
import javax.jms.Connection;
import javax.jms.ExceptionListener;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;
import javax.jms.ObjectMessage;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.jms.Topic;
import javax.jms.TopicConnectionFactory;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.rmi.PortableRemoteObject;
import javax.security.auth.login.LoginException;

import org.jboss.logging.Logger;

/**
 * Holds at most one server session. connect refuses to run while _proxy is set, so disconnect must
 * run before the same instance connects again.
 */
public class VSOFactoryClient implements IVSOFactoryClient {

	/**
	 * Identity cache from object id to the one local instance for that id, read and cleared while
	 * holding its own monitor. clearCache puts the root server object back after clearing, so JMS
	 * changes aimed at the root still find a registered object.
	 */
	private final Hashtable objectCaching = new Hashtable();

	/**
	 * Class that the looked-up home object is narrowed to. It is loaded by name with
	 * Class.forName, so it must be on the client classpath at connect time.
	 */
	private String POLICY_FACTORY_HOME_CLASS_NAME = "ch.dunes.model.ejb.client.sessions.VSOFactoryHome";

	/**
	 * JNDI name that connectRemoteProxy looks up to reach the home object before it creates a
	 * session.
	 */
	private String POLICY_FACTORY_HOME_JNDI_NAME = "vso/VSOFactory";

	/**
	 * Null before connect, after disconnect and after a failed connect; isConnected, onMessage and
	 * keepAlive all decide whether a session exists by testing this field.
	 */
	private IVSOFactory _proxy;

	private String connectionUrl;

	private VSOUser m_vsoUser;

	/**
	 * Chooses the JMS connection factory name in connectJmsTopic, and when false the
	 * pushExecutionLog methods return without storing anything, so getExecutionLog then always
	 * returns null.
	 */
	private boolean remoteClient;

	/**
	 * Read only by isCacheEnabled and by the statistics collector below. The identity cache in
	 * objectCaching is filled by the forwarding methods whatever this flag says.
	 */
	private boolean cacheEnabled;

	/**
	 * Set by connectJmsTopic and nulled by disconnectJms; onMessage closes it when a message
	 * arrives after the proxy has gone.
	 */
	private Connection m_jmsConnection;

	protected Logger log = Logger.getLogger(getClass());

	/**
	 * Monitor that serializes every call on the remote proxy and guards assignment of _proxy. It
	 * is handed out through getLocker so a caller can hold it across several calls; Java monitors
	 * are reentrant, so the forwarding methods can still be called while it is held.
	 */
	private Object proxy_locker = new Object();

	public Object getLocker() {
		return proxy_locker;
	}

	/**
	 * Field initializers run before this body, so collector, declared near the end of the class,
	 * is already built when it is registered with the shared statistics center.
	 */
	public VSOFactoryClient(boolean remote) {
		CallCollectorCenter.getSharedCenter().registerCallCollector(collector);
		this.remoteClient = remote;
	}

	/**
	 * Builds a JNDI environment in which a system property of the same name overrides each JBoss
	 * naming default. When server is null the provider URL is left unset, so whatever provider the
	 * JVM environment supplies is used.
	 */
	protected InitialContext getServerJndiContext(String server)
			throws NamingException {

		Properties props = new Properties();
		props.setProperty("java.naming.factory.initial", System.getProperty(
				"java.naming.factory.initial",
				"org.jnp.interfaces.NamingContextFactory"));
		props.setProperty("java.naming.factory.url.pkgs", System.getProperty(
				"java.naming.factory.url.pkgs",
				"org.jboss.naming:org.jnp.interfaces"));
		if (server != null) {
			props.setProperty("java.naming.provider.url", server);
		}
		return new InitialContext(props);
	}

	/**
	 * Throws IllegalStateException rather than a remote error when no session exists. keepAlive
	 * also calls this method as a cheap round trip that keeps the session in use.
	 */
	public String getTopicJndiName() throws RemoteException,
			DunesServerException {
		if (getProxy() == null) {
			throw new IllegalStateException("Server not connected !");
		} else {
			synchronized (proxy_locker) {
				return getProxy().getTopicJndiName();
			}
		}
	}

	/**
	 * Raw Vector of VSOFactoryClientListener. Its own monitor is used by the fire methods to take
	 * a snapshot before calling listeners.
	 */
	private Vector listeners = new Vector();

	private LogFactory logFactory;

	/**
	 * Execution log lines per owner id (a task id, or "__SDKModule/" plus a module name), each
	 * list bounded by maximumExecutionLogSize and kept sorted.
	 */
	private Hashtable<String, Vector<ScriptingExecutionLog>> executionLogs = new Hashtable<String, Vector<ScriptingExecutionLog>>();

	/**
	 * Filled lazily by getAllModuleInfo and reset to null by clearCache, so the next call fetches
	 * the list from the server again.
	 */
	private ModuleInfo[] moduleInfos = null;

	/**
	 * Plain key/value store local to this client; nothing in it is sent to the server.
	 */
	private Hashtable m_customObjects = new Hashtable();

	/**
	 * Replaced on every getServerObject call by the cached root instance; clearCache uses it to
	 * keep the root in objectCaching.
	 */
	private ServerDunesObject m_rootObject;

	private static final int LOG_MAXIMUM_LINES = 1000;

	/**
	 * Upper bound on lines kept per id. It starts at LOG_MAXIMUM_LINES (1000) and can be changed
	 * through setMaximumExecutionLogSize.
	 */
	private int maximumExecutionLogSize = LOG_MAXIMUM_LINES;

	private KeepAliveProcess m_keepAliveProcess;

	/**
	 * Filled on the first getSessionID call; later calls return this value without asking the
	 * server again.
	 */
	private String sessionID;

	/**
	 * Filled on the first getSelfCertificate call and returned from then on without another server
	 * call.
	 */
	private X509Certificate selfCertificate;

	/**
	 * When false, connectJmsTopic does nothing, so no change or log messages reach onMessage and
	 * cached objects are never updated from the server.
	 */
	private boolean notificationEnabled = true;

	public IVSOFactory getProxy() {
		return _proxy;
	}

	/**
	 * Looks up the home object, narrows it to the class named by POLICY_FACTORY_HOME_CLASS_NAME
	 * and invokes its create(UserToken, boolean) method by reflection. Reflection failures are
	 * only printed, which leaves vsoFactory null; _proxy is then set to null and returned, and
	 * connect carries on with a null proxy.
	 */
	protected IVSOFactory connectRemoteProxy(String serverUrl,
			UserToken userToken, boolean internal) throws NamingException,
			CreateException, RemoteException, LoginException,
			DunesServerException {

		// Each call builds a fresh InitialContext for serverUrl; connectJmsTopic builds its own
		// context in the same way.
		InitialContext jndiContext = getServerJndiContext(serverUrl);

		log.debug("JNDI Connect to : "
				+ jndiContext.getEnvironment().get("java.naming.provider.url"));

		Object home;
		try {
			home = jndiContext.lookup(POLICY_FACTORY_HOME_JNDI_NAME);
		} finally {
			jndiContext.close();
		}

		log.debug("Create Session");
		IVSOFactory vsoFactory = null;

		// Holding proxy_locker while the session is created keeps other threads from using a
		// half-set proxy, and m_vsoUser is written together with it.
		synchronized (proxy_locker) {

			try {
				home = PortableRemoteObject.narrow(home, Class
						.forName(POLICY_FACTORY_HOME_CLASS_NAME));

				// Parameter types must match the home's create signature exactly, including
				// primitive boolean; with any other types getMethod throws NoSuchMethodException
				// and no session is created.
				Class[] argTypes = { UserToken.class, boolean.class };

				vsoFactory = (IVSOFactory) home.getClass().getMethod("create",
						argTypes).invoke(home, userToken, internal);

				// The user is fetched right after creation because checkCredential and
				// isLoggedUser read m_vsoUser once connect returns.
				m_vsoUser = vsoFactory.getVSOUser();
			} catch (ClassCastException e) {
				e.printStackTrace();
			} catch (SecurityException e) {
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				// Exceptions thrown inside create arrive wrapped by reflection. Server, login and
				// remote exceptions are unwrapped and rethrown so that connect can map them; any
				// other cause falls through to the printout below.
				if (e.getTargetException() instanceof DunesServerException) {
					throw (DunesServerException) e.getTargetException();
				} else if (e.getTargetException() instanceof LoginException) {
					throw (LoginException) e.getTargetException();
				} else if (e.getTargetException() instanceof RemoteException) {
					throw (RemoteException) e.getTargetException();
				}

				// Reached for causes other than the three rethrown kinds; vsoFactory stays null
				// and so does the session.
				e.printStackTrace();
			}

			log.debug("Session created");

			// Assigned even when creation failed, in which case this stores null and the caller
			// receives null.
			_proxy = vsoFactory;

		}

		return _proxy;

	}

	/**
	 * Opens a normal session; the internal flag passed to the server's create call is false.
	 */
	public void connect(String serverUrl, UserToken userToken)
			throws RemoteException, LoginException, DunesServerException {
		connect(serverUrl, userToken, false);
	}

	/**
	 * Same connection sequence as connect, but the server's create call receives internal set to
	 * true.
	 */
	public void connectInternal(String serverUrl, UserToken userToken)
			throws RemoteException, LoginException, DunesServerException {
		connect(serverUrl, userToken, true);
	}

	/**
	 * Precondition: not connected. A second call while _proxy is set throws IllegalStateException
	 * instead of opening a second session.
	 */
	private void connect(String serverUrl, UserToken userToken, boolean internal)
			throws RemoteException, LoginException, DunesServerException {
		if (getProxy() != null) {
			throw new IllegalStateException(getClass().getName()
					+ " already connected, use reconnect");
		}

		// Stored before anything else because activateKeepAlive and the JMS reconnect loop in
		// onException both read connectionUrl.
		connectionUrl = serverUrl;
		// Drops instances from an earlier session so that stale objects are not matched against
		// the new server.
		clearCache();
		sessionID = null;

		if (internal) {
			log.debug("Start internal connection to VMO server : " + serverUrl);
		} else {
			log.debug("Start connection to VMO server : " + serverUrl);
		}

		try {

			_proxy = connectRemoteProxy(serverUrl, userToken, internal);

			// Must follow proxy creation: the check calls getServerObject through the new proxy
			// and throws LoginException when no proxy or no server object is available.
			checkCredential(m_vsoUser);

			// Must come after the proxy is set, because the message selector built there contains
			// _proxy's session id.
			connectJmsTopic(serverUrl);

			activateKeepAlive(getConnectionUrl());

			// Listener failures during the connection-available notification are logged at debug
			// level only, so connect still completes normally.
			try {
				log.debug("Connected !");

				connectionDone();

				log.debug("Connection to VMO server : success !");

			} catch (Exception e) {
				log.debug("connection done ERROR !", e);
			}
		} catch (LoginException e) {
			_proxy = null;
			throw e;
		} catch (JMSException e) {
			disconnectJms();
			_proxy = null;
			throw new RemoteException("JMS connection unavailable", e);
		} catch (RemoteException e) {
			disconnectJms();
			_proxy = null;
			e.printStackTrace();
			throw new RemoteException(
					"Model connection error,Cannot connect (RemoteException : "
							+ e.getMessage() + ")", e);
		} catch (NamingException e) {
			_proxy = null;
			throw new RemoteException(
					"Model connection error,Server not started (NamingException : "
							+ e.getMessage() + ")", e);
		} catch (CreateException e) {
			_proxy = null;
			throw new RemoteException(
					"Model connection error,Wrong server version (CreateException : "
							+ e.getMessage() + ")", e);
		}

	}

	/**
	 * Called by connect once every step has succeeded; it only notifies listeners.
	 */
	public void connectionDone() {
		fireConnectionAvailable();
	}

	/**
	 * Stops delivery before closing. The field is nulled even when stop or close fails, so later
	 * code treats JMS as disconnected.
	 */
	protected void disconnectJms() {
		if (m_jmsConnection != null) {
			try {
				m_jmsConnection.stop();
			} catch (JMSException e) {
				log.warn("Unable to disconnect JMS");
			}
			try {
				m_jmsConnection.close();
			} catch (JMSException e) {
				log.warn("Unable to disconnect JMS");
			}
			m_jmsConnection = null;
		}
	}

	/**
	 * Teardown order: the keep-alive thread stops first so it cannot ping during teardown, JMS is
	 * closed so no message arrives for a dropped session, and then the proxy is released under
	 * proxy_locker.
	 */
	public void disconnect() throws RemoteException, DunesServerException {

		log.debug("Disconnect from server");

		deactivateKeepAlive();
		disconnectJms();

		synchronized (getLocker()) {

			// Any failure while disconnecting or removing the bean, including a null proxy, is
			// swallowed, so _proxy always ends up null.
			try {
				_proxy.disconnect();
				// For an EJB proxy, remove() also discards the server-side session object.
				if (_proxy instanceof EJBObject) {
					((EJBObject) _proxy).remove();
				}
			} catch (Exception e) {
			}

			_proxy = null;
		}

	}

	/**
	 * Duplicates are not checked; a listener added twice receives every event twice.
	 */
	public void addPolicyFactoryClientListener(VSOFactoryClientListener l) {
		listeners.add(l);
	}

	public void removePolicyFactoryClientListener(VSOFactoryClientListener l) {
		listeners.remove(l);
	}

	/**
	 * All fire methods share one scheme: take an array snapshot while holding listeners, then call
	 * outside the lock, so a listener may add or remove listeners during its callback without
	 * breaking the loop.
	 */
	protected void fireConnectionLost(Exception exception) {
		VSOFactoryClientListener[] asList;

		synchronized (listeners) {
			asList = new VSOFactoryClientListener[listeners.size()];
			listeners.toArray(asList);
		}

		// Iterates from the end, so the most recently added listener is notified first; the other
		// fire methods use the same order.
		for (int i = asList.length - 1; i >= 0; i--) {
			asList[i].factoryConnectionLost(this, exception);
		}
	}

	/**
	 * Called once per successful connect, on the thread that called connect.
	 */
	protected void fireConnectionAvailable() {
		VSOFactoryClientListener[] asList;

		synchronized (listeners) {
			asList = new VSOFactoryClientListener[listeners.size()];
			listeners.toArray(asList);
		}

		for (int i = asList.length - 1; i >= 0; i--) {
			asList[i].factoryConnectionAvailable(this);
		}
	}

	/**
	 * Reached from onException for JMS failures that are not caused by a socket or I/O problem; no
	 * reconnect is tried for these.
	 */
	protected void fireConnectionError(Exception exception) {
		VSOFactoryClientListener[] asList;

		synchronized (listeners) {
			asList = new VSOFactoryClientListener[listeners.size()];
			listeners.toArray(asList);
		}

		for (int i = asList.length - 1; i >= 0; i--) {
			asList[i].factoryError(this, exception);
		}
	}

	/**
	 * Called for every message onMessage handles to the end, typed or not, after cache updates for
	 * that message are done.
	 */
	protected void fireMessageReceived(VSOFactoryMessage message) {
		VSOFactoryClientListener[] asList;

		synchronized (listeners) {
			asList = new VSOFactoryClientListener[listeners.size()];
			listeners.toArray(asList);
		}

		for (int i = asList.length - 1; i >= 0; i--) {
			asList[i].factoryJMSReceived(this, message);
		}
	}

	/**
	 * localChangeType is the type after onMessage's rewriting, for example "rm-root" reported as
	 * "edit".
	 */
	protected void fireObjectChanged(IModelObject sourceObject,
			IModelObject changedObject, String changeType, long timestamp) {
		VSOFactoryClientListener[] asList;
		String localChangeType = changeType;
		synchronized (listeners) {
			asList = new VSOFactoryClientListener[listeners.size()];
			listeners.toArray(asList);
		}

		// One change token is built and the same instance is handed to every listener.
		VSOFactoryChangeToken changeToken = new VSOFactoryChangeToken(
				sourceObject, changedObject, localChangeType, timestamp);

		for (int i = asList.length - 1; i >= 0; i--) {
			asList[i].factoryObjectsChanged(this, changeToken);
		}

	}

	public String getConnectionUrl() {
		return connectionUrl;
	}

	public VSOUser getVSOUser() {
		return m_vsoUser;
	}

	/**
	 * Precondition: m_jmsConnection exists. Each consumer gets its own non-transacted,
	 * auto-acknowledge session, and messages start to flow only after the connection's start() in
	 * connectJmsTopic.
	 */
	private void enableTopicConsumer(String topicTitle, String selector)
			throws JMSException {
		if (m_jmsConnection == null) {
			throw new NullPointerException("connection is null, create it first");
		}

		Session session = m_jmsConnection.createSession(false,
				Session.AUTO_ACKNOWLEDGE);
		Topic topic = session.createTopic(topicTitle);
		MessageConsumer consommateurTopic = null;
		// A null selector subscribes to every message on the topic; otherwise the JMS broker
		// filters messages by their properties.
		if (selector != null) {
			consommateurTopic = session.createConsumer(topic, selector);
		} else {
			consommateurTopic = session.createConsumer(topic);
		}

		// The anonymous listener forwards to the outer onMessage, so all three topics share one
		// handler that switches on the "type" property.
		consommateurTopic.setMessageListener(new MessageListener() {

			public void onMessage(Message message) {
				VSOFactoryClient.this.onMessage(message);
			}

		});

	}

	/**
	 * Also called by the reconnect loop in onException, which is why it reads no state from
	 * connect other than _proxy and the given URL.
	 */
	public void connectJmsTopic(String url) throws NamingException,
			CreateException, RemoteException, JMSException, DunesServerException {

		if (notificationEnabled) {

			final InitialContext jndiContext = getServerJndiContext(url);

			String jmsConnectionFactoryJndiName = "UIL2ConnectionFactory";

			// An in-server client uses the container's local connection factory; a remote client
			// uses the UIL2 factory name.
			if (!remoteClient) {
				jmsConnectionFactoryJndiName = "java:/ConnectionFactory";
			}
			TopicConnectionFactory topicConnectionFactory = (TopicConnectionFactory) jndiContext
					.lookup(jmsConnectionFactoryJndiName);

			m_jmsConnection = topicConnectionFactory.createTopicConnection();
			// Connection failures are routed to onException, which decides between retrying and
			// reporting an error.
			m_jmsConnection.setExceptionListener(new ExceptionListener() {

				public void onException(JMSException jmsexception) {
					VSOFactoryClient.this.onException(jmsexception);
				}

			});

			// Excludes change messages whose originatorSessionId equals this session's id. For
			// session id S1 the filter reads (originatorSessionId <> 'S1'), so changes this client
			// caused itself are not delivered back to it.
			String selector = "originatorSessionId <> '" + _proxy.getSessionID()
					+ "'";

			// Only the change topic is filtered; log and SDK notifications from every session are
			// received.
			enableTopicConsumer("PolicyChangesTopic", "(" + selector + ")");
			enableTopicConsumer("PolicyLogTopic", null);
			enableTopicConsumer("SDKNotificationTopic", null);

			// Started only after all three consumers and their listeners exist, so no message is
			// delivered before a consumer is attached.
			m_jmsConnection.start();
		}

	}

	/**
	 * Runs on the JMS delivery thread. It dispatches on the int "type" property: 10 and 210 carry
	 * one log line, 11 a collection of lines, 100 a model object change; all other values only
	 * reach fireMessageReceived.
	 */
	public void onMessage(Message message) {

		// A message after disconnect means the JMS connection outlived the session, so it is
		// closed here and the message is dropped.
		if (getProxy() == null) {
			log.warn("Received JMS on a disconnected session, disconnecting from the queue !");
			disconnectJms();
			return;
		}

		try {
			// Counts every message handled while connected, typed or not; the statistics collector
			// resets it when a collection starts.
			nbNotification++;
			// Messages without a "type" property skip all parsing and go straight to
			// fireMessageReceived.
			if (message.propertyExists("type")) {
				int type = message.getIntProperty("type");

				// task log line
				if (type == MessagingConstants.V_TYPE_LOG) {
					// ownerId becomes the key in executionLogs, so getExecutionLog with the task
					// id returns these lines.
					String taskId = message.getStringProperty("ownerId");

					String messageLog = ((TextMessage) message).getText();
					int logSeverity = message.getIntProperty("logSeverity");
					long jmstimestamp = message.getJMSTimestamp();
					// When the sender provides logTime it replaces the JMS timestamp, so lines are
					// stamped with the time they were logged rather than the time they were sent.
					if (message.propertyExists("logTime")) {
						jmstimestamp = message.getLongProperty("logTime");
					}

					ScriptingExecutionLog log = new ScriptingExecutionLog(
							taskId, jmstimestamp, logSeverity, messageLog);

					Vector<ScriptingExecutionLog> v = new Vector<ScriptingExecutionLog>();
					v.add(log);

					pushExecutionLog(v);

				// SDK module log line
				} else if (type == MessagingConstants.V_TYPE_SDK_MESSAGE) {
					String sdkModuleName = message
							.getStringProperty("sdkModuleName");
					// SDK module lines are stored under a prefixed key; for module name foo the
					// key is "__SDKModule/foo", and getExecutionLog("__SDKModule/foo") reads them.
					String sdkLongModuleName = "__SDKModule/" + sdkModuleName;

					String messageLog = ((TextMessage) message).getText();
					int logSeverity = message.getIntProperty("logSeverity");
					long jmstimestamp = message.getJMSTimestamp();
					if (message.propertyExists("logTime")) {
						jmstimestamp = message.getLongProperty("logTime");
					}

					ScriptingExecutionLog log = new ScriptingExecutionLog(
							sdkLongModuleName, jmstimestamp, logSeverity,
							messageLog);

					Vector<ScriptingExecutionLog> v = new Vector<ScriptingExecutionLog>();
					v.add(log);

					pushExecutionLog(v);

				// collection of log lines
				} else if (type == MessagingConstants.V_TYPE_LOG_2) {
					// The object payload is expected to be a collection of ScriptingExecutionLog
					// entries; pushExecutionLog ignores a null payload.
					ObjectMessage omsg = (ObjectMessage) message;
					pushExecutionLog((Collection) omsg.getObject());

				// model object changed
				} else if (type == MessagingConstants.V_TYPE_OBJECT_CHANGED) {

					long jmsTimeStamp = message.getJMSTimestamp();

					ObjectMessage omsg = (ObjectMessage) message;
					// ownerId names the cached object that the change applies to; changeType and
					// changeTarget are read as strings and may be null.
					String changedOwnerId = message.getStringProperty("ownerId");
					String changedChangeType = message
							.getStringProperty("changeType");

					String changedChangeTarget = message
							.getStringProperty("changeTarget");

					Object lock = null;

					IModelObject registeredObject = null;
					IModelObject changedTarget = null;
					// Looked up while holding proxy_locker so the lookup does not interleave with
					// a forwarding call that is registering the same id.
					synchronized (getLocker()) {
						registeredObject = getRegisteredObjectWithId(changedOwnerId);
					}

					// A discarded change returns before fireMessageReceived, so listeners see
					// nothing at all for it.
					if (isObjectUnnotified(registeredObject)) {
						// if an object is "unnotified", do not react on
						// objectChange (Jms)
						log.info("Receive changes for unnotified object '"
								+ registeredObject + "' : '"
								+ changedOwnerId + "' , discard it!");
						return;
					}

					// The payload is deserialized only after the unnotified check, so discarded
					// changes are never deserialized.
					IModelObject changedObject = (IModelObject) omsg.getObject();

					// changeTarget "this" means the payload itself is the target; any other value
					// is an id looked up in the cache and yields null when that id is not cached.
					if (changedChangeTarget != null) {
						if (changedChangeTarget.equals("this")) {
							changedTarget = changedObject;
						} else {
							changedTarget = getRegisteredObjectWithId(changedChangeTarget);
						}
					}

					log.trace("JMS Received  (" + changedChangeType + ") :  "
							+ changedObject + " Registered : "
							+ registeredObject);

					// Changes for ids that are not cached are ignored apart from a trace line, and
					// no object-changed event is fired for them.
					if (registeredObject != null) {

						// changeType is read without a null check, so a change message must carry
						// it; a missing value raises NullPointerException, which is logged by the
						// catch at the end.
						if (changedChangeType.equals("del")) {
							log.trace("Delete object from JMS");

							// A deleted script module category is also removed from the by-name
							// index, or getScriptModuleCategoryForName would keep returning it.
							if (registeredObject instanceof ScriptModuleCategory) {
								unregisterScriptModuleCategory((ScriptModuleCategory) registeredObject);
							}

							// getServerObject makes a remote call and re-registers the root before
							// the root is told about the deletion.
							if (getServerObject() != null) {
								getServerObject().objectDeleted(
										registeredObject);
							}
							// Unregistering also drops any execution log stored under that id.
							unregisterObject(registeredObject);
						} else if (changedChangeType.equals("edit")) {
							log.trace("Edit object from JMS : "
									+ registeredObject);

							if (registeredObject instanceof ServerDunesObject) {
								log
										.trace("\n(#####)\n(#####) ROOT Object this will be slow !!!\n(#####)\n");
							}

							// The cached instance is handed to resetObject together with the
							// received copy and then invalidated; the cached instance stays in
							// place, so code that already holds it keeps the same object.
							ObjectFactoryHelper.resetObject(registeredObject,
									changedObject);
							registeredObject.invalidate();
						} else if (changedChangeType.equals("move")) {
							log.trace("Moving : " + changedOwnerId);
							ObjectFactoryHelper.resetObject(registeredObject,
									changedObject);
							registeredObject.invalidate();
						} else if (changedChangeType.equals("ins")) {
							log.trace("Inserting in object : " + changedOwnerId
									+ " target : " + changedTarget);
							// An insert only invalidates the parent; the inserted child is passed
							// to listeners as changedTarget.
							registeredObject.invalidate();
						} else if (changedChangeType.equals("repl")) {
							log.trace("Replacing : " + changedOwnerId);
							ObjectFactoryHelper.resetObject(registeredObject,
									changedObject);
							registeredObject.invalidate();

						} else if (changedChangeType.equals("ins-root")) {

							// The payload is registered, or the already cached instance with its
							// id is reused; the root becomes the event source and the inserted
							// object the target.
							IModelObject insertedObject = ObjectFactoryCacheHelper
									.getOrRegisterObject(this, changedObject);
							registeredObject = getServerObject();
							changedTarget = insertedObject;
							getServerObject().objectInserted(insertedObject);

						} else if (changedChangeType.equals("rm-root")) {

							// The removed object is looked up by the payload's id, not by ownerId.
							IModelObject registeredChangedObject = getRegisteredObjectWithId(changedObject
									.getId());
							if (registeredChangedObject != null) {

								if (registeredChangedObject instanceof ScriptModuleCategory) {
									unregisterScriptModuleCategory((ScriptModuleCategory) registeredChangedObject);
								}

								getServerObject()
										.objectDeleted(registeredChangedObject);
								// Listeners receive a removal from the root as an "edit" of the
								// root.
								changedChangeType = "edit";
							} else {
								// When the removed object is not cached there is nothing local to
								// update, so registeredObject is cleared to suppress the event.
								registeredObject = null;
							}

						} else {
							// Unrecognised change types fall through to here; because
							// registeredObject is still set, listeners are still notified with the
							// raw type.
							log.debug("Operation not yet supported : "
									+ changedChangeType);
						}
					} else {
						log
								.trace("Received change on an object not registered in the factory !");
					}

					// registeredObject is null when the object was not cached or an "rm-root"
					// found no cached instance; no event is fired then.
					if (registeredObject != null) {
						fireObjectChanged(registeredObject, changedTarget,
								changedChangeType, jmsTimeStamp);
					}
				}
			}
			// Generic notification with the raw message, sent after cache updates so listeners see
			// the updated instances.
			fireMessageReceived(new VSOFactoryMessage(message));

		} catch (Exception e) {
			log.error("Messaging exception !", e);
		}

	}

	/**
	 * JMS failures are split by cause: socket or I/O problems start a reconnect loop, and anything
	 * else is only reported to listeners through fireConnectionError.
	 */
	public void onException(JMSException jmsexception) {
		log.warn(
			"JMS Exception : " + jmsexception.getLocalizedMessage() + "\n"
				+ jmsexception.getCause());

                Throwable cause = jmsexception.getCause();
                boolean try_to_reconnect = false;
                if (cause instanceof SocketException) {
                    try_to_reconnect = true;
                } else if (cause instanceof IOException) {
                    try_to_reconnect = true;
                }
		if (try_to_reconnect) {
			// error in the connection
			// try to re-create it
			int re_connect_nb = Integer.getInteger(
				"com.vmware.vco.jms-reconnection-retries", 3).intValue();
			int re_connect_wait_time = Integer.getInteger(
				"com.vmware.vco.jms-reconnection-retry-wait-time-in-seconds",
				1).intValue();
			boolean ok = false;
			for (int nb = 0; nb < re_connect_nb; nb++) {
				log.warn("Connection has problems, trying to re-create it, attempt "
					+ (nb + 1) + "/" + re_connect_nb + " ...");
				// be sure to close everything before re-connecting
				try {
					// The old connection is closed before each attempt so consumers from a failed
					// attempt do not remain attached.
					disconnectJms();
				} catch (Exception e2) {
					// ignore close exception
				}
				try {
					// Rebuilds the connection and all three consumers with connectionUrl, which
					// requires _proxy to still be set for the selector.
					connectJmsTopic(connectionUrl);
					ok = true;
				} catch (Exception e) {
					log.warn(
						"Re-creating connection failed, retrying in "
							+ re_connect_wait_time + " seconds ...", e);
					try {
						// The wait is in seconds, hence the multiplication to milliseconds; an
						// interrupt ends the loop at once without notifying listeners.
						Thread.sleep(re_connect_wait_time * 1000);
					} catch (InterruptedException e1) {
						return;
					}
				}
				if (ok) {
					break;
				}
			}
			if (ok) {
				log.info("Connection re-established");
			} else {
				log.error("Cannot re-establish connection, giving up ...");
				// Listeners learn about a lost connection only after every attempt has failed; the
				// proxy itself is left as it is.
				fireConnectionLost(jmsexception);
			}

		} else {
			fireConnectionError(jmsexception);
		}
	}

	/**
	 * Delegates to the helper, which fails with AlreadyRegisteredException when the object is
	 * already registered.
	 */
	public void registerObject(IModelObject object)
			throws AlreadyRegisteredException, RemoteException,
			DunesServerException {
		ObjectFactoryCacheHelper.registerObject(objectCaching, object);
	}

	/**
	 * Removing an object also drops its execution log; removing an id that is not registered is
	 * only logged at debug level.
	 */
	public void unregisterObject(IModelObject object) throws RemoteException,
			DunesServerException {
		try {
			ObjectFactoryCacheHelper.unregisterObject(objectCaching, object);
			clearExecutionLog(object.getId());
		} catch (NotRegisteredException e) {
			log.debug("Unregister a non registered object : " + object.getId());
		}
	}

	/**
	 * Clears the identity cache through the helper; execution logs and the by-name category index
	 * are left as they are.
	 */
	public void unregisterAll() throws RemoteException, DunesServerException {
		ObjectFactoryCacheHelper.unregisterAll(objectCaching);
	}

	public boolean hasRegisteredObjectWithId(String objectId)
			throws RemoteException, DunesServerException {
		boolean ret;
		// Holding objectCaching's monitor matches the lock used by clearCache and the cache helper
		// calls.
		synchronized (objectCaching) {
			ret = objectCaching.get(objectId) != null;
		}
		return ret;
	}

	/**
	 * Returns null when the id is not cached; this never contacts the server.
	 */
	public IModelObject getRegisteredObjectWithId(String objectId)
			throws RemoteException, DunesServerException {
		Object lock = null;
		IModelObject ret;
		synchronized (objectCaching) {
			ret = (IModelObject) objectCaching.get(objectId);
		}
		return ret;
	}

	/**
	 * The forwarding pattern used by most methods below: call the server while holding
	 * proxy_locker, then pass the result to getOrRegisterObject so the caller gets the instance
	 * already cached for that id, if there is one.
	 */
	public PolicyTemplate insertPolicyTempate(PolicyTemplate policyTemplate)
			throws RemoteException, DunesServerException {
		Object lock = null;
		PolicyTemplate ret;
		synchronized (proxy_locker) {
			ret = (PolicyTemplate) ObjectFactoryCacheHelper
					.getOrRegisterObject(this, getProxy().insertPolicyTempate(
							policyTemplate));
		}
		return ret;
	}

	public void updatePolicyTempateOnly(PolicyTemplate policyTemplate)
			throws RemoteException, DunesServerException {
		synchronized (proxy_locker) {
			getProxy().updatePolicyTempateOnly(policyTemplate);
		}
	}

	/**
	 * Server delete first; the cache entry is dropped only when the server call returns normally,
	 * so a failed delete leaves the local instance registered.
	 */
	public void deletePolicyTempate(PolicyTemplate policyTemplate)
			throws RemoteException, DunesServerException {
		synchronized (proxy_locker) {
			getProxy().deletePolicyTempate(policyTemplate);
			unregisterObject(policyTemplate);
		}
	}

	public PolicyTemplate insertNewPolicyTemplate(
			PolicyTemplate policyTemplate, PolicyContent policyContent,
			VersionHistory versionHistory) throws RemoteException,
			DunesServerException {
		Object lock = null;
		PolicyTemplate ret;
		synchronized (proxy_locker) {
			ret = (PolicyTemplate) ObjectFactoryCacheHelper
					.getOrRegisterObject(this, getProxy()
							.insertNewPolicyTemplate(policyTemplate,
									policyContent, versionHistory));
		}
		return ret;
	}

	public PolicyTemplate importPolicyTemplate(PolicyTemplate policyTemplate,
			PolicyContent policyContent, VersionHistory versionHistory,
			ContentSignature signature) throws RemoteException,
			DunesServerException {
		Object lock = null;
		PolicyTemplate ret;
		synchronized (proxy_locker) {
			ret = (PolicyTemplate) ObjectFactoryCacheHelper.getOrRegisterObject(
					this, getProxy().importPolicyTemplate(policyTemplate,
							policyContent, versionHistory, signature));
		}
		return ret;
	}

	public Policy getPolicyForId(String id) throws RemoteException,
			DunesServerException {
		Object lock = null;
		Policy ret;
		synchronized (proxy_locker) {
			ret = (Policy) ObjectFactoryCacheHelper.getOrRegisterObject(this,
					getProxy().getPolicyForId(id));
		}
		return ret;
	}

	/**
	 * After the server call the local policy's state is set to null, so no earlier state value
	 * remains on the instance; stopPolicy and resetPolicy do the same.
	 */
	public void startPolicy(Policy policy) throws RemoteException,
			DunesServerException {
		synchronized (proxy_locker) {
			getProxy().startPolicy(policy);
			policy.setState(null);
		}
	}

	public void stopPolicy(Policy policy) throws RemoteException,
			DunesServerException {
		synchronized (proxy_locker) {
			getProxy().stopPolicy(policy);
			policy.setState(null);
		}
	}

	public void resetPolicy(Policy policy) throws RemoteException,
			DunesServerException {
		synchronized (proxy_locker) {
			getProxy().resetPolicy(policy);
			policy.setState(null);
		}
	}

	/**
	 * Always asks the server; the answer is not stored on the policy object.
	 */
	public String getPolicyState(Policy policy) throws RemoteException,
			DunesServerException {
		Object lock = null;
		String ret;
		synchronized (proxy_locker) {
			ret = getProxy().getPolicyState(policy);
		}
		return ret;
	}

	/**
	 * Every element of the returned collection is replaced by its cached instance, registering the
	 * elements that are new.
	 */
	public Collection getAllPolicies() throws RemoteException,
			DunesServerException {
		Object lock = null;
		Collection ret;
		synchronized (proxy_locker) {
			ret = ObjectFactoryCacheHelper.getOrRegisterObjects(this, getProxy()
					.getAllPolicies());
		}
		return ret;
	}

	public Policy insertPolicy(Policy policy) throws RemoteException,
			DunesServerException {
		Object lock = null;
		Policy ret;
		synchronized (proxy_locker) {
			ret = (Policy) ObjectFactoryCacheHelper.getOrRegisterObject(this,
					getProxy().insertPolicy(policy));
		}
		return ret;
	}

	public void updatePolicyOnly(Policy policy) throws RemoteException,
			DunesServerException {
		synchronized (proxy_locker) {
			getProxy().updatePolicyOnly(policy);
		}
	}

	public void deletePolicy(Policy policy) throws RemoteException,
			DunesServerException {
		synchronized (proxy_locker) {
			getProxy().deletePolicy(policy);
			unregisterObject(policy);
		}
	}

	public Collection getPoliciesForHolderId(String holderId)
			throws RemoteException, DunesServerException {
		Object lock = null;
		Collection ret;
		synchronized (proxy_locker) {
			ret = ObjectFactoryCacheHelper.getOrRegisterObjects(this, getProxy()
					.getPoliciesForHolderId(holderId));
		}
		return ret;
	}

	/**
	 * Content objects are returned as received and never enter the identity cache; the other
	 * get...Content methods behave the same.
	 */
	public PolicyContent getPolicyContent(PolicyGeneric generic)
			throws RemoteException, DunesServerException {
		Object lock = null;
		PolicyContent ret;
		synchronized (proxy_locker) {
			ret = getProxy().getPolicyContent(generic);
		}
		return ret;
	}

	public void updatePolicyWithContent(PolicyGeneric generic,
			PolicyContent content) throws RemoteException, DunesServerException {
		synchronized (proxy_locker) {
			getProxy().updatePolicyWithContent(generic, content);
		}
	}

	public ScriptModule insertScriptModule(ScriptModule scriptModule)
			throws RemoteException, DunesServerException {
		Object lock = null;
		ScriptModule ret;
		synchronized (proxy_locker) {
			ret = (ScriptModule) ObjectFactoryCacheHelper.getOrRegisterObject(
					this, getProxy().insertScriptModule(scriptModule));
		}
		return ret;
	}

	public void updateScriptModuleOnly(ScriptModule scriptModule)
			throws RemoteException, DunesServerException {
		synchronized (proxy_locker) {
			getProxy().updateScriptModuleOnly(scriptModule);
		}
	}

	public ScriptModule insertNewScriptModule(ScriptModule scriptModule,
			ScriptModuleContent content, VersionHistory versionHistory)
			throws RemoteException, DunesServerException {
		Object lock = null;
		ScriptModule ret;
		synchronized (proxy_locker) {
			ret = (ScriptModule) ObjectFactoryCacheHelper.getOrRegisterObject(
					this, getProxy().insertNewScriptModule(scriptModule,
							content, versionHistory));
		}
		return ret;
	}

	public ScriptModule importScriptModule(ScriptModule scriptModule,
			ScriptModuleContent content, VersionHistory versionHistory,
			ContentSignature signature) throws RemoteException,
			DunesServerException {
		Object lock = null;
		ScriptModule ret;
		synchronized (proxy_locker) {
			ret = (ScriptModule) ObjectFactoryCacheHelper.getOrRegisterObject(
					this, getProxy().importScriptModule(scriptModule, content,
							versionHistory, signature));
		}
		return ret;
	}

	public void deleteScriptModule(ScriptModule scriptModule)
			throws RemoteException, DunesServerException {
		synchronized (proxy_locker) {
			getProxy().deleteScriptModule(scriptModule);
			unregisterObject(scriptModule);
		}
	}

	public ScriptModuleContent getScriptModuleContent(ScriptModule scriptModule)
			throws RemoteException, DunesServerException {
		Object lock = null;
		ScriptModuleContent ret;
		synchronized (proxy_locker) {
			ret = getProxy().getScriptModuleContent(scriptModule);
		}
		return ret;
	}

	public void updateScriptModuleWithContent(ScriptModule scriptModule,
			ScriptModuleContent content) throws RemoteException,
			DunesServerException {
		synchronized (proxy_locker) {
			getProxy().updateScriptModuleWithContent(scriptModule, content);
		}
	}

	/**
	 * The helper swaps in cached instances for known ids; templates not yet cached are registered.
	 */
	public Collection getPolicyTemplates(PolicyTemplateCategory policyTemplateCat)
			throws RemoteException, DunesServerException {
		Object lock = null;
		Collection ret;
		synchronized (proxy_locker) {
			ret = ObjectFactoryCacheHelper.getOrRegisterObjects(this, getProxy()
					.getPolicyTemplates(policyTemplateCat));
		}
		return ret;
	}

	public Collection getScriptModules(ScriptModuleCategory scriptModuleCat)
			throws RemoteException, DunesServerException {
		Object lock = null;
		Collection ret;
		synchronized (proxy_locker) {
			ret = ObjectFactoryCacheHelper.getOrRegisterObjects(this, getProxy()
					.getScriptModules(scriptModuleCat));
		}
		return ret;
	}

	public PolicyTemplate getPolicyTemplateForId(String id)
			throws RemoteException, DunesServerException {
		Object lock = null;
		PolicyTemplate ret;
		synchronized (proxy_locker) {
			ret = (PolicyTemplate) ObjectFactoryCacheHelper.getOrRegisterObject(
					this, getProxy().getPolicyTemplateForId(id));
		}
		return ret;
	}

	public PolicyTemplateCategory insertPolicyTemplateCategory(
			PolicyTemplateCategory policyTemplateCategory)
			throws RemoteException, DunesServerException {
		Object lock = null;
		PolicyTemplateCategory ret;
		synchronized (proxy_locker) {
			ret = (PolicyTemplateCategory) ObjectFactoryCacheHelper
					.getOrRegisterObject(this, getProxy()
							.insertPolicyTemplateCategory(policyTemplateCategory));
		}
		return ret;
	}

	public void updatePolicyTemplateCategory(
			PolicyTemplateCategory policyTemplateCategory)
			throws RemoteException, DunesServerException {
		synchronized (proxy_locker) {
			getProxy().updatePolicyTemplateCategory(policyTemplateCategory);
		}
	}

	public void deletePolicyTemplateCategory(
			PolicyTemplateCategory policyTemplateCategory)
			throws RemoteException, DunesServerException {
		synchronized (proxy_locker) {
			getProxy().deletePolicyTemplateCategory(policyTemplateCategory);
			unregisterObject(policyTemplateCategory);
		}
	}

	public Collection getRootPolicyTemplateCategorys() throws RemoteException,
			DunesServerException {
		Object lock = null;
		Collection ret;
		synchronized (proxy_locker) {
			ret = ObjectFactoryCacheHelper.getOrRegisterObjects(this, getProxy()
					.getRootPolicyTemplateCategorys());
		}
		return ret;
	}

	public PolicyTemplateCategory getPolicyTemplateCategory(
			PolicyTemplate policyTemplate) throws RemoteException,
			DunesServerException {
		Object lock = null;
		PolicyTemplateCategory ret;
		synchronized (proxy_locker) {
			ret = (PolicyTemplateCategory) ObjectFactoryCacheHelper
					.getOrRegisterObject(this, getProxy().getPolicyTemplateCategory(
							policyTemplate));
		}
		return ret;
	}

	public ScriptModuleCategory insertScriptModuleCategory(
			ScriptModuleCategory scriptModuleCategory) throws RemoteException,
			DunesServerException {
		Object lock = null;
		ScriptModuleCategory ret;
		synchronized (proxy_locker) {
			// Besides the id cache, a newly inserted category is indexed by name so that
			// getScriptModuleCategoryForName can answer without a server call.
			ret = (ScriptModuleCategory) ObjectFactoryCacheHelper
					.getOrRegisterObject(this, getProxy().insertScriptModuleCategory(
							scriptModuleCategory));
			if (ret != null) {
				registerScriptModuleCategory(ret);
			}
		}
		return ret;
	}

	/**
	 * The by-name index is not touched here, so after a rename the old name still maps to this
	 * category until clearCache or a delete.
	 */
	public void updateScriptModuleCategory(ScriptModuleCategory scriptModuleCat)
			throws RemoteException, DunesServerException {
		synchronized (proxy_locker) {
			getProxy().updateScriptModuleCategory(scriptModuleCat);
		}
	}

	public void deleteScriptModuleCategory(ScriptModuleCategory scriptModuleCat)
			throws RemoteException, DunesServerException {
		synchronized (proxy_locker) {
			getProxy().deleteScriptModuleCategory(scriptModuleCat);
			unregisterObject(scriptModuleCat);
		}
	}

	public Collection getRootScriptModuleCategorys() throws RemoteException,
			DunesServerException {
		Object lock = null;
		Collection ret;
		synchronized (proxy_locker) {
			ret = ObjectFactoryCacheHelper.getOrRegisterObjects(this, getProxy()
					.getRootScriptModuleCategorys());

			// Every root category is indexed by name as well, replacing any earlier entry with the
			// same name.
			Iterator i = ret.iterator();
			while (i.hasNext()) {
				registerScriptModuleCategory((ScriptModuleCategory) i.next());
			}
		}
		return ret;
	}

	public ScriptModuleCategory getScriptModuleCategory(
			ScriptModule scriptModule) throws RemoteException,
			DunesServerException {
		Object lock = null;
		ScriptModuleCategory ret;
		synchronized (proxy_locker) {
			ret = (ScriptModuleCategory) ObjectFactoryCacheHelper
					.getOrRegisterObject(this, getProxy().getScriptModuleCategory(
							scriptModule));
			// A null result is ignored by registerScriptModuleCategory.
			registerScriptModuleCategory(ret);
		}
		return ret;
	}

	/**
	 * True only while a proxy is held; it does not check whether the server still answers.
	 */
	public boolean isConnected() {
		return getProxy() != null;
	}

	public boolean isCacheEnabled() {
		return cacheEnabled;
	}

	public void setCacheEnabled(boolean enableCache) {
		this.cacheEnabled = enableCache;
	}

	/**
	 * Clears the identity cache and cached module infos together under objectCaching's monitor,
	 * then the name index under its own monitor, so the two caches are never cleared under a
	 * single lock.
	 */
	public void clearCache() {
		synchronized (objectCaching) {
			objectCaching.clear();
			if (m_rootObject != null) {
				objectCaching.put(m_rootObject.getId(), m_rootObject);
			}

			moduleInfos = null;
		}

		synchronized (byNameModules) {
			byNameModules.clear();
		}
	}

	public boolean isRemote() throws RemoteException, DunesServerException {
		return remoteClient;
	}

	/**
	 * Ignored for in-server clients and for null input. Each line goes to the list for its id;
	 * after each add the first entry is dropped once the list exceeds the limit, and the list is
	 * sorted again.
	 */
	public void pushExecutionLog(Collection<ScriptingExecutionLog> scriptingLogList) {
		if (!remoteClient) {
			return;
		}

		if (scriptingLogList == null) {
			return;
		}

		synchronized (executionLogs) {

			Iterator<ScriptingExecutionLog> i = scriptingLogList.iterator();

			while (i.hasNext()) {

				ScriptingExecutionLog log = i.next();

				// Lists are created on first use, so getExecutionLog returns null for an id that
				// never received a line.
				Vector v = (Vector) executionLogs.get(log.getId());

				if (v == null) {
					v = new Vector();
					executionLogs.put(log.getId(), v);
				}

				v.add(log);

				// Only one entry is removed per added line. With a limit of 1000 and 1000 sorted
				// lines, adding one gives 1001, the first is dropped and 1000 remain; if the limit
				// is lowered, a list shrinks by at most one per add.
				if (v.size() > getMaximumLogSize()) {
					v.remove(0);
				}

				// Sorting uses the entries' natural ordering, so ScriptingExecutionLog must be
				// Comparable; sorting after each insert keeps index 0 the first entry in that
				// order for the next trim.
				Collections.sort(v);
			}

		}

	}

	/**
	 * Single-line form of the method above with the same rules: remote clients only, null ignored,
	 * trim one, then sort.
	 */
	public void pushExecutionLog(ScriptingExecutionLog log) {
		if (!remoteClient) {
			return;
		}

		if (log == null) {
			return;
		}

		synchronized (executionLogs) {

			Vector v = (Vector) executionLogs.get(log.getId());

			if (v == null) {
				v = new Vector();
				executionLogs.put(log.getId(), v);
			}

			v.add(log);

			if (v.size() > getMaximumLogSize()) {
				v.remove(0);
			}

			Collections.sort(v);
		}
	}

	public int getMaximumLogSize() {
		return maximumExecutionLogSize;
	}

	public void setMaximumExecutionLogSize(int size) {
		// Takes effect on the next push; existing lists are not trimmed right away.
		maximumExecutionLogSize = size;
	}

	public void clearExecutionLog(String id) {
		// Hashtable is itself synchronized, so this needs no extra lock.
		executionLogs.remove(id);
	}

	/**
	 * Returns the live Vector stored in executionLogs, not a copy, or null when nothing was pushed
	 * for that id; later pushes change it in place.
	 */
	public Collection getExecutionLog(String id) {
		return (Collection) executionLogs.get(id);
	}

	public void clearAllExecutionLog() {
		executionLogs.clear();
	}

	/**
	 * Created lazily and connected to the same URL as this client; if connecting fails with a
	 * remote error the factory stays null, and the next call tries again.
	 */
	public LogFactory getLogFactory() throws DunesServerException {
		if (logFactory == null) {
			try {
				logFactory = new LogFactory();
				logFactory.connect(getConnectionUrl());
			} catch (RemoteException e) {
				e.printStackTrace();
				logFactory = null;
			}
		}

		return logFactory;
	}

	/**
	 * Any failure, including a missing proxy, is logged and answered with false.
	 */
	public boolean hasAdminRights() {
		synchronized (proxy_locker) {
			try {
				return getProxy().hasAdminRights();
			} catch (Exception e) {
				log.error("Unexcepted error", e);
			}
			return false;
		}
	}

	/**
	 * Forwards both the token and the caller's user token; nothing in the local cache changes.
	 */
	public void cancelWorkflow(WorkflowToken workflowToken, UserToken userToken)
			throws RemoteException, DunesServerException {
		synchronized (proxy_locker) {
			getProxy().cancelWorkflow(workflowToken, userToken);
		}
	}

	public void deleteWorkflow(Workflow workflow) throws RemoteException,
			DunesServerException {
		synchronized (proxy_locker) {
			getProxy().deleteWorkflow(workflow);
			unregisterObject(workflow);
		}
	}

	public void deleteWorkflowToken(WorkflowToken workflowToken)
			throws RemoteException, DunesServerException {
		synchronized (proxy_locker) {
			getProxy().deleteWorkflowToken(workflowToken);
			unregisterObject(workflowToken);
		}
	}

	/**
	 * The returned token is registered, so later JMS changes for it update this instance.
	 */
	public WorkflowToken executeWorkflow(Workflow workflow, Collection inputs,
			UserToken userToken) throws RemoteException, DunesServerException {
		Object lock = null;
		WorkflowToken ret;
		synchronized (proxy_locker) {
			ret = (WorkflowToken) ObjectFactoryCacheHelper.getOrRegisterObject(
					this, getProxy().executeWorkflow(workflow, inputs, userToken));
		}
		return ret;
	}

	public Workflow getWorkflowForId(String id) throws RemoteException,
			DunesServerException {
		Object lock = null;
		Workflow ret;
		synchronized (proxy_locker) {
			ret = (Workflow) ObjectFactoryCacheHelper.getOrRegisterObject(this,
					getProxy().getWorkflowForId(id));
		}
		return ret;
	}

	public WorkflowToken getWorkflowTokenForId(String id)
			throws RemoteException, DunesServerException {
		Object lock = null;
		WorkflowToken ret;
		synchronized (proxy_locker) {
			ret = (WorkflowToken) ObjectFactoryCacheHelper.getOrRegisterObject(
					this, getProxy().getWorkflowTokenForId(id));
		}
		return ret;
	}

	public Collection getWorkflowTokensForTaskId(String taskId)
			throws RemoteException, DunesServerException {
		Object lock = null;
		Collection ret;
		synchronized (proxy_locker) {
			ret = ObjectFactoryCacheHelper.getOrRegisterObjects(this, getProxy()
					.getWorkflowTokensForTaskId(taskId));
		}
		return ret;
	}

	public Collection getWorkflowTokensForParentWorkflowTokenId(String id)
			throws RemoteException, DunesServerException {
		Object lock = null;
		Collection ret;
		synchronized (proxy_locker) {
			ret = ObjectFactoryCacheHelper.getOrRegisterObjects(this, getProxy()
					.getWorkflowTokensForParentWorkflowTokenId(id));
		}
		return ret;
	}

	public Workflow insertWorkflow(Workflow workflow) throws RemoteException,
			DunesServerException {
		Object lock = null;
		Workflow ret;
		synchronized (proxy_locker) {
			ret = (Workflow) ObjectFactoryCacheHelper.getOrRegisterObject(this,
					getProxy().insertWorkflow(workflow));
		}
		return ret;
	}

	public void updateWorkflowOnly(Workflow workflow) throws RemoteException,
			DunesServerException {
		synchronized (proxy_locker) {
			getProxy().updateWorkflowOnly(workflow);
		}
	}

	public WorkflowToken insertWorkflowToken(WorkflowToken workflowToken,
			WorkflowTokenContent content) throws RemoteException,
			DunesServerException {
		Object lock = null;
		WorkflowToken ret;
		synchronized (proxy_locker) {
			ret = (WorkflowToken) ObjectFactoryCacheHelper.getOrRegisterObject(
					this, getProxy().insertWorkflowToken(workflowToken, content));
		}
		return ret;
	}

	public Workflow insertNewWorkflow(Workflow workflow,
			WorkflowContent content, VersionHistory versionHistory)
			throws RemoteException, DunesServerException {
		Object lock = null;
		Workflow ret;
		synchronized (proxy_locker) {
			ret = (Workflow) ObjectFactoryCacheHelper.getOrRegisterObject(this,
					getProxy().insertNewWorkflow(workflow, content,
							versionHistory));
		}
		return ret;
	}

	public Workflow importWorkflow(Workflow workflow, WorkflowContent content,
			VersionHistory versionHistory, ContentSignature signature)
			throws RemoteException, DunesServerException {
		Object lock = null;
		Workflow ret;
		synchronized (proxy_locker) {
			ret = (Workflow) ObjectFactoryCacheHelper.getOrRegisterObject(this,
					getProxy().importWorkflow(workflow, content, versionHistory,
							signature));
		}
		return ret;
	}

	public WorkflowContent getWorkflowContent(Workflow workflow)
			throws RemoteException, DunesServerException {
		Object lock = null;
		WorkflowContent ret;
		synchronized (proxy_locker) {
			ret = getProxy().getWorkflowContent(workflow);
		}
		return ret;
	}

	public void updateWorkflowWithContent(Workflow workflow,
			WorkflowContent content) throws RemoteException,
			DunesServerException {
		synchronized (proxy_locker) {
			getProxy().updateWorkflowWithContent(workflow, content);
		}
	}

	public Collection getWorkflows(WorkflowCategory workflowCategory)
			throws RemoteException, DunesServerException {
		Object lock = null;
		Collection ret;
		synchronized (proxy_locker) {
			ret = ObjectFactoryCacheHelper.getOrRegisterObjects(this, getProxy()
					.getWorkflows(workflowCategory));
		}
		return ret;
	}

	public WorkflowCategory insertWorkflowCategory(WorkflowCategory workflowCat)
			throws RemoteException, DunesServerException {
		Object lock = null;
		WorkflowCategory ret;
		synchronized (proxy_locker) {
			ret = (WorkflowCategory) ObjectFactoryCacheHelper.getOrRegisterObject(
					this, getProxy().insertWorkflowCategory(workflowCat));
		}
		return ret;
	}

	public void updateWorkflowCategory(WorkflowCategory workflowCat)
			throws RemoteException, DunesServerException {
		synchronized (proxy_locker) {
			getProxy().updateWorkflowCategory(workflowCat);
		}
	}

	public void deleteWorkflowCategory(WorkflowCategory workflowCat)
			throws RemoteException, DunesServerException {
		synchronized (proxy_locker) {
			getProxy().deleteWorkflowCategory(workflowCat);
			unregisterObject(workflowCat);
		}
	}

	public Collection getRootWorkflowCategorys() throws RemoteException,
			DunesServerException {
		Object lock = null;
		Collection ret;
		synchronized (proxy_locker) {
			ret = ObjectFactoryCacheHelper.getOrRegisterObjects(this, getProxy()
					.getRootWorkflowCategorys());
		}
		return ret;
	}

	public WorkflowCategory getWorkflowCategory(Workflow workflow)
			throws RemoteException, DunesServerException {
		Object lock = null;
		WorkflowCategory ret;
		synchronized (proxy_locker) {
			ret = (WorkflowCategory) ObjectFactoryCacheHelper
					.getOrRegisterObject(this, getProxy()
							.getWorkflowCategory(workflow));
		}
		return ret;
	}

	public ConfigCategory insertConfigCategory(ConfigCategory category)
			throws RemoteException, DunesServerException {
		Object lock = null;
		ConfigCategory ret;
		synchronized (proxy_locker) {
			ret = (ConfigCategory) ObjectFactoryCacheHelper.getOrRegisterObject(
					this, getProxy().insertConfigCategory(category));
		}
		return ret;
	}

	public void updateConfigCategory(ConfigCategory category)
			throws RemoteException, DunesServerException {
		synchronized (proxy_locker) {
			getProxy().updateConfigCategory(category);
		}
	}

	public void deleteConfigCategory(ConfigCategory category)
			throws RemoteException, DunesServerException {
		synchronized (proxy_locker) {
			getProxy().deleteConfigCategory(category);
			unregisterObject(category);
		}
	}

	public Collection getAllConfigCategorys() throws RemoteException,
			DunesServerException {
		Object lock = null;
		Collection ret;
		synchronized (proxy_locker) {
			ret = ObjectFactoryCacheHelper.getOrRegisterObjects(this, getProxy()
					.getAllConfigCategorys());
		}
		return ret;
	}

	public ConfigCategory getConfigCategory(ConfigItem configItem)
			throws RemoteException, DunesServerException {
		Object lock = null;
		ConfigCategory ret;
		synchronized (proxy_locker) {
			ret = (ConfigCategory) ObjectFactoryCacheHelper.getOrRegisterObject(
					this, getProxy().getConfigCategory(configItem));
		}
		return ret;
	}

	public ConfigItem getConfigItemForName(String name) throws RemoteException,
			DunesServerException {
		Object lock = null;
		ConfigItem ret;
		synchronized (proxy_locker) {
			ret = (ConfigItem) ObjectFactoryCacheHelper.getOrRegisterObject(this,
					getProxy().getConfigItemForName(name));
		}
		return ret;
	}

	public ConfigItem insertConfigItem(ConfigItem configItem)
			throws RemoteException, DunesServerException {
		Object lock = null;
		ConfigItem ret;
		synchronized (proxy_locker) {
			ret = (ConfigItem) ObjectFactoryCacheHelper.getOrRegisterObject(this,
					getProxy().insertConfigItem(configItem));
		}
		return ret;
	}

	public void updateConfigItem(ConfigItem configItem)
			throws RemoteException, DunesServerException {
		synchronized (proxy_locker) {
			getProxy().updateConfigItem(configItem);
		}
	}

	public void deleteConfigItem(ConfigItem configItem)
			throws RemoteException, DunesServerException {
		synchronized (proxy_locker) {
			getProxy().deleteConfigItem(configItem);
			unregisterObject(configItem);
		}
	}

	public Collection getAllConfigItems() throws RemoteException,
			DunesServerException {
		Object lock = null;
		Collection ret;
		synchronized (proxy_locker) {
			ret = ObjectFactoryCacheHelper.getOrRegisterObjects(this, getProxy()
					.getAllConfigItems());
		}
		return ret;
	}

	public Collection getConfigItems(ConfigCategory category)
			throws RemoteException, DunesServerException {
		Object lock = null;
		Collection ret;
		synchronized (proxy_locker) {
			ret = ObjectFactoryCacheHelper.getOrRegisterObjects(this, getProxy()
					.getConfigItems(category));
		}
		return ret;
	}

	public void updateWorkflowTokenOnly(WorkflowToken workflowToken)
			throws RemoteException, DunesServerException {
		synchronized (proxy_locker) {
			getProxy().updateWorkflowTokenOnly(workflowToken);
		}
	}

	public Task getTaskForId(String id) throws RemoteException,
			DunesServerException {
		Object lock = null;
		Task ret;
		synchronized (proxy_locker) {
			ret = (Task) ObjectFactoryCacheHelper.getOrRegisterObject(this,
					getProxy().getTaskForId(id));
		}
		return ret;
	}

	public Task insertTask(Task task) throws RemoteException,
			DunesServerException {
		Object lock = null;
		Task ret;
		synchronized (proxy_locker) {
			ret = (Task) ObjectFactoryCacheHelper.getOrRegisterObject(this,
					getProxy().insertTask(task));
		}
		return ret;
	}

	public void updateTask(Task task) throws RemoteException,
			DunesServerException {
		synchronized (proxy_locker) {
			getProxy().updateTask(task);
		}
	}

	/**
	 * Only the server is told; the local task keeps its old state until a JMS change resets it.
	 */
	public void updateTaskState(Task task, int stateId, Date newNextExecTime)
			throws RemoteException, DunesServerException {
		synchronized (proxy_locker) {
			getProxy().updateTaskState(task, stateId, newNextExecTime);
		}
	}

	public void deleteTask(Task task) throws RemoteException,
			DunesServerException {
		synchronized (proxy_locker) {
			getProxy().deleteTask(task);
			unregisterObject(task);
		}
	}

	public void suspendTask(Task task) throws RemoteException,
			DunesServerException {
		synchronized (proxy_locker) {
			getProxy().suspendTask(task);
		}
	}

	public void resumeTask(Task task) throws RemoteException,
			DunesServerException {
		synchronized (proxy_locker) {
			getProxy().resumeTask(task);
		}
	}

	public Collection getAllTasks() throws RemoteException,
			DunesServerException {
		Object lock = null;
		Collection ret;
		synchronized (proxy_locker) {
			ret = ObjectFactoryCacheHelper.getOrRegisterObjects(this, getProxy()
					.getAllTasks());
		}
		return ret;
	}

	public Collection getTasksFromDateToDate(Date fromDate, Date toDate)
			throws RemoteException, DunesServerException {
		Object lock = null;
		Collection ret;
		synchronized (proxy_locker) {
			ret = ObjectFactoryCacheHelper.getOrRegisterObjects(this, getProxy()
					.getTasksFromDateToDate(fromDate, toDate));
		}
		return ret;
	}

	public Collection getTasks(Workflow workflow) throws RemoteException,
			DunesServerException {
		Object lock = null;
		Collection ret;
		synchronized (proxy_locker) {
			ret = ObjectFactoryCacheHelper.getOrRegisterObjects(this, getProxy()
					.getTasks(workflow));
		}
		return ret;
	}

	public Collection getWorkflowTokens(Task task) throws RemoteException,
			DunesServerException {
		Object lock = null;
		Collection ret;
		synchronized (proxy_locker) {
			ret = ObjectFactoryCacheHelper.getOrRegisterObjects(this, getProxy()
					.getWorkflowTokens(task));
		}
		return ret;
	}

	public WorkflowTokenContent getWorkflowTokenContent(
			WorkflowToken workflowToken) throws RemoteException,
			DunesServerException {
		Object lock = null;
		WorkflowTokenContent ret;
		synchronized (proxy_locker) {
			ret = getProxy().getWorkflowTokenContent(workflowToken);
		}
		return ret;
	}

	public void updateWorkflowTokenWithContent(WorkflowToken workflowToken,
			WorkflowTokenContent content) throws RemoteException,
			DunesServerException {
		synchronized (proxy_locker) {
			getProxy().updateWorkflowTokenWithContent(workflowToken, content);
		}
	}

	/**
	 * Results of SDK finder calls are returned as received and are not put into the identity
	 * cache.
	 */
	public DunesQueryResult find(String type, String name,
			ConvertorContext context) throws SDKNoSuchTypeException,
			SDKFinderException, RemoteException, DunesServerException {
		DunesQueryResult ret;
		synchronized (proxy_locker) {
			ret = getProxy().find(type, name, context);
		}
		return ret;
	}

	public List findRelation(String type, String relationName, String valueId,
			ConvertorContext context) throws SDKNoSuchTypeException,
			SDKFinderException, RemoteException, DunesServerException {
		List ret;
		synchronized (proxy_locker) {
			ret = getProxy().findRelation(type, relationName, valueId, context);
		}
		return ret;
	}

	public int hasChildrenInRelation(String type, String relationName,
			String valueId) throws SDKNoSuchTypeException, SDKFinderException,
			RemoteException, DunesServerException {
		int ret;
		synchronized (proxy_locker) {
			ret = getProxy().hasChildrenInRelation(type, relationName, valueId);
		}
		return ret;
	}

	/**
	 * Invalidates server-side SDK data; the local identity cache is not cleared.
	 */
	public void invalidateSDKPlugin(String pluginName)
			throws SDKNoSuchTypeException, SDKFinderException, RemoteException,
			DunesServerException {
		synchronized (proxy_locker) {
			getProxy().invalidateSDKPlugin(pluginName);
		}
	}

	public void invalidateSDKObject(String type, String id)
			throws SDKNoSuchTypeException, SDKFinderException, RemoteException,
			DunesServerException {
		synchronized (proxy_locker) {
			getProxy().invalidateSDKObject(type, id);
		}
	}

	public Object findForId(String type, String id, ConvertorContext context)
			throws SDKNoSuchTypeException, SDKFinderException, RemoteException,
			DunesServerException {
		Object ret;
		synchronized (proxy_locker) {
			ret = getProxy().findForId(type, id, context);
		}
		return ret;
	}

	public String[] getAvailableTypes() throws RemoteException,
			DunesServerException {
		String[] ret;
		synchronized (proxy_locker) {
			ret = getProxy().getAvailableTypes();
		}
		return ret;
	}

	public FinderAttribute[] getAttributesForType(String typeName)
			throws SDKNoSuchTypeException, RemoteException,
			DunesServerException {
		FinderAttribute[] ret;
		synchronized (proxy_locker) {
			ret = getProxy().getAttributesForType(typeName);
		}
		return ret;
	}

	public FinderEvent[] getEventsForType(String typeName)
			throws SDKNoSuchTypeException, RemoteException,
			DunesServerException {
		FinderEvent[] ret;
		synchronized (proxy_locker) {
			ret = getProxy().getEventsForType(typeName);
		}
		return ret;
	}

	public byte[] getImageDataForType(String typeName)
			throws SDKNoSuchTypeException, RemoteException,
			DunesServerException {
		byte[] ret;
		synchronized (proxy_locker) {
			ret = getProxy().getImageDataForType(typeName);
		}
		return ret;
	}

	/**
	 * Fetched once and reused until clearCache resets it to null. The null check itself is made
	 * outside proxy_locker, so two threads may both fetch the list, and the later result is kept.
	 */
	public ModuleInfo[] getAllModuleInfo() throws RemoteException,
			DunesServerException {
		if (moduleInfos == null) {
			synchronized (proxy_locker) {
				moduleInfos = getProxy().getAllModuleInfo();
			}
		}
		return moduleInfos;
	}

	/**
	 * Linear search with exact, case-sensitive name comparison; returns null when no module
	 * matches.
	 */
	public ModuleInfo getModuleInfoForName(String name)
			throws RemoteException, DunesServerException {
		ModuleInfo[] all = getAllModuleInfo();
		for (int i = 0; i < all.length; i++) {
			ModuleInfo moduleInfo = all[i];
			if (moduleInfo.getModuleName().equals(name)) {
				return moduleInfo;
			}
		}

		return null;
	}

	/**
	 * The type name must contain ':'; the part before the first colon names the module. For
	 * "Foo:Bar" the module "Foo" is looked up and its declared types are compared with "Foo:Bar"
	 * ignoring case; every miss ends in SDKNoSuchTypeException.
	 */
	public SDKTypeDescription getSDKTypeDescription(String name)
			throws RemoteException, DunesServerException,
			SDKNoSuchTypeException {
		int pos = name.indexOf(':');
		if (pos != -1) {
			String moduleName = name.substring(0, pos);
			ModuleInfo moduleInfo = getModuleInfoForName(moduleName);

			if (moduleInfo != null) {
				for (SDKTypeDescription description : moduleInfo
						.getDeclaredSDKTypes()) {
					if (description.getType().equalsIgnoreCase(name)) {
						return description;
					}
				}
			}
		}
		throw new SDKNoSuchTypeException(name);
	}

	public void executePluginCommand(String pluginName, String commandName)
			throws SDKModuleExecuteCommandException, RemoteException,
			DunesServerException {
		synchronized (proxy_locker) {
			getProxy().executePluginCommand(pluginName, commandName);
		}
	}

	/**
	 * Stores into a local Hashtable, so a null key or value throws NullPointerException.
	 */
	public void setCusomObject(String key, Object value) {
		m_customObjects.put(key, value);
	}

	public Object getCustomObject(String key) {
		return m_customObjects.get(key);
	}

	/**
	 * Null when no user has been set, for example before connect.
	 */
	public UserToken getUserToken() {
		if (getVSOUser() != null)
			return getVSOUser().getInputUserToken();

		return null;
	}

	/**
	 * Unlike fetchAccessRightsForOwnerId below, the entries are passed through the identity cache
	 * and get no LDAP element or owner set here.
	 */
	public Collection getAccessRights(String ownerId) throws RemoteException,
			DunesServerException {
		Object lock = null;
		Collection ret;
		synchronized (proxy_locker) {
			ret = ObjectFactoryCacheHelper.getOrRegisterObjects(this, getProxy()
					.getAccessRights(ownerId));
		}
		return ret;
	}

	public AccessRights insertAccessRights(AccessRights ar)
			throws RemoteException, DunesServerException {
		Object lock = null;
		AccessRights ret;
		synchronized (proxy_locker) {
			ret = (AccessRights) ObjectFactoryCacheHelper.getOrRegisterObject(
					this, getProxy().insertAccessRights(ar));
		}
		return ret;
	}

	public void updateAccessRights(AccessRights ar) throws RemoteException,
			DunesServerException {
		synchronized (proxy_locker) {
			getProxy().updateAccessRights(ar);
		}
	}

	public void deleteAccessRights(AccessRights ar) throws RemoteException,
			DunesServerException {
		synchronized (proxy_locker) {
			getProxy().deleteAccessRights(ar);
			unregisterObject(ar);
		}
	}

	public DunesQueryResult searchLdapElements(DunesQuery query)
			throws RemoteException, DunesServerException {
		DunesQueryResult ret;
		synchronized (proxy_locker) {
			ret = getProxy().searchLdapElements(query);
		}
		return ret;
	}

	public LdapElement getLdapElement(String ldapNamespace)
			throws RemoteException, DunesServerException {
		LdapElement ret;
		synchronized (proxy_locker) {
			ret = getProxy().getLdapElement(ldapNamespace);
		}
		return ret;
	}

	/**
	 * Every call contacts the server. If a root with that id is already cached, the cached
	 * instance is kept and returned, and m_rootObject is updated so clearCache can preserve it.
	 */
	public ServerDunesObject getServerObject() throws RemoteException,
			DunesServerException {

		synchronized (proxy_locker) {
			m_rootObject = getProxy().getServerObject();
			m_rootObject = (ServerDunesObject) ObjectFactoryCacheHelper
					.getOrRegisterObject(this, m_rootObject);
		}

		return m_rootObject;
	}

	public WebView getWebViewForId(String id) throws RemoteException,
			DunesServerException {
		Object lock = null;
		WebView ret;
		synchronized (proxy_locker) {
			ret = (WebView) ObjectFactoryCacheHelper.getOrRegisterObject(this,
					getProxy().getWebViewForId(id));
		}
		return ret;
	}

	public WebView insertWebView(WebView webView) throws RemoteException,
			DunesServerException {
		Object lock = null;
		WebView ret;
		synchronized (proxy_locker) {
			ret = (WebView) ObjectFactoryCacheHelper.getOrRegisterObject(this,
					getProxy().insertWebView(webView));
		}
		return ret;
	}

	public WebView insertNewWebView(WebView webView, WebViewContent content,
			VersionHistory versionHistory) throws RemoteException,
			DunesServerException {
		Object lock = null;
		WebView ret;
		synchronized (proxy_locker) {
			ret = (WebView) ObjectFactoryCacheHelper.getOrRegisterObject(this,
					getProxy().insertNewWebView(webView, content,
							versionHistory));
		}
		return ret;
	}

	public WebView importWebView(WebView webView, WebViewContent content,
			VersionHistory versionHistory, ContentSignature contentSignature)
			throws RemoteException, DunesServerException {
		Object lock = null;
		WebView ret;
		synchronized (proxy_locker) {
			ret = (WebView) ObjectFactoryCacheHelper.getOrRegisterObject(this,
					getProxy().importWebView(webView, content, versionHistory,
							contentSignature));
		}
		return ret;
	}

	public void updateWebViewOnly(WebView webView) throws RemoteException,
			DunesServerException {
		synchronized (proxy_locker) {
			getProxy().updateWebViewOnly(webView);
		}
	}

	public void deleteWebView(WebView webView) throws RemoteException,
			DunesServerException {
		synchronized (proxy_locker) {
			getProxy().deleteWebView(webView);
			unregisterObject(webView);
		}
	}

	public Collection getAllWebViews() throws RemoteException,
			DunesServerException {
		Object lock = null;
		Collection ret;
		synchronized (proxy_locker) {
			ret = ObjectFactoryCacheHelper.getOrRegisterObjects(this, getProxy()
					.getAllWebViews());
		}
		return ret;
	}

	public WebView getWebViewForName(String name) throws RemoteException,
			DunesServerException {
		Object lock = null;
		WebView ret;
		synchronized (proxy_locker) {
			ret = (WebView) ObjectFactoryCacheHelper.getOrRegisterObject(this,
					getProxy().getWebViewForName(name));

		}
		return ret;
	}

	/**
	 * The server looks the view up by URL folder; the result is registered like any other view.
	 */
	public WebView getWebViewForUrlFolder(String urlFolder)
			throws RemoteException, DunesServerException {

		Object lock = null;
		WebView ret;
		synchronized (proxy_locker) {
			ret = (WebView) ObjectFactoryCacheHelper.getOrRegisterObject(this,
					getProxy().getWebViewForUrlFolder(urlFolder));
		}

		return ret;

	}

	public WebViewContent getWebViewContent(WebView webView)
			throws RemoteException, DunesServerException {
		Object lock = null;
		WebViewContent ret;
		synchronized (proxy_locker) {
			ret = getProxy().getWebViewContent(webView);
		}
		return ret;
	}

	public void updateWebViewWithContent(WebView webView,
			WebViewContent content) throws RemoteException,
			DunesServerException {
		synchronized (proxy_locker) {
			getProxy().updateWebViewWithContent(webView, content);
		}
	}

	public SubWorkflowToken getSubWorkflowTokenForId(String id)
			throws RemoteException, DunesServerException {
		Object lock = null;
		SubWorkflowToken ret;
		synchronized (proxy_locker) {
			ret = (SubWorkflowToken) ObjectFactoryCacheHelper
					.getOrRegisterObject(this, getProxy().getSubWorkflowTokenForId(
							id));
		}
		return ret;
	}

	public SubWorkflowToken insertSubWorkflowToken(
			SubWorkflowToken subWorkflowToken,
			SubWorkflowTokenContent content) throws RemoteException,
			DunesServerException {
		Object lock = null;
		SubWorkflowToken ret;
		synchronized (proxy_locker) {
			ret = (SubWorkflowToken) ObjectFactoryCacheHelper
					.getOrRegisterObject(this, getProxy().insertSubWorkflowToken(
							subWorkflowToken, content));
		}
		return ret;
	}

	public void updateSubWorkflowTokenOnly(SubWorkflowToken subWorkflowToken)
			throws RemoteException, DunesServerException {
		synchronized (proxy_locker) {
			getProxy().updateSubWorkflowTokenOnly(subWorkflowToken);
		}
	}

	public void deleteSubWorkflowToken(SubWorkflowToken subWorkflowToken)
			throws RemoteException, DunesServerException {
		synchronized (proxy_locker) {
			getProxy().deleteSubWorkflowToken(subWorkflowToken);
			unregisterObject(subWorkflowToken);
		}
	}

	public Collection getAllSubWorkflowTokens() throws RemoteException,
			DunesServerException {
		Object lock = null;
		Collection ret;
		synchronized (proxy_locker) {
			ret = ObjectFactoryCacheHelper.getOrRegisterObjects(this, getProxy()
					.getAllSubWorkflowTokens());
		}
		return ret;
	}

	public Collection getSubWorkflowTokensForWorkflowId(String workflowId)
			throws RemoteException, DunesServerException {
		Object lock = null;
		Collection ret;
		synchronized (proxy_locker) {
			ret = ObjectFactoryCacheHelper.getOrRegisterObjects(this, getProxy()
					.getSubWorkflowTokensForWorkflowId(workflowId));
		}
		return ret;
	}

	public Collection getSubWorkflowTokensForWorkflowTokenId(
			String workflowTokenId) throws RemoteException,
			DunesServerException {
		Object lock = null;
		Collection ret;
		synchronized (proxy_locker) {
			ret = ObjectFactoryCacheHelper.getOrRegisterObjects(this, getProxy()
					.getSubWorkflowTokensForWorkflowTokenId(workflowTokenId));
		}
		return ret;
	}

	public Collection getSubWorkflowTokensForParentWorkflowTokenId(
			String parentSubWorkflowTokenId) throws RemoteException,
			DunesServerException {
		Object lock = null;
		Collection ret;
		synchronized (proxy_locker) {
			ret = ObjectFactoryCacheHelper.getOrRegisterObjects(this, getProxy()
					.getSubWorkflowTokensForParentWorkflowTokenId(
							parentSubWorkflowTokenId));
		}
		return ret;
	}

	public SubWorkflowTokenContent getSubWorkflowTokenContent(
			SubWorkflowToken subWorkflowToken) throws RemoteException,
			DunesServerException {
		Object lock = null;
		SubWorkflowTokenContent ret;
		synchronized (proxy_locker) {
			ret = getProxy().getSubWorkflowTokenContent(subWorkflowToken);
		}
		return ret;
	}

	public void updateSubWorkflowTokenWithContent(
			SubWorkflowToken subWorkflowToken, SubWorkflowTokenContent content)
			throws RemoteException, DunesServerException {
		synchronized (proxy_locker) {
			getProxy().updateSubWorkflowTokenWithContent(subWorkflowToken,
					content);
		}
	}

	public Package getPackageForId(String id) throws RemoteException,
			DunesServerException {
		Object lock = null;
		Package ret;
		synchronized (proxy_locker) {
			ret = (Package) ObjectFactoryCacheHelper.getOrRegisterObject(this,
					getProxy().getPackageForId(id));
		}
		return ret;
	}

	public Package insertPackage(Package newPackage) throws RemoteException,
			DunesServerException {
		Object lock = null;
		Package ret;
		synchronized (proxy_locker) {
			ret = (Package) ObjectFactoryCacheHelper.getOrRegisterObject(this,
					getProxy().insertPackage(newPackage));
		}
		return ret;
	}

	public Package insertNewPackage(Package newPackage,
			PackageContent packageContent) throws RemoteException,
			DunesServerException {
		Object lock = null;
		Package ret;
		synchronized (proxy_locker) {
			ret = (Package) ObjectFactoryCacheHelper.getOrRegisterObject(this,
					getProxy().insertNewPackage(newPackage, packageContent));
		}
		return ret;
	}

	public void updatePackageOnly(Package newPackage) throws RemoteException,
			DunesServerException {
		synchronized (proxy_locker) {
			getProxy().updatePackageOnly(newPackage);
		}
	}

	public void deletePackage(Package oldPackage) throws RemoteException,
			DunesServerException {
		synchronized (proxy_locker) {
			getProxy().deletePackage(oldPackage);
			unregisterObject(oldPackage);
		}
	}

	public Collection getAllPackages() throws RemoteException,
			DunesServerException {
		Object lock = null;
		Collection ret;
		synchronized (proxy_locker) {
			ret = ObjectFactoryCacheHelper.getOrRegisterObjects(this, getProxy()
					.getAllPackages());
		}
		return ret;
	}

	public Collection getPackagesForObjectId(String objectId)
			throws RemoteException, DunesServerException {
		Object lock = null;
		Collection ret;
		synchronized (proxy_locker) {
			ret = ObjectFactoryCacheHelper.getOrRegisterObjects(this, getProxy()
					.getPackagesForObjectId(objectId));
		}
		return ret;
	}

	public Package getPackageForName(String packageName)
			throws RemoteException, DunesServerException {
		Object lock = null;
		Package ret;
		synchronized (proxy_locker) {
			ret = (Package) ObjectFactoryCacheHelper.getOrRegisterObject(this,
					getProxy().getPackageForName(packageName));
		}
		return ret;
	}

	public PackageContent getPackageContent(Package thePackage)
			throws RemoteException, DunesServerException {
		Object lock = null;
		PackageContent ret;
		synchronized (proxy_locker) {
			ret = getProxy().getPackageContent(thePackage);
		}
		return ret;
	}

	public void updatePackageWithContent(Package thePackage,
			PackageContent packageContent) throws RemoteException,
			DunesServerException {
		synchronized (proxy_locker) {
			getProxy().updatePackageWithContent(thePackage, packageContent);
		}
	}

	/**
	 * Workflow input forwarding follows the same pattern: lookups and inserts are registered in
	 * the cache, content is returned as received.
	 */
	public WorkflowInput getWorkflowInputForId(String id)
			throws RemoteException, DunesServerException {
		Object lock = null;
		WorkflowInput ret;
		synchronized (proxy_locker) {
			ret = (WorkflowInput) ObjectFactoryCacheHelper.getOrRegisterObject(
					this, getProxy().getWorkflowInputForId(id));
		}
		return ret;
	}

	public Collection getAllWorkflowInputs() throws RemoteException,
			DunesServerException {
		Object lock = null;
		Collection ret;
		synchronized (proxy_locker) {
			ret = ObjectFactoryCacheHelper.getOrRegisterObjects(this, getProxy()
					.getAllWorkflowInputs());
		}
		return ret;
	}

	public Collection getWorkflowInputs(int state) throws RemoteException,
			DunesServerException {
		Object lock = null;
		Collection ret;
		synchronized (proxy_locker) {
			ret = ObjectFactoryCacheHelper.getOrRegisterObjects(this, getProxy()
					.getWorkflowInputs(state));
		}
		return ret;
	}

	public WorkflowInput getWorkflowInputForWorkflowTokenId(
			String workflowTokenId) throws RemoteException,
			DunesServerException {
		Object lock = null;
		WorkflowInput ret;
		synchronized (proxy_locker) {
			ret = (WorkflowInput) ObjectFactoryCacheHelper.getOrRegisterObject(
					this, getProxy().getWorkflowInputForWorkflowTokenId(
							workflowTokenId));
		}
		return ret;
	}

	/**
	 * The answer goes straight to the server; the cached input object is not changed here.
	 */
	public void answerWorkflowInput(String inputId, Collection answer)
			throws RemoteException, DunesServerException {
		synchronized (proxy_locker) {
			getProxy().answerWorkflowInput(inputId, answer);
		}
	}

	public WorkflowInput insertNewWorkflowInput(WorkflowInput input,
			WorkflowInputContent inputContent) throws RemoteException,
			DunesServerException {
		Object lock = null;
		WorkflowInput ret;
		synchronized (proxy_locker) {
			ret = (WorkflowInput) ObjectFactoryCacheHelper.getOrRegisterObject(
					this, getProxy().insertNewWorkflowInput(input, inputContent));
		}
		return ret;
	}

	public void updateWorkflowInputOnly(WorkflowInput workflowInput)
			throws RemoteException, DunesServerException {
		synchronized (proxy_locker) {
			getProxy().updateWorkflowInputOnly(workflowInput);
		}
	}

	public void deleteWorkflowInput(WorkflowInput workflowInput)
			throws RemoteException, DunesServerException {
		synchronized (proxy_locker) {
			getProxy().deleteWorkflowInput(workflowInput);
			unregisterObject(workflowInput);
		}
	}

	public WorkflowInputContent getWorkflowInputContent(
			WorkflowInput workflowInput) throws RemoteException,
			DunesServerException {
		Object lock = null;
		WorkflowInputContent ret;
		synchronized (proxy_locker) {
			ret = getProxy().getWorkflowInputContent(workflowInput);
		}
		return ret;
	}

	public void updateWorkflowInputWithContent(WorkflowInput workflowInput,
			WorkflowInputContent content) throws RemoteException,
			DunesServerException {
		synchronized (proxy_locker) {
			getProxy().updateWorkflowInputWithContent(workflowInput, content);
		}
	}

	/**
	 * Boolean.getBoolean is true only when the system property's value equals "true" ignoring
	 * case; any other value or no value keeps keep-alive on.
	 */
	protected boolean disableKeepAlive() {
		return Boolean.getBoolean("ch.dunes.vso.client-keep-alive-disable");
	}

	/**
	 * Starts a background KeepAliveProcess bound to this client and URL; it is skipped entirely
	 * when disabled by the property.
	 */
	protected void activateKeepAlive(String connectionUrl) {

		if (disableKeepAlive()) {
			return;
		}

		m_keepAliveProcess = new KeepAliveProcess(this, connectionUrl);
		m_keepAliveProcess.start();
	}

	/**
	 * Also does nothing when the property disables keep-alive, mirroring activateKeepAlive.
	 */
	protected void deactivateKeepAlive() {

		if (disableKeepAlive()) {
			return;
		}

		if (m_keepAliveProcess != null) {
			m_keepAliveProcess.stop();
			m_keepAliveProcess = null;
		}
	}

	/**
	 * Fails with DunesServerException when not connected; otherwise getTopicJndiName performs a
	 * real server round trip while proxy_locker is held.
	 */
	public void keepAlive() throws RemoteException, DunesServerException {
		synchronized (proxy_locker) {
			if (getProxy() == null) {
				throw new DunesServerException("Not connected !");
			}

			getTopicJndiName();
		}
	}

	/**
	 * Refuses the login with LoginException when there is no proxy or the server returns no root
	 * object. The getServerObject call also registers the root in the identity cache.
	 */
	protected void checkCredential(VSOUser user) throws LoginException {
		try {
			if ((getProxy() == null) || (getServerObject() == null)) {
				throw new LoginException("[0001]Access not allowed");
			}
		} catch (RemoteException e) {
			throw (LoginException) new LoginException(e.getMessage()).initCause(e);
		} catch (DunesServerException e) {
			throw (LoginException) new LoginException(e.getMessage()).initCause(e);
		}
	}

	/**
	 * Compares against the LDAP user of the session; false when no user or no LDAP user is known.
	 */
	public boolean isLoggedUser(String login) {
		if (m_vsoUser != null) {
			if (m_vsoUser.getLdapUser() != null) {
				return m_vsoUser.getLdapUser().isMatchingLoginName(login);
			}
		}
		return false;
	}

	public ScriptModule getScriptModule(String modulePath, String moduleName)
			throws RemoteException, DunesServerException {
		ScriptModule ret;
		synchronized (proxy_locker) {
			ret = (ScriptModule) ObjectFactoryCacheHelper.getOrRegisterObject(
					this, getProxy().getScriptModule(modulePath, moduleName));
		}
		return ret;
	}

	public ScriptModule getScriptModuleForName(String name)
			throws RemoteException, DunesServerException {
		ScriptModule ret;
		synchronized (proxy_locker) {
			ret = (ScriptModule) ObjectFactoryCacheHelper.getOrRegisterObject(
					this, getProxy().getScriptModuleForName(name));
		}
		return ret;
	}

	/**
	 * Same as the three-argument executeWorkflow, with customLog also passed to the server.
	 */
	public WorkflowToken executeWorkflow(Workflow workflow, Collection inputs,
			UserToken userToken, String customLog) throws RemoteException,
			DunesServerException {
		Object lock = null;
		WorkflowToken ret;
		synchronized (proxy_locker) {
			ret = (WorkflowToken) ObjectFactoryCacheHelper.getOrRegisterObject(
					this, getProxy().executeWorkflow(workflow, inputs, userToken,
							customLog));
		}
		return ret;
	}

	public Collection getPolicyTemplateCategorys(PolicyTemplateCategory template)
			throws RemoteException, DunesServerException {
		Object lock = null;
		Collection ret;
		synchronized (proxy_locker) {
			ret = ObjectFactoryCacheHelper.getOrRegisterObjects(this, getProxy()
					.getPolicyTemplateCategorys(template));
		}
		return ret;
	}

	public PolicyTemplateCategory getParentPolicyTemplateCategory(
			PolicyTemplateCategory template) throws RemoteException,
			DunesServerException {
		Object lock = null;
		PolicyTemplateCategory ret;
		synchronized (proxy_locker) {
			ret = (PolicyTemplateCategory) ObjectFactoryCacheHelper
					.getOrRegisterObject(this, getProxy()
							.getParentPolicyTemplateCategory(template));
		}
		return ret;
	}

	public Collection getWorkflowCategorys(WorkflowCategory workflowCategory)
			throws RemoteException, DunesServerException {
		Object lock = null;
		Collection ret;
		synchronized (proxy_locker) {
			ret = ObjectFactoryCacheHelper.getOrRegisterObjects(this, getProxy()
					.getWorkflowCategorys(workflowCategory));
		}
		return ret;
	}

	public WorkflowCategory getParentWorkflowCategory(WorkflowCategory template)
			throws RemoteException, DunesServerException {
		Object lock = null;
		WorkflowCategory ret;
		synchronized (proxy_locker) {
			ret = (WorkflowCategory) ObjectFactoryCacheHelper
					.getOrRegisterObject(this, getProxy().getParentWorkflowCategory(
							template));
		}
		return ret;
	}

	/**
	 * Version histories are cached like other model objects, and deleting one also drops its cache
	 * entry.
	 */
	public VersionHistory insertVersionHistory(
			VersionHistory versionHistoryToBeInserted) throws RemoteException,
			DunesServerException {
		Object lock = null;
		VersionHistory ret;
		synchronized (proxy_locker) {
			ret = (VersionHistory) ObjectFactoryCacheHelper.getOrRegisterObject(
					this, getProxy().insertVersionHistory(
							versionHistoryToBeInserted));
		}
		return ret;
	}

	public void updateVersionHistory(VersionHistory versionHistory)
			throws RemoteException, DunesServerException {
		synchronized (proxy_locker) {
			getProxy().updateVersionHistory(versionHistory);
		}
	}

	public void deleteVersionHistory(VersionHistory versionHistory)
			throws RemoteException, DunesServerException {
		synchronized (proxy_locker) {
			getProxy().deleteVersionHistory(versionHistory);
			unregisterObject(versionHistory);
		}
	}

	public VersionHistory getVersionHistory(String id) throws RemoteException,
			DunesServerException {
		Object lock = null;
		VersionHistory ret;
		synchronized (proxy_locker) {
			ret = (VersionHistory) ObjectFactoryCacheHelper.getOrRegisterObject(
					this, getProxy().getVersionHistory(id));
		}
		return ret;
	}

	/**
	 * Entries are not passed through the identity cache. Each entry gets its LDAP element with one
	 * extra server call and its owner from the cache, which is null when the owner is not cached;
	 * the nested getLdapElement call takes proxy_locker again, which Java's reentrant monitors
	 * allow.
	 */
	public Collection fetchAccessRightsForOwnerId(String ownerId)
			throws RemoteException, DunesServerException {

		Collection ret;

		synchronized (proxy_locker) {
			ret = getProxy().getAccessRights(ownerId);
			Iterator i = ret.iterator();
			while (i.hasNext()) {
				AccessRights ar = (AccessRights) i.next();
				ar.setLdapElement(getLdapElement(ar.getLdapNamespace()));

				ar.setOwner((IAccessRightsOwner) getRegisteredObjectWithId(ar
						.getOwnerId()));
			}
		}
		return ret;
	}

	/**
	 * Secondary index from category name to category, filled when categories are fetched or
	 * inserted; a later category with the same name replaces the earlier one.
	 */
	private Hashtable<String, ScriptModuleCategory> byNameModules = new Hashtable<String, ScriptModuleCategory>();

	/**
	 * Checks the name index first and asks the server only on a miss; the server's answer is then
	 * cached by id and by name.
	 */
	public ScriptModuleCategory getScriptModuleCategoryForName(String name)
			throws RemoteException, DunesServerException {
		Object lock = null;
		ScriptModuleCategory ret;

		synchronized (proxy_locker) {

			ret = getCachedScriptModuleCategory(name);
			if (ret == null) {
				ret = (ScriptModuleCategory) ObjectFactoryCacheHelper
						.getOrRegisterObject(this, getProxy()
								.getScriptModuleCategoryForName(name));
				registerScriptModuleCategory(ret);
			}
		}

		return ret;
	}

	/**
	 * Child counts are always asked of the server; nothing is cached.
	 */
	public long getChildsCountForPolicyTemplateCategory(
			PolicyTemplateCategory parent) throws RemoteException,
			DunesServerException {
		long ret = 0;
		synchronized (proxy_locker) {
			ret = getProxy().getChildsCountForPolicyTemplateCategory(parent);
		}

		return ret;
	}

	public long getChildsCountForScriptModueCategory(
			ScriptModuleCategory parent) throws RemoteException,
			DunesServerException {
		long ret = 0;
		synchronized (proxy_locker) {
			ret = getProxy().getChildsCountForScriptModueCategory(parent);
		}

		return ret;
	}

	public long getChildsCountForWorkflowCategory(WorkflowCategory parent)
			throws RemoteException, DunesServerException {
		long ret = 0;
		synchronized (proxy_locker) {
			ret = getProxy().getChildsCountForWorkflowCategory(parent);
		}

		return ret;
	}

	public long getChildsCountForWorkflow(Workflow parent)
			throws RemoteException, DunesServerException {
		long ret = 0;
		synchronized (proxy_locker) {
			ret = getProxy().getChildsCountForWorkflow(parent);
		}
		return ret;
	}

	public long getChildsCountForTask(Task parent) throws RemoteException,
			DunesServerException {
		long ret = 0;
		synchronized (proxy_locker) {
			ret = getProxy().getChildsCountForTask(parent);
		}
		return ret;
	}

	public Collection getWorkflowTokensForRootWorkflowId(String topWorkflowId)
			throws RemoteException, DunesServerException {
		Object lock = null;
		Collection ret;
		synchronized (proxy_locker) {
			ret = ObjectFactoryCacheHelper.getOrRegisterObjects(this, getProxy()
					.getWorkflowTokensForRootWorkflowId(topWorkflowId));
		}
		return ret;
	}

	public long getChildsCountForWorkflowToken(WorkflowToken parent)
			throws RemoteException, DunesServerException {
		long ret = 0;
		synchronized (proxy_locker) {
			ret = getProxy().getChildsCountForWorkflowToken(parent);
		}
		return ret;
	}

	/**
	 * The null check runs outside proxy_locker, so two threads may both fetch the id; the value is
	 * the same either way.
	 */
	public String getSessionID() throws RemoteException, DunesServerException {
		if (sessionID == null) {
			synchronized (proxy_locker) {
				sessionID = getProxy().getSessionID();
			}
		}

		return sessionID;
	}

	/**
	 * Package info arrays are returned as received and never cached.
	 */
	public PackageInfo[] getLibraryPackageInfos() throws DunesServerException,
			RemoteException {
		Object lock = null;
		PackageInfo[] ret;
		synchronized (proxy_locker) {
			ret = getProxy().getLibraryPackageInfos();
		}
		return ret;
	}

	public PackageInfo[] getCustomPackageInfos() throws DunesServerException,
			RemoteException {
		Object lock = null;
		PackageInfo[] ret;
		synchronized (proxy_locker) {
			ret = getProxy().getCustomPackageInfos();
		}
		return ret;
	}

	/**
	 * The raw package bytes are sent to the server, which returns the import description; nothing
	 * is registered until importPackage runs.
	 */
	public PackageImport extractPackageImportFromFileData(byte[] packageData)
			throws DunesServerException, RemoteException {
		Object lock = null;
		PackageImport ret;
		synchronized (proxy_locker) {
			ret = getProxy().extractPackageImportFromFileData(packageData);
		}
		return ret;
	}

	public PackageImport extractPackageImportFromServerFile(String packageFile)
			throws DunesServerException, RemoteException {
		Object lock = null;
		PackageImport ret;
		synchronized (proxy_locker) {
			ret = getProxy().extractPackageImportFromServerFile(packageFile);
		}
		return ret;
	}

	/**
	 * Only the final package is registered; the import description is not cached.
	 */
	public Package importPackage(PackageImport packageToImport)
			throws DunesServerException, RemoteException {
		Object lock = null;
		Package ret;
		synchronized (proxy_locker) {
			ret = (Package) ObjectFactoryCacheHelper.getOrRegisterObject(this,
					getProxy().importPackage(packageToImport));
		}
		return ret;
	}

	/**
	 * Two export forms exist: this one takes export options, the next one a signing key string;
	 * both return the export bytes.
	 */
	public byte[] getExportDataForPackage(Package pack, X509Certificate[] certs,
			PackageExportOption option) throws DunesServerException,
			RemoteException {
		Object lock = null;
		byte[] ret;
		synchronized (proxy_locker) {
			ret = getProxy().getExportDataForPackage(pack, certs, option);
		}
		return ret;
	}

	public byte[] getExportDataForPackage(Package pack, X509Certificate[] certs,
			String signingKey) throws DunesServerException, RemoteException {
		Object lock = null;
		byte[] ret;
		synchronized (proxy_locker) {
			ret = getProxy().getExportDataForPackage(pack, certs, signingKey);
		}
		return ret;
	}

	public void cancelImportPackage(PackageImport packageToImport)
			throws DunesServerException, RemoteException {
		synchronized (proxy_locker) {
			getProxy().cancelImportPackage(packageToImport);
		}
	}

	public DunesQueryResult testQuery(String type, DunesQuery myQuery)
			throws RemoteException, DunesServerException {
		DunesQueryResult ret;
		synchronized (proxy_locker) {
			ret = getProxy().testQuery(type, myQuery);
		}
		return ret;
	}

	/**
	 * Keeps the result object but replaces its elements with cached instances; a null result or
	 * null elements are returned untouched.
	 */
	public DunesQueryResult findForQuery(String type, DunesQuery myQuery)
			throws RemoteException, DunesServerException {
		DunesQueryResult ret;
		synchronized (proxy_locker) {
			ret = getProxy().findForQuery(type, myQuery);
			if ((ret != null) && (ret.getElements() != null)) {
				ret.setElements(ObjectFactoryCacheHelper.getOrRegisterObjects(
						this, ret.getElements()));
			}
		}
		return ret;
	}

	/**
	 * A null result from the server is returned as null instead of being passed to the cache
	 * helper.
	 */
	public Collection findAll(String type) throws RemoteException,
			DunesServerException {
		Object lock = null;
		Collection ret;
		synchronized (proxy_locker) {
			ret = getProxy().findAll(type);
			if (ret != null) {
				ret = ObjectFactoryCacheHelper.getOrRegisterObjects(this, ret);
			}
		}
		return ret;
	}

	public X509Certificate[] getAvailableCertificates()
			throws DunesServerException, RemoteException {
		X509Certificate[] ret;
		synchronized (proxy_locker) {
			ret = getProxy().getAvailableCertificates();
		}
		return ret;
	}

	/**
	 * Certificate calls are forwarded as they are; the cached self certificate below is not
	 * affected by imports or removals.
	 */
	public boolean importCertificate(X509Certificate cert, boolean client)
			throws DunesServerException, RemoteException {
		boolean ret;
		synchronized (proxy_locker) {
			ret = getProxy().importCertificate(cert, client);
		}
		return ret;
	}

	public boolean removeCertificate(X509Certificate cert)
			throws DunesServerException, RemoteException {
		boolean ret;
		synchronized (proxy_locker) {
			ret = getProxy().removeCertificate(cert);
		}
		return ret;
	}

	/**
	 * The check and the fill happen under proxy_locker, so only one thread ever fetches the
	 * certificate.
	 */
	public X509Certificate getSelfCertificate() throws DunesServerException,
			RemoteException {
		X509Certificate ret;
		synchronized (proxy_locker) {
			if (selfCertificate == null) {
				selfCertificate = getProxy().getSelfCertificate();
			}
			ret = selfCertificate;
		}
		return ret;
	}

	public byte[] createSelfCertificateSigningRequest()
			throws DunesServerException, RemoteException {
		byte[] ret;
		synchronized (proxy_locker) {
			ret = getProxy().createSelfCertificateSigningRequest();
		}
		return ret;
	}

	public ContentSignature insertContentSignature(
			ContentSignature contentSignature) throws RemoteException,
			DunesServerException {
		Object lock = null;
		ContentSignature ret;
		synchronized (proxy_locker) {
			ret = (ContentSignature) ObjectFactoryCacheHelper.getOrRegisterObject(
					this, getProxy().insertContentSignature(contentSignature));
		}
		return ret;
	}

	public void updateContentSignature(ContentSignature signature)
			throws RemoteException, DunesServerException {
		synchronized (proxy_locker) {
			getProxy().updateContentSignature(signature);
		}
	}

	public void deleteContentSignature(ContentSignature signature)
			throws RemoteException, DunesServerException {
		synchronized (proxy_locker) {
			getProxy().deleteContentSignature(signature);
			unregisterObject(signature);
		}
	}

	public ContentSignature getContentSignature(String id)
			throws RemoteException, DunesServerException {
		Object lock = null;
		ContentSignature ret;
		synchronized (proxy_locker) {
			ret = (ContentSignature) ObjectFactoryCacheHelper.getOrRegisterObject(
					this, getProxy().getContentSignature(id));
		}
		return ret;
	}

	/**
	 * Returns normally when the server accepts the signature; any rejection surfaces as an
	 * exception from the server.
	 */
	public void checkSignature(X509Certificate cert, byte[] data,
			byte[] encryptedSignature) throws RemoteException,
			DunesServerException {
		synchronized (proxy_locker) {
			getProxy().checkSignature(cert, data, encryptedSignature);
		}
	}

	/**
	 * Changes the run-as user of a workflow token on the server; the cached token is updated only
	 * through a later JMS change.
	 */
	public void changeWorkflowTokenCredential(String workflowTokenId,
			UserToken newRunFor) throws RemoteException, DunesServerException {
		synchronized (proxy_locker) {
			getProxy().changeWorkflowTokenCredential(workflowTokenId, newRunFor);
		}
	}

	public CustomProperty getCustomPropertyForId(String id)
			throws RemoteException, DunesServerException {
		Object lock = null;
		CustomProperty ret;
		synchronized (proxy_locker) {
			ret = (CustomProperty) ObjectFactoryCacheHelper.getOrRegisterObject(
					this, getProxy().getCustomPropertyForId(id));
		}
		return ret;
	}

	public CustomProperty insertCustomProperty(
			CustomProperty customPropertyToBeInserted) throws RemoteException,
			DunesServerException {
		Object lock = null;
		CustomProperty ret;
		synchronized (proxy_locker) {
			ret = (CustomProperty) ObjectFactoryCacheHelper.getOrRegisterObject(
					this, getProxy().insertCustomProperty(
							customPropertyToBeInserted));
		}
		return ret;
	}

	public void updateCustomProperty(CustomProperty customProperty)
			throws RemoteException, DunesServerException {
		synchronized (proxy_locker) {
			getProxy().updateCustomProperty(customProperty);
		}

	}

	public void deleteCustomProperty(CustomProperty customPropertyToBeDeleted)
			throws RemoteException, DunesServerException {
		synchronized (proxy_locker) {
			getProxy().deleteCustomProperty(customPropertyToBeDeleted);
			unregisterObject(customPropertyToBeDeleted);
		}

	}

	public Collection<String> getAllCustomPropertyPossibleKeys()
			throws RemoteException, DunesServerException {
		Collection<String> ret;
		synchronized (proxy_locker) {
			ret = getProxy().getAllCustomPropertyPossibleKeys();
		}
		return ret;
	}

	/**
	 * Server-side purge; tokens already cached stay registered until JMS delete messages remove
	 * them.
	 */
	public void deleteCompletedWorkflowTokensForRootWorkflowId(
			String workflowTokenId) throws RemoteException,
			DunesServerException {
		synchronized (proxy_locker) {
			getProxy().deleteCompletedWorkflowTokensForRootWorkflowId(
					workflowTokenId);
		}
	}

	public Set<String> getLicensedServerTypes() throws RemoteException,
			DunesServerException {
		Set<String> ret;
		synchronized (proxy_locker) {
			ret = getProxy().getLicensedServerTypes();
		}
		return ret;
	}

	/**
	 * Nulls are ignored; only the name index is changed, never the id cache.
	 */
	protected void registerScriptModuleCategory(
			ScriptModuleCategory scriptModuleCategory) {
		synchronized (byNameModules) {
			if (scriptModuleCategory != null) {
				byNameModules.put(scriptModuleCategory.getName(),
						scriptModuleCategory);
			}
		}
	}

	/**
	 * Called for JMS deletes and root removals so the name index does not hand out removed
	 * categories.
	 */
	protected void unregisterScriptModuleCategory(
			ScriptModuleCategory scriptModuleCategory) {
		synchronized (byNameModules) {
			if (scriptModuleCategory != null) {
				byNameModules.remove(scriptModuleCategory.getName());
			}
		}
	}

	/**
	 * Reads only the local name index and returns null on a miss, without contacting the server.
	 */
	protected ScriptModuleCategory getCachedScriptModuleCategory(String name) {
		ScriptModuleCategory ret;
		synchronized (byNameModules) {
			ret = byNameModules.get(name);
		}
		return ret;
	}

	public ConfigurationElement getConfigurationElementForId(String id)
			throws RemoteException, DunesServerException {
		Object lock = null;
		ConfigurationElement ret;
		synchronized (proxy_locker) {
			ret = (ConfigurationElement) ObjectFactoryCacheHelper
					.getOrRegisterObject(this, getProxy()
							.getConfigurationElementForId(id));
		}
		return ret;
	}

	public ConfigurationElement insertConfigurationElement(
			ConfigurationElement configurationElement) throws RemoteException,
			DunesServerException {
		Object lock = null;
		ConfigurationElement ret;
		synchronized (proxy_locker) {
			ret = (ConfigurationElement) ObjectFactoryCacheHelper
					.getOrRegisterObject(this, getProxy()
							.insertConfigurationElement(configurationElement));
		}
		return ret;
	}

	public void updateConfigurationElementOnly(
			ConfigurationElement configurationElement) throws RemoteException,
			DunesServerException {
		synchronized (proxy_locker) {
			getProxy().updateConfigurationElementOnly(configurationElement);
		}
	}

	public void deleteConfigurationElement(
			ConfigurationElement configurationElement) throws RemoteException,
			DunesServerException {
		synchronized (proxy_locker) {
			getProxy().deleteConfigurationElement(configurationElement);
			unregisterObject(configurationElement);
		}
	}

	public ConfigurationElement insertNewConfigurationElement(
			ConfigurationElement configurationElement,
			ConfigurationElementContent configurationElementContent,
			VersionHistory versionHistory) throws RemoteException,
			DunesServerException {
		Object lock = null;
		ConfigurationElement ret;
		synchronized (proxy_locker) {
			ret = (ConfigurationElement) ObjectFactoryCacheHelper
					.getOrRegisterObject(this, getProxy()
							.insertNewConfigurationElement(configurationElement,
									configurationElementContent, versionHistory));
		}
		return ret;
	}

	/**
	 * Configuration elements follow the same pattern as workflows: inserts, imports and lookups
	 * are cached, content is not.
	 */
	public List<ConfigurationElement> getConfigurationElements(
			ConfigurationElementCategory category) throws RemoteException,
			DunesServerException {
		Object lock = null;
		List<ConfigurationElement> ret;
		synchronized (proxy_locker) {
			ret = (List) ObjectFactoryCacheHelper.getOrRegisterObjects(this,
					getProxy().getConfigurationElements(category));
		}
		return ret;
	}

	public ConfigurationElement importConfigurationElement(
			ConfigurationElement configurationElement,
			ConfigurationElementContent configurationElementContent,
			VersionHistory versionHistory, ContentSignature contentSignature)
			throws RemoteException, DunesServerException {
		Object lock = null;
		ConfigurationElement ret;
		synchronized (proxy_locker) {
			ret = (ConfigurationElement) ObjectFactoryCacheHelper
					.getOrRegisterObject(this, getProxy()
							.importConfigurationElement(configurationElement,
									configurationElementContent, versionHistory,
									contentSignature));
		}
		return ret;
	}

	public ConfigurationElementContent getConfigurationElementContent(
			ConfigurationElement configurationElement) throws RemoteException,
			DunesServerException {
		Object lock = null;
		ConfigurationElementContent ret;
		synchronized (proxy_locker) {
			ret = getProxy().getConfigurationElementContent(
					configurationElement);
		}
		return ret;
	}

	public void updateConfigurationElementWithContent(
			ConfigurationElement configurationElement,
			ConfigurationElementContent configurationElementContent)
			throws RemoteException, DunesServerException {
		synchronized (proxy_locker) {
			getProxy().updateConfigurationElementWithContent(
					configurationElement, configurationElementContent);
		}
	}

	public ConfigurationElementCategory insertConfigurationElementCategory(
			ConfigurationElementCategory category) throws RemoteException,
			DunesServerException {
		Object lock = null;
		ConfigurationElementCategory ret;
		synchronized (proxy_locker) {
			ret = (ConfigurationElementCategory) ObjectFactoryCacheHelper
					.getOrRegisterObject(this, getProxy()
							.insertConfigurationElementCategory(category));
		}
		return ret;
	}

	public void updateConfigurationElementCategory(
			ConfigurationElementCategory category) throws RemoteException,
			DunesServerException {
		synchronized (proxy_locker) {
			getProxy().updateConfigurationElementCategory(category);
		}
	}

	public void deleteConfigurationElementCategory(
			ConfigurationElementCategory category) throws RemoteException,
			DunesServerException {
		synchronized (proxy_locker) {
			getProxy().deleteConfigurationElementCategory(category);
			unregisterObject(category);
		}
	}

	public List<ConfigurationElementCategory> getRootConfigurationElementCategorys()
			throws RemoteException, DunesServerException {
		Object lock = null;
		List<ConfigurationElementCategory> ret;
		synchronized (proxy_locker) {
			ret = (List) ObjectFactoryCacheHelper.getOrRegisterObjects(this,
					getProxy().getRootConfigurationElementCategorys());
		}
		return ret;
	}

	public ConfigurationElementCategory getConfigurationElementCategory(
			ConfigurationElement configurationElement) throws RemoteException,
			DunesServerException {
		Object lock = null;
		ConfigurationElementCategory ret;
		synchronized (proxy_locker) {
			ret = (ConfigurationElementCategory) ObjectFactoryCacheHelper
					.getOrRegisterObject(this, getProxy()
							.getConfigurationElementCategory(configurationElement));
		}
		return ret;
	}

	public ConfigurationElementCategory getParentConfigurationElementCategory(
			ConfigurationElementCategory parentCategory) throws RemoteException,
			DunesServerException {
		Object lock = null;
		ConfigurationElementCategory ret;
		synchronized (proxy_locker) {
			ret = (ConfigurationElementCategory) ObjectFactoryCacheHelper
					.getOrRegisterObject(this, getProxy()
							.getParentConfigurationElementCategory(
									parentCategory));
		}
		return ret;
	}

	public List<ConfigurationElementCategory> getConfigurationElementCategorys(
			ConfigurationElementCategory parentCategory) throws RemoteException,
			DunesServerException {
		Object lock = null;
		List<ConfigurationElementCategory> ret;
		synchronized (proxy_locker) {
			ret = (List) ObjectFactoryCacheHelper.getOrRegisterObjects(this,
					getProxy().getConfigurationElementCategorys(parentCategory));
		}
		return ret;
	}

	public long getChildsCountForConfigurationElementCategory(
			ConfigurationElementCategory cat) throws RemoteException,
			DunesServerException {
		long ret = 0;
		synchronized (proxy_locker) {
			ret = getProxy().getChildsCountForConfigurationElementCategory(cat);
		}
		return ret;
	}

	/**
	 * Resource elements follow the same forwarding and caching pattern as configuration elements.
	 */
	public ResourceElement getResourceElementForId(String id)
			throws RemoteException, DunesServerException {
		Object lock = null;
		ResourceElement ret;
		synchronized (proxy_locker) {
			ret = (ResourceElement) ObjectFactoryCacheHelper.getOrRegisterObject(
					this, getProxy().getResourceElementForId(id));
		}
		return ret;
	}

	public ResourceElement insertResourceElement(
			ResourceElement resourceElement) throws RemoteException,
			DunesServerException {
		Object lock = null;
		ResourceElement ret;
		synchronized (proxy_locker) {
			ret = (ResourceElement) ObjectFactoryCacheHelper
					.getOrRegisterObject(this, getProxy()
							.insertResourceElement(resourceElement));
		}
		return ret;
	}

	public void updateResourceElementOnly(ResourceElement resourceElement)
			throws RemoteException, DunesServerException {
		synchronized (proxy_locker) {
			getProxy().updateResourceElementOnly(resourceElement);
		}
	}

	public void deleteResourceElement(ResourceElement resourceElement)
			throws RemoteException, DunesServerException {
		synchronized (proxy_locker) {
			getProxy().deleteResourceElement(resourceElement);
			unregisterObject(resourceElement);
		}
	}

	public ResourceElement insertNewResourceElement(
			ResourceElement resourceElement,
			ResourceElementContent resourceElementContent,
			VersionHistory versionHistory) throws RemoteException,
			DunesServerException {
		Object lock = null;
		ResourceElement ret;
		synchronized (proxy_locker) {
			ret = (ResourceElement) ObjectFactoryCacheHelper
					.getOrRegisterObject(this, getProxy().insertNewResourceElement(
							resourceElement, resourceElementContent,
							versionHistory));
		}
		return ret;
	}

	public List<ResourceElement> getResourceElements(
			ResourceElementCategory category) throws RemoteException,
			DunesServerException {
		Object lock = null;
		List<ResourceElement> ret;
		synchronized (proxy_locker) {
			ret = (List) ObjectFactoryCacheHelper.getOrRegisterObjects(this,
					getProxy().getResourceElements(category));
		}
		return ret;
	}

	public ResourceElement importResourceElement(
			ResourceElement resourceElement,
			ResourceElementContent resourceElementContent,
			VersionHistory versionHistory, ContentSignature contentSignature)
			throws RemoteException, DunesServerException {
		Object lock = null;
		ResourceElement ret;
		synchronized (proxy_locker) {
			ret = (ResourceElement) ObjectFactoryCacheHelper
					.getOrRegisterObject(this, getProxy()
							.importResourceElement(resourceElement,
									resourceElementContent, versionHistory,
									contentSignature));
		}
		return ret;
	}

	public ResourceElementContent getResourceElementContent(
			ResourceElement resourceElement) throws RemoteException,
			DunesServerException {
		Object lock = null;
		ResourceElementContent ret;
		synchronized (proxy_locker) {
			ret = getProxy().getResourceElementContent(resourceElement);
		}
		return ret;
	}

	public void updateResourceElementWithContent(
			ResourceElement resourceElement,
			ResourceElementContent resourceElementContent)
			throws RemoteException, DunesServerException {
		synchronized (proxy_locker) {
			getProxy().updateResourceElementWithContent(resourceElement,
					resourceElementContent);
		}
	}

	public ResourceElementCategory insertResourceElementCategory(
			ResourceElementCategory category) throws RemoteException,
			DunesServerException {
		Object lock = null;
		ResourceElementCategory ret;
		synchronized (proxy_locker) {
			ret = (ResourceElementCategory) ObjectFactoryCacheHelper
					.getOrRegisterObject(this, getProxy()
							.insertResourceElementCategory(category));
		}
		return ret;
	}

	public void updateResourceElementCategory(ResourceElementCategory category)
			throws RemoteException, DunesServerException {
		synchronized (proxy_locker) {
			getProxy().updateResourceElementCategory(category);
		}
	}

	public void deleteResourceElementCategory(ResourceElementCategory category)
			throws RemoteException, DunesServerException {
		synchronized (proxy_locker) {
			getProxy().deleteResourceElementCategory(category);
			unregisterObject(category);
		}
	}

	public List<ResourceElementCategory> getRootResourceElementCategorys()
			throws RemoteException, DunesServerException {
		Object lock = null;
		List<ResourceElementCategory> ret;
		synchronized (proxy_locker) {
			ret = (List) ObjectFactoryCacheHelper.getOrRegisterObjects(this, getProxy()
					.getRootResourceElementCategorys());
		}
		return ret;
	}

	public ResourceElementCategory getResourceElementCategory(
			ResourceElement resourceElement) throws RemoteException,
			DunesServerException {
		Object lock = null;
		ResourceElementCategory ret;
		synchronized (proxy_locker) {
			ret = (ResourceElementCategory) ObjectFactoryCacheHelper
					.getOrRegisterObject(this, getProxy()
							.getResourceElementCategory(resourceElement));
		}
		return ret;
	}

	public ResourceElementCategory getParentResourceElementCategory(
			ResourceElementCategory resourceElementCategory)
			throws RemoteException, DunesServerException {
		Object lock = null;
		ResourceElementCategory ret;
		synchronized (proxy_locker) {
			ret = (ResourceElementCategory) ObjectFactoryCacheHelper
					.getOrRegisterObject(this, getProxy()
							.getParentResourceElementCategory(
									resourceElementCategory));
		}
		return ret;
	}

	public List<ResourceElementCategory> getResourceElementCategorys(
			ResourceElementCategory category) throws RemoteException,
			DunesServerException {
		Object lock = null;
		List<ResourceElementCategory> ret;
		synchronized (proxy_locker) {
			ret = (List) ObjectFactoryCacheHelper.getOrRegisterObjects(this,
					getProxy().getResourceElementCategorys(category));
		}
		return ret;
	}

	public long getChildsCountForResourceElementCategory(
			ResourceElementCategory cat) throws RemoteException,
			DunesServerException {
		long ret = 0;
		synchronized (proxy_locker) {
			ret = getProxy().getChildsCountForResourceElementCategory(cat);
		}
		return ret;
	}

	/**
	 * A server action returns a StringRepresentation that is passed back without caching.
	 */
	public StringRepresentation executeServerAction(String type,
			String actionName, StringRepresentation[] parameters, int index,
			boolean copy) throws DunesServerException, RemoteException {
		Object lock = null;
		StringRepresentation ret;
		synchronized (proxy_locker) {
			ret = getProxy().executeServerAction(type, actionName, parameters,
					index, copy);
		}
		return ret;
	}

	/**
	 * Authorization elements and references are cached by id and dropped from the cache when
	 * deleted.
	 */
	public AuthorizationElement getAuthorizationElementForId(String id)
			throws RemoteException, DunesServerException {
		Object lock = null;
		AuthorizationElement ret;
		synchronized (proxy_locker) {
			ret = (AuthorizationElement) ObjectFactoryCacheHelper
					.getOrRegisterObject(this, getProxy()
							.getAuthorizationElementForId(id));
		}
		return ret;
	}

	public AuthorizationElement insertAuthorizationElement(
			AuthorizationElement authorizationElement) throws RemoteException,
			DunesServerException {
		Object lock = null;
		AuthorizationElement ret;
		synchronized (proxy_locker) {
			ret = (AuthorizationElement) ObjectFactoryCacheHelper
					.getOrRegisterObject(this, getProxy()
							.insertAuthorizationElement(authorizationElement));
		}
		return ret;
	}

	public void updateAuthorizationElement(
			AuthorizationElement authorizationElement) throws RemoteException,
			DunesServerException {
		synchronized (proxy_locker) {
			getProxy().updateAuthorizationElement(authorizationElement);
		}
	}

	public void deleteAuthorizationElement(
			AuthorizationElement authorizationElement) throws RemoteException,
			DunesServerException {
		synchronized (proxy_locker) {
			getProxy().deleteAuthorizationElement(authorizationElement);
			unregisterObject(authorizationElement);
		}
	}

	public AuthorizationElement getAuthorizationElement(
			AuthorizationReference authorizationReference)
			throws RemoteException, DunesServerException {
		Object lock = null;
		AuthorizationElement ret;
		synchronized (proxy_locker) {
			ret = (AuthorizationElement) ObjectFactoryCacheHelper
					.getOrRegisterObject(this, getProxy().getAuthorizationElement(
							authorizationReference));
		}
		return ret;
	}

	public AuthorizationReference getAuthorizationReferenceForId(String id)
			throws RemoteException, DunesServerException {
		Object lock = null;
		AuthorizationReference ret;
		synchronized (proxy_locker) {
			ret = (AuthorizationReference) ObjectFactoryCacheHelper
					.getOrRegisterObject(this, getProxy()
							.getAuthorizationReferenceForId(id));
		}
		return ret;
	}

	public AuthorizationReference insertAuthorizationReference(
			AuthorizationReference authorizationReference)
			throws RemoteException, DunesServerException {
		Object lock = null;
		AuthorizationReference ret;
		synchronized (proxy_locker) {
			ret = (AuthorizationReference) ObjectFactoryCacheHelper
					.getOrRegisterObject(this, getProxy()
							.insertAuthorizationReference(authorizationReference));
		}
		return ret;
	}

	public void updateAuthorizationReference(
			AuthorizationReference authorizationReference)
			throws RemoteException, DunesServerException {
		synchronized (proxy_locker) {
			getProxy().updateAuthorizationReference(authorizationReference);
		}
	}

	public void deleteAuthorizationReference(
			AuthorizationReference authorizationReference)
			throws RemoteException, DunesServerException {
		synchronized (proxy_locker) {
			getProxy().deleteAuthorizationReference(authorizationReference);
			unregisterObject(authorizationReference);
		}
	}

	public List<AuthorizationReference> getAuthorizationReferences(
			AuthorizationElement authorizationElement) throws RemoteException,
			DunesServerException {
		Object lock = null;
		List<AuthorizationReference> ret;
		synchronized (proxy_locker) {
			ret = (List) ObjectFactoryCacheHelper.getOrRegisterObjects(this,
					getProxy().getAuthorizationReferences(authorizationElement));
		}
		return ret;
	}

	public List<AuthorizationReference> getAuthorizationReferencesForReturnType(
			String element) throws RemoteException, DunesServerException {
		Object lock = null;
		List<AuthorizationReference> ret;
		synchronized (proxy_locker) {
			ret = (List) ObjectFactoryCacheHelper.getOrRegisterObjects(this,
					getProxy().getAuthorizationReferencesForReturnType(element));
		}
		return ret;
	}

	/**
	 * Breakpoints and script slot entries are returned as received, while debug locations and
	 * debug workflow tokens go through the identity cache.
	 */
	public Breakpoint addBreakpoint(String categoryPath, String scriptName,
			String line, int type) throws RemoteException, DunesServerException {
		Object lock = null;
		Breakpoint ret;
		synchronized (proxy_locker) {
			ret = getProxy().addBreakpoint(categoryPath, scriptName, line, type);
		}
		return ret;
	}

	public List<Breakpoint> getAllBreakpoints() throws RemoteException,
			DunesServerException {
		Object lock = null;
		List<Breakpoint> ret;
		synchronized (proxy_locker) {
			ret = getProxy().getAllBreakpoints();
		}
		return ret;
	}

	public void removeAllBreakpoints() throws RemoteException,
			DunesServerException {
		synchronized (proxy_locker) {
			getProxy().removeAllBreakpoints();
		}
	}

	public void removeBreakpoint(String breakpointId) throws RemoteException,
			DunesServerException {
		synchronized (proxy_locker) {
			getProxy().removeBreakpoint(breakpointId);
		}
	}

	public void enableBreakpoint(String breakpointId) throws RemoteException,
			DunesServerException {
		synchronized (proxy_locker) {
			getProxy().enableBreakpoint(breakpointId);
		}
	}

	public void disableBreakpoint(String breakpointId) throws RemoteException,
			DunesServerException {
		synchronized (proxy_locker) {
			getProxy().disableBreakpoint(breakpointId);
		}
	}

	public List<DebugLocation> getAllDebugLocations() throws RemoteException,
			DunesServerException {
		Object lock = null;
		List<DebugLocation> ret;
		synchronized (proxy_locker) {
			ret = (List) ObjectFactoryCacheHelper.getOrRegisterObjects(this,
					getProxy().getAllDebugLocations());
		}
		return ret;
	}

	public DebugLocation getDebugLocation(String workflowTokenId)
			throws RemoteException, DunesServerException {
		Object lock = null;
		DebugLocation ret;
		synchronized (proxy_locker) {
			ret = (DebugLocation) ObjectFactoryCacheHelper.getOrRegisterObject(
					this, getProxy().getDebugLocation(workflowTokenId));
		}
		return ret;
	}

	public List<ScriptSlotEntry> getScriptSlotEntries(String categoryPath,
			String scriptName) throws RemoteException, DunesServerException {
		Object lock = null;
		List<ScriptSlotEntry> ret;
		synchronized (proxy_locker) {
			ret = getProxy().getScriptSlotEntries(categoryPath, scriptName);
		}
		return ret;
	}

	/**
	 * Starts a workflow in debug mode; the returned token is registered like one from
	 * executeWorkflow.
	 */
	public WorkflowToken debugWorkflow(Workflow workflow, Collection inputs,
			UserToken userToken) throws RemoteException, DunesServerException {
		Object lock = null;
		WorkflowToken ret;
		synchronized (proxy_locker) {

			ret = (WorkflowToken) ObjectFactoryCacheHelper.getOrRegisterObject(
					this, getProxy().debugWorkflow(workflow, inputs, userToken));
		}
		return ret;
	}

	public void goNextLine(String workflowTokenId) throws RemoteException,
			DunesServerException {
		synchronized (proxy_locker) {
			getProxy().goNextLine(workflowTokenId);
		}
	}

	public void goNextElement(String workflowTokenId) throws RemoteException,
			DunesServerException {
		synchronized (proxy_locker) {
			getProxy().goNextElement(workflowTokenId);
		}
	}

	public void resume(String workflowTokenId) throws RemoteException,
			DunesServerException {
		synchronized (proxy_locker) {
			getProxy().resume(workflowTokenId);
		}
	}

	public void suspend(String workflowTokenId) throws RemoteException,
			DunesServerException {
		synchronized (proxy_locker) {
			getProxy().suspend(workflowTokenId);
		}
	}

	public void stepInto(String workflowTokenId) throws RemoteException,
			DunesServerException {
		synchronized (proxy_locker) {
			getProxy().stepInto(workflowTokenId);
		}
	}

	public void stepReturn(String workflowTokenId) throws RemoteException,
			DunesServerException {
		synchronized (proxy_locker) {
			getProxy().stepReturn(workflowTokenId);
		}
	}

	/**
	 * The script is evaluated on the server for the given token and the result comes back as a
	 * string.
	 */
	public String evalScript(String workflowTokenId, String script)
			throws RemoteException, DunesServerException {
		String ret;
		synchronized (proxy_locker) {
			ret = getProxy().evalScript(workflowTokenId, script);
		}
		return ret;
	}

	public boolean isInDebugMode() throws RemoteException, DunesServerException {
		boolean ret;
		synchronized (proxy_locker) {
			ret = getProxy().isInDebugMode();
		}
		return ret;
	}

	public void setDebugMode(boolean debugMode) throws RemoteException,
			DunesServerException {
		synchronized (proxy_locker) {
			getProxy().setDebugMode(debugMode);
		}
	}

	/**
	 * Returns normally when the method is allowed; a refusal is expected to come back from the
	 * server as an exception.
	 */
	public void checkIfMethodAllowed(String methodName)
			throws RemoteException, DunesServerException {
		synchronized (proxy_locker) {
			getProxy().checkIfMethodAllowed(methodName);
		}
	}
	
	public void sendAdminMessage(int messageLevel, String message)
			throws RemoteException, DunesServerException {
		synchronized (proxy_locker) {
			getProxy().sendAdminMessage(messageLevel, message);
		}
	}

	/**
	 * Remote locking calls are plain forwards; the returned LockingInfo is the handle that
	 * unlockRemote later needs.
	 */
	public LockingInfo tryLockRemote(String resource, String localId,
			String userInfo, String descrLock) throws RemoteException,
			DunesServerException {
		LockingInfo ret;
		synchronized (proxy_locker) {
			ret = getProxy().tryLockRemote(resource, localId, userInfo,
					descrLock);
		}
		return ret;
	}

	public void unlockRemote(LockingInfo toBeUnlocked) throws RemoteException,
			DunesServerException {
		synchronized (proxy_locker) {
			getProxy().unlockRemote(toBeUnlocked);
		}
	}

	public boolean hasLockRemote(String resource) throws RemoteException,
			DunesServerException {
		boolean ret;
		synchronized (proxy_locker) {
			ret = getProxy().hasLockRemote(resource);
		}
		return ret;
	}

	public String getLockDescriptionRemote(String resource)
			throws RemoteException, DunesServerException {
		String ret;
		synchronized (proxy_locker) {
			ret = getProxy().getLockDescriptionRemote(resource);
		}
		return ret;
	}

	public LockingInfo[] getAllLockingInfo() throws RemoteException,
			DunesServerException {
		LockingInfo[] ret;
		synchronized (proxy_locker) {
			ret = getProxy().getAllLockingInfo();
		}
		return ret;
	}

	public List<String> getActiveSessions() throws RemoteException,
			DunesServerException {
		List<String> ret;
		synchronized (proxy_locker) {
			ret = getProxy().getActiveSessions();
		}
		return ret;
	}

	public boolean isNotificationEnabled() {
		return notificationEnabled;
	}

	/**
	 * Read by connectJmsTopic only, so a change takes effect at the next connect or JMS reconnect,
	 * not on a running connection.
	 */
	public void setNotificationEnabled(boolean notificationEnabled) {
		this.notificationEnabled = notificationEnabled;
	}

	/**
	 * Always false for this client.
	 */
	public boolean isWebFactory() throws RemoteException {
		return false;
	}

	public void purgeWorkflowTokensByDistinctWorkflowId() throws RemoteException, DunesServerException {
		synchronized (proxy_locker) {
			getProxy().purgeWorkflowTokensByDistinctWorkflowId();
		}
	}
	
	/**
	 * Manager for the unnotified objects (see
	 * {@link #addUnnotified(Object)} and {@link #removeUnnotified(Object)}).
	 */
	private final IUnnotifiedManager unnotifiedManager = new UnnotifiedManagerImpl();

	/**
	 * Check, if the provided object is unnotified.
	 * @param object the object
	 */
	public boolean isObjectUnnotified(Object object) {
		// Checked by onMessage before a change message's payload is deserialized.
		return unnotifiedManager.isObjectUnnotified(object);
	}
	
	/**
	 * Register an unnotified object. Change notifications received over JMS
	 * for an unnotified object are discarded.
	 *
	 * @param object the Object that should not be notified
	 */
	public void addUnnotified(Object object) {
		unnotifiedManager.addUnnotified(object);
	}
	
	/**
	 * Remove a previously registered unnotified object
	 * @param object the formerly added object
	 */
	public void removeUnnotified(Object object) {
		unnotifiedManager.removeUnnotified(object);
	}

	/**
	 * Clear the unnotified state of the given object.
	 * @param object the object
	 */
	public void clearUnnotified(Object object) {
		unnotifiedManager.clearUnnotified(object);
	}
	
	/**
	 * Cleanup the list of all unnotified objects.
	 */
	public void clearAllUnnotified() {
		unnotifiedManager.clearAllUnnotified();
	}
	
	
	/**
	 * Incremented by onMessage and reset by the collector's beginCollection, so it counts messages
	 * since the last statistics collection.
	 */
	private long nbNotification;

	/* cache call statistics */
	private ICallCollector collector = new ICallCollector() {
		// Resets the message counter so each collection reports only the messages received since
		// it began.
		public void beginCollection() {
			nbNotification = 0;
		}

		// Writes one padded line per client, and only while cacheEnabled is true. The columns hold
		// the collector name, user@URL, the cache size and the message count, or "no-notif" when
		// notifications are off.
		public void dumpToLogger(org.apache.log4j.Logger logger) {
			if (cacheEnabled) {
				StringBuilder sb = new StringBuilder();
				appendString(sb, this.getCollectorName(), 20);
				appendString(sb, getUserToken().getUserName() + "@"
						+ getConnectionUrl(), 80);

				if (cacheEnabled) {
					appendString(sb, "cache=" + objectCaching.size(), 13);
				} else {
					appendString(sb, "no-cache", 13);
				}

				if (notificationEnabled) {
					appendString(sb, "notif=" + nbNotification, 26);
				} else {
					appendString(sb, "no-notif", 26);
				}

				logger.info(sb.toString());
			}
		}

		// Appends value and pads it to maxLength with at least one space. For "cache=42" (8
		// characters) and a width of 13 it adds 5 spaces; a value longer than the width still gets
		// one.
		private void appendString(StringBuilder buffer, String value,
				int maxLength) {
			int len = maxLength - value.length();
			if (len < 1) {
				len = 1;
			}
			buffer.append(value);
			for (int i = 0; i < len; i++) {
				buffer.append(' ');
			}
		}

		// Returns an empty collection while cacheEnabled is false; otherwise one item holding the
		// current size of the identity cache.
		public Collection<CallCollectorItem> getCollectedItems() {
			Vector<CallCollectorItem> my = new Vector<CallCollectorItem>();
			if (cacheEnabled) {
				CallCollectorItem item = new CallCollectorItem(
						this.getCollectorName(), getUserToken().getUserName()
								+ "@" + getConnectionUrl());
				item.put("cache-size", objectCaching.size());
				my.add(item);
			}
			return my;
		}

		public void endCollection() {
		}

		// Name shown in the first column of the dumped line and as the name of the collected item.
		public String getCollectorName() {
			return "VSOFactory-cache";
		}
	};


}
