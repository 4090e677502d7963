package ch.dunes.vso.configuration.web.commons.database;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;

/**
 * The server's datasource file as the troubleshooting page reads it: each setting by its element.
 */
class FichierConfigurationDatabaseTest {

	@TempDir
	Path dir;

	/** A datasource without a password: the password reads as none, not as the field read before it. */
	@Test
	void aSettingTheDatasourceLacksReadsAsNone() throws Exception {
		Path xml = dir.resolve("vmo-ds.xml");
		Files.write(xml, ("<datasources><local-tx-datasource><jndi-name>DunesDS</jndi-name>"
				+ "<connection-url>jdbc:postgresql://localhost:5432/vso</connection-url>"
				+ "<user-name>vso</user-name></local-tx-datasource></datasources>").getBytes("UTF-8"));
		FichierConfigurationDatabase file = new FichierConfigurationDatabase();
		Document doc = file.chargementXML(xml.toString());
		assertEquals("vso", file.lectureXML(doc, "user-name"));
		assertNull(file.lectureXML(doc, "password"));
	}
}
