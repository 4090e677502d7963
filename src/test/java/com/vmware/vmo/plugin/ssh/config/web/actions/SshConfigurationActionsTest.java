package com.vmware.vmo.plugin.ssh.config.web.actions;

import static org.junit.jupiter.api.Assertions.assertEquals;

import ch.dunes.plugin.ssh.config.xml.Connection;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The SSH plug-in's configuration pages as their actions run one after the other in one web
 * session: the tree loads conf/plugins/SSH.xml, a connection is added and saved, and the next
 * tree reads it back from the file.
 */
public class SshConfigurationActionsTest {

	@TempDir
	Path home;

	@AfterEach
	public void tearDown() {
		System.clearProperty("jboss.server.home.dir");
	}

	@Test
	public void anAddedConnectionIsSavedToThePluginsConfiguration() throws Exception {
		System.setProperty("jboss.server.home.dir", home.toString());
		Files.createDirectories(home.resolve("conf/plugins"));
		Files.writeString(home.resolve("conf/plugins/SSH.xml"), "<connections><connection>"
				+ "<host-name>first.example</host-name><port>22</port></connection></connections>");
		Map session = new HashMap();

		TreeAction tree = new TreeAction();
		tree.setSession(session);
		assertEquals("success", tree.execute());
		assertEquals(1, tree.getConnections().size());

		AddConnectionAction add = new AddConnectionAction();
		add.setSession(session);
		assertEquals("success", add.execute());
		SaveConfigurationAction save = new SaveConfigurationAction();
		save.setSession(session);
		save.setRowIndex(add.getRowIndex());
		save.setHost("second.example");
		assertEquals("success", save.execute());

		session.remove("SAVED");
		TreeAction reread = new TreeAction();
		reread.setSession(new HashMap());
		reread.execute();
		List<Connection> connections = reread.getConnections();
		assertEquals(2, connections.size());
		assertEquals("second.example", connections.get(1).getHostName());
	}
}
