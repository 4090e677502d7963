package ch.dunes.vso.configuration.web.commons;

/**
 * One result of the validation of a configuration entry. Its type is the state it gives the
 * entry: 10 information, -1 (ConfigurationEntry.STATE_TESTING_WARNING) warning, -2
 * (ConfigurationEntry.STATE_TESTING_ERROR) error.
 */
public class ValidationElement {

	public static final int TYPE_INFO = 10;

	private int type;
	private String title;
	private String description;

	public ValidationElement(int type) {
		this.type = type;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public boolean isError() {
		return type == ConfigurationEntry.STATE_TESTING_ERROR;
	}

	public boolean isWarning() {
		return type == ConfigurationEntry.STATE_TESTING_WARNING;
	}

	public boolean isInfo() {
		return type == TYPE_INFO;
	}

	public String toString() {
		return title + (description != null ? ": " + description : "");
	}
}
