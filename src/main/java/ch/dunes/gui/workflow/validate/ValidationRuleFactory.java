/*
 * Builds the list of validation rules that a workflow check runs, and includes each rule only when
 * its boolean application preference is set. A lazily created shared factory returns fresh rule
 * instances on every createRules call, so rule objects carry no state from one validation run into
 * the next. The order in which rules are added is the order in which WorkflowValidator runs them
 * and reports progress.
 */
package ch.dunes.gui.workflow.validate;

import ch.dunes.gui.application.Application;
import ch.dunes.gui.workflow.validate.rules.WRActionChange;
import ch.dunes.gui.workflow.validate.rules.WRCheckAttribute;
import ch.dunes.gui.workflow.validate.rules.WRCheckBindings;
import ch.dunes.gui.workflow.validate.rules.WRCheckScript;
import ch.dunes.gui.workflow.validate.rules.WRCheckUknownType;
import ch.dunes.gui.workflow.validate.rules.WRFinishedWorkflow;
import ch.dunes.gui.workflow.validate.rules.WRLinkedItems;
import ch.dunes.gui.workflow.validate.rules.WRUnusedParameters;

import java.util.List;
import java.util.Vector;

public class ValidationRuleFactory {
    private static ValidationRuleFactory _defaultFactory;
    
    
    
    /**
     * Creates the shared instance on the first call and returns that same object on every later
     * call.
     */
    public static ValidationRuleFactory getDefaultFactory(){
        if(_defaultFactory == null){
            _defaultFactory = new ValidationRuleFactory();
        }
        return _defaultFactory;
    }

    /**
     * Returns a new Vector with one rule per enabled preference, except CHECK_WORKFLOW_PARAMETERS,
     * which adds two rules. When every preference is off, the list is empty and a validation run
     * checks nothing.
     */
    public List createRules() {
        Vector rules = new Vector();
        Application app = Application.getDefaultApplication();
        // without an application every rule is enabled
        boolean addAnyway = app == null;
        if(addAnyway || app.getBooleanPreference("CHECK_UNREACHABLE_WORKFLOW_ITEM")){
            rules.add(new WRLinkedItems());
        }
        if(addAnyway || app.getBooleanPreference("CHECK_ERROR_IN_SCRIPTS")){
            rules.add(new WRCheckScript());
        }
        if(addAnyway || app.getBooleanPreference("CHECK_WORKFLOW_ITEMS_BINDINGS")){
            rules.add(new WRCheckBindings());
        }
        if(addAnyway || app.getBooleanPreference("CHECK_UNUSED_PARAMETERS_ATTRIBUTES")){
            rules.add(new WRUnusedParameters());
        }
        if(addAnyway || app.getBooleanPreference("CHECK_WORKFLOW_ENDS")){
            rules.add(new WRFinishedWorkflow());
        }
        if(addAnyway || app.getBooleanPreference("CHECK_WORKFLOW_PARAMETERS")){
            rules.add(new WRCheckUknownType());
            rules.add(new WRCheckAttribute());
        }
        if(addAnyway || app.getBooleanPreference("CHECK_WORKFLOW_OLD_STYLE_ACTION")){
            rules.add(new WRActionChange());
        }
        
        return rules;
    }
}
