/*
 * Links a function name to a script module stored either as a loaded object or as just its id, and
 * fetches the object by id only when it is first needed. The setters keep the id and the cached
 * module consistent. Setting a module records its id. Setting an id drops the cached module so
 * that loadScriptModule will query the factory again.
 */
package ch.dunes.model;

import ch.dunes.model.dunes.ScriptModule;
import ch.dunes.query.DunesQuery;
import ch.dunes.query.DunesQueryResult;
import ch.dunes.query.QueryExpressionLike;

/**
 * Class for handling links for script modules. Basically we maintain the script module id inside
 * the object and load the script module on demand.
 */
public class ScriptModuleLink {
    /**
     * The function name
     */
    private String functionName;
    /**
     * The script module id
     */
    private String scriptModuleId;
    /**
     * The script module. Initially must be null
     */
    private transient ScriptModule scriptModule;
    /**
     * Constructor
     * @param functionName the name of the function to run in the script module
     * @param scriptModule the module to be run
     */
    public ScriptModuleLink(String functionName, ScriptModule scriptModule) {
        this.functionName = functionName;
        // Goes through the setter so that scriptModuleId is taken from the module, or cleared when
        // the module is null.
        this.setScriptModule(scriptModule);
    }
    /**
     * Constructor
     * @param functionName the name of the function to run in the script module
     * @param scriptModuleId the id of the module to be run
     */
    public ScriptModuleLink(String functionName, String scriptModuleId) {
        this.functionName = functionName;
        this.scriptModuleId = scriptModuleId;
    }
    /**
     * @return Returns the functionName.
     */
    public String getFunctionName() {
        return functionName;
    }
    /**
     * @param functionName The functionName to set.
     */
    public void setFunctionName(String functionName) {
        this.functionName = functionName;
    }
    /**
     * @return Returns the scriptModule.
     */
    public ScriptModule getScriptModule() {
        return scriptModule;
    }
    /**
     * @param scriptModule The scriptModule to set.
     */
    public void setScriptModule(ScriptModule scriptModule) {
        this.scriptModule = scriptModule;
        if (scriptModule != null) {
            this.scriptModuleId = scriptModule.getId();
        }
        else {
            this.scriptModuleId = null;
        }
    }
    /**
     * @return Returns the scriptModuleId.
     */
    public String getScriptModuleId() {
        return scriptModuleId;
    }
    /**
     * @param scriptModuleId The scriptModuleId to set.
     */
    public void setScriptModuleId(String scriptModuleId) {
        this.scriptModuleId = scriptModuleId;
        // Clears the cached module so that it cannot belong to a different id. The next
        // loadScriptModule call then fetches the module for the new id.
        this.scriptModule = null;
    }
    
    
    /**
     * Load the encapsulated script module 
     * @param vsoFactory the factory to find the script module
     */
    public void loadScriptModule(IVSOFactory vsoFactory) {
        // Queries only when an id is set and nothing is cached. Because scriptModule is transient,
        // a deserialized link starts with only its id and gets reloaded here.
        if (this.scriptModuleId != null && this.scriptModule == null) {
            QueryExpressionLike whereExpression = new QueryExpressionLike("id", this.scriptModuleId);
            DunesQuery query = new DunesQuery(whereExpression, 1L);
            DunesQueryResult result;
            try {
                result = vsoFactory.findForQuery("ScriptModule", query);
                if (result.getElements() != null && result.getElements().size() > 0) {
                    // Only the first element of the result is used. When the result is empty,
                    // scriptModule stays null.
                    this.scriptModule = (ScriptModule)result.getElements().get(0);
                }
            }
            catch (Exception e) {
                // Failures are printed rather than thrown, so callers must check getScriptModule()
                // for null after loading.
                e.printStackTrace();
                
            }
        }
    }
}
