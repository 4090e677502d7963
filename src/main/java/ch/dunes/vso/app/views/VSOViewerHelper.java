/*
 * Sends any model object to the viewer that shows it and selects it in the pane. setSelectedObject
 * runs this dispatch through ProcessDialog.executeProcess, with a searching title and text taken
 * from the pane's resources, and passes any exception it catches to the pane's error handler.
 * childrenWithException wraps a single exception in a one-element list.
 */
package ch.dunes.vso.app.views;

import ch.dunes.gui.ProcessDialog;
import ch.dunes.gui.Processable;
import ch.dunes.gui.viewer.ViewerControllerContext;
import ch.dunes.gui.viewer.ViewerPane;
import ch.dunes.gui.viewer.ViewerSelection;
import ch.dunes.model.authorization.AuthorizationElement;
import ch.dunes.model.configuration.ConfigurationElement;
import ch.dunes.model.configuration.ConfigurationElementCategory;
import ch.dunes.model.dunes.Policy;
import ch.dunes.model.dunes.PolicyEventDescriptor;
import ch.dunes.model.dunes.PolicyGeneric;
import ch.dunes.model.dunes.PolicyTemplate;
import ch.dunes.model.dunes.ScriptModule;
import ch.dunes.model.dunes.ScriptModuleCategory;
import ch.dunes.model.resource.ResourceElement;
import ch.dunes.model.resource.ResourceElementCategory;
import ch.dunes.model.task.Task;
import ch.dunes.model.webview.WebView;
import ch.dunes.model.workflow.Workflow;
import ch.dunes.model.workflow.WorkflowCategory;
import ch.dunes.model.workflow.WorkflowInput;
import ch.dunes.model.workflow.WorkflowItem;
import ch.dunes.model.workflow.WorkflowToken;

import java.util.List;
import java.util.Vector;

public class VSOViewerHelper {

    /**
     * The instanceof chain is tested top to bottom, so the first matching type wins. A
     * ViewerSelection is applied as given. Workflow items and policy event descriptors open their
     * parent object with the schema tab and the item in the context. Other known types map to a
     * fixed viewer key with no context. Exceptions that leave executeProcess go to errorHandler
     * and are not rethrown.
     */
    public static void setSelectedObject(final ViewerPane viewerPane,final Object element) {
        try {
            ProcessDialog.executeProcess(viewerPane,new Processable(){
                public Object execute() throws Exception{
                    Object toSelect=element;
                    if(toSelect instanceof ViewerSelection){
                        viewerPane.setSelection((ViewerSelection)toSelect);
                    }else 
                    if(toSelect instanceof WorkflowItem){
                        Workflow wf=((WorkflowItem)toSelect).getWorkflow();
                        ViewerControllerContext c = new ViewerControllerContext(); 
                        c.putValue("tab","schema");
                        c.putValue("item",toSelect);
                        ViewerSelection selection  = new ViewerSelection("workflow",wf,c);
                        viewerPane.setSelection(selection);
                    }else 
                    if(toSelect instanceof PolicyEventDescriptor){
                        PolicyGeneric pol=((PolicyEventDescriptor)toSelect).getPolicyGeneric();
                        String view=null;
                        ViewerControllerContext c = new ViewerControllerContext(); 
                        c.putValue("tab","schema");
                        c.putValue("item",toSelect);
                        // The policy is tested for PolicyTemplate to choose between the
                        // "policytemplate" viewer and the "policy" viewer. In both cases the
                        // schema tab and the descriptor go along in the context.
                        if(pol instanceof PolicyTemplate){
                            view="policytemplate";
                        }else{
                            view="policy";
                        }
                        ViewerSelection selection  = new ViewerSelection(view,pol,c);
                        viewerPane.setSelection(selection);
                    }else 
                    if(toSelect instanceof Workflow){
                        ViewerSelection selection  = new ViewerSelection("workflow",toSelect,null);
                        viewerPane.setSelection(selection);
                    }else 
                    if(toSelect instanceof WorkflowInput){
                        ViewerSelection selection  = new ViewerSelection("workflow",((WorkflowInput)toSelect).getWorkflowToken(),null);
                        viewerPane.setSelection(selection);      
                    }else
                    if(toSelect instanceof WorkflowCategory){
                        ViewerSelection selection  = new ViewerSelection("workflow",toSelect,null);
                        viewerPane.setSelection(selection);
                    }else 
                    if(toSelect instanceof WorkflowToken){
                        ViewerSelection selection  = new ViewerSelection("workflow",toSelect,null);
                        viewerPane.setSelection(selection);
                    }else 
                    if(toSelect instanceof ScriptModule){
                        ViewerSelection selection  = new ViewerSelection("action",toSelect,null);
                        viewerPane.setSelection(selection);  
                    }else    
                    if(toSelect instanceof ScriptModuleCategory){
                        ViewerSelection selection  = new ViewerSelection("action",toSelect,null);
                        viewerPane.setSelection(selection);  
                    }else    
                    if(toSelect instanceof WebView){
                        ViewerSelection selection  = new ViewerSelection("webview",toSelect,null);
                        viewerPane.setSelection(selection);  
                    }else  
                    if(toSelect instanceof ch.dunes.model.pkg.Package){
                        ViewerSelection selection  = new ViewerSelection("package",toSelect,null);
                        viewerPane.setSelection(selection);  
                    }else 
                    if(toSelect instanceof Task){
                        ViewerSelection selection  = new ViewerSelection("task",toSelect,null);
                        viewerPane.setSelection(selection);  
                    }else
                    if(toSelect instanceof Policy){
                        ViewerSelection selection  = new ViewerSelection("policy",toSelect,null);
                        viewerPane.setSelection(selection);  
                    }else
                    if(toSelect instanceof PolicyTemplate){
                        ViewerSelection selection  = new ViewerSelection("policytemplate",toSelect,null);
                        viewerPane.setSelection(selection);  
                    }else  
                    if(toSelect instanceof ConfigurationElementCategory){
                        ViewerSelection selection  = new ViewerSelection("configuration",toSelect,null);
                        viewerPane.setSelection(selection);  
                    }else                         
                    if(toSelect instanceof ConfigurationElement){
                        ViewerSelection selection  = new ViewerSelection("configuration",toSelect,null);
                        viewerPane.setSelection(selection);  
                    }else                         
                    if(toSelect instanceof ResourceElementCategory){
                        ViewerSelection selection  = new ViewerSelection("resource",toSelect,null);
                        viewerPane.setSelection(selection);  
                    }else                         
                    if(toSelect instanceof ResourceElement){
                        ViewerSelection selection  = new ViewerSelection("resource",toSelect,null);
                        viewerPane.setSelection(selection);  
                    }else     
                    if(toSelect instanceof AuthorizationElement){
                        ViewerSelection selection  = new ViewerSelection("authorization",toSelect,null);
                        viewerPane.setSelection(selection);  
                    }else{
                        ViewerSelection selection  = new ViewerSelection(null,toSelect,null);
                        viewerPane.setSelection(selection);  
                    }
                    // The process runs only to change the selection, so it returns no result.
                    return null;
                }
            },viewerPane.getResourceString("SEARCHING_ELEMENT_TITLE"),viewerPane.getResourceString("SEARCHING_ELEMENT_TEXT"));
        }catch(Exception e){
            viewerPane.errorHandler( e);
        }
        
    }

    /**
     * Capacity 1 matches the single exception it holds; the Vector is returned as a raw List.
     */
    public static List childrenWithException(Exception e){
        Vector v=new Vector(1);
        v.add(e);
        return v;
    }

}
