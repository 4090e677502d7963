/*
 * Supplies AbstractDateEditor with a DateTimeField built with argument 1 that has both hours and
 * minutes switched off, and reports mode 1 to the base editor.
 */
package ch.dunes.gui.date.recurrence;

import ch.dunes.gui.date.DateTimeField;

public class MinuteEditor extends AbstractDateEditor {

	public MinuteEditor(RecurrencePatternEditorPanel editorPanel) {
		super(editorPanel);
	}

	protected DateTimeField createTimeField() {
		DateTimeField timeField = new DateTimeField(1);
		timeField.setShowHours(false);
		timeField.setShowMinutes(false);
		return timeField;
	}

	protected int getMode() {
		return 1;
	}

}
