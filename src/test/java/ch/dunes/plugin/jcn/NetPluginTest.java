package ch.dunes.plugin.jcn;

import static org.junit.jupiter.api.Assertions.assertEquals;

import ch.dunes.scripting.jsmodel.Definitions;
import ch.dunes.vso.sdk.ModulesFactory;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;

/**
 * The mail plug-in loaded from src/main/plugins/mail.dar: a script creates its POP3Client and reads
 * the message count of a mailbox served by a local POP3 peer.
 */
public class NetPluginTest {

	@TempDir
	Path temp;

	private ModulesFactory factory;

	@AfterEach
	public void tearDown() {
		if (factory != null) {
			factory.unload();
		}
		System.clearProperty("jboss.server.temp.dir");
	}

	/** Answers one POP3 session for a mailbox of two messages. */
	private static Thread servePop3(final ServerSocket server) {
		Thread peer = new Thread(() -> {
			try (Socket socket = server.accept();
					BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "US-ASCII"));
					PrintWriter out = new PrintWriter(socket.getOutputStream(), true)) {
				out.print("+OK ready\r\n");
				out.flush();
				String line;
				while ((line = in.readLine()) != null) {
					String command = line.split(" ")[0].toUpperCase();
					out.print(command.equals("STAT") ? "+OK 2 320\r\n" : command.equals("PASS") && !line.equals("PASS secret") ? "-ERR\r\n" : "+OK\r\n");
					out.flush();
					if (command.equals("QUIT")) {
						break;
					}
				}
			} catch (Exception e) {
				// the test fails on the script's side
			}
		});
		peer.start();
		return peer;
	}

	@Test
	public void aScriptReadsTheMessageCountThroughThePluginsPop3Client() throws Exception {
		System.setProperty("jboss.server.temp.dir", temp.toString());
		factory = new ModulesFactory("src/main/plugins", null, null);
		factory.load();
		Definitions.getSharedDefinition().loadMappers();

		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			Thread peer = servePop3(server);
			Context cx = Context.enter();
			try {
				Scriptable scope = cx.initStandardObjects();
				factory.defineInScope(scope);
				Object count = cx.evaluateString(scope, "var mail = new POP3Client();"
						+ " mail.connect('127.0.0.1', " + server.getLocalPort() + ");"
						+ " var n = mail.login('tester', 'secret') ? mail.messageCount() : -1;"
						+ " mail.logout(); mail.disconnect(); n", "mail", 1, null);
				assertEquals(2, (int) Context.toNumber(count));
			} finally {
				Context.exit();
			}
			peer.join(5000);
		}
	}
}
