/*
 * Checks how VSOApplication.applicationStarted handles its start arguments by running it with
 * stdout and stderr captured and then reading the connection error or usage text it printed. The
 * version option runs in a separate JVM, and that JVM's exit value and output are checked.
 */
package ch.dunes.vso.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.dunes.net.NetworkPort;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import java.awt.GraphicsEnvironment;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;

/**
 * The client's start arguments: -c user:pwd@host:port connects without the login dialog, -v prints
 * the version; anything else prints the usage. No server runs here, so a -c connection fails and
 * says which host and port it tried.
 */
class VSOApplicationTest {

	/**
	 * A fragment of the usage text; when it appears on stdout, the usage was printed.
	 */
	private static final String USAGE = "-c : connect to host user:pwd@host:port";

	@BeforeAll
	static void privateHome() throws Exception {
		// the application keeps its preferences under the user's home
		System.setProperty("user.home", Files.createTempDirectory("vso-home").toString());
	}

	/** Runs the start arguments; returns stdout and stderr. */
	private static String[] start(String... args) {
		// The original streams are kept so the finally block restores them even if
		// applicationStarted throws; otherwise later output would go into these buffers.
		PrintStream out = System.out;
		PrintStream err = System.err;
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		ByteArrayOutputStream e = new ByteArrayOutputStream();
		// Autoflush makes sure everything printed is in the buffers by the time they are read.
		System.setOut(new PrintStream(o, true));
		System.setErr(new PrintStream(e, true));
		try {
			// Every argument list tested here, whether it fails to connect or prints the usage,
			// must still return true.
			assertTrue(new VSOApplication().applicationStarted(args));
		} finally {
			System.setOut(out);
			System.setErr(err);
		}
		// Index 0 is stdout and index 1 is stderr.
		return new String[] { o.toString(), e.toString() };
	}

	@Test
	void connectOptionReachesForTheGivenHostAndPort() {
		String[] res = start("-c", "admin:secret@localhost:1");
		// Nothing listens on localhost:1, so the connection fails, and the message names only
		// host:port, not the user:pwd part.
		assertTrue(res[1].contains("Unable to connect to with args : 'localhost:1'"), res[1]);
		assertFalse(res[1].contains("secret"), "the password is not printed");
		assertFalse(res[0].contains(USAGE), "a well formed -c prints no usage");
	}

	@Test
	void portThatIsNoNumberFallsBackToTheServerPort() {
		// "http" is not a number, so the port reported is NetworkPort.getJbossServerPort().
		String[] res = start("-c", "admin:secret@localhost:http");
		assertTrue(res[1].contains("'localhost:" + NetworkPort.getJbossServerPort() + "'"), res[1]);
	}

	@Test
	void malformedConnectionStringOrUnknownOptionPrintsUsage() {
		// Three cases each print the usage to stdout: no '@' part, -c with no value, and an
		// unknown option.
		assertTrue(start("-c", "admin-without-host")[0].contains(USAGE));
		assertTrue(start("-c")[0].contains(USAGE));
		assertTrue(start("-x")[0].contains(USAGE));
	}

	/** The class path this test runs with, launcher class loaders included. */
	private static String classPath() {
		// The path starts with java.class.path and adds the URLs of every URLClassLoader up the
		// parent chain, so entries a test launcher added also reach the child JVM.
		StringBuilder cp = new StringBuilder(System.getProperty("java.class.path"));
		for (ClassLoader l = VSOApplicationTest.class.getClassLoader(); l != null; l = l.getParent()) {
			if (l instanceof URLClassLoader) {
				for (URL url : ((URLClassLoader) l).getURLs()) {
					try {
						cp.append(File.pathSeparator).append(new File(url.toURI()).getPath());
					} catch (URISyntaxException e) {
						throw new IllegalStateException(e);
					}
				}
			}
		}
		return cp.toString();
	}

	@Test
	void versionOptionPrintsTheVersionAndExits() throws Exception {
		Assumptions.assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display (Xvfb)");
		String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		Process p = new ProcessBuilder(java, "-cp", classPath(),
				"ch.dunes.vso.app.VSOApplication", "-v").redirectErrorStream(true).start();
		// waitFor returns false if the child still runs after 120 seconds, which fails the test
		// instead of hanging it; redirectErrorStream lets one stream carry both outputs.
		assertTrue(p.waitFor(120, TimeUnit.SECONDS));
		String out = new String(p.getInputStream().readAllBytes());
		assertEquals(0, p.exitValue(), out);
		assertTrue(out.contains("1.0-SNAPSHOT build : 0"), out);
	}
}
