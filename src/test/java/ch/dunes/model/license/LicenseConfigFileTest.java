package ch.dunes.model.license;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

import com.vmware.vmo.webservice.licensecheck.LicenseXmlWriter;

public class LicenseConfigFileTest {

	@Test
	public void settingsWrittenByTheConfigurationAreReadBack() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		new LicenseXmlWriter(true, "https://vc.example.org:443/sdk", "admin<1>", "ENC").saveToOpenStream(out);
		LicenseXmlLoader loader = new LicenseXmlLoader();
		assertEquals(0, loader.parseFromInputStream(new ByteArrayInputStream(out.toByteArray()), "UTF-8"));
		assertTrue(loader.isVcLicense());
		assertEquals("https://vc.example.org:443/sdk", loader.getUrl());
		assertEquals("admin<1>", loader.getUsername());
		assertEquals("ENC", loader.getPassword());
	}

	@Test
	public void theLicenceComesFromAVcServerOnlyWhenTheFileSaysSo() throws Exception {
		File install = Files.createTempDirectory("install").toFile();
		install.deleteOnExit();
		LicenseConfigFile config = new LicenseConfigFile(install.getPath());
		assertFalse(config.isLicenseFromVcServer());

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
		w.write("<license-config vc-license=\"true\">");
		w.close();
		assertFalse(config.isLicenseFromVcServer());
	}
}
