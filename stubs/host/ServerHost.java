/*
 * Stand-in for the JBoss 4 host program, which is not rebuilt (JBoss 4 does not run on Java 17). It
 * boots the embedded OpenEJB container with META-INF/ejb-jar.xml and openejb-jar.xml, serves the
 * remote homes on localhost at the port of the system property vso.server.port (default 4201) and
 * its JMS broker at vso.jms.port (default that port + 1; remote clients: ClientContextFactory),
 * deploys and starts the service MBeans in the platform MBeanServer under the ObjectNames their
 * callers use (what jboss-service.xml held), then sends the "server started" notification of
 * jboss.system:type=Server, on which ServerChecker checks the server (licence included).
 */
package host;

import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

import javax.management.Attribute;
import javax.management.MBeanServer;
import javax.management.Notification;
import javax.management.NotificationBroadcasterSupport;
import javax.management.ObjectName;
import javax.naming.Context;
import javax.naming.InitialContext;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class ServerHost extends NotificationBroadcasterSupport implements ServerHostMBean {

	/** The host's own MBean, whose notifications ServerChecker listens to. */
	public static final String SERVER_NAME = "jboss.system:type=Server";

	/** The type of the notification sent once every service is started. */
	public static final String STARTED = "org.jboss.system.server.started";

	/**
	 * Each service: its ObjectName, its class, then its attributes as name and value pairs (values
	 * expand ${system.property}); ServerChecker comes first, the others listen to it; a service comes
	 * after those it calls when it starts (GlobalCacheService opens a factory, whose session ScriptingSDK makes).
	 */
	public static final String[][] SERVICES = {
		{ "dunes:name=ServerChecker", "ch.dunes.model.mbean.checker.ServerChecker" },
		{ "dunes:name=LogEventWriter", "ch.dunes.model.mbean.log.LogEventWriter" },
		{ "dunes:name=KeystoreWarden", "ch.dunes.crypto.mbean.warden.KeystoreWarden", "KeystorePassword", "dunesks" },
		{ "dunes:name=LicenseWarden", "ch.dunes.vso.license.mbean.warden.LicenseWarden" },
		{ "dunes:name=LdapConnection", "ch.dunes.ldap.mbean.LdapCenter", "LdapPropertiesPath", "${jboss.server.home.dir}/conf/ldap.properties" },
		{ "dunes:name=SharedFactoryCenter", "ch.dunes.model.mbean.connection.SharedFactoryCenter" },
		{ "dunes:name=NotificationCenter", "ch.dunes.notif.mbean.NotificationCenter" },
		{ "dunes:name=ScriptingSDK", "ch.dunes.vso.sdk.mbean.ScriptingSDK", "RootPath", "${jboss.server.home.dir}/plugins" },
		{ "dunes:name=PluginServerInstaller", "ch.dunes.vso.sdk.mbean.PluginServerInstaller" },
		{ "dunes:name=GlobalCacheService", "ch.dunes.cache.GlobalCacheService" },
		{ "dunes:name=Debugger", "ch.dunes.scripting.debugger.mbean.Debugger" },
		{ "dunes:name=ScriptLauncher", "ch.dunes.scripting.handler.mbean.ScriptLauncher" },
		{ "dunes:name=PolicyLogCenter", "ch.dunes.scripting.server.log.PolicyLogCenter" },
		{ "dunes:name=PolicyCenter", "ch.dunes.scripting.handler.mbean.PolicyCenter" },
		{ "dunes:name=WorkflowSignalScheduler", "ch.dunes.workflow.signal.mbean.WorkflowSignalScheduler" },
		{ "dunes:name=WorkflowEngine", "ch.dunes.workflow.engine.mbean.WorkflowEngine" },
		{ "dunes:name=TaskCenter", "ch.dunes.task.engine.mbean.TaskCenter" },
		{ "dunes:name=VSOWebControlCenter", "ch.dunes.model.mbean.webcontrol.VSOWebControlCenter" },
		{ "dunes:name=WebViewDeployer", "ch.dunes.model.mbean.webview.WebViewDeployer" },
	};

	/** The JMS destinations of the JBossMQ configuration: each topic, then each queue. */
	public static final String[] TOPICS = { "PolicyChangesTopic", "PolicyLogTopic", "SDKNotificationTopic", "PolicyEventBusTopic", "NotificationTopic" };
	public static final String[] QUEUES = { "WorkflowsQueue", "Policy" };

	/** Plain objects bound in JNDI beside the services: each name, then its class. */
	public static final String[][] BINDINGS = {
		{ "java:/vmware/LockingService", "ch.dunes.locking.LockingService" },
	};

	private final MBeanServer server = ManagementFactory.getPlatformMBeanServer();
	private final Map<String, Object> services = new LinkedHashMap<String, Object>();
	private long sequence;
	private Context container;

	public static void main(String[] args) throws Exception {
		// JBoss logged through its conf/log4j.xml; without a log4j.configuration, log INFO to the console
		if (System.getProperty("log4j.configuration") == null) {
			BasicConfigurator.configure();
			Logger.getRootLogger().setLevel(Level.INFO);
		}
		ServerHost host = new ServerHost();
		host.boot();
		host.deployServices();
		host.started();
		Thread.currentThread().join();
	}

	/**
	 * The container's settings: the remote homes listen on 127.0.0.1 at vso.server.port, the
	 * database is the one of vso.db.url (an in-memory HSQLDB when unset).
	 */
	public static Properties containerProperties() {
		Properties p = new Properties();
		p.put(Context.INITIAL_CONTEXT_FACTORY, "org.apache.openejb.core.LocalInitialContextFactory");
		p.put("openejb.embedded.remotable", "true");
		p.put("ejbd.bind", "127.0.0.1");
		p.put("ejbd.port", System.getProperty("vso.server.port", "4201"));
		p.put("ejbds.disabled", "true");
		p.put("admin.disabled", "true");
		// as JBoss, a call through a remote interface inside the server's JVM passes its objects by reference:
		// the server's own factories (a script's Server object) are handed plug-in objects that don't serialize
		p.put("openejb.localcopy", "false");
		p.put("VSODB", "new://Resource?type=DataSource");
		p.put("VSODB.JdbcDriver", System.getProperty("vso.db.driver", "org.hsqldb.jdbcDriver"));
		p.put("VSODB.JdbcUrl", System.getProperty("vso.db.url", "jdbc:hsqldb:mem:vso"));
		p.put("VSODB.UserName", System.getProperty("vso.db.user", "sa"));
		p.put("VSODB.Password", System.getProperty("vso.db.password", ""));
		p.put("VSODBUnmanaged", "new://Resource?type=DataSource");
		p.put("VSODBUnmanaged.JdbcDriver", p.get("VSODB.JdbcDriver"));
		p.put("VSODBUnmanaged.JdbcUrl", p.get("VSODB.JdbcUrl"));
		p.put("VSODBUnmanaged.UserName", p.get("VSODB.UserName"));
		p.put("VSODBUnmanaged.Password", p.get("VSODB.Password"));
		p.put("VSODBUnmanaged.JtaManaged", "false");
		p.put("CmpContainer", "new://Container?type=CMP_ENTITY");
		p.put("CmpContainer.CmpEngineFactory", "host.CmpQueries");
		// a call to a session bean busy with another call waits 2 s, not OpenEJB's 30 s (JBoss 4 refused
		// it at once): the server's shared factory is called by several service threads
		p.put("StatefulContainer", "new://Container?type=STATEFUL");
		p.put("StatefulContainer.AccessTimeout", "2 seconds");
		// as JBoss 4, a call locks the bean for its own length, not for the whole transaction it joins (CallLocks)
		p.put("StatefulContainer.LockFactory", "host.CallLocks");
		// JMS: an embedded ActiveMQ broker, in memory, in place of JBossMQ; remote clients reach it
		// on 127.0.0.1 at vso.jms.port (default: the server port + 1)
		p.put("JmsResourceAdapter", "new://Resource?type=ActiveMQResourceAdapter");
		p.put("JmsResourceAdapter.BrokerXmlConfig", "broker:(vm://localhost," + jmsUrl() + ")?useJmx=false&persistent=false");
		p.put("JmsResourceAdapter.ServerUrl", "vm://localhost");
		for (String topic : TOPICS) {
			p.put(topic, "new://Resource?type=javax.jms.Topic");
			p.put(topic + ".destination", topic);
		}
		for (String queue : QUEUES) {
			p.put(queue, "new://Resource?type=javax.jms.Queue");
			p.put(queue + ".destination", queue);
		}
		return p;
	}

	/** The broker's address for remote clients (JBossMQ's UIL2ConnectionFactory; see ClientContextFactory). */
	public static String jmsUrl() {
		int port = Integer.parseInt(System.getProperty("vso.server.port", "4201")) + 1;
		return "tcp://127.0.0.1:" + System.getProperty("vso.jms.port", String.valueOf(port));
	}

	/** Boots the container; the code's own new InitialContext() then reaches its names. */
	public void boot() throws Exception {
		Properties p = containerProperties();
		// the folders JBoss named: conf/vmo.properties is read under the server home
		if (System.getProperty("jboss.server.home.dir") == null)
			System.setProperty("jboss.server.home.dir", System.getProperty("user.dir"));
		// JBoss's own home holds server/<name>: the library and packages folders lie beside it
		if (System.getProperty("jboss.home.dir") == null)
			System.setProperty("jboss.home.dir", Paths.get(System.getProperty("jboss.server.home.dir")).toAbsolutePath().resolve("../..").normalize().toString());
		if (System.getProperty("jboss.server.temp.dir") == null)
			System.setProperty("jboss.server.temp.dir", System.getProperty("java.io.tmpdir"));
		// where the server's own shared factories (SharedVSOFactoryClient) connect: this server
		System.setProperty("jboss.bind.address", "127.0.0.1");
		System.setProperty("ch.dunes.net.jboss-server.port", System.getProperty("vso.server.port", "4201"));
		// the datasource descriptor JBoss deployed, which the scripts' LockingSystem reads its database from
		Path ds = Paths.get(System.getProperty("jboss.server.home.dir"), "deploy/vmo-server/vmo-ds.xml");
		if (!Files.exists(ds)) {
			Files.createDirectories(ds.getParent());
			Files.writeString(ds, "<datasources><local-tx-datasource><jndi-name>DunesDS</jndi-name><connection-url>"
					+ p.get("VSODB.JdbcUrl") + "</connection-url><driver-class>" + p.get("VSODB.JdbcDriver") + "</driver-class><user-name>"
					+ p.get("VSODB.UserName") + "</user-name><password>" + p.get("VSODB.Password") + "</password></local-tx-datasource></datasources>\n");
		}
		System.setProperty(Context.INITIAL_CONTEXT_FACTORY, p.getProperty(Context.INITIAL_CONTEXT_FACTORY));
		// JBossMQ carried any serializable object in an ObjectMessage; ActiveMQ does so once told
		if (System.getProperty("org.apache.activemq.SERIALIZABLE_PACKAGES") == null)
			System.setProperty("org.apache.activemq.SERIALIZABLE_PACKAGES", "*");
		// java:/ names a bean's own context lacks are looked up in the naming root (host.java.javaURLContextFactory)
		System.setProperty(Context.URL_PKG_PREFIXES, "org.apache.openejb.core.ivm.naming:host");
		container = new InitialContext(p);
		CmpQueries.bindHomes(rootContext(), "vso-local/");
		// the names under which JBoss bound its datasource and JMS resources (java:/ prefix dropped)
		bind("DunesDS", "VSODBUnmanaged"); // the services' own connections, which commit themselves
		bind("DefaultDS", "VSODB");
		// JBossMQ's java:/ConnectionFactory: a plain in-VM factory, no pool, no transaction (a session's
		// connection, taken in one transaction and closed in another, never went back to the adapter's pool)
		bind("ConnectionFactory", Class.forName("org.apache.activemq.ActiveMQConnectionFactory").getConstructor(String.class).newInstance("vm://localhost?create=false"));
		for (String topic : TOPICS)
			bind("topic/" + topic, topic);
		for (String queue : QUEUES)
			bind("queue/" + queue, queue);
		server.registerMBean(this, new ObjectName(SERVER_NAME));
	}

	/** Binds a resource under its plain name and under java:/name, as JBoss bound it. */
	private void bind(String name, String resource) throws Exception {
		bind(name, container.lookup("openejb:Resource/" + resource));
	}

	/** Binds an object under its plain name and under java:/name. */
	private void bind(String name, Object value) throws Exception {
		container.bind(name, value);
		rootContext().bind(name, value);
	}

	/** The container's naming root, where java:/ names resolve. */
	public static Context rootContext() throws Exception {
		Object system = Class.forName("org.apache.openejb.loader.SystemInstance").getMethod("get").invoke(null);
		Object containers = system.getClass().getMethod("getComponent", Class.class)
				.invoke(system, Class.forName("org.apache.openejb.spi.ContainerSystem"));
		return (Context) containers.getClass().getMethod("getJNDIContext").invoke(containers);
	}

	/** Binds the plain objects, then registers, creates and starts each service, as the JBoss service deployer did. */
	public void deployServices() {
		for (String[] binding : BINDINGS) {
			try {
				container.rebind(binding[0], Class.forName(binding[1]).getDeclaredConstructor().newInstance());
			}
			catch (Throwable ex) {
				System.err.println("Unable to bind " + binding[0] + ": " + ex);
			}
		}
		for (String[] service : SERVICES) {
			try {
				ObjectName name = new ObjectName(service[0]);
				Object mbean = Class.forName(service[1]).getDeclaredConstructor().newInstance();
				server.registerMBean(mbean, name);
				services.put(service[0], mbean);
				for (int i = 2; i + 1 < service.length; i += 2)
					server.setAttribute(name, new Attribute(service[i], service[i + 1]));
				lifecycle(name, "create");
			}
			catch (Throwable ex) {
				System.err.println("Unable to deploy " + service[0] + ": " + ex);
			}
		}
		for (String[] service : SERVICES) {
			try {
				ObjectName name = new ObjectName(service[0]);
				if (server.isRegistered(name))
					lifecycle(name, "start");
			}
			catch (Throwable ex) {
				System.err.println("Unable to start " + service[0] + ": " + ex);
				ex.printStackTrace();
			}
		}
	}

	/** Moves a service through a step of its life, as the JBoss service controller did. */
	private void lifecycle(ObjectName name, String step) throws Exception {
		server.invoke(name, "jbossInternalLifecycle", new Object[] { step }, new String[] { String.class.getName() });
	}

	/** Tells the listeners of jboss.system:type=Server that the server has started. */
	public void started() {
		sendNotification(new Notification(STARTED, this, ++sequence, System.currentTimeMillis()));
	}

	/** The deployed services, by ObjectName. */
	public Map<String, Object> getServices() {
		return services;
	}
}
