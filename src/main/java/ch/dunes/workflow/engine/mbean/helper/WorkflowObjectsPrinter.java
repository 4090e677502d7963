/*
 * Dumps workflow structures and token attribute stacks to the debug log as indented text, one tab
 * per level. Workflows are walked item by item, recursing into linked workflows one level deeper.
 * displayAttributes formats attribute collections, and tabForCount builds each indent. All output
 * goes through one static logger at debug level, so nothing appears unless debug logging is on for
 * this class.
 */
package ch.dunes.workflow.engine.mbean.helper;

import ch.dunes.model.workflow.Workflow;
import ch.dunes.model.workflow.WorkflowItem;
import ch.dunes.model.workflow.WorkflowItemCondition;
import ch.dunes.model.workflow.WorkflowItemLink;
import ch.dunes.model.workflow.WorkflowItemTask;
import ch.dunes.model.workflow.WorkflowToken;
import ch.dunes.model.workflow.WorkflowTokenAttribute;
import ch.dunes.model.workflow.WorkflowTokenAttributeStack;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.jboss.logging.Logger;

public class WorkflowObjectsPrinter {

    
    
    private static Logger _log = Logger.getLogger(WorkflowObjectsPrinter.class.getName());
    
    
    public static void showWorkflow(Workflow workflow){
        showWorkflow(workflow,1);
    }
    
    /**
     * Tasks print their name and out item, conditions add the alternative out item, links recurse,
     * and any other type prints its class name; a null or empty item list prints only the header
     * line.
     */
    public static void showWorkflow(Workflow workflow, int tabCount){
        _log.debug("-" + tabForCount(tabCount) + "Workflow : '" + workflow.getName() + "'");
        
        Vector items = workflow.getWorkflowItems();
        if(items != null && items.size() > 0){
            WorkflowItem wfItem;
            for(int ii=0; ii < items.size(); ii++){
                wfItem = (WorkflowItem) items.elementAt(ii);
                if(wfItem instanceof WorkflowItemTask){
                    _log.debug("-" + tabForCount(tabCount+1) + "WorkflowItemTask : [name:'" + wfItem.getName() + "'] - [out:'" + wfItem.getOutName() + "']");
                } else if(wfItem instanceof WorkflowItemCondition){
                    _log.debug("-" + tabForCount(tabCount+1) + "WorkflowItemCondition : [name:'" + wfItem.getName() + "'] - [out:'" + wfItem.getOutName() + "'] - [alt:'" + ((WorkflowItemCondition)wfItem).getAltOutName() + "']");
                } else if(wfItem instanceof WorkflowItemLink){
                    // The linked workflow's header sits one tab deeper than this item's siblings,
                    // and its items two tabs deeper.
                    showWorkflow(((WorkflowItemLink)wfItem).getLinkedWorkflow(), tabCount+1);
                } else {
                    _log.debug("-" + tabForCount(tabCount+1) + "WorkflowItem(" + wfItem.getClass().getName() + ") : [name:'" + wfItem.getName() + "']");
                }
            }
        }
    }
    
    /**
     * Prints the item name stack and the current item state on a single line.
     */
    public static void showWorkflowToken(WorkflowToken token, int tabCount){
        _log.debug("-WorkflowToken : [itemNameStack:'" + token.getItemNameStack() + "'] - [currItemState:'" + token.getCurrentItemState() + "']");
    }
    
    public static void showAttributesStack(WorkflowToken token){
        _log.debug("-AttributesStack:");
        
        // The indent grows with position in the list: the first stack gets one tab, the second
        // two, and so on, so it shows order rather than nesting.
        List attStacks = token.getAttributeStacks();
        if(attStacks != null){
            int tabCount = 1;
            WorkflowTokenAttributeStack stack;
            for (Iterator iter = attStacks.iterator(); iter.hasNext();) {
                stack = (WorkflowTokenAttributeStack) iter.next();
                _log.debug("\n" + displayAttributes(stack.getWorkflowAttributes(), tabCount++));
            }
        }
        
    }
    
    public static void showCurrentAttributesStack(WorkflowToken token){
        _log.debug("-CurrAttributesStack:\n" + displayAttributes(token.getCurrentAttributeStack(), 1));
    }

    /**
     * Each line reads name[type]=value, joined by newlines with none after the last; a null or
     * empty collection yields an empty string.
     */
    private static String displayAttributes(Collection atts, int tabCount){
        StringBuffer buf = new StringBuffer();
        
        if(atts != null && atts.size() > 0){

            WorkflowTokenAttribute att;
            for (Iterator iter = atts.iterator(); iter.hasNext();) {
                att = (WorkflowTokenAttribute) iter.next();
                buf.append(tabForCount(tabCount) + att.getName() + "[" + att.getType() + "]=" + att.getValue());
                if(iter.hasNext())
                    buf.append("\n");
            }
        }
        
        return buf.toString();
    }
    
    /**
     * Returns count tab characters, e.g. 2 gives two tabs; zero or a negative count gives an empty
     * string.
     */
    private static String tabForCount(int count){
        StringBuffer buff = new StringBuffer();
        for(int ii=0; ii<count; ii++){
            buff.append('\t');
        }
        return buff.toString();
    }
    
    /**
     * Builds sample attributes and a token from a fixed id, then prints the token's attribute
     * stacks and its current stack.
     */
    public static void main(String[] args){
        
        WorkflowToken token = new WorkflowToken("pseudo:01");
        Vector atts = null;
        WorkflowTokenAttribute att = null;
        
        atts = new Vector();
        att = new WorkflowTokenAttribute("att.1.1","string");
        att.setValue("value.1.1");
        atts.add(att);
        att = new WorkflowTokenAttribute("att.1.2","number");
        att.setValue("value.1.2");
        atts.add(att);
        
        atts = new Vector();
        att = new WorkflowTokenAttribute("att.2.1","boolean");
        att.setValue("value.2.1");
        atts.add(att);
        att = new WorkflowTokenAttribute("att.2.2","object");
        att.setValue("value.2.2");
        atts.add(att);
        
        showAttributesStack(token);
        showCurrentAttributesStack(token);
        
    }
}
