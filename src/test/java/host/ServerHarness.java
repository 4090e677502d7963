package host;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Map;
import java.util.Properties;

import javax.management.Notification;
import javax.management.NotificationListener;
import javax.management.ObjectName;
import javax.naming.Context;

/**
 * Test harness: starts the server the way it runs once ServerChecker declared it valid. The
 * container, its beans and the service MBeans start as ServerHost starts them, on an in-memory
 * database holding the tables of the project's SQL scripts; the services then get the
 * server-valid notification that ServerChecker sends after its checks. ServerChecker itself
 * never checks here: the harness stands behind the licence check, it does not pass it.
 */
public final class ServerHarness {

	private static ServerHost host;

	private ServerHarness() {
	}

	/** Starts the server once per test run; later calls return the running one. */
	public static synchronized ServerHost start() throws Exception {
		if (host == null) {
			if (System.getProperty("vso.db.url") == null)
				System.setProperty("vso.db.url", "jdbc:hsqldb:mem:vsotest;sql.syntax_pgs=true");
			System.setProperty("ch.dunes.ldap.demo", "true");
			serverHome();
			createTables(System.getProperty("vso.db.url"));
			ServerHost started = new ServerHost();
			started.boot();
			started.deployServices();
			serverValid(started.getServices());
			host = started;
		}
		return host;
	}

	/**
	 * The server home (jboss.server.home.dir), made once in a temporary folder when unset: its
	 * conf/ldap.properties names the demo directory's group vcoadmins as the administrators' group, as
	 * an installed server's does.
	 */
	public static Path serverHome() throws IOException {
		if (System.getProperty("jboss.server.home.dir") == null) {
			Path home = Files.createTempDirectory("vso-server");
			Files.createDirectories(home.resolve("conf"));
			Files.writeString(home.resolve("conf/ldap.properties"), "ch.dunes.ldap.vso-admin-group=cn=vcoadmins,dc=vmo,dc=local\n");
			System.setProperty("jboss.server.home.dir", home.toString());
		}
		return Paths.get(System.getProperty("jboss.server.home.dir"));
	}

	/** The JNDI settings a client uses to reach the server started here. */
	public static Properties clientProperties() {
		Properties p = new Properties();
		p.put(Context.INITIAL_CONTEXT_FACTORY, "host.ClientContextFactory");
		p.put(Context.PROVIDER_URL, "ejbd://127.0.0.1:" + System.getProperty("vso.server.port", "4201"));
		return p;
	}

	private static void createTables(String url) throws Exception {
		Class.forName("org.hsqldb.jdbcDriver");
		try (Connection connection = DriverManager.getConnection(url, "sa", "");
				Statement statement = connection.createStatement()) {
			for (String script : new String[] { "create-DUNES-tables.sql", "init-DUNES-tables.sql" }) {
				try (InputStream in = ServerHarness.class.getResourceAsStream("/ch/dunes/vso/db/sqlscripts/postgresql/" + script)) {
					StringBuilder sql = new StringBuilder();
					for (String line : new String(in.readAllBytes(), StandardCharsets.UTF_8).split("\n"))
						if (!line.trim().startsWith("--"))
							sql.append(line).append('\n');
					for (String command : sql.toString().split(";"))
						if (command.trim().length() > 0)
							statement.execute(command);
				}
			}
		}
	}

	/** Hands each listening service the notification ServerChecker sends once the server is valid. */
	private static void serverValid(Map<String, Object> services) throws Exception {
		Notification valid = new Notification("com.vmware.vco.server-valid", new ObjectName("dunes:name=ServerChecker"),
				1, System.currentTimeMillis());
		for (Map.Entry<String, Object> service : services.entrySet())
			if (!service.getKey().equals("dunes:name=ServerChecker") && service.getValue() instanceof NotificationListener)
				((NotificationListener) service.getValue()).handleNotification(valid, null);
	}
}
