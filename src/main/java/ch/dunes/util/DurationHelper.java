package ch.dunes.util;

/**
 * Returned String from method <code>toString()</code> use the following patttern: <br>
 * #D#H#MS, ie. : [<code>*D*H*M*S</code>]<br>
 * Where * is 0 or more characters, exemple:
 *   23D1H23M6S
 */
public class DurationHelper
{
    /**
     * Convert number of millisecond into a string duration with
     * pattern [*D*H*M*S] (see above)
     * @param millisecond
     * @return String
     */
    static public String toString(long millisecond)
    {
        StringBuffer sb = new StringBuffer();
        boolean force = true;

        // get second
        long second = millisecond / 1000L;

        if(second < 0L)
        {
            return "N/A";
        }

        String unit = "S";
        sb.append(unit);

        long total = second;

        int c = (int)(total % 60L); // get remainder seconds

        long x = ((total - (long)c) / 60L);
        if((c != 0) || (x != 0L) || force)
        {
            if(c<10)
            {
               sb.insert(0, "0"+c);
            }
            else
            {
               sb.insert(0, ""+c);
            }
        }

        total = x; // get total minutes

        c = (int)(total % 60L); // get remainder minutes

        x = ((total - (long)c) / 60L);
        if((c != 0) || (x != 0L) || force)
        {
            if(c<10)
            {
              sb.insert(0, "0"+c+"M");
            }
            else
            {
              sb.insert(0, ""+c+"M");
            }
        }

        total = x; // get total hours

        c = (int)(total % 24L); // get remainder hours

        x = ((total - (long)c) / 24L);
        if((c != 0) || (x != 0L) || force)
        {
            if(c<10)
            {
              sb.insert(0, "0"+c+"H");
            }
            else
            {
              sb.insert(0, ""+c+"H");
            }
        }

        total = x; // get total days
        // if force put 0D at then begining
        c = (int)total;
        if((c != 0) || force)
        {
            sb.insert(0, ""+c+"D");
        }

        return sb.toString();
    }


    /**
     * Try to find the number before a Char Value. Ie to find : 31 into 31Y2M
     * with caseInsensitif research
     * @param time : String with pattern "CHAR"
     * @param chartoFind
     * @return long : could return 0 if char not find
     */
    private static long fromString(String time, char chartoFind) throws IllegalArgumentException
    {
        long result = 0;

        chartoFind = Character.toUpperCase(chartoFind);
        String dur = time.toUpperCase();

        int date = dur.indexOf(chartoFind);

        if(date != -1)
        {
            StringBuffer sb = new StringBuffer("");
            boolean go = true;
            for (int i = date - 1; i >= 0 && go; i--)
            {
                char c = dur.charAt(i);
                if (c >= '0' && c <='9')
                {
                   sb.insert(0, c);
                }
                else if(c != ' ') // space allowed
                {
                    go = false;
                }
            }

            if(sb.length() > 0)
            {
                result = Long.parseLong(sb.toString());
            }

            int dudindex = dur.indexOf(chartoFind, date + 1);
            if(dudindex != -1)
            {
                throw new IllegalArgumentException("'"+chartoFind+"' found twice in string");
            }
        }

        return result;
    }


    /**
     * Convert "#D#H#M#S" to a long (in millisecond)
     * @param time
     * @return long
     */
    static public long fromString(String time) throws IllegalArgumentException
    {
        String pattern = "[0-9DHMSdhms ]+";

        long days = 0, hours = 0, minutes = 0, seconds = 0;

        days = fromString(time, 'D');
        hours = fromString(time, 'H');
        minutes = fromString(time , 'M');
        seconds = fromString(time, 'S');

        if(time.matches(pattern))
        {
            return (seconds * 1000L) + (minutes * 1000L * 60L) + (hours * 1000L * 60L * 60L) + (days * 1000L * 60L * 60L * 24L);
        }
        else
        {
            throw new IllegalArgumentException("Illegal character in string");
        }
    }

    // unit test
    public static void main(String args[])
    {
        String s = "23D1H23M6S";
        long hah = DurationHelper.fromString(s);
        String xx = DurationHelper.toString(hah);
        System.out.println("time : '"+xx+"'");
    }

}
