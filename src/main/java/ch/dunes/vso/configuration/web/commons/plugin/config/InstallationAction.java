package ch.dunes.vso.configuration.web.commons.plugin.config;

/**
 * An installation step that a plug-in's configuration file declares: its type and the file name
 * it applies to.
 */
public class InstallationAction {

	private String type;
	private String name;

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
