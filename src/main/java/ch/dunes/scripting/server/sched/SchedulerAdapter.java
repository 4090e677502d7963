package ch.dunes.scripting.server.sched;

import ch.dunes.model.client.VSOFactoryClient;
import ch.dunes.scripting.server.script.ScriptRunner;

/**
 * The scheduler adapter enable any class implementing this interface
 * to be scheduled 
 */
public interface SchedulerAdapter {
  
  /**
   * 
   * @return the VSOFactory instance to be used in scheduling script
   */
  public VSOFactoryClient getSchedulerFactory();
  
  /**
   * this name is used for debugging purpose 
   * @return the name of the scheduler
   */
  public String getSchedulerName();
  
  /**
   * Return the script runner instance to be used when executing script
   * 
   * @return ScriptRunner instance
   */
  public ScriptRunner getSchedulerScriptRunner();
  
}
