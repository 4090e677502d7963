/*
 * Tests RecurrencePattern's next-run computation for daily and weekly cycles in UTC, the parsing
 * of cycle names, and the rejection of a malformed time list.
 */
package ch.dunes.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

import org.junit.jupiter.api.Test;

/** The next run of a scheduled task, as the task engine asks for it. */
public class RecurrencePatternTest {

	/**
	 * Parses the test times in UTC, the zone given to each pattern, so the expected and computed
	 * instants compare directly.
	 */
	private static long at(String text) throws ParseException {
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		return f.parse(text).getTime();
	}

	@Test
	public void dailyAndWeeklyNextExecution() throws Exception {
		RecurrencePattern daily = new RecurrencePattern("08:30:00,18:00:00", "every-days", "UTC");
		// At 09:00 the 08:30 run has passed, so the next is 18:00 the same day; after 19:00 it
		// moves to 08:30 the next day.
		assertEquals(at("2008-10-10 18:00:00"), daily.computeNextExecution(at("2008-10-10 09:00:00")));
		assertEquals(at("2008-10-11 08:30:00"), daily.computeNextExecution(at("2008-10-10 19:00:00")));
		RecurrencePattern sameHour = new RecurrencePattern("12:30:00,12:10:00", "every-days", "UTC");
		// The times are listed out of order, yet 12:10, the earlier one after 11:00, is chosen.
		assertEquals(at("2008-10-10 12:10:00"), sameHour.computeNextExecution(at("2008-10-10 11:00:00")));
		RecurrencePattern weekly = new RecurrencePattern("Mon 12:00:00", "every-weeks", "UTC");
		// 2008-10-10 is a Friday
		assertEquals(at("2008-10-13 12:00:00"), weekly.computeNextExecution(at("2008-10-10 09:00:00")));
	}

	@Test
	public void cycleNamesAndBadPatterns() {
		// Cycle names are matched regardless of case; an unknown name such as weekly gives
		// MODE_ONE_TIME.
		assertEquals(RecurrencePattern.MODE_EVERY_HOURS, RecurrencePattern.getCycleAsInt("EVERY-HOURS"));
		assertEquals(RecurrencePattern.MODE_ONE_TIME, RecurrencePattern.getCycleAsInt("weekly"));
		// noon is not a time of day, so the constructor throws ParseException.
		assertThrows(ParseException.class, () -> new RecurrencePattern("noon", "every-days", "UTC"));
	}
}
