/*
 * Writes a minimal datasource XML file to a temporary path and builds a DatasourceInformation from
 * that path. It then checks that the URL, driver class, user and password are read from the file,
 * and that a ${...} placeholder is replaced by the system property of that name. A path with no
 * file must raise IOException.
 */
package ch.dunes.util.jdbc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import org.junit.jupiter.api.Test;

/** The connection settings read from the server's datasource file. */
public class DatasourceInformationTest {

	@Test
	public void readsTheSettingsAndResolvesPlaceholders() throws Exception {
		File file = File.createTempFile("vmo", "-ds.xml");
		file.deleteOnExit();
		FileWriter w = new FileWriter(file);
		w.write("<datasources><local-tx-datasource><jndi-name>DunesDS</jndi-name>"
				+ "<connection-url>jdbc:h2:mem:x</connection-url><driver-class>org.h2.Driver</driver-class>"
				+ "<user-name>vmo</user-name><password>${test.ds.password}</password>"
				+ "</local-tx-datasource></datasources>");
		w.close();
		// Set before the object is built, so the placeholder has a value whichever step resolves
		// it.
		System.setProperty("test.ds.password", "secret");
		DatasourceInformation info = new DatasourceInformation(file.getPath());
		assertEquals("jdbc:h2:mem:x", info.getUrl());
		assertEquals("org.h2.Driver", info.getDriver());
		assertEquals("vmo", info.getUser());
		assertEquals("secret", info.getPassword());
	}

	@Test
	public void aMissingFileIsAnIOException() {
		assertThrows(IOException.class, () -> new DatasourceInformation("/no/such/vmo-ds.xml"));
	}
}
