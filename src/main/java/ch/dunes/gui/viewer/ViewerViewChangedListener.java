package ch.dunes.gui.viewer;

import java.util.EventListener;

/**
 * Told by a ViewerPane when another viewer view is brought to front.
 */
public interface ViewerViewChangedListener extends EventListener
{
	public void viewerViewChanged(ViewerPane pane, ViewerView oldView, ViewerView newView);
}
