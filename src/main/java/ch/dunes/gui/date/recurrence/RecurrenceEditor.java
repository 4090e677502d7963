package ch.dunes.gui.date.recurrence;

import java.util.Date;

import javax.swing.JComponent;

/**
 * Edits the pattern text of one recurrence mode (every minute, hour, day, week, month...).
 */
public interface RecurrenceEditor {
	/**
	 * @return the pattern text built from the editor's fields
	 */
	public String getPattern();

	/**
	 * Shows a pattern text; the reference date gives defaults for what the text leaves out.
	 */
	public void setPattern(String value, Date referenceDate);

	public void setEditable(boolean value);

	public JComponent getEditorComponent();

	/**
	 * Puts the editor's fields back to their default values.
	 */
	public void initDefaults();
}
