/*
 * Base type for one installation step run for a plugin module. Subclasses implement
 * performInstallation and read their string settings through getProperty, and they load files
 * through the plugin class loader. That loader must be set before getResourceStream is called.
 */
package ch.dunes.vso.sdk.install;

import ch.dunes.model.client.IVSOFactoryClient;

import java.io.InputStream;
import java.util.Properties;

import org.jboss.logging.Logger;
import org.xml.sax.SAXException;

public abstract class AbstractInstallationAction {

	protected Logger log = Logger.getLogger(this.getClass());

	/**
	 * Holds the settings subclasses read, such as "resource" or "object-name". A key that was
	 * never set reads back as null.
	 */
	private Properties properties = new Properties();

	private ClassLoader pluginClassLoader;

	public abstract boolean performInstallation(String moduleName, IVSOFactoryClient factory) throws InstallationException;

	public void setProperty(String key, String value) {
		properties.setProperty(key, value);
	}

	public String getProperty(String key) {
		return properties.getProperty(key);
	}

	/**
	 * Hook for subclasses; does nothing by default.
	 */
	public void initFromXml() throws SAXException {
		return;
	}

	/**
	 * @return the pluginClassLoader
	 */
	public ClassLoader getPluginClassLoader() {
		return pluginClassLoader;
	}

	/**
	 * @param pluginClassLoader
	 *            the pluginClassLoader to set
	 */
	public void setPluginClassLoader(ClassLoader pluginClassLoader) {
		this.pluginClassLoader = pluginClassLoader;
	}

	public InputStream getResourceStream(String key) {
		// Returns null when the resource is absent, so callers must check. If the loader was never
		// set, this throws NullPointerException.
		return getPluginClassLoader().getResourceAsStream(key);
	}

	public String getDisplayName() {
		// Falls back to the class's canonical name. The subclasses shown replace it with a fixed
		// label.
		return this.getClass().getCanonicalName();
	}
}
