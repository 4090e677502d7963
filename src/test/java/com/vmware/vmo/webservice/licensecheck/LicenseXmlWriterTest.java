package com.vmware.vmo.webservice.licensecheck;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.dunes.model.license.LicenseXmlLoader;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.jupiter.api.Test;

/**
 * The licence settings that the configuration application writes are read back by the server's
 * loader, text with markup characters included.
 */
class LicenseXmlWriterTest {

	private static LicenseXmlLoader roundTrip(LicenseXmlWriter writer) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		writer.saveToOpenStream(out);
		LicenseXmlLoader loader = new LicenseXmlLoader();
		loader.parseFromInputStream(new ByteArrayInputStream(out.toByteArray()), "UTF-8");
		return loader;
	}

	@Test
	void vCenterSettingsAreReadBack() throws Exception {
		LicenseXmlLoader loader = roundTrip(
				new LicenseXmlWriter(true, "https://vc.local:443/sdk?a=1&b=<2>", "admin", "c2VjcmV0"));
		assertTrue(loader.isVcLicense());
		assertEquals("https://vc.local:443/sdk?a=1&b=<2>", loader.getUrl());
		assertEquals("admin", loader.getUsername());
		assertEquals("c2VjcmV0", loader.getPassword());
	}

	@Test
	void unsetValuesStayUnset() throws Exception {
		LicenseXmlLoader loader = roundTrip(new LicenseXmlWriter(false, null, null, null));
		assertFalse(loader.isVcLicense());
		assertNull(loader.getUrl());
		assertNull(loader.getPassword());
	}
}
