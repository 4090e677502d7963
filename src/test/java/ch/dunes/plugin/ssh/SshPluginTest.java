/*
 * Loads the SSH plug-in through the modules factory, with an SSH.xml written under a temporary
 * server home, and walks its inventory with findRelation. The walk goes from root to connections,
 * from connection to root folders, and from root folder to folders and files. The first test only
 * reads what the configuration lists, with port 2222 and no identity. The second logs in to a real
 * SSH server and is skipped through assumeSshServer when none answers. ssh and assumeSshServer are
 * public static, and CmdHandlerFactoryTest uses them for the same settings.
 */
package ch.dunes.plugin.ssh;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import ch.dunes.model.sdk.FinderResult;
import ch.dunes.model.type.ConvertorContext;
import ch.dunes.scripting.jsmodel.Definitions;
import ch.dunes.util.UserToken;
import ch.dunes.vso.sdk.ModulesFactory;

import java.io.IOException;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The SSH plug-in loaded by the modules factory from src/main/plugins/ssh.dar/VSO-INF/vso.xml: its
 * inventory lists the connections of its configuration file, and their root folders.
 */
public class SshPluginTest {

	@TempDir
	Path home;

	private ModulesFactory factory;

	/**
	 * A folder created outside the temporary home, which tearDown therefore deletes; it stays null
	 * in the first test.
	 */
	private Path root;

	@AfterEach
	public void tearDown() {
		if (factory != null) {
			factory.unload();
		}
		System.clearProperty("jboss.server.home.dir");
		System.clearProperty("jboss.server.temp.dir");
		// The two children go before the folder, since File.delete does not remove a folder that
		// is not empty; the results are ignored.
		if (root != null) {
			root.resolve("sub").toFile().delete();
			root.resolve("a.txt").toFile().delete();
			root.toFile().delete();
		}
	}

	@Test
	public void theInventoryListsTheConfiguredConnectionsAndTheirRootFolders() throws Exception {
		System.setProperty("jboss.server.home.dir", home.toString());
		// Without it the factory would clear all of java.io.tmpdir before unpacking the plug-ins.
		System.setProperty("jboss.server.temp.dir", home.resolve("tmp").toString());
		Files.createDirectories(home.resolve("conf/plugins"));
		// One connection with one root folder, /tmp, so the inventory should list exactly one of
		// each.
		Files.writeString(home.resolve("conf/plugins/SSH.xml"), "<connections><connection>"
				+ "<host-name>localhost</host-name><port>2222</port>"
				+ "<root-folders><root-folder><path>/tmp</path></root-folder></root-folders>"
				+ "</connection></connections>");

		factory = new ModulesFactory("src/main/plugins", null, null);
		factory.load();
		Definitions.getSharedDefinition().loadMappers();
		factory.createSDKSession("s1", new UserToken("tester", "secret"));

		// CHILDREN of SSH:SshRoot with a null id lists the configured connections, each carrying
		// its host name among its properties.
		List connections = factory.findRelation("s1", "SSH:SshRoot", null, "CHILDREN", ConvertorContext.REMOTE_CONTEXT);
		assertEquals(1, connections.size());
		FinderResult connection = (FinderResult) connections.get(0);
		assertEquals("SSH:SshConnection", connection.getType());
		assertEquals("localhost", connection.getProperties().getProperty("hostName"));

		List folders = factory.findRelation("s1", "SSH:SshConnection", connection.getId(), "rootFolders",
				ConvertorContext.REMOTE_CONTEXT);
		assertEquals(1, folders.size());
		FinderResult folder = (FinderResult) folders.get(0);
		assertEquals("SSH:RootFolder", folder.getType());
		assertEquals("/tmp", folder.getProperties().getProperty("path"));
	}

	/** The SSH server of this machine (settings vso.test.ssh.host/.port/.user/.password, default localhost:22 vsotest/vsotest). */
	public static String ssh(String name, String defaultValue) {
		// Reads only system properties, not environment variables.
		return System.getProperty("vso.test.ssh." + name, defaultValue);
	}

	/** Skips the test when no SSH server listens there (.ci/run starts one). */
	public static void assumeSshServer() {
		// The whole check is opening and closing a TCP socket. A refused connection or an unknown
		// host skips the test instead of failing it, while a non-numeric port throws
		// NumberFormatException.
		try (Socket socket = new Socket(ssh("host", "localhost"), Integer.parseInt(ssh("port", "22")))) {
		} catch (IOException e) {
			assumeTrue(false, "No SSH server: " + e);
		}
	}

	@Test
	public void aRootFolderListsItsFoldersAndFilesOverSsh() throws Exception {
		assumeSshServer();
		// a folder the SSH user may read, outside the test's private temporary folder
		root = Files.createTempDirectory("ssh-root");
		Files.createDirectory(root.resolve("sub"));
		Files.writeString(root.resolve("a.txt"), "a");
		// createTempDirectory gives owner-only rights on POSIX systems; read and execute for
		// everyone let the SSH user list the folder.
		root.toFile().setReadable(true, false);
		root.toFile().setExecutable(true, false);
		System.setProperty("jboss.server.home.dir", home.toString());
		System.setProperty("jboss.server.temp.dir", home.resolve("tmp").toString());
		Files.createDirectories(home.resolve("conf/plugins"));
		// The identity block carries the user name and password the plug-in logs in with.
		Files.writeString(home.resolve("conf/plugins/SSH.xml"), "<connections><connection>"
				+ "<host-name>" + ssh("host", "localhost") + "</host-name><port>" + ssh("port", "22") + "</port>"
				+ "<identity><standard><user-name>" + ssh("user", "vsotest") + "</user-name><password>"
				+ ssh("password", "vsotest") + "</password></standard></identity>"
				+ "<root-folders><root-folder><path>" + root + "</path></root-folder></root-folders>"
				+ "</connection></connections>");

		factory = new ModulesFactory("src/main/plugins", null, null);
		factory.load();
		Definitions.getSharedDefinition().loadMappers();
		factory.createSDKSession("s1", new UserToken("tester", "secret"));
		FinderResult connection = (FinderResult) factory.findRelation("s1", "SSH:SshRoot", null, "CHILDREN",
				ConvertorContext.REMOTE_CONTEXT).get(0);
		FinderResult folder = (FinderResult) factory.findRelation("s1", "SSH:SshConnection", connection.getId(), "rootFolders",
				ConvertorContext.REMOTE_CONTEXT).get(0);

		// folders and files are separate relations of a root folder: sub is its only folder and
		// a.txt its only file.
		List folders = factory.findRelation("s1", "SSH:RootFolder", folder.getId(), "folders", ConvertorContext.REMOTE_CONTEXT);
		List files = factory.findRelation("s1", "SSH:RootFolder", folder.getId(), "files", ConvertorContext.REMOTE_CONTEXT);
		assertEquals(1, folders.size());
		assertEquals("sub", ((FinderResult) folders.get(0)).getProperties().getProperty("name"));
		assertEquals(1, files.size());
		assertEquals("a.txt", ((FinderResult) files.get(0)).getProperties().getProperty("name"));
	}
}
