/*
 * Starts the configuration web application once for all tests, in Jetty configured from a
 * temporary copy of the install tree with the build's plug-ins added. The tests talk to it over
 * HTTP through one client per test, which keeps that test's session cookies. Most tests log in
 * through the form login, post a settings form, and check both the returned page and the file the
 * save wrote under the install copy. The server and the install copy are shared by every test in
 * the class, so tests that change shared files such as the datasource or ldap.properties put back
 * what they found. A few tests call server classes directly: the settings store, the service class
 * and the plug-in loader.
 */
package ch.dunes.vso.configuration.web;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.CookieManager;
import java.net.ServerSocket;
import java.net.URI;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import ch.dunes.model.sdk.FinderResult;
import ch.dunes.model.type.ConvertorContext;
import ch.dunes.scripting.jsmodel.Definitions;
import ch.dunes.util.UserToken;
import ch.dunes.vso.configuration.web.commons.ConfigurationUtils;
import ch.dunes.vso.configuration.web.commons.VSOConfiguration;
import ch.dunes.vso.configuration.web.commons.services.ServiceManagerException;
import ch.dunes.vso.configuration.web.commons.services.Service_linux;
import ch.dunes.vso.sdk.ModulesFactory;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.mortbay.jetty.Server;
import org.mortbay.xml.XmlConfiguration;

/**
 * The configuration application as its start runs it: Jetty 6 configured by the install's
 * etc/jetty.xml, on a copy of src/main/install, with the JAAS login of etc/login.conf (user
 * vmware/vmware), with the plug-ins of src/main/plugins installed. Over HTTP: the login, then settings
 * pages saved to the server's files and read back. The database page connects to the PostgreSQL of
 * PostgreSQLInstallerTest (localhost, vso/vso/vso).
 */
class ConfigurationAppTest {

	/**
	 * Temporary install root; every file the tests read back is resolved against it.
	 */
	private static Path install;
	/**
	 * Started once in start() and stopped in stop(); all tests share it.
	 */
	private static Server server;
	/**
	 * Root URL of the application on the port chosen in start(), ending in a slash so that action
	 * names can be appended.
	 */
	private static String base;
	/** each test's own browser: its own session cookies */
	private final HttpClient http = HttpClient.newBuilder().cookieHandler(new CookieManager())
			.followRedirects(HttpClient.Redirect.NORMAL).build();

	@BeforeAll
	static void start() throws Exception {
		// A fresh directory on each run, so the checked files start as the source tree has them.
		install = Files.createTempDirectory("vmo-install");
		Path source = Paths.get("src/main/install");
		// Copies regular files only and creates each file's parent on demand, so empty source
		// directories are not reproduced.
		try (Stream<Path> files = Files.walk(source)) {
			for (Path f : (Iterable<Path>) files::iterator)
				if (Files.isRegularFile(f)) {
					Path target = install.resolve(source.relativize(f).toString());
					Files.createDirectories(target.getParent());
					Files.copy(f, target);
				}
		}
		// the plug-ins of the build, installed as the server holds them
		Path plugins = Paths.get("src/main/plugins");
		try (Stream<Path> files = Files.walk(plugins)) {
			for (Path f : (Iterable<Path>) files::iterator)
				if (Files.isRegularFile(f)) {
					// Each plug-in file keeps its path below src/main/plugins:
					// database.dar/VSO-INF/vso.xml becomes
					// app-server/server/vmo/plugins/database.dar/VSO-INF/vso.xml.
					Path target = install.resolve("app-server/server/vmo/plugins").resolve(plugins.relativize(f).toString());
					Files.createDirectories(target.getParent());
					Files.copy(f, target);
				}
		}
		// PostgreSQL is offered by the database page only when this setting allows it
		Files.write(install.resolve("app-server/server/vmo/conf/vmo.properties"),
				"ch.dunes.config.enable-unsupported-db-providers=true\n".getBytes(StandardCharsets.UTF_8));
		int port;
		// Port 0 makes the socket bind to a free port; the socket is closed at once and only the
		// number is kept for Jetty.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		System.setProperty("ch.dunes.install-path", install.toString());
		// The standard JAAS property that names the login configuration file; it points at the
		// copy's login.conf, not at the source tree.
		System.setProperty("java.security.auth.login.config", install + "/configuration/jetty/etc/login.conf");
		System.setProperty("jetty.port", String.valueOf(port));
		// the JSP compiler compiles the pages against java.class.path, which a test launcher holds for itself
		String classPath = System.getProperty("surefire.test.class.path");
		// Without the surefire property, the class path is rebuilt from java.class.path plus every
		// URL of the test class loader, but only when that loader is a URLClassLoader.
		if (classPath == null && ConfigurationAppTest.class.getClassLoader() instanceof URLClassLoader) {
			StringBuilder urls = new StringBuilder(System.getProperty("java.class.path"));
			for (URL url : ((URLClassLoader) ConfigurationAppTest.class.getClassLoader()).getURLs())
				urls.append(File.pathSeparator).append(new File(url.toURI()));
			classPath = urls.toString();
		}
		// java.class.path is replaced only when one of the two sources produced a value.
		if (classPath != null)
			System.setProperty("java.class.path", classPath);
		// XmlConfiguration builds the server from the copied jetty.xml; the cast requires that the
		// object it configures is a Server.
		server = (Server) new XmlConfiguration(new File(install.toFile(), "configuration/jetty/etc/jetty.xml").toURI().toURL()).configure();
		server.start();
		base = "http://localhost:" + port + "/vmo-config/";
	}

	@AfterAll
	static void stop() throws Exception {
		// server is still null when start() failed before assigning it, and this guard keeps
		// stop() from throwing on top of that failure.
		if (server != null)
			server.stop();
	}

	/**
	 * Returns only the body and never checks the status, so a failure shows up as a page that does
	 * not match the assertions. Because the client follows redirects, an unauthenticated request
	 * ends on the login form.
	 */
	private String get(String path) throws Exception {
		return http.send(HttpRequest.newBuilder(URI.create(base + path)).build(), HttpResponse.BodyHandlers.ofString()).body();
	}

	/**
	 * The form string is sent as given, so callers must URL-encode values that need it, as
	 * saveLdap does.
	 */
	private String post(String path, String form) throws Exception {
		return http.send(HttpRequest.newBuilder(URI.create(base + path)).header("Content-Type", "application/x-www-form-urlencoded")
				.POST(HttpRequest.BodyPublishers.ofString(form)).build(), HttpResponse.BodyHandlers.ofString()).body();
	}

	/** posts a multipart form whose parts are separated by the boundary "b" */
	private String postMultipart(String path, byte[] body) throws Exception {
		// Callers start each part with "--b" and end the body with "--b--", matching this
		// boundary.
		return http.send(HttpRequest.newBuilder(URI.create(base + path)).header("Content-Type", "multipart/form-data; boundary=b")
				.POST(HttpRequest.BodyPublishers.ofByteArray(body)).build(), HttpResponse.BodyHandlers.ofString()).body();
	}

	@Test
	void loginThenTheLogLevelIsSavedToTheServersLog4jXmlAndReadBack() throws Exception {
		String page = get("log.action");
		// Before login, a protected action answers with the login form, recognised by its
		// j_security_check target.
		assertTrue(page.contains("j_security_check"), page);

		page = post("j_security_check", "j_username=vmware&j_password=wrong");
		assertTrue(page.contains("Invalid user name or password.") && !page.contains("Log level"), page);

		// After the login the client follows the redirect back to log.action, whose page has INFO
		// selected at this point.
		page = post("j_security_check", "j_username=vmware&j_password=vmware");
		assertTrue(page.contains("<option value=\"INFO\" selected=\"selected\">"), page);

		page = post("logSave.action", "logLevel=DEBUG");
		assertTrue(page.contains("<option value=\"DEBUG\" selected=\"selected\">"), page);
		assertFalse(page.contains("<option value=\"INFO\" selected=\"selected\">"), page);
		String xml = new String(Files.readAllBytes(install.resolve("app-server/server/vmo/conf/log4j.xml")), StandardCharsets.UTF_8);
		// (?s) lets .* cross line breaks, and \s* allows any whitespace between the category tag
		// and its priority element.
		assertTrue(xml.matches("(?s).*<category name=\"ch.dunes\">\\s*<priority value=\"DEBUG\"/>.*"), xml);
	}

	@Test
	void theNetworkAddressAndPortsAreSavedToTheServersSettingsAndReadBack() throws Exception {
		// Each test logs in itself, because each test has its own client and therefore its own
		// session.
		post("j_security_check", "j_username=vmware&j_password=vmware");
		// -1 means no address was chosen, and the save is refused with an error.
		String page = post("networkSave.action", "selectedIp=-1");
		assertTrue(page.contains("<p class=\"error\">Select the IP address of the server.</p>"), page);

		page = post("networkSave.action", "selectedIp=127.0.0.1");
		assertTrue(page.contains("<option value=\"127.0.0.1\" selected=\"selected\">"), page);
		// Six ports are posted; jndi and http are read back from the page, jndi also from
		// vmo.properties.
		page = post("networkConfigurationSave.action", "jndi=8330&rmi=8240&uil=8250&ssl=8244&http=8380&https=8281");
		assertTrue(page.contains("<p class=\"notice\">The network settings are saved.</p>"), page);
		assertTrue(page.contains("name=\"jndi\" value=\"8330\"") && page.contains("name=\"http\" value=\"8380\""), page);

		Properties vmo = new Properties();
		vmo.load(Files.newInputStream(install.resolve("app-server/server/vmo/conf/vmo.properties")));
		assertEquals("8330", vmo.getProperty("ch.dunes.net.jboss-server.port"));
		Properties boot = new Properties();
		boot.load(Files.newInputStream(install.resolve("app-server/bin/boot.properties")));
		// The bind address is not stored in vmo.properties but in boot.properties.
		assertEquals("127.0.0.1", boot.getProperty("jboss.bind.address"));
	}

	/** A settings file that cannot be read is not written over by a save: its settings stay. */
	@Test
	void aSettingsFileThatCannotBeReadIsNotWrittenOverBySaving() throws Exception {
		Path file = install.resolve("app-server/server/vmo/conf/vmo.properties");
		// Kept so that finally can restore the file byte for byte.
		byte[] before = Files.readAllBytes(file);
		// a Windows path with single backslashes, which the reading takes for a broken Unicode escape
		byte[] unreadable = ("ch.dunes.vso.library.path=C:\\users\\vco\\Library\n" + new String(before, StandardCharsets.UTF_8))
				.getBytes(StandardCharsets.UTF_8);
		// The broken line comes before the original content, so everything after it is unchanged.
		Files.write(file, unreadable);
		try {
			// as the network page saves its ports
			VSOConfiguration configuration = new VSOConfiguration();
			configuration.setDunesProperty(ConfigurationUtils.HTTPPort, "8380");
			// The store must throw IOException, and the file must still hold exactly the bytes
			// written above.
			assertThrows(IOException.class, configuration::storeDunesProperty);
			assertArrayEquals(unreadable, Files.readAllBytes(file));
		} finally {
			Files.write(file, before);
		}
	}

	/** A service script that exits with an error code makes its page report the failure. */
	@Test
	void aServiceScriptThatFailsIsReportedAsAFailure() throws Exception {
		Path installScript = install.resolve("app-server/bin/vcod");
		Path restartScript = install.resolve("configuration/jetty/jettyd");
		for (Path script : new Path[] {installScript, restartScript}) {
			// Each script is written, or created if absent, as a shell script that exits with 1,
			// then made executable.
			Files.write(script, "#!/bin/sh\nexit 1\n".getBytes(StandardCharsets.UTF_8));
			script.toFile().setExecutable(true);
		}
		try {
			post("j_security_check", "j_username=vmware&j_password=vmware");
			String page = post("serverInstallService.action", "");
			assertTrue(page.contains("<p class=\"error\">The service could not be installed: Unable to install service.</p>"), page);
			page = post("webServerRestart.action", "");
			assertTrue(page.contains("<p class=\"error\">The configuration server could not be restarted.</p>"), page);
		} finally {
			// Deleted, not restored: after this test neither script exists in the install copy.
			Files.delete(installScript);
			Files.delete(restartScript);
		}
	}

	/** The start script of the service exits with an error code: the start fails with that code. */
	@Test
	void aFailingStartScriptFailsTheStart() {
		// runCommand is overridden to return 3 without running anything, so startService sees a
		// failing script without touching a real service.
		Service_linux service = new Service_linux() {
			@Override
			public int runCommand(String command) {
				return 3;
			}
		};
		ServiceManagerException e = assertThrows(ServiceManagerException.class, service::startService);
		// The exit code 3 is carried into the exception message.
		assertEquals("Unable to start service (command exited with code 3)", e.getMessage());
	}

	@Test
	void theDatabaseSettingsAreSavedToTheServersDatasourceAndReadBack() throws Exception {
		post("j_security_check", "j_username=vmware&j_password=vmware");
		String page = get("database.action");
		// A fresh copy has no database set, and PostgreSQL is listed only because start() wrote
		// the setting that allows it.
		assertTrue(page.contains("No database is set.") && page.contains("<option value=\"PostgreSQL\""), page);

		// Choosing the database first renders the page with that database's fields, which the save
		// below posts.
		page = post("databaseChange.action", "currentDB=PostgreSQL");
		assertTrue(page.contains("<option value=\"PostgreSQL\" selected=\"selected\">"), page);
		page = post("databaseSave.action", "host=localhost&port=5432&instanceName=vso&username=vso&password=vso");
		assertTrue(page.contains("name=\"host\" value=\"localhost\"") && page.contains("name=\"instanceName\" value=\"vso\""), page);
		// the action connected to the database: it is ready, or its schema is to be installed or updated
		assertTrue(page.contains("<p class=\"notice\">") || page.contains("<p class=\"warning\">"), page);

		String xml = new String(Files.readAllBytes(install.resolve("app-server/server/vmo/deploy/vmo-server/vmo-ds.xml")), StandardCharsets.UTF_8);
		assertTrue(xml.contains("<connection-url>jdbc:postgresql://localhost:5432/vso</connection-url>")
				&& xml.contains("<user-name>vso</user-name>") && !xml.contains(">vso</password>"), xml);
	}

	/** The server certificate page creates the server's certificate in the database set on the database page. */
	@Test
	void theServerCertificateIsCreatedWithItsCountry() throws Exception {
		post("j_security_check", "j_username=vmware&j_password=vmware");
		post("databaseChange.action", "currentDB=PostgreSQL");
		// The vso.test.pg.database system property can override the database name, which defaults
		// to vso.
		post("databaseSave.action", "host=localhost&port=5432&instanceName=" + System.getProperty("vso.test.pg.database", "vso") + "&username=vso&password=vso");
		String page = post("keyStoreCreate.action", "commonName=vso.test&organization=Dunes&organizationalUnit=Web&selectedCountry=CH");
		// The distinguished name is built from the form fields in the order CN, O, OU, C.
		assertTrue(page.contains("CN=vso.test,O=Dunes,OU=Web,C=CH"), page);
	}

	/** For SQL Server the database page offers its database, instance, domain and NTLMv2, which make the URL. */
	@Test
	void theSqlServerDatabaseInstanceDomainAndNtlmGoIntoTheConnectionUrl() throws Exception {
		Path datasource = install.resolve("app-server/server/vmo/deploy/vmo-server/vmo-ds.xml");
		// null when no datasource file exists yet; finally then deletes the file this test
		// creates.
		byte[] before = Files.exists(datasource) ? Files.readAllBytes(datasource) : null;
		post("j_security_check", "j_username=vmware&j_password=vmware");
		try {
			String page = post("databaseChange.action", "currentDB=SQLServer");
			// The hidden __checkbox_ field that goes with the useNTLMv2 box shows the box is
			// rendered.
			assertTrue(page.contains("name=\"DBName\"") && page.contains("name=\"domainName\"") && page.contains("name=\"__checkbox_useNTLMv2\""), page);
			// nothing answers on the port: saved, but not valid
			String form = "host=localhost&port=1433&DBName=vmo&domainName=CORP&useNTLMv2=true&__checkbox_useNTLMv2=true&username=sa&password=vso";
			// With instanceName empty, the URL has no instance parameter: host, port and database,
			// then domain and useNTLMv2.
			page = post("databaseSave.action", form + "&instanceName=");
			assertTrue(page.contains("The database settings are saved, but they are not valid.")
					&& page.contains("Connection URL: jdbc:jtds:sqlserver://localhost:1433/vmo;domain=CORP;useNTLMv2=true</p>"), page);
			// With inst1, instance=inst1 goes between domain and useNTLMv2; the page also shows
			// DBName and the checked box again.
			page = post("databaseSave.action", form + "&instanceName=inst1");
			assertTrue(page.contains("Connection URL: jdbc:jtds:sqlserver://localhost:1433/vmo;domain=CORP;instance=inst1;useNTLMv2=true</p>")
					&& page.contains("name=\"DBName\" value=\"vmo\"") && page.contains("name=\"useNTLMv2\" value=\"true\" checked=\"checked\""), page);
		} finally {
			// the other tests find the database as they left it
			if (before == null)
				Files.deleteIfExists(datasource);
			else
				Files.write(datasource, before);
		}
	}

	@Test
	void theLdapSettingsAreSavedToTheServersLdapPropertiesAndReadBack() throws Exception {
		post("j_security_check", "j_username=vmware&j_password=vmware");
		// A primary host that ends in a dot is refused, and no ldap.properties is written.
		String page = post("ldapSave.action", "ldapSoftware=OpenLdap&primaryLdapHost=ldap.&secondaryLdapHost=&ldapPort=389");
		assertTrue(page.contains("A host name may not end with a dot."), page);
		assertFalse(Files.exists(install.resolve("app-server/server/vmo/conf/ldap.properties")));

		// Port 1, where nothing listens: the settings are stored but fail validation.
		page = post("ldapSave.action", "primaryLdapHost=localhost&secondaryLdapHost=&ldapPort=1&ldapRoot=dc=example,dc=org"
				+ "&ldapUsername=cn=admin&ldapPassword=secret&ldapUserLookupBase=ou=users&ldapGroupLookupBase=ou=groups"
				+ "&VSOAdmin=cn=vcoadmins&ldapTimeout=20");
		// nothing answers on the port: saved, but not valid
		assertTrue(page.contains("The LDAP settings are saved, but they are not valid."), page);
		page = get("ldap.action");
		assertTrue(page.contains("name=\"ldapUserLookupBase\" value=\"ou=users\"") && page.contains("name=\"VSOAdmin\" value=\"cn=vcoadmins\""), page);
		Properties ldap = new Properties();
		ldap.load(Files.newInputStream(install.resolve("app-server/server/vmo/conf/ldap.properties")));
		assertEquals("ldap://localhost:1/dc=example,dc=org", ldap.getProperty("ch.dunes.ldap.url"));
		assertEquals("ou=groups", ldap.getProperty("ch.dunes.ldap.group-search"));
		// The stored password must not contain the value posted in the form.
		assertFalse(ldap.getProperty("ch.dunes.ldap.password").contains("secret"));
	}

	/**
	 * The directory dc=vmo,dc=local (bind cn=admin/secret), listening: ou=people holds alice (password
	 * alicepw), ou=groups the groups vcoadmins and vcousers of the given class, alice a member of both.
	 */
	private static InMemoryDirectoryServer directory(String groupClass, String memberAttribute) throws Exception {
		// An in-memory directory from the UnboundID SDK; entries are added parent first, since
		// each entry needs its parent to exist.
		InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=vmo,dc=local");
		config.addAdditionalBindCredentials("cn=admin", "secret");
		InMemoryDirectoryServer directory = new InMemoryDirectoryServer(config);
		directory.add("dn: dc=vmo,dc=local", "objectClass: domain", "dc: vmo");
		directory.add("dn: ou=people,dc=vmo,dc=local", "objectClass: organizationalUnit", "ou: people");
		directory.add("dn: ou=groups,dc=vmo,dc=local", "objectClass: organizationalUnit", "ou: groups");
		directory.add("dn: uid=alice,ou=people,dc=vmo,dc=local", "objectClass: inetOrgPerson", "uid: alice", "cn: Alice", "sn: A", "userPassword: alicepw");
		// Both groups list the same user under memberAttribute; the tests pass groupOfNames with
		// member, or groupOfUniqueNames with uniqueMember.
		for (String group : new String[] { "vcoadmins", "vcousers" })
			directory.add("dn: cn=" + group + ",ou=groups,dc=vmo,dc=local", "objectClass: " + groupClass, "cn: " + group,
					memberAttribute + ": uid=alice,ou=people,dc=vmo,dc=local");
		// saveLdap posts whatever port getListenPort reports once listening has started.
		directory.startListening();
		return directory;
	}

	interface DirectoryUse {
		void run(InMemoryDirectoryServer directory, Path ldapProperties) throws Exception;
	}

	/** Runs the use with the directory of {@link #directory}; the LDAP settings test expects no ldap.properties before its own save: leave it as found. */
	private static void withDirectory(String groupClass, String memberAttribute, DirectoryUse use) throws Exception {
		InMemoryDirectoryServer directory = directory(groupClass, memberAttribute);
		Path file = install.resolve("app-server/server/vmo/conf/ldap.properties");
		// null when no ldap.properties exists yet; finally then deletes the file the use created.
		byte[] before = Files.exists(file) ? Files.readAllBytes(file) : null;
		try {
			use.run(directory, file);
		} finally {
			// shutDown(true) also closes the connections that are still open, before the file is
			// put back.
			directory.shutDown(true);
			if (before == null)
				Files.deleteIfExists(file);
			else
				Files.write(file, before);
		}
	}

	/** Saves the LDAP page for the given directory with the LDAP client posted as given. */
	private String saveLdap(String software, InMemoryDirectoryServer directory) throws Exception {
		// The software value is URL-encoded because an option value read from the page can hold
		// spaces.
		return post("ldapSave.action", "ldapSoftware=" + URLEncoder.encode(software, StandardCharsets.UTF_8)
				+ "&primaryLdapHost=localhost&secondaryLdapHost=&ldapPort=" + directory.getListenPort()
				+ "&ldapRoot=dc=vmo,dc=local&ldapUsername=cn=admin&ldapPassword=secret&ldapUserLookupBase=ou=people,dc=vmo,dc=local"
				+ "&ldapGroupLookupBase=ou=groups,dc=vmo,dc=local&VSOAdmin=cn=vcoadmins,ou=groups,dc=vmo,dc=local&ldapTimeout=5000");
	}

	/** Each Search link of the LDAP page browses a directory for what its field takes; the entry chosen fills the field. */
	@Test
	void theLdapPagesSearchLinksFindTheLookupBasesAndGroupsOfTheDirectory() throws Exception {
		withDirectory("groupOfNames", "member", (directory, file) -> {
			post("j_security_check", "j_username=vmware&j_password=vmware");
			String page = saveLdap("eDirectory", directory);
			assertTrue(page.contains("The LDAP settings are saved."), page);
			// link, field, query, the entry found and chosen, another found
			for (String[] search : new String[][] { { "ldapUserLookupBase", "ldapUserLookupBase", "peo", "ou=people,dc=vmo,dc=local" },
					{ "ldapGroupLookupBase", "ldapGroupLookupBase", "peo", "ou=people,dc=vmo,dc=local" },
					{ "vSOAdmin", "VSOAdmin", "vco", "cn=vcousers,ou=groups,dc=vmo,dc=local", "cn=vcoadmins,ou=groups,dc=vmo,dc=local" } }) {
				// Finds the Search link for the row's parameter; the &amp; entities in the href
				// are turned back into & before it is requested.
				Matcher link = Pattern.compile("href=\"(ldapBrowser[^\"]*paramNameToSet=" + search[0] + "[^\"]*)\"").matcher(get("ldap.action"));
				assertTrue(link.find(), search[0]);
				page = get(link.group(1).replace("&amp;", "&"));
				// The browser page carries a numeric objectType field, which is posted back
				// unchanged with each query.
				Matcher type = Pattern.compile("name=\"objectType\" value=\"(\\d+)\"").matcher(page);
				assertTrue(type.find(), page);
				String form = "paramNameToSet=" + search[0] + "&objectType=" + type.group(1) + "&query=";
				page = post("ldapBrowser.action", form + search[2]);
				// Only rows with a fifth entry check for a second match: for the administrator
				// row, the query vco must list both groups.
				assertTrue(search.length == 4 || page.contains(">" + search[4] + "</a>"), page);
				Matcher choice = Pattern.compile("href=\"([^\"]*)\">" + search[3] + "</a>").matcher(page);
				assertTrue(choice.find(), page);
				// A query that matches nothing, here zzz, gives the "Nothing matches" message.
				assertTrue(post("ldapBrowser.action", form + "zzz").contains("Nothing matches zzz."));
				// Following the chosen entry's link returns to the LDAP page with that field
				// filled in.
				page = get(choice.group(1).replace("&amp;", "&"));
				assertTrue(page.contains("name=\"" + search[1] + "\" value=\"" + search[3] + "\""), page);
			}
		});
	}

	/**
	 * The LDAP client chosen on the page is saved under the name the LDAP code knows: the test login of
	 * a member of the administrator group succeeds as a member at the notice level, a wrong password fails
	 * at the error level, and the page shows the client chosen.
	 */
	@Test
	void theLdapClientChosenOnThePageIsSavedUnderTheNameTheLdapCodeKnowsAndShownChosen() throws Exception {
		withDirectory("groupOfUniqueNames", "uniqueMember", (directory, file) -> {
			post("j_security_check", "j_username=vmware&j_password=vmware");
			String page = get("ldap.action");
			// The option value is taken from the page, so the test posts whatever internal name
			// the page uses for that label.
			Matcher option = Pattern.compile("<option value=\"([^\"]*)\"[^>]*>Sun Java System Directory Server</option>").matcher(page);
			assertTrue(option.find(), page);
			page = saveLdap(option.group(1), directory);
			assertTrue(page.contains("The LDAP settings are saved."), page);
			Properties ldap = new Properties();
			ldap.load(Files.newInputStream(file));
			// The file stores the internal name from the option value, not the label shown.
			assertEquals("Sun One Directory", ldap.getProperty("ch.dunes.ldap.ldap-software"));
			page = post("ldapTestLogin.action", "testUsername=alice&testPassword=alicepw");
			// Success and group membership come in one notice, joined by a newline.
			assertTrue(page.contains("<p class=\"notice\">User logged in successfully : alice\nThe user is a member of the administrator group</p>"), page);
			page = post("ldapTestLogin.action", "testUsername=alice&testPassword=wrong");
			// Any error paragraph that contains "Cannot login" passes, whatever text surrounds it.
			assertTrue(page.matches("(?s).*<p class=\"error\">[^<]*Cannot login user[^<]*</p>.*"), page);
			page = get("ldap.action");
			assertTrue(page.contains("<option value=\"Sun One Directory\" selected=\"selected\">Sun Java System Directory Server</option>"), page);
		});
	}

	@Test
	void theLicencePageShowsNoLicenceAndTheLicenceServerRefusing() throws Exception {
		post("j_security_check", "j_username=vmware&j_password=vmware");
		String page = get("licenseServer.action");
		// With no licence saved, mode 1 is checked and a validation paragraph shows a non-empty
		// message in brackets.
		assertTrue(page.contains("name=\"licenseMode\" value=\"1\" checked=\"checked\""), page);
		assertTrue(page.matches("(?s).*<p class=\"validation\">\\[.+\\]</p>.*"), page);

		// Port 1, where nothing listens: the licence is refused, but the settings and license.xml
		// are still written.
		page = post("licenseServerVcSave.action", "host=localhost&port=1&path=/sdk&username=u&password=p");
		assertTrue(page.contains("The licence settings are saved, but the licence is not valid.")
				&& page.contains("The licence server refused the licence"), page);
		assertTrue(Files.exists(install.resolve("app-server/server/vmo/conf/license.xml")));
	}

	/** A licence mode that is not a number fails its conversion: the licence page comes back, not a missing result. */
	@Test
	void aLicenceModeThatIsNoNumberGivesTheLicencePageBack() throws Exception {
		post("j_security_check", "j_username=vmware&j_password=vmware");
		// abc cannot be converted to a number, and the licence page heading must still come back.
		String page = post("licenseServerVcSave.action", "licenseMode=abc&host=localhost&port=1&path=/sdk&username=u&password=p");
		assertTrue(page.contains("<h1>Server License</h1>"), page);
	}

	@Test
	void thePluginsPageListsTheInstalledPluginsAndSavesTheirState() throws Exception {
		post("j_security_check", "j_username=vmware&j_password=vmware");
		String page = get("plugin.action");
		// For each of the three plug-ins, the expected cell text is the display-name of the module
		// element in its vso.xml.
		for (String dar : new String[] { "database.dar", "mail.dar", "ssh.dar" }) {
			String xml = new String(Files.readAllBytes(Paths.get("src/main/plugins", dar, "VSO-INF/vso.xml")), StandardCharsets.UTF_8);
			java.util.regex.Matcher name = java.util.regex.Pattern.compile("<module [^>]*display-name=\"([^\"]*)\"").matcher(xml);
			assertTrue(name.find() && page.contains("<td>" + name.group(1) + "</td>"), dar + ": " + page);
		}

		// unchecked boxes disable the plug-ins; the server reads their state from _VSOPluginState.xml
		page = post("pluginSave.action", "__checkbox_pluginList[0].enabled=true&__checkbox_pluginList[1].enabled=true&__checkbox_pluginList[2].enabled=true");
		assertFalse(page.contains("checked=\"checked\""), page);
		Properties state = new Properties();
		state.loadFromXML(Files.newInputStream(install.resolve("app-server/server/vmo/conf/plugins/_VSOPluginState.xml")));
		// ssh.state is the key that holds the SSH plug-in's state.
		assertEquals("disabled", state.getProperty("ssh.state"));
	}

	/**
	 * Each configurable plug-in's page opens; on the SSH plug-in's pages a connection and its root folder
	 * are added and saved, and the server's SSH plug-in lists them from the file the pages saved.
	 */
	@Test
	void thePluginConfigurationPagesOpenAndTheSshConnectionsSavedThereAreListedByTheServer() throws Exception {
		post("j_security_check", "j_username=vmware&j_password=vmware");
		assertTrue(get("pluginConfig.action?pluginName=Database").contains("<h1>Plug-in Database</h1>"));
		String page = get("pluginConfig.action?pluginName=SSH");
		// The Database page renders in place, while the SSH page links to its own pages under
		// o11nplugin-ssh-config.
		assertTrue(page.contains("href=\"/vmo-config/o11nplugin-ssh-config/tree.action\""), page);

		get("o11nplugin-ssh-config/tree.action");
		// A new connection starts with the placeholder host "New host"; row 0 is then saved with
		// localhost.
		page = get("o11nplugin-ssh-config/addConnection.action");
		assertTrue(page.contains("name=\"host\" value=\"New host\""), page);
		post("o11nplugin-ssh-config/saveConfiguration.action", "rowIndex=0&host=localhost&submitButton=Save");
		get("o11nplugin-ssh-config/addRootFolder.action?rowIndex=0");
		// Row 0 gets a root folder with the path tmp, which the tree then lists as /tmp.
		page = post("o11nplugin-ssh-config/saveRootFolderConfiguration.action", "rowIndex=0&rowIndexForRootFolder=0&path=tmp&submitButton=Save");
		assertTrue(page.contains(">localhost</a>") && page.contains(">/tmp</a>"), page);

		// the server, with the plug-in enabled, reads the file the pages saved
		post("pluginSave.action", "pluginList[0].enabled=true&pluginList[1].enabled=true&pluginList[2].enabled=true");
		// Set before the factory is created and loaded.
		System.setProperty("jboss.server.temp.dir", install.resolve("tmp").toString());
		// Loads the plug-ins straight from the source tree.
		ModulesFactory factory = new ModulesFactory("src/main/plugins", null, null);
		try {
			factory.load();
			Definitions.getSharedDefinition().loadMappers();
			factory.createSDKSession("s1", new UserToken("tester", "secret"));
			// The children of the SSH root are the saved connections; exactly one is expected, the
			// one saved above.
			List<?> connections = factory.findRelation("s1", "SSH:SshRoot", null, "CHILDREN", ConvertorContext.REMOTE_CONTEXT);
			assertEquals(1, connections.size());
			FinderResult connection = (FinderResult) connections.get(0);
			assertEquals("localhost", connection.getProperties().getProperty("hostName"));
			// The first result's id selects the connection whose root folders are queried.
			List<?> folders = factory.findRelation("s1", "SSH:SshConnection", connection.getId(), "rootFolders", ConvertorContext.REMOTE_CONTEXT);
			assertEquals("/tmp", ((FinderResult) folders.get(0)).getProperties().getProperty("path"));
		} finally {
			// In finally, so the plug-ins are unloaded even when an assertion fails.
			factory.unload();
		}

		get("o11nplugin-ssh-config/tree.action");
		// Deleting row 0 removes the connection, so the tree no longer lists localhost.
		page = get("o11nplugin-ssh-config/deleteSelection.action?rowIndex=0");
		assertFalse(page.contains(">localhost</a>"), page);
	}

	/** The database plug-in's page saves another database (PostgreSQL, then SQL Server with its own fields), shows it again when opened from Plug-ins, then the server's one. */
	@Test
	void theDatabasePluginsConnectionIsSavedToItsFileAndReadBack() throws Exception {
		post("j_security_check", "j_username=vmware&j_password=vmware");
		String database = System.getProperty("vso.test.pg.database", "vso");
		get("pluginConfig.action?pluginName=Database");
		// theConnection=2 selects the plug-in's own database and renders the database list;
		// fieldChanged names the field that changed, and Apply changes saves.
		String page = post("dbPluginConfigSave.action", "pluginName=Database&theConnection=2&fieldChanged=theConnection");
		assertTrue(page.contains("name=\"theConnection\" value=\"2\" checked=\"checked\"") && page.contains("<option value=\"PostgreSQL\""), page);
		post("dbPluginConfigSave.action", "pluginName=Database&theConnection=2&selectedDB=PostgreSQL&fieldChanged=theDatabase");
		page = post("dbPluginConfigSave.action", "pluginName=Database&theConnection=2&selectedDB=PostgreSQL&host=localhost&port=5432&instanceName="
				+ database + "&username=vso&password=vso&fieldChanged=Apply+changes");
		assertTrue(page.contains("The plug-in's database settings are saved."), page);
		Path file = install.resolve("app-server/server/vmo/conf/plugins/Database.xml");
		Properties saved = new Properties();
		saved.loadFromXML(Files.newInputStream(file));
		// custom marks the plug-in's own connection; choice 1 at the end writes vso instead.
		assertEquals("custom", saved.getProperty("ch.dunes.hibernate.overwrite"));
		assertEquals("jdbc:postgresql://localhost:5432/" + database, saved.getProperty("hibernate.connection.url"));
		assertEquals("vso", saved.getProperty("hibernate.connection.username"));
		page = get("pluginConfig.action?pluginName=Database");
		assertTrue(page.contains("<option value=\"PostgreSQL\" selected=\"selected\">") && page.contains("name=\"instanceName\" value=\"" + database + "\""), page);
		// SQL Server takes its database, instance, domain and NTLMv2; nothing answers on its port, so it is saved but not valid
		page = post("dbPluginConfigSave.action", "pluginName=Database&theConnection=2&selectedDB=SQLServer&fieldChanged=theDatabase");
		assertTrue(page.contains("name=\"DBName\"") && page.contains("name=\"domainName\"") && page.contains("name=\"__checkbox_useNTLMv2\""), page);
		post("dbPluginConfigSave.action", "pluginName=Database&theConnection=2&selectedDB=SQLServer&host=localhost&port=1433&DBName=vmo&instanceName="
				+ "&domainName=CORP&useNTLMv2=true&__checkbox_useNTLMv2=true&username=sa&password=vso&fieldChanged=Apply+changes");
		saved.loadFromXML(Files.newInputStream(file));
		assertEquals("jdbc:jtds:sqlserver://localhost:1433/vmo;domain=CORP;useNTLMv2=true", saved.getProperty("hibernate.connection.url"));
		page = get("pluginConfig.action?pluginName=Database");
		assertTrue(page.contains("name=\"DBName\" value=\"vmo\"") && page.contains("name=\"domainName\" value=\"CORP\"")
				&& page.contains("name=\"useNTLMv2\" value=\"true\" checked=\"checked\""), page);

		// Choice 1 switches the plug-in back to the server's database.
		post("dbPluginConfigSave.action", "pluginName=Database&theConnection=1&fieldChanged=Apply+changes");
		assertTrue(Files.readString(file).contains("<entry key=\"ch.dunes.hibernate.overwrite\">vso</entry>"), Files.readString(file));
	}

	/** The network page imports a certificate file through its form, lists it and removes it again. */
	@Test
	void aCertificateFileIsImportedListedAndRemovedOnTheNetworkPage() throws Exception {
		post("j_security_check", "j_username=vmware&j_password=vmware");
		Path dir = Files.createTempDirectory("certificate");
		String keytool = System.getProperty("java.home") + "/bin/keytool";
		// keytool from the running JDK creates a key pair for CN=imported.test in a PKCS12 store,
		// then exports its certificate as PEM; waitFor lets each command finish before the next
		// one starts.
		new ProcessBuilder(keytool, "-genkeypair", "-keyalg", "RSA", "-alias", "a", "-dname", "CN=imported.test", "-keystore", dir + "/k.p12", "-storepass", "secret").start().waitFor();
		new ProcessBuilder(keytool, "-exportcert", "-rfc", "-alias", "a", "-keystore", dir + "/k.p12", "-storepass", "secret", "-file", dir + "/c.pem").start().waitFor();
		// One part named certificateFile holding the PEM text, delimited by the boundary "b".
		String body = "--b\r\nContent-Disposition: form-data; name=\"certificateFile\"; filename=\"c.pem\"\r\nContent-Type: application/x-pem-file\r\n\r\n" + Files.readString(dir.resolve("c.pem")) + "\r\n--b--\r\n";
		String page = postMultipart("networkImportFileCertificate.action", body.getBytes(StandardCharsets.UTF_8));
		assertTrue(page.contains("The certificate is imported.") && page.contains("imported.test"), page);
		// The alias is taken from the page's removal form, so the test does not need to know how
		// the server names it.
		Matcher alias = Pattern.compile("name=\"certificate\" value=\"([^\"]+)\"").matcher(page);
		assertTrue(alias.find(), page);
		page = post("networkCertificateRemove.action", "certificate=" + URLEncoder.encode(alias.group(1), StandardCharsets.UTF_8));
		assertTrue(page.contains("The certificate is removed.") && !page.contains("imported.test"), page);
	}

	/** An application's licence page comes after its upload on the General page; its Cancel installs nothing. */
	@Test
	void anApplicationShowsItsLicenceAndItsCancelInstallsNothing() throws Exception {
		post("j_security_check", "j_username=vmware&j_password=vmware");
		String xml = new String(Files.readAllBytes(Paths.get("src/main/plugins/mail.dar/VSO-INF/vso.xml")), StandardCharsets.UTF_8);
		ByteArrayOutputStream dar = new ByteArrayOutputStream(), app = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(dar)) {
			zip.putNextEntry(new ZipEntry("VSO-INF/vso.xml"));
			// The mail plug-in's descriptor with its name="Net" attribute changed to
			// name="Refused".
			zip.write(xml.replace("name=\"Net\"", "name=\"Refused\"").getBytes(StandardCharsets.UTF_8));
		}
		// The application archive holds the licence text and, as refused.dar, the plug-in archive
		// built above.
		try (ZipOutputStream zip = new ZipOutputStream(app)) {
			zip.putNextEntry(new ZipEntry("VSO-INF/vsoapp.txt"));
			zip.write("The licence of the refused application".getBytes(StandardCharsets.UTF_8));
			zip.putNextEntry(new ZipEntry("refused.dar"));
			zip.write(dar.toByteArray());
		}
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		body.write("--b\r\nContent-Disposition: form-data; name=\"fileToInstall\"; filename=\"refused.vmoapp\"\r\nContent-Type: application/octet-stream\r\n\r\n".getBytes(StandardCharsets.UTF_8));
		body.write(app.toByteArray());
		body.write("\r\n--b--\r\n".getBytes(StandardCharsets.UTF_8));
		String page = postMultipart("install.action", body.toByteArray());
		// The upload stops at the licence page, whose text comes from the archive's vsoapp.txt.
		assertTrue(page.contains("The licence of the refused application"), page);

		// Cancel posts the form as it stands
		StringBuilder form = new StringBuilder();
		// Copies the tempFile, tempFileName and cancel fields from the page with their values
		// URL-encoded, leaving a trailing &.
		Matcher field = Pattern.compile("name=\"(tempFile|tempFileName|cancel)\" value=\"([^\"]*)\"").matcher(page);
		while (field.find())
			form.append(field.group(1)).append('=').append(URLEncoder.encode(field.group(2), StandardCharsets.UTF_8)).append('&');
		page = post("installAccept.action", form.toString());
		assertTrue(page.contains("The licence agreement was refused: nothing is installed."), page);
		// The refused plug-in must not be in the plug-ins directory.
		assertFalse(Files.exists(install.resolve("app-server/server/vmo/plugins/refused.dar")));
	}

	/**
	 * The configuration exported with a password and imported after a change gives the exported setting
	 * back; the General page's form holds the stored web operator password.
	 */
	@Test
	void theExportedConfigurationImportedGivesTheSettingBack() throws Exception {
		post("j_security_check", "j_username=vmware&j_password=vmware");
		Path ldap = install.resolve("app-server/server/vmo/conf/ldap.properties");
		// Remembered so that an ldap.properties written by the import can be removed when none
		// existed before.
		boolean ldapSaved = Files.exists(ldap);
		String page = post("miscellaneous.action", "maxlog=1000&maxworkflow=300&user=web&password=webpw");
		// The saved web operator password comes back as the field's value.
		assertTrue(page.contains("name=\"password\" value=\"webpw\""), page);
		// The export is read as raw bytes and later posted back unchanged as the imported file.
		byte[] export = http.send(HttpRequest.newBuilder(URI.create(base + "exportConfig.action")).header("Content-Type", "application/x-www-form-urlencoded")
				.POST(HttpRequest.BodyPublishers.ofString("password=secret")).build(), HttpResponse.BodyHandlers.ofByteArray()).body();
		// maxlog changes from 1000 to 2000, so only the import can bring 1000 back.
		post("miscellaneous.action", "maxlog=2000&maxworkflow=300&user=web&password=webpw");
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		// Two parts: the password field first, then the exported file.
		body.write(("--b\r\nContent-Disposition: form-data; name=\"password\"\r\n\r\nsecret\r\n"
				+ "--b\r\nContent-Disposition: form-data; name=\"fileToImport\"; filename=\"c.vmoconfig\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes(StandardCharsets.UTF_8));
		body.write(export);
		body.write("\r\n--b--\r\n".getBytes(StandardCharsets.UTF_8));
		page = postMultipart("importConfig.action", body.toByteArray());
		assertTrue(page.contains("The configuration is imported.") && page.contains("name=\"maxlog\" value=\"1000\""), page);
		// the import writes the LDAP page's file too: none when no LDAP settings were saved
		if (!ldapSaved)
			Files.delete(ldap);
	}
}
