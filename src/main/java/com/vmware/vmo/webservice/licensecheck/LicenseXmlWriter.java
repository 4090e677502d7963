package com.vmware.vmo.webservice.licensecheck;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the licence settings file (conf/license.xml): whether the licence is taken from a
 * vCenter licence server and, if so, its URL, user name and encrypted password.
 */
public class LicenseXmlWriter {

	private String xml;

	public LicenseXmlWriter(boolean vcLicense, String url, String username, String encryptedPassword) {
		StringBuffer buff = new StringBuffer();
		buff.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
		buff.append("<license-config vc-license=\"" + vcLicense + "\">\n");
		appendElement(buff, "url", url);
		appendElement(buff, "username", username);
		appendElement(buff, "password", encryptedPassword);
		buff.append("</license-config>\n");
		xml = buff.toString();
	}

	private static void appendElement(StringBuffer buff, String name, String value) {
		if (value == null)
			return;
		buff.append("\t<" + name + ">" + value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				+ "</" + name + ">\n");
	}

	/**
	 * Writes the settings to the stream and leaves it open.
	 */
	public void saveToOpenStream(OutputStream out) throws IOException {
		out.write(xml.getBytes("UTF-8"));
		out.flush();
	}

	public void saveToFile(File f) throws IOException {
		FileOutputStream out = new FileOutputStream(f);
		try {
			saveToOpenStream(out);
		} finally {
			out.close();
		}
	}
}
