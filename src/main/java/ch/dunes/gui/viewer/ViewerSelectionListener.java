package ch.dunes.gui.viewer;

import java.util.EventListener;

/**
 * Told by a ViewerPane when its selection, or the object shown in its inspector, changes.
 */
public interface ViewerSelectionListener extends EventListener
{
	public void selectionChanged(ViewerPane pane, ViewerSelection selection);

	public void inspectorSelectionChanged(ViewerPane pane, Object object);
}
