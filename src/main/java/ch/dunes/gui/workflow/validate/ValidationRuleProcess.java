/*
 * Base class for a single validation rule. A subclass implements validate to return the problems
 * it finds, and this class holds the editor panel, workflow and item the check applies to. Callers
 * first call an initRule overload. They then either run the rule as a Runnable, which tracks
 * progress in state, or call doValidation directly to get the elements and any exception. The
 * static helpers build ValidationElements tagged with a severity, an owner and an optional
 * QuickFixAction.
 */
package ch.dunes.gui.workflow.validate;

import ch.dunes.gui.workflow.editor.WorkflowEditorPanel;
import ch.dunes.model.workflow.InvalideWorkflowException;
import ch.dunes.model.workflow.Workflow;
import ch.dunes.model.workflow.WorkflowItem;

import java.util.Collection;

public abstract class ValidationRuleProcess implements Runnable {

    /**
     * The states form a sequence. A new instance holds 0 (virgin) because that is the int default,
     * initRule moves it to INIT, and run moves it through RUNNING to FINISHED.
     */
    public static final int STATE_VIRIGIN = 0;
    public static final int STATE_INIT = 1;
    public static final int STATE_RUNNING = 2;
    public static final int STATE_FINISHED = 3;
    public int state;

    private WorkflowEditorPanel workflowEditorPanel;
    private Workflow workflow;
    private WorkflowItem workflowItem;
    private Collection<ValidationElement> result;



    public void initRule(WorkflowEditorPanel workflowEditorPanel, Workflow workflow, WorkflowItem item) {
        this.workflowEditorPanel = workflowEditorPanel;
        this.workflow = workflow;
        this.workflowItem = item;
        state = STATE_INIT;
    }
    
    public void initRule(Workflow workflow, WorkflowItem item) {
        initRule(null, workflow, item);
    }

    /**
     * Initializes this rule for the whole workflow, without an editor panel
     * and without a specific workflow item.
     */
    public void initRule(Workflow workflow) {
        initRule(null, workflow, null);
    }
 
    public void run() {
        // run is valid only once per initRule call: calling it before any initRule, or again after
        // FINISHED, throws.
        if(state != STATE_INIT){
            throw new IllegalStateException("state != init");
        }
        state = STATE_RUNNING;
        try {
            // If validate throws, result keeps its previous value and the state still becomes
            // FINISHED.
            result = validate();
        } catch (InvalideWorkflowException ex) {
 
        }catch(Exception ex){
            
        }
        state = STATE_FINISHED;
    }

    /**
     * Skips the state checks and lets InvalideWorkflowException reach the caller;
     * WorkflowValidator uses this path.
     */
    public Collection<ValidationElement> doValidation() throws InvalideWorkflowException {
        return validate();
    }
    
    
    
    protected abstract Collection<ValidationElement> validate() throws InvalideWorkflowException;
    
    public abstract String getRuleName();
    

    
    
    public WorkflowEditorPanel getWorkflowEditorPanel() {
        return workflowEditorPanel;
    }

    public Workflow getWorkflow() {
        return workflow;
    }

    public WorkflowItem getWorkflowItem() {
        return workflowItem;
    }
    

    
    /**
     * WorkflowValidator inspects the owner to raise a WorkflowItem's error level, so pass the
     * offending item here if it should be marked.
     */
    public static void addError(Collection<ValidationElement> elements, String title, String text, Object owner, QuickFixAction quickFix){
        ValidationElement element = new ValidationElement(ValidationElement.SEVERITY_ERROR,title, text);
        element.setQuickFixAction(quickFix);
        element.setOwner(owner);
        elements.add(element);
    }
    
    public static void addWarning(Collection<ValidationElement> elements, String title, String text, Object owner, QuickFixAction quickFix){
        ValidationElement element = new ValidationElement(ValidationElement.SEVERITY_WARNING,title, text);
        element.setQuickFixAction(quickFix);
        element.setOwner(owner);
        elements.add(element);
    }
    
    public static void addInfo(Collection<ValidationElement> elements, String title, String text, Object owner){
        ValidationElement element = new ValidationElement(ValidationElement.SEVERITY_INFO,title, text);
        element.setOwner(owner);
        elements.add(element);
    }
    
}
