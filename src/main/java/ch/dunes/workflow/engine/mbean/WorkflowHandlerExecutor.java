/*
 * Runs WorkflowHandlers on a fixed-size thread pool whose size and queue bound come from
 * PolicyConstants. Each submission stores the resulting Future on its handler. The pool's queue
 * length and active thread count are exposed for monitoring. shutdownNow interrupts running
 * handlers and discards queued ones.
 */
package ch.dunes.workflow.engine.mbean;

import ch.dunes.model.util.PolicyConstants;
import ch.dunes.workflow.engine.mbean.helper.WorkflowHandler;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.jboss.logging.Logger;

public class WorkflowHandlerExecutor
{

   private final Logger log = Logger.getLogger(getClass().getName());

   private final BlockingQueue<Runnable> executorQueue;

   private final ThreadPoolExecutor executor;

   /**
    * Gives each new pool thread a sequential name suffix, starting at 1.
    */
   private final AtomicInteger poolCounter = new AtomicInteger(0);

   private final int nbExecutors;

   public WorkflowHandlerExecutor()
   {
      log.info("WorkflowEngine configured with " + PolicyConstants.getExecutorsCount() + " executors and a max queue of " + PolicyConstants.getExecutorsMaxQueueSize() + " elements.");

      nbExecutors = PolicyConstants.getExecutorsCount();
      // The queue is bounded; once it is full, submit throws RejectedExecutionException under
      // ThreadPoolExecutor's default policy.
      executorQueue = new LinkedBlockingQueue<Runnable>(PolicyConstants.getExecutorsMaxQueueSize());

      final ThreadFactory factory = new ThreadFactory() {
         public Thread newThread(java.lang.Runnable r)
         {
            return new Thread(r, "WorkflowExecutorPool-Thread-" + poolCounter.incrementAndGet());
         }
      };
      // Core and maximum sizes are equal, so the pool never exceeds nbExecutors and the 60-second
      // keep-alive never retires a thread. For example, with 4 executors and a queue of 100, four
      // handlers run, a hundred wait, and the 105th submission is rejected.
      executor = new ThreadPoolExecutor(nbExecutors, nbExecutors, // Never
                                                                  // reattribute a
                                                                  // thread !!
            60, TimeUnit.SECONDS, executorQueue, factory);
   }

   public int getExecutorQueueSize()
   {
      return executorQueue.size();
   }

   public int getExecutorThreadCount()
   {
      // ThreadPoolExecutor reports this count as an approximation.
      return executor.getActiveCount();
   }

   public void shutdownNow()
   {
      executor.shutdownNow();
   }

   public void executeWorkflowHandler(WorkflowHandler pHandler)
   {
      final Future<?> future = executor.submit(pHandler);
      // The Future is attached after submit, so the handler may already be running before
      // setFuture is called.
      pHandler.setFuture(future);
   }
}
