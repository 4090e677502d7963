/*
 * Supplies AbstractDateEditor with a DateTimeField built with argument 1 that has both hours and
 * minutes switched off, and reports mode 1 to the base editor.
 */
package ch.dunes.gui.date.recurrence;

import ch.dunes.gui.date.DateTimeField;
import ch.dunes.util.RecurrencePattern;

public class MinuteEditor extends AbstractDateEditor {

	public MinuteEditor(RecurrencePatternEditorPanel editorPanel) {
		super(editorPanel);
	}

	protected DateTimeField createTimeField() {
		DateTimeField timeField = new DateTimeField(DateTimeField.MODE_TIME);
		timeField.setShowHours(false);
		timeField.setShowMinutes(false);
		return timeField;
	}

	protected int getMode() {
		return RecurrencePattern.MODE_EVERY_MINUTES;
	}

}
