/*
 * Supplies AbstractDateEditor with a DateTimeField built with argument 1 that has its hours
 * switched off, and reports mode 2 to the base editor.
 */
package ch.dunes.gui.date.recurrence;

import ch.dunes.gui.date.DateTimeField;
import ch.dunes.util.RecurrencePattern;

public class HourEditor extends AbstractDateEditor {

	public HourEditor(RecurrencePatternEditorPanel editorPanel) {
		super(editorPanel);
	}

	protected DateTimeField createTimeField() {
		DateTimeField timeField = new DateTimeField(DateTimeField.MODE_TIME);
		timeField.setShowHours(false);
		return timeField;
	}

	protected int getMode() {
		return RecurrencePattern.MODE_EVERY_HOURS;
	}

}
