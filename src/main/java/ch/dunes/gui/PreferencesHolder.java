package ch.dunes.gui;

/**
 * Something that keeps named preferences as text (the Application does).
 */
public interface PreferencesHolder {
	public String getPreference(String key);

	public void setPreference(String key, String value);
}
