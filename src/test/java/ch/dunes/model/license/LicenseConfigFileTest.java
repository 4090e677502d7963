/*
 * Checks that LicenseConfigFile, built from an install directory, reports a licence from a VC
 * server only when its file exists, is well-formed XML and has vc-license set to true; a missing
 * file, a false value and an unclosed root element all give false.
 */
package ch.dunes.model.license;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

public class LicenseConfigFileTest {

	@Test
	public void theLicenceComesFromAVcServerOnlyWhenTheFileSaysSo() throws Exception {
		File install = Files.createTempDirectory("install").toFile();
		install.deleteOnExit();
		LicenseConfigFile config = new LicenseConfigFile(install.getPath());
		assertFalse(config.isLicenseFromVcServer());

		// The file's parent directory does not exist yet inside a fresh temp directory, so it is
		// created before writing.
		config.getFile().getParentFile().mkdirs();
		FileWriter w = new FileWriter(config.getFile());
		w.write("<license-config vc-license=\"false\"><url>u</url></license-config>");
		w.close();
		assertFalse(config.isLicenseFromVcServer());

		w = new FileWriter(config.getFile());
		w.write("<license-config vc-license=\"true\"/>");
		w.close();
		assertTrue(config.isLicenseFromVcServer());

		w = new FileWriter(config.getFile());
		// The root element is left unclosed, and the check is expected to give false rather than
		// throw.
		w.write("<license-config vc-license=\"true\">");
		w.close();
		assertFalse(config.isLicenseFromVcServer());
	}
}
