package ch.dunes.gui.viewer;

import java.util.EventListener;

/**
 * Told by a ViewerView when the user selects or double-clicks an object in it.
 */
public interface ViewerViewSelectionListener extends EventListener
{
	public void viewerViewDidSelectObject(ViewerView view, Object oldElement, Object newElement);

	public void viewerViewDidDoubleClickObject(ViewerView view, Object element);
}
