package ch.dunes.scripting.jsmodel;

import org.mozilla.javascript.Scriptable;

/**
 * ScriptingMapper interface. Used to add JS objects according to environment.
 * 
 */
public interface ScriptingMapper
{
    /**
     * Define dynaMics objects according to environment in scope
     * 
     * @param scope
     */
    void defineInScope(Scriptable scope);
    

    /**
     * Undefine dynaMics objects according to environment in scope
     * 
     * @param scope
     */
    void undefineInScope(Scriptable scope);

    /**
     * Wrap object in scope
     * 
     * @param scope
     * @param object
     * @return the JavaScript modelized object
     */
    Scriptable wrapObjectInScope(Scriptable scope, Object object);

    /**
     * Load the dynaMics set according to the environment
     */
    void loadMapper();

    /**
     * Unload the dynaMics set according to the environment
     */
    void unloadMapper();
}
