/*
 * Reads the product version from the version properties file named by ConfigurationUtils and falls
 * back to a fixed label when it cannot. Any failure to open, read or parse the file is logged only
 * at debug level and never thrown to the caller.
 */
package ch.dunes.vso.configuration.web.commons.general;

import ch.dunes.vso.configuration.web.commons.ConfigurationUtils;

import java.io.FileInputStream;
import java.util.Properties;

import org.apache.log4j.Logger;

public class FichierVersion {
	private static Logger log = Logger.getLogger(FichierVersion.class);
	
	public String getVSOVersion() {
		String _version = null;
		
		// read config
		Properties fichRef = new Properties();
		try {
			// The stream is closed whether or not load succeeds.
			FileInputStream in = new FileInputStream(ConfigurationUtils.getVersionFichier());
			try {
				fichRef.load(in);
			} finally {
				in.close();
			}
			_version = fichRef.getProperty("INSTALL_VERSION");
		}
		catch (Exception e) {
			log.debug("Error while loading version property file : ", e);
		}
		
		// A missing file and a missing INSTALL_VERSION key give the same "Internal build" result,
		// and a value that is found is trimmed, so " 5.1 " becomes "5.1".
		return _version != null ? _version.trim() : "Internal build";
	}

	public static void main(String[] args) {
		FichierVersion fv = new FichierVersion();
		System.out.println(fv.getVSOVersion());
	}
}
