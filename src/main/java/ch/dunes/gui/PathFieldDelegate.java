package ch.dunes.gui;

/**
 * Lets the user choose the path of a PathField (for instance in a file chooser).
 */
public interface PathFieldDelegate {
	/**
	 * @return the chosen path, or null when the user cancelled
	 */
	public String choosePath(PathField field, String currentPath);
}
