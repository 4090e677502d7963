/*
 * Supplies AbstractDateEditor with a DateTimeField built with argument 1 that has its hours
 * switched off, and reports mode 2 to the base editor.
 */
package ch.dunes.gui.date.recurrence;

import ch.dunes.gui.date.DateTimeField;

public class HourEditor extends AbstractDateEditor {

	public HourEditor(RecurrencePatternEditorPanel editorPanel) {
		super(editorPanel);
	}

	protected DateTimeField createTimeField() {
		DateTimeField timeField = new DateTimeField(1);
		timeField.setShowHours(false);
		return timeField;
	}

	protected int getMode() {
		return 2;
	}

}
