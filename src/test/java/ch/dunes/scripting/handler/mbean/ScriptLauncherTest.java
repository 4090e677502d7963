/*
 * Runs action scripts through ScriptLauncher.executeFunction against a web-client factory built
 * once for the class. An appender on the SCRIPTING_LOG logger gathers each message for the
 * duration of a test. The tests check return values, log lines with the action's path, error
 * messages with script line numbers, catch blocks, file-access denial, and the File, FileWriter,
 * Properties and URL script objects.
 */
package ch.dunes.scripting.handler.mbean;

import static org.junit.jupiter.api.Assertions.*;

import ch.dunes.mbean.util.DunesMBeanException;
import ch.dunes.model.client.VSOFactoryWebClient;
import ch.dunes.scripting.common.ScriptProperty;
import ch.dunes.util.UserToken;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.Vector;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs action scripts through the script launcher the way a web client's action call does.
 */
class ScriptLauncherTest {

	/**
	 * Messages the SCRIPTING_LOG logger received during the current test, kept as strings;
	 * Vector's add is synchronized.
	 */
	private final List<String> logged = new Vector<String>();

	/**
	 * Appender that only records the message text; with requiresLayout false, no layout has to be
	 * set.
	 */
	private final AppenderSkeleton appender = new AppenderSkeleton() {
		protected void append(LoggingEvent event) {
			logged.add(String.valueOf(event.getMessage()));
		}

		public void close() {
		}

		public boolean requiresLayout() {
			return false;
		}
	};

	private final ScriptLauncher launcher = new ScriptLauncher();

	/**
	 * Shared by every test; built once in webFactory.
	 */
	private static VSOFactoryWebClient factory;

	private final UserToken owner = new UserToken("tester", "secret");

	@BeforeAll
	static void webFactory() {
		// no naming service here: the web client's global cache lookup fails at once and is logged
		String naming = System.setProperty("java.naming.factory.initial", "none");
		try {
			factory = new VSOFactoryWebClient(false);
		} finally {
			if (naming == null)
				System.clearProperty("java.naming.factory.initial");
			else
				System.setProperty("java.naming.factory.initial", naming);
		}
	}

	@BeforeEach
	void captureScriptLog() {
		// The logger is shared and static, so the appender is attached per test and removed in
		// release to avoid piling up copies.
		Logger.getLogger("SCRIPTING_LOG").addAppender(appender);
	}

	@AfterEach
	void release() {
		Logger.getLogger("SCRIPTING_LOG").removeAppender(appender);
	}

	private static ScriptProperty input(String name, String type, String value) {
		ScriptProperty sp = new ScriptProperty(name, type);
		sp.setValue(value);
		return sp;
	}

	/**
	 * Only _retVal is asked for as output. test.module/action is the name that appears as the log
	 * prefix and in error locations.
	 */
	private ScriptProperty[] run(String script, ScriptProperty... args) throws DunesMBeanException {
		return launcher.executeFunction(factory, owner, script, args, new String[] { "_retVal" }, "action", "test.module/action");
	}

	@Test
	void anActionWithInputsReturnsItsResultAndWritesItsLog() throws Exception {
		// Inputs arrive as typed strings; count "21" of type number doubles to 42.
		ScriptProperty[] out = run("System.log('Hello ' + name);\nreturn count * 2;",
				input("name", "string", "world"), input("count", "number", "21"));

		assertEquals(1, out.length);
		assertEquals("_retVal", out[0].getName());
		assertEquals(42, ((Number) out[0].getObjectValue(null)).intValue());
		assertTrue(logged.contains("(test.module/action) Hello world"), logged.toString());
	}

	@Test
	void aThrowingActionReportsTheErrorWithItsLine() {
		DunesMBeanException ex = assertThrows(DunesMBeanException.class,
				() -> run("var a = 1;\nthrow 'bad input ' + a;", input("x", "string", "y")));
		assertTrue(ex.getMessage().contains("bad input 1"), ex.getMessage());
		// #2 is the script's second line, where the throw is.
		assertTrue(ex.getMessage().contains("test.module/action#2"), ex.getMessage());
	}

	@Test
	void aCatchBlockGetsTheThrownValueAndRhinosErrors() throws Exception {
		ScriptProperty[] out = run("var seen = [];\n"
				+ "try { throw 'bad input'; } catch (e) { seen.push(e); }\n"
				+ "try { null.x; } catch (e) { seen.push(e.name); }\n"
				+ "return seen.join(',');", input("x", "string", "y"));
		// The thrown string reaches catch unchanged, while Rhino's error for reading a property of
		// null arrives as an object named TypeError.
		assertEquals("bad input,TypeError", out[0].getObjectValue(null));
	}

	@Test
	void aScriptCannotWriteOutsideTheAllowedPlaces() {
		// without a rules file only the temporary folder is allowed: its parent is denied wherever the checkout lies
		File denied = new File(new File(System.getProperty("java.io.tmpdir")).getAbsoluteFile().getParentFile(), "denied-by-rights.txt");
		DunesMBeanException ex = assertThrows(DunesMBeanException.class,
				() -> run("new File(path).write('x');", input("path", "string", denied.getPath())));
		assertTrue(ex.getMessage().contains("Permission denied"), ex.getMessage());
		// The denied write must also leave no file behind.
		assertFalse(denied.exists());
	}

	@Test
	void scriptsUseFilesPropertiesAndUrls(@TempDir File dir) throws Exception {
		// Port 0 lets the system pick a free port; the handler answers with "hi " followed by the
		// query string.
		HttpServer http = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		http.createContext("/greet", exchange -> {
			byte[] body = ("hi " + exchange.getRequestURI().getQuery()).getBytes("UTF-8");
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		http.start();
		File target = new File(dir, "out.txt");
		try {
			ScriptProperty[] out = run("var f = new File(path);\n"
					+ "f.write('line one');\n"
					+ "var w = new FileWriter(path);\n"
					+ "w.open(); w.writeLine(''); w.write('line two'); w.close();\n"
					+ "var p = new Properties();\n"
					+ "p.put('name', f.name);\n"
					+ "p.put('size', new File(path).readAsString().split('\\n').length);\n"
					+ "p.put('gone', 'x'); p.remove('gone');\n"
					+ "var u = new URL(address); u.addParameter('who', p.get('name'));\n"
					+ "return p.get('name') + ':' + p.get('size') + ':' + p.keys.length + ':' + u.getContent();",
					input("path", "string", target.getPath()),
					input("address", "string", "http://localhost:" + http.getAddress().getPort() + "/greet"));

			// Worked result: name is out.txt. The file holds two lines, because FileWriter added a
			// line break and "line two" after "line one" instead of truncating. Two keys remain
			// after gone is removed, and the server echoed who=out.txt.
			assertEquals("out.txt:2:2:hi who=out.txt", out[0].getObjectValue(null));
			assertEquals("line one" + System.getProperty("line.separator") + "line two", new String(Files.readAllBytes(target.toPath())));
		} finally {
			// stop(0) in finally shuts the server down at once, even when an assertion fails.
			http.stop(0);
		}
	}
}
