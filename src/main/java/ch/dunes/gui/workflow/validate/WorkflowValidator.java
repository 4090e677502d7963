/*
 * Runs all enabled validation rules against one workflow, either on the calling thread or on a new
 * thread, and collects their ValidationElements in errors. doValidation gets the rules from the
 * factory and runs each one while running stays true. It notifies listeners at the start, around
 * each rule and at the end. Afterwards it sets every workflow item's error level from the elements
 * that item owns and repaints the editor panel if there is one. The count methods and getErrors
 * read the list built by the last run.
 */
package ch.dunes.gui.workflow.validate;

import ch.dunes.gui.workflow.editor.WorkflowEditorPanel;
import ch.dunes.model.workflow.Workflow;
import ch.dunes.model.workflow.WorkflowItem;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

public class WorkflowValidator {

    private Workflow currentWorkflow;
    private WorkflowEditorPanel workflowEditorPanel;

    private Vector rules;
    private Vector<ValidationElement> errors;
    /**
     * Listeners are stored in registration order, but every fire method notifies them from last to
     * first.
     */
    private Vector listeners = new Vector();
    
    
    /**
     * Guards the rule loop: doValidation starts another rule only while this is true, so
     * cancelValidation stops the run after the current rule.
     */
    private boolean running;
    
    public WorkflowValidator(WorkflowEditorPanel workflowEditorPanel, Workflow workflow) {
        super();
        this.workflowEditorPanel = workflowEditorPanel;
        this.currentWorkflow = workflow;
    }
    
    public WorkflowValidator(Workflow workflow){
        this.workflowEditorPanel = null;
        this.currentWorkflow = workflow;
    }


    public void validate(boolean synch) {
        Runnable r = new Runnable() {
            public void run() {
                // Set inside the runnable, so in asynchronous mode it becomes true on the
                // validation thread before the rule loop checks it.
                running = true;
                try{
                    doValidation();
                }catch(Exception ex){
                    // An exception escaping doValidation is turned into an error element with no
                    // owner instead of propagating.
                    addError(ValidationElement.SEVERITY_ERROR,"Internal error", ex.getMessage());
                }
            }
        };
        if (synch) {
            r.run();
            // In synchronous mode the flag is cleared here, including when doValidation failed
            // before its own reset.
            running = false;
        } else {
            Thread validationThread = new Thread(r, "Workflow Validaiton");
            validationThread.start();
        }
    }

    public void cancelValidation(){
        running = false;
    }
    
    protected void doValidation() {
        // A fresh list for each run, so results from an earlier validation are discarded.
        errors = new Vector();
        List rules = ValidationRuleFactory.getDefaultFactory().createRules();
        fireValidationStart();
        int cnt = 1;
        for (Iterator iter = rules.iterator(); iter.hasNext() && running;) {
            ValidationRuleProcess rule = (ValidationRuleProcess) iter.next();
            fireRuleStarted(rule.getRuleName());
            rule.initRule(workflowEditorPanel, currentWorkflow, null);
            try{
                Collection ret = rule.doValidation();
                if(ret != null){
                    errors.addAll(ret);
                }
                // Progress after this rule, as a percentage of all rules. With 4 rules, the first
                // reports 25.0 and the last 100.0. A rule that throws skips its report, but cnt
                // still advances.
                double percent = (100.0 * ((double)cnt / (double)rules.size()));
                // Listeners receive a copy of the rule's elements, or an empty Vector when the
                // rule returned null.
                fireRuleFinished(ret != null ? new Vector(ret) : new Vector(), percent);
            }catch(Exception e){
                e.printStackTrace();
                // The failure is recorded as an error with no owner, so it counts in getErrorCount
                // but marks no item.
                addError(ValidationElement.SEVERITY_ERROR, "Internal error", e.getMessage());
            }
            cnt++;
        }
        // reset the error level of every item, then raise it to the highest severity found
        Iterator it = currentWorkflow.getWorkflowItems().iterator();
        while (it.hasNext()) {
            Object wi = it.next();
            ((WorkflowItem) wi).setErrorLevel(0);
        }
        // Only elements owned by a WorkflowItem count. An item with several elements keeps the
        // numerically highest severity among them.
        for (ValidationElement ve : errors) {
            if (ve.getOwner() instanceof WorkflowItem) {
                WorkflowItem wi = (WorkflowItem) ve.getOwner();
                if (ve.getSeverity() > wi.getErrorLevel()) {
                    wi.setErrorLevel(ve.getSeverity());
                }
            }
        }
        if (workflowEditorPanel != null) {
            workflowEditorPanel.repaint();
        }
        fireValidationEnd();
        running = false;
    }

    protected void removeElement(ValidationElement element){

        if(errors!= null){
            errors.remove(element);
        }
    }
    
    /**
     * Elements added here have no owner and no QuickFixAction. The list is created if no run has
     * started yet.
     */
    protected void addError(int severity, String title, String text){
        ValidationElement wve = new ValidationElement(severity, title, text);
        if(errors == null){
            errors = new Vector();
        }
       errors.add(wve);
    }
    
    public int getErrorCount(){
        int cnt = 0;
        for(Iterator iter = errors.iterator(); iter.hasNext();){
            ValidationElement ve = (ValidationElement)iter.next();
            cnt += (ve.getSeverity() == ValidationElement.SEVERITY_ERROR) ? 1 : 0;
        }
        return cnt;
    }
    
    public int getWarningCount(){
        int cnt = 0;
        for(Iterator iter = errors.iterator(); iter.hasNext();){
            ValidationElement ve = (ValidationElement)iter.next();
            cnt += (ve.getSeverity() == ValidationElement.SEVERITY_WARNING) ? 1 : 0;
        }
        return cnt;
    }
    
    public int getInfoCount(){
        int cnt = 0;
        for(Iterator iter = errors.iterator(); iter.hasNext();){
            ValidationElement ve = (ValidationElement)iter.next();
            cnt += (ve.getSeverity() == ValidationElement.SEVERITY_INFO) ? 1 : 0;
        }
        return cnt;
    }
    
    /**
     * Returns the list itself, not a copy. A later run assigns a new list, so keep the validator
     * rather than this reference to see new results.
     */
    public Collection getErrors() {
        return errors;
    }


    public void addWorkflowValidatorListener(WorkflowValidatorListener l){
        listeners.add(l);
    }
    
    public void removeWorkflowValidatorListener(WorkflowValidatorListener l){
        listeners.remove(l);
    }
    
    protected void fireValidationStart(){
        int cnt = listeners.size();
        for(int i = cnt -1; i >= 0; i--){
            WorkflowValidatorListener l = (WorkflowValidatorListener)listeners.get(i);
            l.startValidation(this);
        }
    }

    protected void fireValidationEnd(){
        int cnt = listeners.size();
        for(int i = cnt -1; i >= 0; i--){
            WorkflowValidatorListener l = (WorkflowValidatorListener)listeners.get(i);
            l.endValidation(this, errors);
        }
    }
    
    protected void fireRuleFinished(List<ValidationElement> added, double percent){
        int cnt = listeners.size();
        for(int i = cnt -1; i >= 0; i--){
            WorkflowValidatorListener l = (WorkflowValidatorListener)listeners.get(i);
            l.ruleEnded(this, percent, added);
        }
    }
    
    protected void fireRuleStarted(String name){        
        int cnt = listeners.size();
        for(int i = cnt -1; i >= 0; i--){
            WorkflowValidatorListener l = (WorkflowValidatorListener)listeners.get(i);
            l.ruleStarted(this, name);
        }
    }


    public WorkflowEditorPanel getWorkflowEditorPanel() {
        return workflowEditorPanel;
    }

    public boolean isRunning() {
        return running;
    }

}
