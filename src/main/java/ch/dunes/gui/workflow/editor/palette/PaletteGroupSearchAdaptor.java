package ch.dunes.gui.workflow.editor.palette;

import java.util.List;

/**
 * Supplies the matches for the search group; every element of the returned list becomes a row of
 * that group.
 */
public interface PaletteGroupSearchAdaptor 
{
	/**
	 * Find elements matching the text 
	 * @param text
	 * @return List : A list of {@link PaletteElement}
	 */
	public List<PaletteElement> findElementMatchingText(String text);
}
