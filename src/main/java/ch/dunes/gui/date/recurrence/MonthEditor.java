/*
 * Supplies AbstractDateEditor with a DateTimeField built with argument 0, unlike its siblings,
 * with year and month switched off, and reports mode 5.
 */
package ch.dunes.gui.date.recurrence;

import ch.dunes.gui.date.DateTimeField;
import ch.dunes.util.RecurrencePattern;

public class MonthEditor extends AbstractDateEditor {

	public MonthEditor(RecurrencePatternEditorPanel editorPanel) {
		super(editorPanel);
	}

	protected DateTimeField createTimeField() {
		DateTimeField timeField = new DateTimeField(DateTimeField.MODE_DATE_TIME);
		timeField.setShowYear(false);
		timeField.setShowMonth(false);
		return timeField;
	}

	protected int getMode() {
		return RecurrencePattern.MODE_EVERY_MONTHS;
	}

}
