package ch.dunes.gui.viewer;

import javax.swing.JMenuItem;

/**
 * Gives the text and icon of the menu item that stands for a selection in a ViewerPane's
 * history menu.
 */
public interface ViewerPaneHistoryRenderer
{
	public void setupHistoryMenuItem(JMenuItem menuItem, ViewerSelection selection);
}
