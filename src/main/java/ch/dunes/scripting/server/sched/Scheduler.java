package ch.dunes.scripting.server.sched;

import ch.dunes.model.client.VSOFactoryClient;
import ch.dunes.model.dunes.Policy;
import ch.dunes.model.dunes.PolicyEventDescriptor;
import ch.dunes.model.dunes.PolicyItem;
import ch.dunes.model.dunes.PolicyItemSchedule;
import ch.dunes.scripting.event.PolicyEventSchedule;
import ch.dunes.scripting.handler.util.EventExecutionHelper;
import ch.dunes.scripting.handler.util.PolicyEventConsumer;
import ch.dunes.util.UserToken;

import java.util.Collection;
import java.util.Iterator;
import java.util.Vector;

import org.jboss.logging.Logger;

public class Scheduler extends PeriodicRunnable {

  private long         m_timer   = 1000;
  private Vector       m_items   = new Vector();
  private boolean      m_running = true;
  private Thread       m_thread  = null;
  private SchedulerAdapter m_adapter;
  protected Logger log = Logger.getLogger(getClass());
  
  /**
   * Create a scheduler that will run into a different thread.
   * The timer represents in milliseconds the period between two executions 
   * @param timer
   */
  public Scheduler(SchedulerAdapter adapter, long timer) {
    super();
    m_timer = timer;
    m_adapter = adapter;
  }
  
  /**
   * @param pol the policy whose scheduled items are started
   */
  public void startWithPolicy(Policy pol) {
    // Previously held items are dropped without firing OnExit. Each schedule item fires OnInit
    // before it is added, and other policy items are ignored.
    log.debug("++Starting policy scheduler");
    synchronized (m_items) {
      m_items.clear();
      Collection itemes = pol.getPolicyItems();
      for (Iterator iter = itemes.iterator(); iter.hasNext();) {
        PolicyItem item = (PolicyItem)iter.next();
        if (item instanceof PolicyItemSchedule) {
          log.debug("ADD scheduled item in policy : '"+pol.getName()+"' with tag : " + item.getTag() );
          executeEvent((PolicyItemSchedule) item, "OnInit" );
          m_items.add(item);
        } // end if [is PolicyItemSchedule]
      } // end for [itemes]
    } // end synchronized
    // start
    super.start();
  }

  /**
   * Don't use this method (use the other startWithPolicy instead)
   */
  public void start() {
    // Starting must go through startWithPolicy(), which calls the inherited start() directly, so
    // this override does not block it.
    throw new UnsupportedOperationException("use : startWithPolicy()");
  }
  
     
  /**
   * Stop the scheduler
   */
  public void stop() {
    // OnExit fires for every remaining item while the lock is held. The list is then emptied
    // before the thread is told to stop.
    synchronized (m_items) {
      // execute ITEM for onExit event
      Iterator iter = m_items.iterator();
      while (iter.hasNext()) {
        PolicyItemSchedule item = (PolicyItemSchedule) iter.next();
        log.debug("REMOVE scheduled item with tag : " + item.getTag() );
        executeEvent(item, "OnExit" );
      }
      // clean the resource
      m_items.clear();
    }
    super.stop();
  }

  /**
   * This override implement the execute loop method of the periodic runnable 
   */
  protected void execute() {
    synchronized(m_items) {
      Iterator iter = m_items.iterator();
      while (iter.hasNext()) {
        PolicyItemSchedule schedItem = (PolicyItemSchedule) iter.next();
        // task to execute ?, let see if it is time or not
        int ret = schedItem.tryExecute();
        if (ret == -1) {
          // execute ITEM event OnExecute
          executeEvent(schedItem, "OnExecute" );
          iter.remove();
        } else if (ret == 1) {
          // execute ITEM event OnExecute
          executeEvent(schedItem, "OnExecute" );
        }
        
      }
    }
  }
  
  
  /**
   * Runs synchronously on the scheduler thread, usually while m_items is locked, so a slow script
   * delays every other item. Items without a handler for the event name are skipped. An interrupt
   * is only logged.
   */
  private void executeEvent (PolicyItemSchedule schedItem, String name) {
    PolicyEventDescriptor event = schedItem.getEventForName(name);
    if (event!=null) {
      // build event object set it to information
      PolicyEventSchedule jsevent = new PolicyEventSchedule();
      jsevent.source = schedItem.getPolicyGeneric();
      // set scheduler timming
      jsevent.nextExecTime = schedItem.getNextExecutionTime();
      jsevent.lastExecTime = schedItem.getLastExecutionTime();
      
      VSOFactoryClient factory = m_adapter.getSchedulerFactory();
      UserToken token = factory.getUserToken();
      PolicyEventConsumer consumer = new PolicyEventConsumer(token, event);
      try {
        if (event.isUsingWorkflow()) {
          EventExecutionHelper.executeAsWorkflow(jsevent, consumer);
        } else {
          EventExecutionHelper.executeAsScript(jsevent, consumer);
        }
      } catch (InterruptedException e) {
        log.debug("Script interupted !");
      }
      
    }
    
  }

  @Override
  protected int getSleepTime() {
    // The period in milliseconds is narrowed to int for the sleep.
    return (int)m_timer;
  }

  @Override
  protected String getName() {
    return m_adapter.getSchedulerName();
  }
  
}
