/*
 * Supplies AbstractDateEditor with a DateTimeField built with argument 1 and left as constructed,
 * and reports mode 3.
 */
package ch.dunes.gui.date.recurrence;

import ch.dunes.gui.date.DateTimeField;
import ch.dunes.util.RecurrencePattern;

public class DayEditor extends AbstractDateEditor {

	public DayEditor(RecurrencePatternEditorPanel editorPanel) {
		super(editorPanel);
	}

	protected DateTimeField createTimeField() {
		return new DateTimeField(DateTimeField.MODE_TIME);
	}

	protected int getMode() {
		return RecurrencePattern.MODE_EVERY_DAYS;
	}

}
