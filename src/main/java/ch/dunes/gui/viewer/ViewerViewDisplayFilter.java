package ch.dunes.gui.viewer;

/**
 * Decides whether a viewer view shows an object. All filters of a view must accept an object for
 * it to be shown.
 */
public interface ViewerViewDisplayFilter
{
	public boolean shouldDisplayObject(ViewerView view, Object object);
}
