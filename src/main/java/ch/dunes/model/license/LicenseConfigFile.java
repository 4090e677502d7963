package ch.dunes.model.license;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The licence settings file of an installation (app-server/server/vmo/conf/license.xml under the
 * install path), read with LicenseXmlLoader. Without the file, or when it cannot be read, the
 * licence is not taken from a vCenter licence server.
 */
public class LicenseConfigFile {

	public static final String LICENSE_CONFIG_PATH = "app-server/server/vmo/conf/license.xml";

	private final File file;

	public LicenseConfigFile(String installPath) {
		this.file = new File(installPath, LICENSE_CONFIG_PATH);
	}

	public File getFile() {
		return file;
	}

	/**
	 * Whether the settings file says the licence is taken from a vCenter licence server.
	 */
	public boolean isLicenseFromVcServer() {
		if (!file.isFile()) {
			return false;
		}
		LicenseXmlLoader loader = new LicenseXmlLoader();
		try {
			InputStream in = new FileInputStream(file);
			try {
				if (loader.parseFromInputStream(in, "UTF-8") != 0) {
					return false;
				}
			} finally {
				in.close();
			}
		} catch (IOException e) {
			return false;
		}
		return loader.isVcLicense();
	}
}
