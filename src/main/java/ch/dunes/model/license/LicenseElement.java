/*
 * Serializable holder for one license: owner, plugin target, encoded license string, readable
 * description and optional Properties. The managers and the XML reader and writer fill and read
 * these fields; no setter checks its input.
 */
package ch.dunes.model.license;

import java.io.Serializable;
import java.util.Properties;

public class LicenseElement implements Serializable{
	
	private static final long serialVersionUID = 1L;
	
	
	private String pluginTarget;
	private String owner;
	private String licenseString;
	private String licenseDescription;
	/**
	 * Transient, so properties come back as null after serialization; only the description and the
	 * license string still carry them, as text.
	 */
	private transient Properties properties;
	

	
	
	public LicenseElement() {
		
	}

	/**
	 * The corresponding description
	 */
	public String getLicenseDescription() {
		return licenseDescription;
	}

	public void setLicenseDescription(String licenseDescription) {
		this.licenseDescription = licenseDescription;
	}

	public String getLicenseString() {
		return licenseString;
	}

	public void setLicenseString(String licenseString) {
		this.licenseString = licenseString;
	}


	/**
	 * Owner name
	 */
	public String getOwner() {
		return owner;
	}

	public void setOwner(String owner) {
		this.owner = owner;
	}

	/**
	 * Plugin targeted by this license
	 */
	public String getPluginTarget() {
		return pluginTarget;
	}

	public void setPluginTarget(String pluginTarget) {
		this.pluginTarget = pluginTarget;
	}

	/**
	 * Optional properties for this license
	 */
	public Properties getProperties() {
		return properties;
	}

	public void setProperties(Properties properties) {
		this.properties = properties;
	}
	
	
	/**
	 * Compares only target and license string, ignoring owner and description; it calls equals on
	 * this element's fields, so both must be non-null here.
	 */
	public boolean same(LicenseElement other) {
		
		if(pluginTarget.equals(other.pluginTarget)
		&& licenseString.equals(other.licenseString))	
			return true;
		return false;
	
	}
	
	

}
