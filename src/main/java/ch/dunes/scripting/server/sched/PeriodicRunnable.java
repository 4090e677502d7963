package ch.dunes.scripting.server.sched;

/**
 * This class can be run as a separate thread to execute a task periodically.
 */
public abstract class PeriodicRunnable implements Runnable {
  private volatile boolean shouldContinue = true;
  protected int m_timer_sec = 10;
  private volatile Thread m_thread = null;
  
  

  /**
   * start the thread
   */
  public void start() {
    // Starting again while a thread is running does nothing; stop() clears the reference so that a
    // later start creates a new thread.
    if ( m_thread==null ) {
      shouldContinue = true;
      m_thread = new Thread(this, "Periodic : "+ getName());
      m_thread.start();
    }
  }
  
  /**
   * stop asking the thread to continue it work (for the next loop)
   */
  public void stop() {
    shouldContinue = false;
    m_thread = null;
  }

  /**
   * Loop calling execute() and sleeping getSleepTime() milliseconds until stopped or interrupted.
   * @see java.lang.Runnable#run()
   */
  public void run() {
    while(shouldContinue && Thread.currentThread()==m_thread) {
      execute();
      try {
        Thread.sleep( getSleepTime() );
      }
      catch (InterruptedException e) {
        // An interrupt during the sleep ends the loop, and execute() is not run again.
        shouldContinue = false;  	
      }
    }
  }

  
  /**
   * Must be overrided in descendant (put here content to be called periodically)
   */
  
  protected abstract void execute(); 
  
  protected abstract int getSleepTime();
  
  protected abstract String getName();
  
 }
