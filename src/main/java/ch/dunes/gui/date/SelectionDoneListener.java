package ch.dunes.gui.date;

import java.util.EventListener;

/**
 * Told when the user has finished choosing a day (for instance by double-clicking it).
 */
public interface SelectionDoneListener extends EventListener {
	public void selectionDone(ICalendarChooser chooser);
}
