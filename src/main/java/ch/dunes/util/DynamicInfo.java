/*
 * Serves application metadata from a lazily created, shared Properties instance. The first
 * getinfos call loads it from the classpath resource /META-INF/info.dunes. Each static getter
 * reads one key and returns null when that key is absent.
 */
package ch.dunes.util;

import java.io.InputStream;
import java.util.Properties;

/**
 * Holds general infos about the application, read on first access from /META-INF/info.dunes
 */
public class DynamicInfo extends Properties {
	
	private static DynamicInfo _infos = null;
	
	/**
	 * Synchronized so that concurrent first calls create and load only one instance.
	 */
	public static synchronized DynamicInfo getinfos() {
		if (_infos == null) {
			_infos = new DynamicInfo();
			_infos.readAppInfo();
		}
		return _infos;
	}
	
	/**
	 * Read the info file and store the information into the properties objects
	 */
	private void readAppInfo(){
		String infoPath = "/META-INF/info.dunes";

		// If the resource is missing, getResourceAsStream returns null and load throws. The
		// exception is caught, so the cached instance stays empty and is never loaded again.
		try (InputStream in = this.getClass().getResourceAsStream(infoPath)) {
			load(in);
		}
		catch(Exception ex) {
			System.out.println("WARNING : info.dunes not available");
		}
	}
	
	public static String getBuildNumber() {
		return getinfos().getProperty("app.build.number");
	}

	public static String getBuildDate() {
		return getinfos().getProperty("app.build.date");
	}
	
	public static String getSplashName() {
		return getinfos().getProperty("app.splash.image");
	}
	
	public static String getApplicationVersion() {
		return getinfos().getProperty("app.version");
	}
	
	public static String getApplicationLicence() {
		return getinfos().getProperty("app.licence");
	}
	
	public static String getLongVendorName() {
		return getinfos().getProperty("app.vendor.long");
	}
	
	public static String getShortVendorName() {
		return getinfos().getProperty("app.vendor.short");
	}

	public static String getApplicationName() {
		return getinfos().getProperty("app.name");
	}
}
