/*
 * Scripting function that runs one script module action when called. Each call is timed through a
 * shared CallTracer. It then makes sure the caller's top-level scope has a "server" property and
 * fetches the action's compiled function from the global DynamicFunctionCaching. That function
 * runs in the same top-level scope, with the action name pushed as extra log info. A static
 * collector registered with the CallCollectorCenter switches the flag that markBegin checks.
 */
package ch.dunes.scripting.server.script;

import ch.dunes.model.client.VSOFactoryClient;
import ch.dunes.model.dunes.ScriptModule;
import ch.dunes.stats.CallCollectorCenter;
import ch.dunes.stats.CallCollectorItem;
import ch.dunes.stats.CallTracer;
import ch.dunes.stats.ICallCollector;

import java.util.Collection;

import org.apache.log4j.Logger;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.JavaScriptException;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

/**
 * Function object calling a script module action. The function itself is
 * obtained from the global DynamicFunctionCaching.
 */
public class DynamicFunction extends ScriptableObject implements Function {
  
  
    
  /**
   * Caching modes for script module functions; FUNCTION_CACHE selects the per-context mode.
   */
  private static final int FUNCTION_CACHE_NONE = 0;
  private static final int FUNCTION_CACHE_SCOPE = 1;
  private static final int FUNCTION_CACHE_CONTEXT = 2; 
  

  /**
   * Caching mode of the functions of script modules
   */
  private static final int FUNCTION_CACHE = FUNCTION_CACHE_CONTEXT;
  
  private ScriptModule scriptModule;
  
  /**
   * One tracer is shared by all instances. call() always traces through it, while markBegin only
   * does so while a collection is running.
   */
  private static CallTracer tracer = new CallTracer( "DynamicFunction");
  private static volatile boolean collecting = false; 
  /**
   * beginCollection clears old statistics before raising the flag. The flag is volatile so
   * markBegin on other threads sees the change.
   */
  private static ICallCollector collector = new ICallCollector() {
    public void beginCollection() {
      tracer.clear();
      collecting = true;
    }

    public void dumpToLogger(Logger log4jLogger) {
      tracer.dumpStatistics(getCollectorName(), log4jLogger); 
    }

    public void endCollection() {
      collecting = false;  
    }

    public String getCollectorName() {
      return "DynamicFunction.java";
    }
    
    public Collection<CallCollectorItem> getCollectedItems() {
      return tracer.getCollectedItems(getCollectorName());
    }
    
  };
  
  
  static {
    // Runs once when the class loads, so the collector is registered and the global function cache
    // exists before the first call.
    CallCollectorCenter.getSharedCenter().registerCallCollector(collector );
    DynamicFunctionCaching.getGlobal(); // enforce creation
  }
  
  
  
  public DynamicFunction(ScriptModule scriptModule) {
    this.scriptModule = scriptModule;
  }

  
  public String getClassName() {
    return "ScriptModuleCall";
  }

  public Object call(Context cx, Scriptable origin, Scriptable thisObj,
                     Object[] args) throws RhinoException
                     {

    CallTracer.CallWatcher call = tracer.begin(scriptModule.getActionFullName());
    org.jboss.logging.Logger.getLogger("Execution").debug("Start action (DynamicFunction) '"+scriptModule.getActionFullName()+"'");

    String myscript = scriptModule.getScriptModuleContent().getScript();

    String toPrint = "Dynamic Script Module name : " + scriptModule.getName();

    try {
      // Assumes the caller's top-level scope is a MainScriptingObject; a ClassCastException here
      // still ends the trace in the finally block.
      MainScriptingObject oldRoot = (MainScriptingObject) ScriptableObject.getTopLevelScope(origin);

      boolean local = false;
      Context ctx = Context.getCurrentContext();
      // A Context is entered only when the thread has none, and the local flag exits only that
      // one.
      if (ctx == null) {
        ctx = Context.enter();
        local = true;
      }

      Object[] newArgs = null;
      MainScriptingObject newScope = oldRoot;
      newArgs = args;

      VSOFactoryClient factory = (VSOFactoryClient) scriptModule.getFactory();

      // if server is defined in the root object, then use it.
      // otherwise use the factory of the script module
      Object ret = ScriptableObject.getProperty(newScope, "server");
      // An existing "server" value in the scope is kept; the module's own factory is used only
      // when none is defined.
      if (ret == null || ret == Scriptable.NOT_FOUND) {
        ScriptableObject.putProperty(newScope, "server", factory);
      }

      Object result = null;
      Function f = null;
      f = DynamicFunctionCaching.getGlobal().getFunction(oldRoot, scriptModule);
      // When no function is found for the module, nothing runs and the call returns null.
      if (f != null) {
        newScope.pushAdditionalLogInfo(this.scriptModule.getActionFullName());
        // The finally pops the log info even when the action throws, so pushes and pops stay
        // paired on the shared scope.
        try {
          result = f.call(cx, newScope, thisObj, newArgs);
        } finally {
          newScope.popAdditionalLogInfo();
        }
      }

      if (local)
        Context.exit();

      return result;
    } finally {
      // Ends the trace and logs the end of the action on both normal return and exception.
      call.end();
      org.jboss.logging.Logger.getLogger("Execution").debug("End   action (DynamicFunction) '"+scriptModule.getActionFullName()+"'");
    }
  }
  
  /**
   * Using the action with "new" yields null.
   */
  public Scriptable construct(Context cx, Scriptable scope, Object[] args)
      throws JavaScriptException
  {
    return null;
  }

  
  /**
   * Returns CallTracer.NullWatcher when no collection is running, so callers can end the returned
   * watcher either way without checking the flag.
   */
  public static CallTracer.CallWatcher markBegin(String methodName) {
	  if (collecting) return tracer.begin(methodName); else return CallTracer.NullWatcher;
  }	
  

  
}
