/*
 * A policy item that fires on a schedule described by a RecurrencePattern built from a cycle, a
 * start time and a time zone ID. A caller polls tryExecute, which compares the cached next
 * execution time with the clock. When the time is due, it moves the time forward and reports
 * whether the schedule recurs. Times are epoch milliseconds, with -1 meaning not yet computed, and
 * both the check and the recomputation run under executionLock.
 */
package ch.dunes.model.dunes;

import ch.dunes.util.RecurrencePattern;
import ch.dunes.util.TimeHelper;

import java.text.ParseException;
import java.util.Date;
import java.util.Vector;

public class PolicyItemSchedule extends PolicyItem {

    /*
     * Schedule itself.
     */
    RecurrencePattern recurrencePattern;

    private Vector m_cleanWhen;

    /*
     * Last execution time.
     */
    private long m_lastExecution;

    /*
     * Next execution time.
     */
    private long m_nextExecution;
    private final Object executionLock = new Object();

    /**
     * Results of tryExecute: 1 when due on a recurring pattern, -1 when due on the one-time mode
     * 0, and 0 when not due.
     */
    public static final int EXECUTE_AND_RESCHEDULE = 1;
    public static final int EXECUTE_SINGLE = -1;
    public static final int EXECUTE_NO = 0;

    public PolicyItemSchedule(String tag, String startTime, String cycle, String tzStrID)
                                                                                         throws java.text.ParseException {
        // Tag.
        super(tag);

        // Recurrent Pattern.
        this.recurrencePattern = new RecurrencePattern(cycle, startTime, tzStrID);

        // Init values.
        this.m_cleanWhen = new Vector();
        // -1 marks a time not yet known; the next time is computed on first use.
        this.m_lastExecution = -1;
        this.m_nextExecution = -1;
    }

    /**
     * Try to execute: tells whether the schedule is due and, if so, whether it recurs.
     * 
     * @return EXECUTE_AND_RESCHEDULE, EXECUTE_SINGLE or EXECUTE_NO.
     */
    public int tryExecute() {
        synchronized (this.executionLock) {
            // Init First execution.
            if (this.m_nextExecution == -1)
                computeNextExecution();

            // Test
            if (getNextExecutionTime() <= System.currentTimeMillis()) {
                // Due means the stored time is at or before now. Example: with next at 10:00:00
                // and a call at 10:00:05 it is due, and the next time is recomputed from a base
                // one second past now before the result is returned.
                this.m_lastExecution = System.currentTimeMillis();
                computeNextExecution();

                // Mode 0 is the one-time mode (see the static getModeAsString), and every positive
                // mode recurs.
                if (this.recurrencePattern.getMode() > 0)
                    return EXECUTE_AND_RESCHEDULE;
                else
                    return EXECUTE_SINGLE;
            } else
                return EXECUTE_NO;
        }
    }

    /**
     * Compute next execution time.
     */
    private void computeNextExecution() {
        synchronized (this.executionLock) {
            // m_lastExecution is -1 until the first run, so the base is then the current time;
            // after a run it is that run's time. The pattern is asked for its next time from one second past that base; for
            // example, at 12:00:00.000 it is asked from 12:00:01.000.
            long lastExecution = this.m_lastExecution;
            if (lastExecution == -1)
                lastExecution = (new Date()).getTime();
            this.m_nextExecution = this.recurrencePattern.computeNextExecution(lastExecution +
                    1000);
        }
    }

    /**
     * @return Returns the next execution time.
     */
    public long getNextExecutionTime() {
        // The check runs outside executionLock, but computeNextExecution takes the lock for the
        // update itself.
        if (this.m_nextExecution == -1)
            computeNextExecution();
        return this.m_nextExecution;
    }

    /**
     * @return Returns the last execution time.
     */
    public long getLastExecutionTime() {
        return this.m_lastExecution;
    }

    /**
     * @return next execution time as String.
     */
    private String formatNextExecution() {
        // Shows Unknown only when the pattern itself returned -1, because getNextExecutionTime
        // computes a time first.
        if (getNextExecutionTime() != -1)
            return TimeHelper.formatDate(getNextExecutionTime());
        else
            return "Unknown";
    }

    /**
     * @return mode as a String.
     */
    public static String getModeAsString(int mode) {
        // Mode numbers: 0 one time, 1 minutes, 2 hours, 3 days, 4 weeks, 5 months; any other value
        // gives unknown.
        if (mode == RecurrencePattern.MODE_ONE_TIME)
            return "One time";
        else if (mode == RecurrencePattern.MODE_EVERY_DAYS)
            return "Every days";
        else if (mode == RecurrencePattern.MODE_EVERY_HOURS)
            return "Every hours";
        else if (mode == RecurrencePattern.MODE_EVERY_MINUTES)
            return "Every minutes";
        else if (mode == RecurrencePattern.MODE_EVERY_WEEKS)
            return "Every weeks";
        else if (mode == RecurrencePattern.MODE_EVERY_MONTHS)
            return "Every months";
        else
            return "unknown";
    }

    /**
     * @return cycle of the recurrence pattern as String.
     */
    public String getModeAsString() {
        // Returns the pattern's cycle text, the same value as getModeForXml, not the text of the
        // static mode mapping.
        return recurrencePattern.getCycleAsString();
    }

    /**
     * @return cycle of the recurrence pattern as String.
     */
    public String getModeForXml() {
        return recurrencePattern.getCycleAsString();
    }

    /**
     * @return name of the schedule.
     */
    public String getItemName() {
        return getTag() + " - Scheduled - " + getModeAsString();
    }

    /**
     * @return timezone ID of the recurrence pattern.
     */
    public String getTimezoneID() {
        return this.recurrencePattern.getTimezoneID();
    }

    /**
     * @param newMode The new mode.
     */
    public void setRecurrentPattern(int newMode, String newRecurrencePattern)
                                                                             throws java.text.ParseException {

        // Marks the policy touched only when the pattern reports that the new mode or pattern
        // changed it.
        if (this.recurrencePattern.setRecurrencePattern(newMode, newRecurrencePattern))
            setPolicyTouched(true);
    }

    /**
     * @param pattern The new recurrence pattern.
     */
    public void setRecurrentPattern(RecurrencePattern pattern)
                                                              throws java.text.ParseException {

        // Always marks touched, even when the same pattern object is passed again.
        this.recurrencePattern = pattern;
        setPolicyTouched(true);
    }

    /**
     * @return recurrent pattern mode (see constants in {@link RecurrencePattern})
     */
    public int getMode() {
        return this.recurrencePattern.getMode();
    }

    /**
     * @return recurrent pattern (see documentation in {@link RecurrencePattern} )
     */
    public String getPattern() {
        return this.recurrencePattern.getPattern();
    }

    /**
     * @see ch.dunes.model.dunes.PolicyItem#getDisplayName()
     * @return tag of the schedule
     */
    public String getDisplayName() {
        return getTag();
    }
}
