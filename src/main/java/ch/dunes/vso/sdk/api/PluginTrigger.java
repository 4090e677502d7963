package ch.dunes.vso.sdk.api;

import java.io.Serializable;
import java.util.Properties;

/**
 * What a waiting workflow waits for: a plug-in (module) name, a timeout in seconds (-1: none), the
 * type and id of the plug-in object it watches and the properties the plug-in matches.
 */
public class PluginTrigger implements Serializable {

	private static final long serialVersionUID = 1L;

	private String moduleName;
	private long timeout;
	private String sdkType;
	private String sdkId;
	private Properties properties = new Properties();

	public PluginTrigger(String moduleName, long timeout, String sdkType, String sdkId) {
		this.moduleName = moduleName;
		this.timeout = timeout;
		this.sdkType = sdkType;
		this.sdkId = sdkId;
	}

	public String getModuleName() {
		return moduleName;
	}

	public long getTimeout() {
		return timeout;
	}

	public String getSdkType() {
		return sdkType;
	}

	public String getSdkId() {
		return sdkId;
	}

	public Properties getProperties() {
		return properties;
	}

	public void setProperties(Properties properties) {
		this.properties = properties == null ? new Properties() : properties;
	}
}
