/*
 * Scripting object for a script module. It is built from a module category, a name, or nothing;
 * with nothing, it takes the module name of the nearest enclosing module object in its parent
 * scope chain. Each property read first handles the fixed names "name", "description" and
 * "actionDescriptions". Any other name is looked up as an action of the module and returned as a
 * new DynamicFunction. The factory is found through the MainScriptingObject in scope.
 */
package ch.dunes.scripting.server.script;

import ch.dunes.model.client.IVSOFactoryClient;
import ch.dunes.model.client.VSOFactoryClient;
import ch.dunes.model.dunes.ScriptModule;
import ch.dunes.model.dunes.ScriptModuleCategory;
import ch.dunes.scripting.jsmodel.Definitions;

import java.util.Collection;
import java.util.Iterator;

import org.jboss.logging.Logger;
import org.mozilla.javascript.EvaluatorException;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;

public class ActionModule extends ScriptableObject {

  public static final String JS_NAME = "Module"; 

  protected Logger log = Logger.getLogger(getClass());

  
  /**
   * private data : name of the module for this object 
   */
  private String moduleName;
  
  /**
   * A null or undefined argument makes the module inherit its name, which stays null when no
   * enclosing ActionModule exists; any other non-category value is used through its toString().
   */
  public void jsConstructor(Object nameOrModuleCategory){
    if (nameOrModuleCategory instanceof ScriptModuleCategory){
    	moduleName = ((ScriptModuleCategory)nameOrModuleCategory).getName();
    }else{
    	if ( (nameOrModuleCategory == null) || (nameOrModuleCategory instanceof Undefined) ){
    		moduleName = getActionModuleInParentScope();    		
    	}else{
        moduleName = nameOrModuleCategory.toString();    		
    	}
    }
  }
  
  public String getClassName() {
    return JS_NAME;
  }
  
  public String toString() {
    return "Module :" + moduleName;
  }

  /**
   * Returns null when no MainScriptingObject is found in scope; get() relies on that null to fall
   * back to plain property lookup.
   */
  protected VSOFactoryClient getFactory() {
  	IVSOFactoryClient result=null;
  	
  	MainScriptingObject root= MainScriptingObject.findInScope(this);
  	if (root instanceof MainScriptingObject){
  		return root.getFactory();
  	}
  	return null;
  }

  /**
   * The name is resolved again from the parent scopes when it is still null, since the scope chain
   * may be set after construction. Any exception from the lookup, including one caused by a null
   * factory, is logged as a warning and turns into null.
   */
  protected ScriptModuleCategory getScriptModuleCategory() {
  
    String nameToSearch = moduleName;
    if (nameToSearch==null){
    	nameToSearch = getActionModuleInParentScope();
    }
    if (nameToSearch==null){
    	return null;
    }
    try{
    	return getFactory().getScriptModuleCategoryForName(nameToSearch);
    } catch (Exception e) {
    	log.warn("Unable to get module (ScriptModuleCategory)", e);
    	return null;
    }
  }
  /**
   * Walks parent scopes outward and stops at the first ActionModule, so the innermost enclosing
   * module wins even when its own name is null.
   */
  private String getActionModuleInParentScope(){
  	Scriptable parent =getParentScope(); 
  	while (parent != null){
  		if (parent instanceof ActionModule){
  			ActionModule tmp = (ActionModule)parent;
  			return tmp.moduleName;
  		}
  		parent = parent.getParentScope();
  	}
  	return null;
  }
  
  private ScriptModuleCategory requireScriptModuleCategory() {
    ScriptModuleCategory cat = getScriptModuleCategory();
    if (cat == null) {
      throw new EvaluatorException("Module '" + moduleName + "' not found in the system");
    }
    return cat;
  }

  /**
   * Linear scan returning the first action whose name equals actionName exactly (case-sensitive),
   * or null.
   */
  protected static ScriptModule findScriptModuleNamed(ScriptModuleCategory mod,
                                                      String actionName) {
    Collection list = mod.getScriptModules();
    for (Iterator iter = list.iterator(); iter.hasNext();) {
      ScriptModule element = (ScriptModule) iter.next();
      if (element.getName().equals(actionName)) {
        return element;
      }
    }
    return null;
  }
  
  
  
  /**
   * Fetch dynamically a function
   */
  public Object get(String name, Scriptable start) {
   
    // The fixed names are checked before actions, so an action named "name", "description" or
    // "actionDescriptions" cannot be reached as a property.
    if ("name".equals(name)) {
      return requireScriptModuleCategory().getName();
    }
    if ("description".equals(name)) {
      return requireScriptModuleCategory().getDescription();
    }
    if ("actionDescriptions".equals(name)) {
      return getAllActions();
    }
    // With a factory, an unknown action or module raises an EvaluatorException instead of
    // returning NOT_FOUND. A new DynamicFunction is built on every read.
    if (getFactory() != null) {
      ScriptModuleCategory cat = getScriptModuleCategory();
      if(cat != null){
        ScriptModule sm = findScriptModuleNamed(cat, name);
        log.trace("Intercept Dynamic function : " + name);

        if (sm!=null) {
          return new DynamicFunction(sm);
        }
        
        throw new EvaluatorException("Action '" + name + "' not found in module : " + moduleName );
      }
      throw new EvaluatorException("Module '" + moduleName + "' not found in the system");

    } 
    log.warn("Session not initialized, or model factory not found !");
    return super.get(name, start);
  }

  /**
   * The array has exactly one wrapped entry per action of the category, in the collection's
   * iteration order.
   */
  public Object[] getAllActions() {
    Collection all = requireScriptModuleCategory().getScriptModules();
    Object[] result = new Object[all.size()];
    int i=0;
    for (Iterator iter = all.iterator(); iter.hasNext();) {
      ScriptModule sm = (ScriptModule) iter.next();
      result[i++] = 
        Definitions.newScriptableObject(this, sm);
    }
    return result;
  }

  /**
   * Human readable representation of this module
   */
  public Object getDefaultValue(Class typeHint) {
    // The type hint is ignored; the result is always this string.
    return getClassName() + ":" + moduleName;
  }
  
}
