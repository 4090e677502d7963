/*
 * Debug-logging helpers that write to a given logger. They cover a workflow item's in and out
 * bindings, a token's attributes, and the token's item-name stack. Each method only reads its
 * arguments and emits debug lines indented with tabs.
 */
package ch.dunes.workflow.engine.mbean.runner;

import ch.dunes.model.workflow.BindingElement;
import ch.dunes.model.workflow.WorkflowItem;
import ch.dunes.model.workflow.WorkflowItemSubElement;
import ch.dunes.model.workflow.WorkflowToken;
import ch.dunes.model.workflow.WorkflowTokenAttribute;

import java.util.Collection;
import java.util.Iterator;

import org.jboss.logging.Logger;

public class WorkflowDisplayer {

    /**
     * Logs the item's name and runtime class, then its in bindings and out bindings. wfItem must
     * not be null.
     */
    public static void displayWorkflowItem(Logger log, WorkflowItem wfItem) {
        log.debug("WorkflowItem [" + wfItem.getName() + "] of type '" + wfItem.getClass().getName() + "'");
        log.debug("\tInBinding:");
        displayBinding(log, wfItem.getInBinding());
        log.debug("\tOutBinding:");
        displayBinding(log, wfItem.getOutBinding());
    }

    public static void displayWorkflowItemSubElement(Logger log, WorkflowItemSubElement wfItem) {
        log.debug("WorkflowItemSubElement [" + wfItem.getName() + "]");
        log.debug("\tInBinding:");
        displayBinding(log, wfItem.getInBinding());
        log.debug("\tOutBinding:");
        displayBinding(log, wfItem.getOutBinding());
    }

    /**
     * Takes a raw collection in which every element must be a BindingElement, or the cast throws
     * ClassCastException. A null or empty collection logs 'No binding'.
     */
    private static void displayBinding(Logger log, Collection bindings) {
        if ((bindings != null) && (bindings.size() > 0)) {
            Iterator iter = bindings.iterator();
            while (iter.hasNext()) {
                BindingElement element = (BindingElement) iter.next();
                log.debug("\t\tBinding '" + element.getBindName() + "' [expName: '" + element.getExportName() + "']");
            }
        } else {
            log.debug("\t\tNo binding");
        }
    }

    /**
     * Unlike displayBinding, a null or empty collection logs nothing here. Every element must be a
     * WorkflowTokenAttribute.
     */
    public static void displayWorkflowTokenAttributes(Logger log, Collection atts) {
        if ((atts != null) && (atts.size() > 0)) {
            Iterator iter = atts.iterator();
            while (iter.hasNext()) {
                WorkflowTokenAttribute att = (WorkflowTokenAttribute) iter.next();
                log.debug("\t\tAttribute '" + att.getName() + "' = '" + att.getValue() + "'");
            }
        }
    }

    public static void displayItemNameStack(Logger log, WorkflowToken token) {
        // Exceptions from the token getters are caught and logged, so they do not propagate out of
        // this debug call.
        try {
            log.debug("ItemNameStack : '" + token.getItemNameStack() +
                    "' - Exception : '" + token.getException() + "' (" +
                    token.getId() + ") - GlobalState : '" + token.getGlobalState() + "'");
        } catch (Exception ex) {
            log.debug("Unable to display item stack", ex);
        }
    }
}
