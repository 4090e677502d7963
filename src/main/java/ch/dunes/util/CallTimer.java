/*
 * Gathers elapsed-time statistics between paired markStart and markEnd calls: the call count, the
 * sum, the minimum and the maximum, in milliseconds. getSharedCallTimer keeps one named instance
 * per id in a static table. Each shared instance has a daemon timer that prints its running total
 * every 20 seconds.
 */
package ch.dunes.util;

import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;

/**
 * <p>Class is used to time method call for performance analyze.
 */
public class CallTimer
{

  private long startTime ;
  private int nbValues ;
  private long sum ;
  private long max = Long.MIN_VALUE ;
  private long min = Long.MAX_VALUE ;

  private static Hashtable<String, CallTimer> _callTimers = new Hashtable<String, CallTimer>();

  /**
   * Create a shared CallTimer instance (for debugging purpose)
   *
   * @param id String
   * @return CallTimer
   */
  public static synchronized CallTimer getSharedCallTimer(String id)
  {
    // A null or empty id returns null and registers nothing. The method is synchronized, so
    // concurrent callers with the same id share one instance.
    if( id != null && !id.equals(""))
    {
      CallTimer callTimer = _callTimers.get(id);
      if( callTimer == null)
      {
        callTimer = new CallTimer(id,20000 /* 20 sec */);
        _callTimers.put(id,callTimer);
      }

      return callTimer;
    }

    return null;
  }



  public CallTimer()
  {
  }

  public CallTimer(final String name, final long frequency)
  {
    TimerTask reporter = new TimerTask()
    {
      public void run()
      {
        System.out.println("CallTimer("+name+")" + " --> Time elasped '"+getTotalTime()+"'");
      }
    };

    // A daemon Timer does not keep the JVM running; the first report comes after frequency
    // milliseconds and then repeats at that period.
    Timer t = new Timer(true);
    t.schedule(reporter, frequency, frequency);
  }

  public void markStart()
  {
    startTime = System.currentTimeMillis() ;
  }

  public void markEnd()
  {
    // Measures from the latest markStart; without one, startTime is 0 and the whole epoch time is
    // recorded.
    long diff = System.currentTimeMillis() - startTime;
    max = diff > max ? diff : max;
    min = diff < min ? diff : min;
    sum += diff ;
    nbValues++ ;
  }

  public long getMax()
  {
    return max ;
  }

  public long getMin()
  {
    return min ;
  }

  public double getMean()
  {
    double d ;
    try
    {
      // Splits the division to keep the fraction: a sum of 7 over 2 calls gives 3 + 1/2 = 3.5.
      // With no calls the long division throws ArithmeticException and the mean is 0.
      d = ( sum / nbValues ) + (double) ( sum % nbValues ) / nbValues ;
    }
    catch ( Exception e )
    {
      d = 0 ;
    }
    return d ;
  }

  public long getTotalTime()
  {
    return sum ;
  }

  public int getNumberOfCall()
  {
    return nbValues ;
  }

  public void reset()
  {
    // Restores the sentinels, so getMax and getMin return Long.MIN_VALUE and Long.MAX_VALUE until
    // the next markEnd.
    max = Long.MIN_VALUE ;
    min = Long.MAX_VALUE ;
    sum = 0 ;
    nbValues = 0 ;
  }

  public static void main(String[] args)
  {
    Runnable r = new Runnable()
    {
      public void run()
      {
        CallTimer ct = new CallTimer() ;
        for ( int i = 0 ; i < 50 ; i++ )
        {
          try
          {
            ct.markStart();
            Thread.sleep(100,1);
            ct.markEnd();
          }
          catch ( InterruptedException ex )
          {
            System.exit(0) ;
          }
          System.out.println("\nMean : " + ct.getMean() + "ms");
          System.out.println("Max : " + ct.getMax() + "ms Min :" + ct.getMin()+ "ms");
        }
      }
    };
    Thread t = new Thread(r,"Test");
    t.setPriority(Thread.MIN_PRIORITY);
    t.start();
  }
}
