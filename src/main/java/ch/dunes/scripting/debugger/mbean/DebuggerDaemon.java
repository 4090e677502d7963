/*
 * Runs a named background thread tied to one debug location; the thread loops and sleeps in 100 ms
 * steps until stopDaemon clears isRunning. suspend blocks its calling thread until resume clears
 * isSuspended, and it checks the flag at least once a second.
 */
package ch.dunes.scripting.debugger.mbean;

import ch.dunes.model.debugger.IScriptingDebugger;

public class DebuggerDaemon implements Runnable {

   private Thread executionThread;
   private String debugLocationId;
   private IScriptingDebugger scriptingDebugger;
   /**
    * Both flags are volatile, so a change made by one thread is seen by the polling loops in other
    * threads.
    */
   private volatile boolean isRunning = false;
   private volatile boolean isSuspended = false;
   /**
    * Monitor used only to wait and notify, kept apart from this object's lock, which startDaemon,
    * stopDaemon and resume hold.
    */
   private Object locker = new Object();

   public DebuggerDaemon(String aDebugLocationLocation, IScriptingDebugger aScriptingDebugger) {
      debugLocationId = aDebugLocationLocation;
      scriptingDebugger = aScriptingDebugger;
   }

   public synchronized void startDaemon(){
      isRunning = true;
      executionThread = new Thread(this, "DebuggerDaemon : " + debugLocationId);
      executionThread.start();
   }

   /**
    * Notifies waiters on locker so they recheck their flags at once instead of after their
    * one-second timeout.
    */
   public synchronized void stopDaemon(){
      isRunning = false;
      synchronized (locker){
         locker.notifyAll();
      }
   }

   // Not synchronized on this, so that resume() can clear the flag while waiting
   public void suspend(){
      isSuspended = true;
      while ( isSuspended){
         try{
            synchronized (locker){
               locker.wait(1000);
            }
         }catch (InterruptedException ex){
            // Restores the interrupt flag and returns without waiting for resume.
            Thread.currentThread().interrupt();
            return;
         }
      }
   }

   public synchronized void resume(){
      isSuspended = false;
   }

   public void run() {
      while (isRunning){
         try{
            // An interrupt is ignored; the loop ends only when isRunning is false.
            Thread.sleep(100);
         } catch (InterruptedException e){
         }
      }
   }
}
