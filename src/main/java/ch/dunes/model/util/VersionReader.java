/*
 * Reads version details from the main manifest attributes of a util jar under the server home
 * directory, which is given by a system property. Both getters read the jar again on each call and
 * never throw: failures are only logged.
 */
package ch.dunes.model.util;

import java.io.IOException;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import org.jboss.logging.Logger;

public class VersionReader {
	
	private static final String JBOSS_HOME_DIR = "jboss.server.home.dir";
	private static final String JAR_UTIL= "lib/o11n/o11n-util.jar";
	private static final String VERSION = "App-Version";
	private static final String BUILD_NUMBER = "Build-Number";
	private static final String DB_VERSION = "Db-Version";
	private static Logger log = Logger.getLogger( VersionReader.class.getName() );

	private VersionReader() {
		
	}
	
	/**
	 * The manifest of the util jar in the home directory; the jar is closed once it is read.
	 */
	private static Manifest readManifest(String jbossHomeDir) throws IOException {
		// Closed in finally, so the file is released even when reading the manifest fails.
		JarFile jarFile = new JarFile(jbossHomeDir + "/" + JAR_UTIL);
		try {
			return jarFile.getManifest();
		} finally {
			jarFile.close();
		}
	}

	/**
	 * Gives "1.2 build 345" for App-Version 1.2 and Build-Number 345, and just "1.2" without a
	 * build number. It gives an empty string when the version attribute, the home property or the
	 * jar cannot be read. A build number is never shown on its own.
	 */
	public static String getVersion() {
		StringBuffer version = new StringBuffer();
		try { 
			String jbossHomeDir = System.getProperty(JBOSS_HOME_DIR);
			if (jbossHomeDir != null) {
				// A jar without a manifest makes getManifest return null, so the call fails here
				// and ends in the catch.
				Attributes atts = readManifest(jbossHomeDir).getMainAttributes();
				if (atts != null) {
					String appVersion = atts.getValue(VERSION);
					if (appVersion != null) {
						version.append(appVersion);
						String buildNumber = atts.getValue(BUILD_NUMBER);
						if (buildNumber != null) {
							version.append(" build ");
							version.append(buildNumber);
						}
					}
				} 
			} else {
				log.warn("Unable to get jboss home dir, cannot find manifest file");
			}
		} catch (Exception ex) {
			log.warn("Unable to read version from manifest file (Ex : " + ex + ")");
		}
		return version.toString();
	}	
	
	/**
	 * Returns null, not an empty string, on any failure or when the attribute is missing.
	 */
	public static String getDbVersion() {
		String dbVersion  = null;
		try { 
			String jbossHomeDir = System.getProperty(JBOSS_HOME_DIR);
			if (jbossHomeDir != null) {
				Attributes atts = readManifest(jbossHomeDir).getMainAttributes();
				if (atts != null) {
					dbVersion = atts.getValue(DB_VERSION);
				} 
			} else {
				log.warn("Unable to get jboss home dir, cannot find manifest file");
				dbVersion = null;
			}
		} catch (Exception ex) {
			dbVersion = null;
			log.warn("Unable to read db-version from manifest file (Ex : " + ex + ")");
		}
		return dbVersion;
	}		
	
}
