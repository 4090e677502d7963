package ch.dunes.gui;

/**
 * Handles the change and clear buttons of a DunesPasswordField.
 */
public interface DunesPasswordFieldDelegate {
	public void askToChangePassword(DunesPasswordField field);

	public void askToCleanPassword(DunesPasswordField field);
}
