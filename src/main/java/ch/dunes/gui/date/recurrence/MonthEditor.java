/*
 * Supplies AbstractDateEditor with a DateTimeField built with argument 0, unlike its siblings,
 * with year and month switched off, and reports mode 5.
 */
package ch.dunes.gui.date.recurrence;

import ch.dunes.gui.date.DateTimeField;

public class MonthEditor extends AbstractDateEditor {

	public MonthEditor(RecurrencePatternEditorPanel editorPanel) {
		super(editorPanel);
	}

	protected DateTimeField createTimeField() {
		DateTimeField timeField = new DateTimeField(0);
		timeField.setShowYear(false);
		timeField.setShowMonth(false);
		return timeField;
	}

	protected int getMode() {
		return 5;
	}

}
