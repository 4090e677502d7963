package ch.dunes.util;

import java.io.Serializable;

/**
 * Class specifying a duration in milliseconds
 */
public class Duration implements Serializable, Cloneable {
    /** serialVersionUID */
    public static final long serialVersionUID = 1L;

    /** duration in milliseconds */
    private long value = 0;

    public enum DurationUnit {
        MILLISECOND(1), SECOND(1000), MINUTE(60 * 1000), HOUR(60 * 60 * 1000), DAY(24 * 60 * 60 * 1000), WEEK(7 * 24 * 60 * 60 * 1000);
        public long unit;
        DurationUnit(long unit) {
            this.unit = unit;
        }
    }

    /** create a void Duration */
    public Duration() {
        this(0);
    }

    /**
     * create a Duration of a given time
     * @param val in milliseconds
     */
    public Duration(final long val) {
        setValue(val);
    }

    /**
     * @return the duration in milliseconds
     */
    public Long getValue() {
        return new Long(value);
    }

    /**
     * @return the duration in milliseconds
     */
    public long longValue() {
        return value;
    }

    /**
     * @param val the duration in milliseconds
     */
    public void setValue(final long val) {
        value = val;
    }

    /**
     * get the duration in a given <code>DurationUnit</code>
     * @param unit
     * @return the duration in a given <code>DurationUnit</code>
     */
    public double getDurationIn(final DurationUnit unit) {
        return ((double) value) / unit.unit;
    }

    /**
     * seta duration value with a given <code>DurationUnit</code>
     * @param val
     * @param unit
     */
    public void setDurationIn(final long val, final DurationUnit unit) {
        setValue(val * unit.unit);
    }

    /**
     * add a duration to the Duration
     * @param val duration to add
     * @param unit duration unit
     */
    public void add(final long val, final DurationUnit unit) {
        value += val * unit.unit;
    }

    /**
     * add a duration to the Duration
     * @param duration to add
     */
    public void add(final Duration duration) {
        value += duration.longValue();
    }

    /**
     * retire a duration to the Duration
     * @param val duration to remove
     * @param unit duration unit
     */
    public void remove(final long val, final DurationUnit unit) {
        value -= val * unit.unit;
    }

    /**
     * retire a duration to the Duration
     * @param duration to remove
     */
    public void remove(final Duration duration) {
        value -= duration.longValue();
    }

    /**
     * object clone method <br>
     * does a Deep clone
     * @return a Clone
     * @throws CloneNotSupportedException
     */
    public Object clone() throws CloneNotSupportedException {
        return new Duration(value);
    }

    /**
     * debug method
     * @return a debug string
     */
    public String toString() {
        return "Duration[" + TimeHelper.formatDuration(value, true, false) + "]";
    }

}
