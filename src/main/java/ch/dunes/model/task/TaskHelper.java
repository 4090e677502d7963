/*
 * Works out when a task should next run from its recurrence settings and dates, and includes a
 * demo that prints successive run times for three sample schedules. Recurring tasks pass the
 * calendar arithmetic to RecurrencePattern, while one-time tasks use their execution date only if
 * it lies in the future. A null result from getNextExecutionDateFromNow means there is no further
 * run.
 */
package ch.dunes.model.task;

import ch.dunes.util.RecurrencePattern;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Helper functions around task scheduling.
 *
 */
public class TaskHelper 
{

    /**
     * Get the next execution time from 'now'.
     * Returns null if there are no further executions for the task.
     */
    public static Date getNextExecutionDateFromNow(Task task) {
    	
		// -1 means "no next run" and becomes a null result at the end.
		long nextExecutionMillis = -1L;
		
		String pattern = task.getRecurrencePattern();
		String cycle = task.getRecurrenceCycle();
		
		// A null cycle or "one-time" takes the one-time branch below.
		if (cycle!=null && !cycle.equals("one-time")) {
		    try	{
    		    // A ParseException anywhere in this block leaves nextExecutionMillis at -1, so a
    		    // malformed pattern gives null instead of an error.
    		    RecurrencePattern rp = new RecurrencePattern(pattern, cycle);

    			long nowd = System.currentTimeMillis();
    			
    			// Avoid several executions in one second, only when we have a last execution date:
    			// start from the last execution date if it is later than now, plus 1 second.
    			if ( task.getLastExecutionDate ( ) != null )
    			{
    				// Use the last execution date if it is later than now
    				if ( task.getLastExecutionDate ( ).getTime ( ) > nowd )
		    			nowd = task.getLastExecutionDate ( ).getTime ( );
    				
    				//==> Add 1 second
    				nowd += 1000;
    			}
    			
    			// The start point is the latest of three times: now, the last run plus one second,
    			// and the execution date. E.g. now 10:00, last run 10:05 and execution date 09:00
    			// give 10:05:01.
    			if ( task.getExecutionDate ( ) != null && task.getExecutionDate ( ).getTime ( ) > nowd )
					nowd = task.getExecutionDate ( ).getTime ( );

    			// A computed run after recurrenceEndDate ends the recurrence; a run exactly at the
    			// end date is still allowed, since after() is false.
    			nextExecutionMillis = rp.computeNextExecution(nowd);
    			if (task.getRecurrenceEndDate()!=null && new Date(nextExecutionMillis).after(task.getRecurrenceEndDate())) 
        			nextExecutionMillis = -1L;
	
		    } catch (ParseException pe) {}

		} else {
		    // A one-time task runs only when its execution date is strictly later than now; a past
		    // or missing date gives null.
		    if (task.getExecutionDate()!=null && task.getExecutionDate().after(new Date()))
    			nextExecutionMillis = task.getExecutionDate().getTime();
		    else
        		nextExecutionMillis = -1L;
		}
		
		if (nextExecutionMillis!=-1L)
			return new Date(nextExecutionMillis);
		else
	        return null;
    }


    /**
     * Each test computes a first run, records it as the last execution, and computes again, so the
     * second result starts at least one second after the first. The output depends on the current
     * clock time.
     */
    public static void main(String[] args) {

        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss.SSS");
            Date d = sdf.parse("2008.10.10 12:00:00.000");
            
            {
                System.out.println("Test 1");
        	    String pattern="Mon 18:00:00,Wed 12:00:00";
        	    String cycle="every-weeks";
                Task t1 = new Task("id");
                t1.setExecutionDate(d);
                t1.setRecurrencePattern(pattern);
                t1.setRecurrenceCycle(cycle);
                
                Date date1 = getNextExecutionDateFromNow(t1);
                t1.setLastExecutionDate(date1);
                Date date2 = getNextExecutionDateFromNow(t1);
                
                // format needs a non-null date; if no next run exists, this call throws and the
                // catch below prints the trace.
                System.out.println("Next execution time : "+DateFormat.getDateTimeInstance(DateFormat.FULL,DateFormat.FULL).format(date1));
                System.out.println("Next execution time 2: "+DateFormat.getDateTimeInstance(DateFormat.FULL,DateFormat.FULL).format(date2));
            }
 

            {
                System.out.println("Test 2");
        	    String pattern="00";
        	    String cycle="every-minutes";
                Task t1 = new Task("id");
                t1.setExecutionDate(d);
                t1.setRecurrencePattern(pattern);
                t1.setRecurrenceCycle(cycle);
                
                Date date1 = getNextExecutionDateFromNow(t1);
                t1.setLastExecutionDate(date1);
                Date date2 = getNextExecutionDateFromNow(t1);
                
                System.out.println("Next execution time : "+DateFormat.getDateTimeInstance(DateFormat.FULL,DateFormat.FULL).format(date1));
                System.out.println("Next execution time 2: "+DateFormat.getDateTimeInstance(DateFormat.FULL,DateFormat.FULL).format(date2));
            }

            {
                System.out.println("Test 3");
        	    String pattern="00:00";
        	    String cycle="every-hours";
                Task t1 = new Task("id");
                t1.setExecutionDate(d);
                t1.setRecurrencePattern(pattern);
                t1.setRecurrenceCycle(cycle);
                
                Date date1 = getNextExecutionDateFromNow(t1);
                t1.setLastExecutionDate(date1);
                Date date2 = getNextExecutionDateFromNow(t1);
                
                System.out.println("Next execution time : "+DateFormat.getDateTimeInstance(DateFormat.FULL,DateFormat.FULL).format(date1));
                System.out.println("Next execution time 2: "+DateFormat.getDateTimeInstance(DateFormat.FULL,DateFormat.FULL).format(date2));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
    
}
