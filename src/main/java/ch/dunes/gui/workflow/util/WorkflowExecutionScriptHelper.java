/*
 * Lets the user pick a workflow from a chooser list and produces a script template that looks that
 * workflow up by id and executes it. The chooser is parented to the window that currently has
 * focus, and only the first selected workflow is used. One placeholder variable and one Properties
 * entry are written per workflow parameter. The script is returned as text for the caller to
 * place, and null means nothing was chosen.
 */
package ch.dunes.gui.workflow.util;

import ch.dunes.model.dunes.ScriptModuleParameter;
import ch.dunes.model.workflow.Workflow;
import ch.dunes.vso.chooser.GenericChooser;
import ch.dunes.vso.list.GenericListPanel;
import ch.dunes.vso.list.WorkflowListPanel;

import java.awt.Window;
import java.util.Collection;
import java.util.Iterator;

import javax.swing.FocusManager;

public class WorkflowExecutionScriptHelper
{
    public static String chooseAndGenerateScript(Collection elements)
    {
        /////////////////      Determine the current frame to be able to put a modal prompt   ///////////////////
        Window currentFrame = FocusManager.getCurrentManager().getFocusedWindow();

        GenericListPanel listPanel = new WorkflowListPanel() ;
        listPanel.setElements(elements) ;
        // The true flag and the empty string are passed to GenericChooser as they stand; a null or
        // empty selection from show makes the method return null.
        GenericChooser chooser = new GenericChooser(listPanel,true,"") ;

        Object selectedObj = null ;
        Collection selected = chooser.show(currentFrame) ;
        if(selected!=null && selected.size()>0)
        {
            Workflow workflow = (Workflow)selected.iterator().next() ; //prendre le premier
            StringBuffer scriptContent = new StringBuffer();
            // The header is a block comment naming the workflow, with its description on a second
            // line only when one is set.
            scriptContent.append("/**\n  * Execute Workflow : " + workflow.getName() + "\n");
            if(workflow.getDescription()!=null)
                scriptContent.append("  * " + workflow.getDescription() + "\n");

            scriptContent.append("  **/\n");

            scriptContent.append("//Get the workflow\n");
            String workflowid = workflow.getId() ;
            // The id is written quoted inside the generated call, so the script looks the workflow
            // up by id when it runs.
            scriptContent.append("var myWorkflow = Server.getWorkflowWithId(\"" + workflowid + "\") ;\n") ;
            scriptContent.append("\n//Input the parameters\n");
            scriptContent.append("//var parameters = workflow.getParameters() ; // properties object of parameters\n") ;
            scriptContent.append("var workflowArguments = new Properties() ; \n\n") ;

            Collection workflowitems = workflow.getWorkflowItems();

            Collection parameters = workflow.getParameters();
            // A workflow with no parameter collection still gets the Properties object and the
            // execute call, just with no entries.
            if(parameters!=null)
            {
                Iterator paramIt = parameters.iterator() ;
                while(paramIt.hasNext())
                {
                    ScriptModuleParameter param = (ScriptModuleParameter)paramIt.next();
                    if(param.getDescription()!=null)
                        scriptContent.append("//" + param.getDescription() + "\n") ;
                    else
                        scriptContent.append("//No infos for this parameter\n" ) ;

                    // For a parameter named host of type string this writes var p_host = ?CHANGEME
                    // ; // string and then workflowArguments.put("host",p_host), leaving a marker
                    // for the user to replace with a real value.
                    scriptContent.append("var p_" + param.getName() + " = ?CHANGEME ; // " + param.getType() + "\n") ;
                    scriptContent.append("workflowArguments.put(\"" + param.getName() + "\",p_" + param.getName() + ") ; \n") ;
                    scriptContent.append("\n") ;
                }
            }
            scriptContent.append("\n//Now execute the workflow and return a workflow token\n") ;
            scriptContent.append("var executionToken = myWorkflow.execute(workflowArguments) ; \n") ;
            scriptContent.append("//Username and password may be added to the execute method if needed\n") ;
            return scriptContent.toString();
        }
        return null ;
    }
}
