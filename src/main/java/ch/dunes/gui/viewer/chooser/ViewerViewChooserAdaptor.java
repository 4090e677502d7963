package ch.dunes.gui.viewer.chooser;

/**
 * Tells a ViewerViewChooser which of the objects shown may be chosen.
 */
public interface ViewerViewChooserAdaptor
{
	public boolean isSelectable(ViewerViewChooser chooser, Object object);
}
