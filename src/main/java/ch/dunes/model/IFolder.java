package ch.dunes.model;

/**
 * A category of a category tree, that knows its parent category.
 */
public interface IFolder {

	public String getName();

	public IFolder getParentFolder();

	/**
	 * Names of the parent folders and this one, separated by " / ".
	 */
	public String getFullName();

	/**
	 * Names of the parent folders and this one, separated by "/".
	 */
	public String getPath();
}
