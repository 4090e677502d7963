/*
 * Turns a textual schedule, made of a cycle name such as "every-days" and a comma-separated list
 * of times, into Calendar values, and computes from them the next time a job should run. A
 * constructor or setRecurrencePattern stores the pattern and maps the cycle to an int mode. It
 * then parses each token with the SimpleDateFormat that the mode selects and keeps the sorted
 * result in m_whenCalendarItems. computeNextExecution chooses, per mode, which Calendar fields to
 * copy from each parsed item onto the start time. findNextExecution then steps the start forward
 * until a candidate is not earlier than the start. The mode must be set before the pattern is
 * parsed, because it selects both the parse format and the sort key.
 */
package ch.dunes.util;

import java.io.Serializable;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.Vector;

/**
 * m_dateFormat and comparisonField are indexed by the MODE_ constants, so their entries must stay
 * in mode order 0 to 5. A mode outside 0..MODE_COUNT-1 makes parsePattern or formatPattern throw
 * an array index exception. Both tables are static and shared by all instances, and parsePattern
 * changes the time zone of the shared format it uses.
 */
public class RecurrencePattern implements Serializable
{
  /** Used when serializing an instance of this class. */
  private static final long serialVersionUID = 1L;

  /**
   * Defines the SimpleDateFormat to use to parse the pattern depending on the
   * recurrence mode.
   */
  private static SimpleDateFormat[] m_dateFormat =
    {
      new SimpleDateFormat("yyyy.MM.dd 'at' HH:mm:ss"),
      new SimpleDateFormat("ss"),
      new SimpleDateFormat("mm:ss"),
      new SimpleDateFormat("HH:mm:ss"),
      new SimpleDateFormat("EEE HH:mm:ss", Locale.ENGLISH),
      new SimpleDateFormat("dd HH:mm:ss"),
    };

  /**
   * Used internally when populating the list of Calendar items which will be
   * used to determine the next execution time of the job. <br>
   * A value of -1 means that the milliseconds will be used.
   */
  private static int[] comparisonField =
    { -1, Calendar.SECOND, Calendar.MINUTE, Calendar.HOUR_OF_DAY,
     Calendar.DAY_OF_WEEK, Calendar.DAY_OF_YEAR };

  /** Once time execution. */
  public static final int MODE_ONE_TIME = 0;

  /** Every minute execution. */
  public static final int MODE_EVERY_MINUTES = 1;

  /** Hourly execution. */
  public static final int MODE_EVERY_HOURS = 2;

  /** Daily execution. */
  public static final int MODE_EVERY_DAYS = 3;

  /** Weekly execution. */
  public static final int MODE_EVERY_WEEKS = 4;

  /** Monthly execution. */
  public static final int MODE_EVERY_MONTHS = 5;

  /** How many modes. */
  public static final int MODE_COUNT = 6;

  /** Once time execution String name. */
  public static final String MODE_ONE_TIME_AS_STRING = "one-time";

  /** Every minute execution String name. */
  public static final String MODE_EVERY_MINUTES_AS_STRING = "every-minutes";

  /** Hourly execution String name. */
  public static final String MODE_EVERY_HOURS_AS_STRING = "every-hours";

  /** Daily execution String name. */
  public static final String MODE_EVERY_DAYS_AS_STRING = "every-days";

  /** Weekly execution String name. */
  public static final String MODE_EVERY_WEEKS_AS_STRING = "every-weeks";

  /** Monthly execution String name. */
  public static final String MODE_EVERY_MONTHS_AS_STRING = "every-months";

  /** Separator among different items in the pattern. */
  public static final String SEPARATOR = ",";

  /** The pattern of this recurrence. */
  private String m_pattern;

  /** The cycle of this recurrence. */
  private String m_cycle;

  /** The timezone of this recurrence pattern. */
  private TimeZone m_timeZone = TimeZone.getDefault();

  /** The recurrence mode, one time, daily, ... */
  private int m_mode = MODE_ONE_TIME;

  /**
   * All the different Calendar object. They have been created from the parsed
   * pattern. They will be used in the method
   * RecurrencePattern.computeNextExecution(long).
   */
  private List<Calendar> m_whenCalendarItems = new Vector<Calendar>();

  /** Creates a RecurrencePattern without pattern which has a one time execution. */
  public RecurrencePattern()
  {
    try
    {
      // A null pattern makes parsePattern tokenize nothing, so this call leaves an empty one-time
      // pattern and the catch is not reached in practice.
      initRecurrencePattern(null, MODE_ONE_TIME_AS_STRING);
    }
    catch (ParseException e)
    {
      e.printStackTrace();
    }
  }

  /**
   * Creates a new RecurrencePattern from a pattern and a cycle.
   *
   * @param pattern
   *            the recurrence pattern
   * @param cycle
   *            the recurrence mode
   * @param timeZoneID
   *            the recurrence timeZone
   *
   * @exception ParseException
   *                if the pattern could not be parsed because it was not in the
   *                valid format.
   */
  public RecurrencePattern(String pattern, String cycle, String timeZoneID)
      throws ParseException
  {
    // The zone must be set before initRecurrencePattern, because parsing and the sorted Calendar
    // items use m_timeZone. An unknown ID yields GMT, as TimeZone.getTimeZone does, and a null ID
    // keeps the default zone from the field initializer.
    if (timeZoneID != null)
    {
      m_timeZone = TimeZone.getTimeZone(timeZoneID);
    }
    initRecurrencePattern(pattern, cycle);
  }

  /**
   * Creates a new RecurrencePattern from a pattern and a cycle. The default
   * timezone is taken.
   *
   * @param pattern
   *            the recurrence pattern
   * @param cycle
   *            the recurrence mode
   *
   * @exception ParseException
   *                if the pattern could not be parsed because it was not in the
   *                valid format.
   */
  public RecurrencePattern(String pattern, String cycle) throws ParseException
  {
    // m_timeZone keeps the default zone that was taken when the instance was created.
    initRecurrencePattern(pattern, cycle);
  }

  /**
   * Computes the next execution time of the job from the specified startTime.
   * When the startTime is -1, the current time is used.
   *
   * @param startTime
   *            the time to start from.
   * @return the next execution time or -1 if the RecurrencePattern is not
   *         valid.
   */
  public long computeNextExecution(long startTime)
  {
    // First, instantiate a Calendar object with the TimeZone of
    // the pattern and set it to the current time.
    Calendar currentCalendar = Calendar.getInstance(m_timeZone);

    // Only -1 means now; any other value, negative ones included, is read as epoch milliseconds.
    if (startTime != -1)
    {
      currentCalendar.setTime(new Date(startTime));
    }
    else
    {
      currentCalendar.setTime(new java.util.Date());
    }

    // Note, we find the next occurrence of the event but considering only
    // the fields
    // that we need. In other words, if you defined an hourly event in your
    // pattern,
    // we will consider every hour and will consider the minutes and the seconds.

    // Check for the MODE_MINUTELY, we need to consider the seconds
    if (m_mode == MODE_EVERY_MINUTES)
    {
      // Each recurring mode copies from the parsed items every field below its own stepping unit,
      // lowest first, and keeps the rest from the start time. Example in minute mode with pattern
      // "00" and start 12:00:00.000: the candidate is 12:00:00.000, which is not before the start,
      // so the start itself is returned. Starting one second later gives 12:01:00.000.
      return findNextExecution(currentCalendar, new int[]
        { Calendar.SECOND, });

    }
    else if (m_mode == MODE_EVERY_HOURS)
    {
      // Check for the MODE_HOURLY, we need to consider the minutes
      // and the seconds.
      return findNextExecution(currentCalendar, new int[]
        { Calendar.SECOND, Calendar.MINUTE, });

    }
    else if (m_mode == MODE_EVERY_DAYS)
    {
      // Check for the MODE_DAILY, we need to consider the hours,
      // the minutes and the seconds.
      return findNextExecution(currentCalendar, new int[]
        { Calendar.SECOND, Calendar.MINUTE, Calendar.HOUR_OF_DAY, });
    }
    else if (m_mode == MODE_EVERY_WEEKS)
    {
      // Check for the MODE_WEEKLY, we need to consider the days, the hours,
      // the minutes and the seconds.
      return findNextExecution(currentCalendar, new int[]
        { Calendar.SECOND, Calendar.MINUTE, Calendar.HOUR_OF_DAY,
         Calendar.DAY_OF_WEEK, });
    }
    else if (m_mode == MODE_EVERY_MONTHS)
    {
      // Check for the MODE_MONTHLY, we need to consider the days, the hours,
      // the minutes and the seconds.
      return findNextExecution(currentCalendar, new int[]
        { Calendar.SECOND, Calendar.MINUTE, Calendar.HOUR_OF_DAY,
         Calendar.DAY_OF_MONTH, });
    }
    else if (m_whenCalendarItems.size() > 0)
    {
      // In the case the scheduler has not specified the mode, we put it
      // as one time.
      Calendar calendar = m_whenCalendarItems.get(0);
      // Reached for MODE_ONE_TIME and for any unknown mode. The items are sorted by full time in
      // this mode, so the earliest one is returned as it stands, even when it already lies before
      // startTime.
      return calendar.getTime().getTime();
    }
    else
    {
      // By default we return the current system time
      return System.currentTimeMillis();
    }
  }

  /**
   * Returns the actual pattern.
   *
   * @return a string describing the recurrence pattern
   */
  public String getPattern()
  {
    return m_pattern;
  }

  /**
   * Returns the actual cycle.
   *
   * @return a string describing the recurrence cycle
   */
  public String getCycle()
  {
    return m_cycle;
  }

  /**
   * Initializes this RecurrencePattern.
   *
   * @exception ParseException
   *                if the string is not in the valid format.
   */
  private void initRecurrencePattern(String pattern, String cycle)
      throws ParseException
  {
    // Set members
    m_pattern = pattern;
    // The cycle text is kept exactly as given; getCycleAsString rebuilds a normalized name from
    // m_mode instead.
    m_cycle = cycle;

    // Initializes first the cycle and then the pattern
    initCycle();
    // Order matters: initPattern reads m_mode to choose the parse format and the sort key.
    initPattern();
  }

  /**
   * Initializes the cycle.
   */
  private void initCycle()
  {
    // Well, what we need to do here is to get the mode from the m_cycle
    m_mode = getCycleAsInt(m_cycle);
  }

  /**
   * Sets the int mode to the corresponding string mode.
   *
   * @param cycle
   *            The recurrence cycle to use
   *
   * @return one int constant which represents the recurrence cycle
   */
  public static int getCycleAsInt(String cycle)
  {
    // Matching ignores case, so "EVERY-DAYS" gives MODE_EVERY_DAYS. Null, "one-time" and any
    // unrecognized text such as "weekly" fall through to MODE_ONE_TIME.
    int mode = MODE_ONE_TIME;

    if (cycle == null)
    {
      return mode;
    }

    if (cycle.equalsIgnoreCase(MODE_EVERY_MINUTES_AS_STRING))
    {
      mode = MODE_EVERY_MINUTES;
    }
    else if (cycle.equalsIgnoreCase(MODE_EVERY_HOURS_AS_STRING))
    {
      mode = MODE_EVERY_HOURS;
    }
    else if (cycle.equalsIgnoreCase(MODE_EVERY_DAYS_AS_STRING))
    {
      mode = MODE_EVERY_DAYS;
    }
    else if (cycle.equalsIgnoreCase(MODE_EVERY_WEEKS_AS_STRING))
    {
      mode = MODE_EVERY_WEEKS;
    }
    else if (cycle.equalsIgnoreCase(MODE_EVERY_MONTHS_AS_STRING))
    {
      mode = MODE_EVERY_MONTHS;
    }

    return mode;
  }

  /**
   * Feeds the cycle with the proper string value from the int mode.
   *
   * @return one string which represents the cycle.
   */
  public String getCycleAsString()
  {
    // Derived from m_mode rather than m_cycle, so a cycle given as "Every-Hours" comes back as
    // "every-hours" and an unrecognized one comes back as "one-time".
    return getCycleAsString(m_mode);
  }

  /**
   * Feeds the cycle with the proper string value from the int mode. This method
   * is static because can be used in external classes.
   *
   * @return one string which represents the cycle.
   */
  public static String getCycleAsString(int mode)
  {
    if (mode == MODE_EVERY_MINUTES)
    {
      return MODE_EVERY_MINUTES_AS_STRING;
    }
    else if (mode == MODE_EVERY_HOURS)
    {
      return MODE_EVERY_HOURS_AS_STRING;
    }
    else if (mode == MODE_EVERY_DAYS)
    {
      return MODE_EVERY_DAYS_AS_STRING;
    }
    else if (mode == MODE_EVERY_WEEKS)
    {
      return MODE_EVERY_WEEKS_AS_STRING;
    }
    else if (mode == MODE_EVERY_MONTHS)
    {
      return MODE_EVERY_MONTHS_AS_STRING;
    }
    else
    {
      // Every int outside modes 1 to 5 maps to the one-time name.
      return MODE_ONE_TIME_AS_STRING;
    }
  }

  /**
   * Initializes the pattern.
   *
   * @exception ParseException
   *                if the string is not in the valid format.
   */
  private void initPattern() throws ParseException
  {
    // Begin to parse the pattern and check if it is valid, compute what we can
    // for the next schedule.
    m_whenCalendarItems = parsePattern(m_pattern, m_mode, m_timeZone);
  }

  /**
   * Inverse of parsePattern: formats each Calendar with the mode's format and joins the results
   * with SEPARATOR, so two weekly items give text like "Mon 18:00:00,Wed 12:00:00". A null list
   * gives an empty string. The time zone used is whatever the shared format currently holds, which
   * the last parsePattern call for that mode set.
   */
  public static String formatPattern(List<Calendar> patterns, int localMode)
  {
    StringBuffer whenString = new StringBuffer();

    if (patterns != null)
    {
      DateFormat dateFormat = m_dateFormat[localMode];

      // Resolve first all the strings in the whenString
      for (Iterator<Calendar> iter = patterns.iterator(); iter.hasNext();)
      {
        Calendar when = iter.next();

        Date date = when.getTime();
        String dateText;
        synchronized (dateFormat)
        {
          dateText = dateFormat.format(date);
        }
        whenString.append(dateText);
        // The separator goes only between items, never after the last one.
        if (iter.hasNext())
        {
          whenString.append(SEPARATOR);
        }
      }
    }
    return whenString.toString();
  }

  /**
   * Parses the pattern. When it is a common mode such as daily, weekly and so
   * on, we can check and compute some items here already.
   * 
   * @param pattern
   *          The pattern to parse.
   * @param mode
   *          The current mode.
   * @param timeZone
   *          The timeZone to evaluate the list against or null to reflect the
   *          default one.
   * 
   * @return a non-null List containing Calendar objects, each Calendar will
   *         contain the execution time to schedule. Each one of those dates,
   *         will be used to find the execution time of the job.
   * 
   * @exception ParseException
   *              if the string is not in the expected format.
   */
  public static List<Calendar> parsePattern(String pattern, final int mode, TimeZone timeZone)
      throws ParseException
  {
    List<Calendar> list = new Vector<Calendar>();
		DateFormat format = m_dateFormat[mode];
		TimeZone aTimeZone = (timeZone == null) ? TimeZone.getDefault() : timeZone;

		// A null pattern yields an empty list without any ParseException, and the sort below then
		// has nothing to order.
		if (pattern != null)
		{
			// Check if we finding a duplicate date...
			// We should not specify two time to refer to the same event.
			// The same date should only be punch one time in the list
			// In a normal scheduling, running twice won't do any good...

      // we push all the items in this Vector, and we check then if we
      // encounter one more time this item. If so, then it means it is
      // duplicated.
      Vector<String> duplicateCheck = new Vector<String>();

      // StringTokenizer drops empty tokens, so a leading, trailing or doubled comma adds nothing.
      // The tokens are not trimmed, so spaces around a comma stay part of the text passed to the
      // parser.
      StringTokenizer st = new StringTokenizer(pattern, SEPARATOR);
      while (st.hasMoreElements())
      {
        String tk = st.nextToken();
        // Duplicates are detected by exact text, so the same token given twice is parsed once,
        // while two different spellings of one time both end up in the list.
        if (!duplicateCheck.contains(tk))
        {
          // This tests the whole pattern, not the token: when " @ " appears anywhere in it, no
          // token is parsed and the returned list is empty.
          if (!pattern.contains(" @ "))
          {
            Date date;
            synchronized (format)
            {
              // setTimeZone changes the static format shared by all instances, so this zone stays
              // set for later parses and for formatPattern with the same mode.
              format.setTimeZone(aTimeZone);
              // Throws ParseException when the token does not start with text in the mode's format,
              // and text after a parsed prefix is ignored. Fields the format lacks keep the parser's
              // defaults, which matter later only through the fields that computeNextExecution
              // copies.
              date = format.parse(tk);
            }
            Calendar calendar = Calendar.getInstance(aTimeZone);
            calendar.setTime(date);
            list.add(calendar);
            duplicateCheck.add(tk);
          }
        }
      }
    }

    // Sort the calendar items, this will be usefull in the
    // method computeNextExecution(long).
    Collections.sort(list, new Comparator<Calendar>()
    {
      public int compare(Calendar c1, Calendar c2)
      {
        // Mode 0 maps to -1 and compares whole instants. The other modes compare only their key
        // field; for example, DAY_OF_WEEK in weekly mode puts Monday (2) before Wednesday (4),
        // whatever the times of day.
        int field = comparisonField[mode];

        if (field != -1)
        {
          // Calendar field values are small, so the subtraction cannot overflow. Equal keys
          // are ordered by their full parsed time.
          int diff = c1.get(field) - c2.get(field);
          return (diff != 0) ? diff : c1.compareTo(c2);
        }
        else
        {
          return c1.compareTo(c2);
        }

      }
    });
    return list;
  }

  /**
   * Finds the next execution of the job, regarding the current calendar.
   *
   * @param currentCalendar
   *            the Calendar object to start from.
   * @param fieldsToCheck
   *            each field of the currentCalendar to check regarding each
   *            calendar of the m_whenCalendarItems.
   *
   * @return the next execution time.
   */
  private long findNextExecution(Calendar currentCalendar, int[] fieldsToCheck)
  {
    // We make a clone here because we can always perform the work directly
    // on the currentCalendar.
    Calendar originalCalendar = (Calendar) currentCalendar.clone();
    // Cleared when an item yields a candidate, which ends the item loop before the remaining,
    // later-sorted items are tried.
    boolean radix = true;
    // -1 marks "not found yet" and is also the result when there are no items.
    long nextExecution = -1;

    // Each outer pass tries every item against the current step, then advances currentCalendar by
    // one unit of the mode. The comparison always uses the untouched originalCalendar, so only
    // candidates at or after the real start are accepted.
    while (nextExecution == -1)
    {
      // Without items no candidate can ever appear, so the loop is left at once and -1 is
      // returned.
      if (m_whenCalendarItems.isEmpty())
      {
        // No extra pattern provided, we exit immediately.
        break;
      }

      for (Iterator<Calendar> it = m_whenCalendarItems.iterator(); it.hasNext()
          && radix;)
      {
        // Make a copy of the currentCalendar in the case we got lots of fields
        // in the pattern, we will need the base currentCalendar.
        Calendar temp = (Calendar) currentCalendar.clone();
        Calendar calendar = it.next();

        for (int j = 0; j < fieldsToCheck.length; j++)
        {
          // Loop for the defined fields in our RecurrencePattern and get the
          // date
          // with it. Because of the java Calendar specification, we need to
          // start from the lowest date down to the highest date.
          int field = fieldsToCheck[j];
          // Only the listed fields are overwritten; milliseconds and every higher field come from
          // the current step.
          temp.set(field, calendar.get(field));
        }

        // Check if the next execution that we may have found is before the
        // temp Calendar. If so, it means that it cannot be accepted?
        //
        // ie. Current date is 10.10.2008 12:00:00.000
        // And in our calculation, we found 09.10.2008 12:00:00.000 as the next
        // execution time. We cannot consider this time.
        if (temp.before(originalCalendar))
        {
          // Example in daily mode with item 08:30:00 and a start of 09:00: the first pass gives
          // 08:30 on the same day, which is earlier, so it is skipped. The day step moves
          // currentCalendar to 09:00 the next day, and the second pass returns 08:30 of that next
          // day. A candidate equal to the start is accepted.
          continue;
        }

        // Found the next execution
        nextExecution = temp.getTime().getTime();
        // The first item in list order whose candidate is not before the start wins, and later
        // items are not examined in this pass.
        radix = false;
      }

      // Let's increment the date for the next loop in the radix loop.
      currentCalendar.add(getFieldIndexToAddForCurrentMode(), 1);
    }

    return nextExecution;
  }

  /**
   * Returns the field index to add for the current mode. 0 is returned if
   * the mode is unknown. This is used currently in
   * RecurrencePattern.findNextExecution methods.
   *
   * @return the field index to add for the current mode.
   */
  private int getFieldIndexToAddForCurrentMode()
  {
    // Gives the field that findNextExecution adds 1 to after each pass. For the daily and weekly
    // modes this is a one-day step, because Calendar.add treats DAY_OF_WEEK and DAY_OF_YEAR as
    // days.
    if (m_mode == MODE_EVERY_MINUTES)
    {
      return Calendar.MINUTE;
    }
    else if (m_mode == MODE_EVERY_HOURS)
    {
      return Calendar.HOUR;
    }
    else if (m_mode == MODE_EVERY_DAYS)
    {
      return Calendar.DAY_OF_WEEK;
    }
    else if (m_mode == MODE_EVERY_WEEKS)
    {
      return Calendar.DAY_OF_YEAR;
    }
    else if (m_mode == MODE_EVERY_MONTHS)
    {
      return Calendar.MONTH;
    }
    else
    {
      // Not reached from findNextExecution, because computeNextExecution calls it only for modes 1
      // to 5.
      return 0;
    }
  }

  /**
   * Sets a new RecurrencePattern.
   *
   * @param mode
   *            the new mode to set.
   * @param pattern
   *            the new pattern to set.
   *
   * @exception ParseException
   *                if the pattern is not in the valid format.
   *
   * @return true when one of the value is different than the previous one
   *         (means the pattern has changed), false otherwise.
   */
  public boolean setRecurrencePattern(int mode, String pattern)
      throws ParseException
  {
    // When both mode and pattern are unchanged, nothing is reparsed and the old items stay.
    if ((m_mode == mode) && ObjectCompare.equals(m_pattern, pattern))
    {
      return false;
    }
    else
    {
      m_mode = mode;
      // The cycle text is rebuilt from the int mode, so a mode outside 1..5 is stored as
      // "one-time".
      m_cycle = getCycleAsString(m_mode);
      m_pattern = pattern;
      // A mode outside 0..MODE_COUNT-1 throws here from the format lookup. A ParseException also
      // leaves m_mode, m_cycle and m_pattern already replaced, with no parsed items.
      m_whenCalendarItems = new Vector<Calendar>();
      initPattern();
      return true;
    }
  }

  /**
   * Returns the current mode.
   *
   * @return the current mode.
   */
  public int getMode()
  {
    return m_mode;
  }

  /**
   * Returns the string ID of the timezone. return null if the timeZone is the
   * default timezone.
   * 
   * @return The timezone ID (example "Asia/Tokyo") to use
   */
  public String getTimezoneID()
  {
    return (m_timeZone != TimeZone.getDefault()) ? m_timeZone.getID() : null;
  }

  /**
   * Demonstration run: four patterns in different cycles are evaluated from fixed base times, and
   * each prints the next run and the run after it. The second call starts 1000 ms after the first
   * result, because passing a start equal to a matching time returns that same time again.
   */
  public static void main(String[] args)
  {
    try
    {

      // Have a defined base date...
      String baseDateString = "2008.10.10 12:00:00.000";
      SimpleDateFormat dateFormat = new SimpleDateFormat(
          "yyyy.MM.dd HH:mm:ss.SSS");
      java.util.Date baseDateTemp = dateFormat.parse(baseDateString);

      System.out.println("\nTest 1");
      // Weekly items on two weekdays; sorting by DAY_OF_WEEK puts Monday first.
      RecurrencePattern pattern = new RecurrencePattern("Mon 18:00:00,Wed 12:00:00",
          RecurrencePattern.MODE_EVERY_WEEKS_AS_STRING);

      // Find the next executionTime
      long nextExecutionTime = pattern.computeNextExecution(baseDateTemp.getTime());

      long nextExecutionTime2 = pattern
          .computeNextExecution(nextExecutionTime + 1000);

      Calendar defaultCalendar = Calendar.getInstance(Locale.getDefault());
      defaultCalendar.setTime(new java.util.Date(nextExecutionTime));

      Calendar defaultCalendar2 = Calendar.getInstance(Locale.getDefault());
      defaultCalendar2.setTime(new java.util.Date(nextExecutionTime2));

      System.out.println("Locale : " + Locale.getDefault());
      System.out.println("Next execution time : "
          + DateFormat.getDateTimeInstance(DateFormat.FULL,
              DateFormat.FULL).format(defaultCalendar.getTime()));

      System.out.println("Next execution time 2: "
          + DateFormat.getDateTimeInstance(DateFormat.FULL,
              DateFormat.FULL).format(defaultCalendar2.getTime()));

      // Have a defined base date...
      baseDateString = "2008.10.10 12:00:00.000";
      dateFormat = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss.SSS");
      baseDateTemp = dateFormat.parse(baseDateString);

      System.out.println("\nTest 2");
      // Minute cycle that fires at second 00.
      pattern = new RecurrencePattern("00",
          RecurrencePattern.MODE_EVERY_MINUTES_AS_STRING);

      // Find the next executionTime
      nextExecutionTime = pattern.computeNextExecution(baseDateTemp.getTime());

      nextExecutionTime2 = pattern
          .computeNextExecution(nextExecutionTime + 1000);

      defaultCalendar = Calendar.getInstance(Locale.getDefault());
      defaultCalendar.setTime(new java.util.Date(nextExecutionTime));

      defaultCalendar2 = Calendar.getInstance(Locale.getDefault());
      defaultCalendar2.setTime(new java.util.Date(nextExecutionTime2));

      System.out.println("Locale : " + Locale.getDefault());
      System.out.println("Next execution time  : "
          + DateFormat.getDateTimeInstance(DateFormat.FULL,
              DateFormat.FULL).format(defaultCalendar.getTime()));

      System.out.println("Next execution time 2: "
          + DateFormat.getDateTimeInstance(DateFormat.FULL,
              DateFormat.FULL).format(defaultCalendar2.getTime()));

      // Have a defined base date...
      baseDateString = "2008.10.10 12:00:00.000";
      dateFormat = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss.SSS");
      baseDateTemp = dateFormat.parse(baseDateString);

      System.out.println("\nTest 3");
      // Hourly cycle that fires at minute 00, second 00.
      pattern = new RecurrencePattern("00:00",
          RecurrencePattern.MODE_EVERY_HOURS_AS_STRING);

      // Find the next executionTime
      nextExecutionTime = pattern.computeNextExecution(baseDateTemp.getTime());

      nextExecutionTime2 = pattern
          .computeNextExecution(nextExecutionTime + 1000);

      defaultCalendar = Calendar.getInstance(Locale.getDefault());
      defaultCalendar.setTime(new java.util.Date(nextExecutionTime));

      defaultCalendar2 = Calendar.getInstance(Locale.getDefault());
      defaultCalendar2.setTime(new java.util.Date(nextExecutionTime2));

      System.out.println("Locale : " + Locale.getDefault());
      System.out.println("Next execution time  : "
          + DateFormat.getDateTimeInstance(DateFormat.FULL,
              DateFormat.FULL).format(defaultCalendar.getTime()));

      System.out.println("Next execution time 2: "
          + DateFormat.getDateTimeInstance(DateFormat.FULL,
              DateFormat.FULL).format(defaultCalendar2.getTime()));

      System.out.println("\nTest 4 , bug : 313558");
      String baseDateStr = "2008.10.13 12:00:00.000";
      SimpleDateFormat dateFormat2 = new SimpleDateFormat(
          "yyyy.MM.dd HH:mm:ss.SSS");
      java.util.Date baseDate = dateFormat2.parse(baseDateStr);


      // Three weekday items at the same time of day, checked in weekly mode.
      RecurrencePattern pattern2 = new RecurrencePattern(
          "Tue 12:00:00,Wed 12:00:00,Thu 12:00:00",
          RecurrencePattern.MODE_EVERY_WEEKS_AS_STRING);

      // Find the next executionTime
      long nextExecutionTime21 = pattern2.computeNextExecution(baseDate.getTime());

      long nextExecutionTime22 = pattern2.computeNextExecution(nextExecutionTime21 + 1000);

      Calendar defaultCalendar21 = Calendar.getInstance(Locale.getDefault());
      defaultCalendar21.setTime(new java.util.Date(nextExecutionTime21));

      Calendar defaultCalendar22 = Calendar.getInstance(Locale.getDefault());
      defaultCalendar22.setTime(new java.util.Date(nextExecutionTime22));

      System.out.println("Locale : " + Locale.getDefault());
      System.out.println("Next execution time  : "
          + DateFormat.getDateTimeInstance(DateFormat.FULL,
              DateFormat.FULL).format(defaultCalendar21.getTime()));

      System.out.println("Next execution time 2: "
          + DateFormat.getDateTimeInstance(DateFormat.FULL,
              DateFormat.FULL).format(defaultCalendar22.getTime()));

    }
    catch (Exception e)
    {
      // Any parse failure in the demonstration ends it after printing the stack trace.
      e.printStackTrace();
    }

  }

  /**
   * Checks for the validity of this pattern. A one time pattern doesn't need to
   * set a pattern.
   * 
   * @return True when this pattern is valid, false otherwise.
   */
  public boolean isValide()
  {
    // Only checks that a recurring mode has non-empty pattern text; the text is not parsed or
    // checked against the format here.
    if (m_mode == MODE_ONE_TIME)
    {
      return true;
    }
    else
    {
      if ((m_pattern == null) || (m_pattern.length() == 0))
      {
        return false;
      }
    }
    return true;
  }
}
