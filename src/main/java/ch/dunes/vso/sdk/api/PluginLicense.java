/*
 * Holds a plug-in licence as a serializable bean of three strings: owner, description and licence
 * text. Each is set on its own through a setter and stays null until then.
 */
package ch.dunes.vso.sdk.api;

import java.io.Serializable;

/** A licence entered for a plug-in, as handed to its adaptor. */
public class PluginLicense implements Serializable {

	private static final long serialVersionUID = 1L;

	private String owner;
	private String description;
	private String licenseString;

	public String getOwner() {
		return owner;
	}

	public void setOwner(String owner) {
		this.owner = owner;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getLicenseString() {
		return licenseString;
	}

	public void setLicenseString(String licenseString) {
		this.licenseString = licenseString;
	}
}
