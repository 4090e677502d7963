/*
 * Receives WorkflowValidator progress: the run start, each rule's start and finish with its
 * percent and new elements, then the run end.
 */
package ch.dunes.gui.workflow.validate;

import java.util.List;

public interface WorkflowValidatorListener {

    void startValidation(WorkflowValidator source);

    void endValidation(WorkflowValidator source, List errors);

    void ruleStarted(WorkflowValidator source, String name);

    void ruleEnded(WorkflowValidator source, double percent, List added);
    
}
