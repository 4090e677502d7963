package ch.dunes.vso.configuration.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.CookieManager;
import java.net.ServerSocket;
import java.net.URI;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.mortbay.jetty.Server;
import org.mortbay.xml.XmlConfiguration;

/**
 * The configuration application as its start runs it: Jetty 6 configured by the install's
 * etc/jetty.xml, on a copy of src/main/install, with the JAAS login of etc/login.conf (user
 * vmware/vmware). Over HTTP: the login, then settings pages saved to the server's files and read back.
 */
class ConfigurationAppTest {

	private static Path install;
	private static Server server;
	private static String base;
	/** each test's own browser: its own session cookies */
	private final HttpClient http = HttpClient.newBuilder().cookieHandler(new CookieManager())
			.followRedirects(HttpClient.Redirect.NORMAL).build();

	@BeforeAll
	static void start() throws Exception {
		install = Files.createTempDirectory("vmo-install");
		Path source = Paths.get("src/main/install");
		try (Stream<Path> files = Files.walk(source)) {
			for (Path f : (Iterable<Path>) files::iterator)
				if (Files.isRegularFile(f)) {
					Path target = install.resolve(source.relativize(f).toString());
					Files.createDirectories(target.getParent());
					Files.copy(f, target);
				}
		}
		int port;
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		System.setProperty("ch.dunes.install-path", install.toString());
		System.setProperty("java.security.auth.login.config", install + "/configuration/jetty/etc/login.conf");
		System.setProperty("jetty.port", String.valueOf(port));
		// the JSP compiler compiles the pages against java.class.path, which a test launcher holds for itself
		String classPath = System.getProperty("surefire.test.class.path");
		if (classPath == null && ConfigurationAppTest.class.getClassLoader() instanceof URLClassLoader) {
			StringBuilder urls = new StringBuilder(System.getProperty("java.class.path"));
			for (URL url : ((URLClassLoader) ConfigurationAppTest.class.getClassLoader()).getURLs())
				urls.append(File.pathSeparator).append(new File(url.toURI()));
			classPath = urls.toString();
		}
		if (classPath != null)
			System.setProperty("java.class.path", classPath);
		server = (Server) new XmlConfiguration(new File(install.toFile(), "configuration/jetty/etc/jetty.xml").toURI().toURL()).configure();
		server.start();
		base = "http://localhost:" + port + "/vmo-config/";
	}

	@AfterAll
	static void stop() throws Exception {
		if (server != null)
			server.stop();
	}

	private String get(String path) throws Exception {
		return http.send(HttpRequest.newBuilder(URI.create(base + path)).build(), HttpResponse.BodyHandlers.ofString()).body();
	}

	private String post(String path, String form) throws Exception {
		return http.send(HttpRequest.newBuilder(URI.create(base + path)).header("Content-Type", "application/x-www-form-urlencoded")
				.POST(HttpRequest.BodyPublishers.ofString(form)).build(), HttpResponse.BodyHandlers.ofString()).body();
	}

	@Test
	void loginThenTheLogLevelIsSavedToTheServersLog4jXmlAndReadBack() throws Exception {
		String page = get("log.action");
		assertTrue(page.contains("j_security_check"), page);

		page = post("j_security_check", "j_username=vmware&j_password=wrong");
		assertTrue(page.contains("j_security_check") && !page.contains("Log level"), page);

		page = post("j_security_check", "j_username=vmware&j_password=vmware");
		assertTrue(page.contains("<option value=\"INFO\" selected=\"selected\">"), page);

		page = post("logSave.action", "logLevel=DEBUG");
		assertTrue(page.contains("<option value=\"DEBUG\" selected=\"selected\">"), page);
		assertFalse(page.contains("<option value=\"INFO\" selected=\"selected\">"), page);
		String xml = new String(Files.readAllBytes(install.resolve("app-server/server/vmo/conf/log4j.xml")), StandardCharsets.UTF_8);
		assertTrue(xml.matches("(?s).*<category name=\"ch.dunes\">\\s*<priority value=\"DEBUG\"/>.*"), xml);
	}

	@Test
	void theNetworkAddressAndPortsAreSavedToTheServersSettingsAndReadBack() throws Exception {
		post("j_security_check", "j_username=vmware&j_password=vmware");
		String page = post("networkSave.action", "selectedIp=-1");
		assertTrue(page.contains("<p class=\"error\">Select the IP address of the server.</p>"), page);

		page = post("networkSave.action", "selectedIp=127.0.0.1");
		assertTrue(page.contains("<option value=\"127.0.0.1\" selected=\"selected\">"), page);
		page = post("networkConfigurationSave.action", "jndi=8330&rmi=8240&uil=8250&ssl=8244&http=8380&https=8281");
		assertTrue(page.contains("<p class=\"notice\">The network settings are saved.</p>"), page);
		assertTrue(page.contains("name=\"jndi\" value=\"8330\"") && page.contains("name=\"http\" value=\"8380\""), page);

		Properties vmo = new Properties();
		vmo.load(Files.newInputStream(install.resolve("app-server/server/vmo/conf/vmo.properties")));
		assertEquals("8330", vmo.getProperty("ch.dunes.net.jboss-server.port"));
		Properties boot = new Properties();
		boot.load(Files.newInputStream(install.resolve("app-server/bin/boot.properties")));
		assertEquals("127.0.0.1", boot.getProperty("jboss.bind.address"));
	}
}
