package ch.dunes.model.annotation;

/**
 * The server types a VSO license can have.
 */
public enum VSOServerType {
	
	SERVER("Server"),
	PLAYER("Player"),
	REPOSITORY("Repository");

	private final String displayName;

	/**
	 * Create the server type enum
	 * 
	 * @param type
	 */
	VSOServerType(String type) {
		this.displayName = type;
	}

	/**
	 * return the display name
	 * 
	 * @return
	 */

	public String getDisplayName() {
		return displayName;
	}

}
