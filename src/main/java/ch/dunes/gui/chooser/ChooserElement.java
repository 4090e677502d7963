package ch.dunes.gui.chooser;

/**
 * An element offered by an ElementChooserView: its title, header and description, whether it
 * matches a typed filter, and its order among the others.
 */
public interface ChooserElement {
	public String getTitle();

	public String getHeader();

	public String getDescription();

	public boolean matching(String pattern);

	public int compareTo(Object other);
}
