package ch.dunes.gui.viewer;

import java.util.EventListener;

/**
 * Told by a ViewerPane when another controller takes over the inspector.
 */
public interface ViewerControllerChangedListener extends EventListener
{
	public void viewerControllerChanged(ViewerPane pane, ViewerController controller);
}
