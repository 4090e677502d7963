package ch.dunes.gui.date;

import java.util.Date;

/**
 * Asked by a ChoosableDateTimeField before it takes a new date.
 */
public interface ChoosableDateTimeFieldDelegate {
	/**
	 * @return false to refuse the date, which leaves the field unchanged
	 */
	public boolean willSetDate(Date date);
}
