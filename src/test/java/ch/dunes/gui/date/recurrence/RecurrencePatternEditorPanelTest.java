/*
 * Round-trips recurrence patterns through the editor panel: setRecurrencePattern loads a pattern
 * into the panel's controls, and saveRecurrencePattern builds a new one from them. The saved mode
 * and pattern must match the loaded pattern. The expected pattern is getPattern of a newly built
 * equal RecurrencePattern, not the raw string. Further cases cover reverting after the mode was
 * switched and a locale whose week starts on Saturday.
 */
package ch.dunes.gui.date.recurrence;

import static org.junit.jupiter.api.Assertions.assertEquals;

import ch.dunes.util.RecurrencePattern;

import java.util.Calendar;
import java.util.Locale;

import org.junit.jupiter.api.Test;

class RecurrencePatternEditorPanelTest {

	@Test
	void weeklyPatternIsReadIntoItsEditorAndWrittenBack() throws Exception {
		RecurrencePatternEditorPanel panel = new RecurrencePatternEditorPanel();
		RecurrencePattern weekly = new RecurrencePattern("Sun 17:00:00,Wed 17:00:00", "every-weeks");
		// No reference date is given here; the hourly case passes the current time.
		panel.setRecurrencePattern(weekly, null);

		RecurrencePattern saved = panel.saveRecurrencePattern();
		assertEquals(RecurrencePattern.MODE_EVERY_WEEKS, saved.getMode());
		assertEquals(new RecurrencePattern("Sun 17:00:00,Wed 17:00:00", "every-weeks").getPattern(), saved.getPattern());
	}

	@Test
	void hourlyPatternKeepsItsMinutes() throws Exception {
		RecurrencePatternEditorPanel panel = new RecurrencePatternEditorPanel();
		Calendar ref = Calendar.getInstance();
		// Hourly entries 10:00 and 40:30 must both survive the round trip unchanged.
		panel.setRecurrencePattern(new RecurrencePattern("10:00,40:30", "every-hours"), ref.getTime());
		RecurrencePattern saved = panel.saveRecurrencePattern();
		assertEquals(RecurrencePattern.MODE_EVERY_HOURS, saved.getMode());
		assertEquals(new RecurrencePattern("10:00,40:30", "every-hours").getPattern(), saved.getPattern());
	}

	@Test
	void revertAfterSwitchingModeKeepsTheStoredPattern() throws Exception {
		RecurrencePatternEditorPanel panel = new RecurrencePatternEditorPanel();
		RecurrencePattern weekly = new RecurrencePattern("Sun 17:00:00,Wed 17:00:00", "every-weeks");
		panel.setRecurrencePattern(weekly, null);
		// The mode constant is used as the combo index, so the combo order follows the mode
		// numbering. Reverting must bring back the loaded weekly pattern even after the switch to
		// hourly.
		panel.getCbRecurrenceType().setSelectedIndex(RecurrencePattern.MODE_EVERY_HOURS);
		panel.revertRecurrencePattern();

		RecurrencePattern saved = panel.saveRecurrencePattern();
		assertEquals(RecurrencePattern.MODE_EVERY_WEEKS, saved.getMode());
		assertEquals(new RecurrencePattern("Sun 17:00:00,Wed 17:00:00", "every-weeks").getPattern(), saved.getPattern());
	}

	@Test
	void weeklyPatternKeepsItsDaysWhenTheWeekStartsOnSaturday() throws Exception {
		Locale old = Locale.getDefault();
		// The Unicode locale extension fw-sat asks for Saturday as the first weekday. Sunday and
		// Wednesday must still be saved as the same days.
		Locale.setDefault(Locale.forLanguageTag("en-US-u-fw-sat"));
		try {
			RecurrencePatternEditorPanel panel = new RecurrencePatternEditorPanel();
			panel.setRecurrencePattern(new RecurrencePattern("Sun 17:00:00,Wed 17:00:00", "every-weeks"), null);
			RecurrencePattern saved = panel.saveRecurrencePattern();
			assertEquals(new RecurrencePattern("Sun 17:00:00,Wed 17:00:00", "every-weeks").getPattern(), saved.getPattern());
		} finally {
			// The previous default locale is restored in finally so other tests keep their usual
			// locale.
			Locale.setDefault(old);
		}
	}
}
