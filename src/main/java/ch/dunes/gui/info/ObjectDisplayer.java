package ch.dunes.gui.info;

import javax.swing.Icon;

/**
 * Gives the name and icon under which objects of one class are shown.
 */
public interface ObjectDisplayer {
    public String getDisplayableName(Object object);

    public Icon getDisplayableIcon(Object object);
}
