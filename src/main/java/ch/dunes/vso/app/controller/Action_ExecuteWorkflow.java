/*
 * Runs a workflow chosen in a viewer: it loads the workflow's content, can refuse to start it when
 * validation reports errors, asks the user for inputs, and then runs it on the server behind a
 * progress dialog. Inputs from the last run are read from the shared WorkflowParameterKeeper to
 * prefill the dialog and are written back afterwards, keyed by workflow id. The token the server
 * returns is added to the workflow's token list under the factory's lock. The token is then either
 * selected in the viewer or watched in a waiting dialog. Each run that passes validation is added
 * to the launch history.
 */
package ch.dunes.vso.app.controller;

import ch.dunes.gui.DunesDialog2;
import ch.dunes.gui.ProcessDialog;
import ch.dunes.gui.Processable;
import ch.dunes.gui.UIUtils;
import ch.dunes.gui.application.Application;
import ch.dunes.gui.viewer.ViewerPane;
import ch.dunes.gui.viewer.ViewerSelection;
import ch.dunes.gui.workflow.input.WorkflowExecuteDialog;
import ch.dunes.gui.workflow.input.WorkflowExecutionWaitingDialog;
import ch.dunes.gui.workflow.validate.WorkflowValidator;
import ch.dunes.model.Attribute;
import ch.dunes.model.client.IVSOFactoryClient;
import ch.dunes.model.client.VSOFactoryClient;
import ch.dunes.model.workflow.Workflow;
import ch.dunes.model.workflow.WorkflowToken;
import ch.dunes.model.workflow.WorkflowTokenAttribute;
import ch.dunes.util.UserToken;
import ch.dunes.vso.app.today.WorkflowLaunchHistory;

import java.text.MessageFormat;
import java.util.Collection;

import javax.swing.JFrame;

public class Action_ExecuteWorkflow
{
 
    /**
     * Blocks on modal dialogs, so it is called from the UI thread; the factory must be a
     * VSOFactoryClient because its locker is used when storing the returned token.
     */
    public static void executeWorkflow(ViewerPane viewerPane, final Workflow workflow, IVSOFactoryClient factory, boolean changeUser, Collection<Attribute> starters, boolean autoSelect) 
    {
       
        final JFrame frame = (JFrame) UIUtils.getParentFrame(viewerPane);
     
        /*
         * Load the full workflow before we start to execute it !
         */
        workflow.loadContent();

        /*
         * Validate the workflow first if the preference asks for it
         */
        
        if (Application.getDefaultApplication() != null) 
        {
            // Validation runs only when a default application exists and this preference is true;
            // otherwise the workflow goes straight to the input dialog.
            boolean checkBeforeStart = Application.getDefaultApplication().getBooleanPreference("VALIDATE_WORKFLOW_BEFORE_EXECUTE");
            if (checkBeforeStart) 
            {
                WorkflowValidator validator = new WorkflowValidator(workflow);
                validator.validate(true);
                // On any error the method returns before the input dialog opens, so no parameters
                // are saved and no history entry is added.
                if (validator.getErrorCount() > 0) 
                {
                    String title = viewerPane.getResourceString("WORKFLOW_UNABLE_EXECUTE_TITLE");
                    String header = viewerPane.getResourceString("WORKFLOW_UNABLE_EXECUTE_HEADER");
                    String text = viewerPane.getResourceString("WORKFLOW_UNABLE_EXECUTE_TEXT");
                    // The message is chosen by count: with 1 error the singular text is used; with
                    // 3 errors the plural text gets 3 as its {0} argument through MessageFormat.
                    if (validator.getErrorCount() == 1) 
                    {
                        text = viewerPane.getResourceString("WORKFLOW_UNABLE_EXECUTE_TEXT_ONE");
                    }
                    MessageFormat format = new MessageFormat(text);
                    String realText = format.format(new Object[]
                            {
            Integer.valueOf(validator.getErrorCount())
                            });
                    String[] actions =
                        {
                        viewerPane.getResourceString("CONTINUE")
                        };
                    // The single CONTINUE action is paired with the option value -1, and the
                    // dialog's result is not used.
                    int[] options =
                        {
                        -1
                        };
                    DunesDialog2.runErrorDialog(frame, title, header, realText, actions, options);
                    return;
                }
            }
        }

        WorkflowExecuteDialog dialog = new WorkflowExecuteDialog(frame, workflow, changeUser, false, starters);
        
        // Values from the last run of the same workflow id, if any, prefill the input fields.
        Collection<WorkflowTokenAttribute>workflowTokenAttributes = WorkflowParameterKeeper.getSharedKeeper().getPreviousExecutionValues(workflow.getId());
        
        dialog.setPreviousValues(workflowTokenAttributes);
        
        String desc = workflow.getPresentation().getDescription();
        
        dialog.setTitle(desc);
        
        
        
        int ret = dialog.showDialog();
        
        // Only a return value of 1 starts the workflow; any other value skips to the recording
        // steps below.
        if (ret == 1) 
        {
            try 
            {
                 final Collection attributes = dialog.getWorkflowTokenAttributes();
                 dialog.getWorkflowTokenName();
                 // Credentials default to a new token copied from the factory's current user; when
                 // changeUser is set they are replaced by the user the dialog collected.
                 UserToken userToken = new UserToken(factory.getUserToken().getUserName(), factory.getUserToken().getPassword());
                 
                if (changeUser) 
                {
                    userToken = dialog.getUserToken();
                }
                final UserToken executionUserToken = userToken;

                Processable process = new Processable()
                {
                    public Object execute() throws Exception 
                    {
                        // Runs inside ProcessDialog; its return value is what executeProcess hands
                        // back below.
                        WorkflowToken token = factory.executeWorkflow(workflow, attributes, executionUserToken);
                        
                        // The check and the add happen under one lock, so code holding the same
                        // locker cannot add the same token between them, and the token list keeps
                        // no duplicates.
                        synchronized (((VSOFactoryClient) factory).getLocker())
                           {
                                if (!workflow.getWorkflowTokens().contains(token)) 
                                {
                                  workflow.getWorkflowTokens().add(token);
                                } 
                           }
                        
                        return token;
                    }
                };

                String pName = workflow.getName();
                String pTitle = viewerPane.getResourceString("STARTING_WORKFLOW");

                // The Processable's return value is cast back to WorkflowToken.
                WorkflowToken token = (WorkflowToken) ProcessDialog.executeProcess(frame, process, pTitle, pName);
                // With autoSelect the viewer is told the workflow changed and then the new token
                // is selected; without it a waiting dialog follows the token instead.
                if (autoSelect) 
                {
                    viewerPane.didModifyObject(workflow);
                    ViewerSelection selection = new ViewerSelection("workflow", token, null);
                    viewerPane.setSelection(selection);
                } 
                else 
                {
                    WorkflowExecutionWaitingDialog waitingDialog = new WorkflowExecutionWaitingDialog(viewerPane, token);
                    waitingDialog.setVisible(true);
                }
            } 
            catch (Exception ex) 
            {
                // Failures are logged and reported. Execution then falls through to the recording
                // steps below.
                viewerPane.getLogger().error("executeWorkflow() -->", ex);
                viewerPane.errorHandler(ex);
            }

        }

        // Runs for every outcome of the input dialog and after a caught failure, storing whatever
        // the dialog holds under the workflow id.
        WorkflowParameterKeeper.getSharedKeeper().setPreviousExecutionValues(workflow.getId(), dialog.getWorkflowTokenAttributes());

       
        viewerPane.getUserObject("workflow-launch-history");
        WorkflowLaunchHistory.getCommonWorkflowLaunchHistory().addToHistory(workflow);
    }


}
