/*
 * Turns natural-language phrases into a Date using the jchronic Chronic parser. Each overload
 * returns the start of the parsed span only when that span is a single instant. It returns null
 * when parsing yields nothing or a range. The second overload parses relative to a reference time
 * the caller supplies, and main and testJChronicParser print results for sample phrases.
 */
package ch.dunes.util;

import com.mdimension.jchronic.Chronic;
import com.mdimension.jchronic.Options;
import com.mdimension.jchronic.utils.Span;

import java.util.Calendar;
import java.util.Date;

public class DateHelper {
    public static Date naturalInputDate(String inDateString) {
        Date parsedDate = null;
        // No reference time is passed here, unlike the overload below.
        Span dateSpan = Chronic.parse(inDateString);
        // A null span, or one that is not a singularity, leaves the result null.
        if ((dateSpan != null) && dateSpan.isSingularity()) {
            parsedDate = dateSpan.getBeginCalendar().getTime();
        }
        return parsedDate;
    }

    public static Date naturalInputDate(String inDateString, Date inNow) {
        // The current time is read first and replaced by inNow when one is given, so a null inNow
        // means parsing relative to now.
        Date now = Calendar.getInstance().getTime();
        Date parsedDate = null;
        if (inNow != null) {
            now = inNow;
        }
        Calendar c = Calendar.getInstance();
        c.setTime(now);
        // The reference calendar reaches the parser through Options, so relative phrases are
        // resolved against that time.
        Options options = new Options(c, true);
        Span dateSpan = Chronic.parse(inDateString, options);

        if ((dateSpan != null) && dateSpan.isSingularity()) {
            parsedDate = dateSpan.getBeginCalendar().getTime();
        }
        return parsedDate;
    }

    public static void main(String args[]) {
        Date now = null;

        String dateString = "tomorrow at noon";
        System.out.println(dateString + " -> " + DateHelper.naturalInputDate(dateString));

        dateString = "in 1 week";
        System.out.println(dateString + " -> " + DateHelper.naturalInputDate(dateString));

        dateString = "next week at 2pm";
        System.out.println(dateString + " -> " + DateHelper.naturalInputDate(dateString));

        dateString = "next 13:00";
        System.out.println(dateString + " -> " + DateHelper.naturalInputDate(dateString));

        dateString = "next monday at 5pm";
        System.out.println(dateString + " -> " + DateHelper.naturalInputDate(dateString));

        dateString = "1st sunday next month";
        System.out.println(dateString + " -> " + DateHelper.naturalInputDate(dateString));

        dateString = "next monday at 5pm";
        // Parses one phrase, then uses its result as the reference time for parsing the same
        // phrase again.
        now = DateHelper.naturalInputDate(dateString);
        System.out.println(dateString + " -> " + DateHelper.naturalInputDate(dateString, now));

        try {
            testJChronicParser();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void testJChronicParser()
       throws Exception
    {
        String[] dates = new String[] {
          "thursday",
          "november",
          "friday 13:00",
          "mon 2:35",
          "4pm",
          "6 in the morning",
          "friday 1pm",
          "sat 7 in the evening",
          "yesterday",
          "today",
          "tomorrow",
          "this tuesday",
          "next month",
          "this morning",
          "last night",
          "this second",
          "yesterday at 4:00",
          "last friday at 20:00",
          "last week tuesday",
          "tomorrow at 6:45pm",
          "afternoon yesterday",
          "thursday last week",
          "3 years ago",
          "5 months before now",
          "7 hours ago",
          "7 days from now",
          "1 week hence",
          "in 3 hours",
          "1 year ago tomorrow",
          "3 months ago saturday at 5:00 pm",
          "7 hours before tomorrow at noon",
          "2nd monday next march",
          "3rd month next year",
          "3rd thursday this september",
          "4th day last week"
        };
        // Stops at the first phrase that gives no single instant and throws an Exception naming
        // it; the closing message prints only if every phrase parsed.
        for (String dateString : dates)
        {
            Date result = DateHelper.naturalInputDate(dateString);
            if (result == null)
            {
                throw new Exception("Error cannot create date from string : "+dateString);
            }

            System.out.println(dateString + " -> " + result + " OK !");
        }
        System.out.println("All tests ok !!!!");
    }
}
