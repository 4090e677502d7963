/*
 * Scripting object named "Debug" exposing dumpVariables, watch and unwatch to scripts. These calls
 * forward to the ScriptingDebugger set on the current Rhino Context, and log an error instead when
 * none is set. initDebugger attaches such a debugger once per Context. It uses an adaptor that
 * writes messages to the debug log and to LogHelper.
 */
package ch.dunes.scripting.server.script;

import ch.dunes.model.client.VSOFactoryClient;
import ch.dunes.util.URI;

import org.jboss.logging.Logger;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

public class DebugObject extends ScriptableObject {
  public static String DEBUG_JS_NAME = "Debug"; 
  private VSOFactoryClient factory;
  private String identifier;
  private URI originUri;
  
  protected static Logger log = Logger.getLogger(DebugObject.class);
  
    
  public DebugObject() {}
  
  public DebugObject(VSOFactoryClient factory, Scriptable parent, String logIdentifier, URI originUri) {
    this.factory  = factory; 
    this.originUri = originUri;
    this.identifier = logIdentifier;
    setParentScope(parent);
    // Registered with DONTENUM so these functions do not appear when a script enumerates the
    // object's properties.
    String[] functions = new String[] { "dumpVariables", "watch", "unwatch" };
    defineFunctionProperties(functions, DebugObject.class, DONTENUM);
  }
  
  /**
   * Needs a thread that has entered a Rhino Context. When a debugger is already set it is kept, so
   * repeated calls with another name do not replace it.
   */
  public static void initDebugger(String name) {
    if (getDebugger()==null) {
      ScriptingDebugger debugger = new ScriptingDebugger();
      debugger.setAdaptor(new JMSScriptingDebuggerAdaptor(name));      
      Context.getCurrentContext().setDebugger(debugger, name);
    } 
  }
    
  /**
   * Assumes any debugger on the current Context is a ScriptingDebugger; the cast fails for any
   * other kind.
   */
  protected static ScriptingDebugger getDebugger() {
    return (ScriptingDebugger)Context.getCurrentContext().getDebugger();
  }
  
  public void dumpVariables() {
    if (getDebugger()!=null) {
      getDebugger().dumpCurrentVariables();
    } else {
      log.error("Calling 'dumpVariables' on a non initialized debugger. Debug object is not available in a non debug VMO server");
    }
  }
  
  public void watch(String varName) {
    if (getDebugger()!=null) {
      getDebugger().addWatchedVariable(varName);
    } else {
      log.error("Calling 'watch' on a non initialized debugger. Debug object is not available in a non debug VMO server");
    }
  }
  
  public void unwatch(String varName) {
    if (getDebugger()!=null) {
      getDebugger().removeWatchedVariable(varName);
    } else {
      log.error("Calling 'unwatch' on a non initialized debugger. Debug object is not available in a non debug VMO server");
    }
  }
  
  public String getClassName() {
    return DEBUG_JS_NAME;
  }
  
  
  private static class JMSScriptingDebuggerAdaptor implements ScriptingDebuggerAdaptor {
    public String id;
    
    public JMSScriptingDebuggerAdaptor(String identifier) {
      this.id = identifier;
    }
    
    /**
     * Messages are prefixed with the identifier in the debug log, then passed to LogHelper at
     * level 0 for info and level 2 for errors.
     */
    public void writeDebuggerInfo(String message) {
      log.debug("[Scripting-Info:"+id+"] "+message);
      LogHelper.doLog(id, message, 0);
    }
    
    public void writeDebuggerError(String message) {
      log.debug("[Scripting-Error:"+id+"] "+message);
      LogHelper.doLog(id, message, 2);
    }
    
  }
}
