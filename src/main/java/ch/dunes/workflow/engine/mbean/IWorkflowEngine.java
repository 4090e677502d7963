package ch.dunes.workflow.engine.mbean;

import ch.dunes.model.workflow.SubWorkflowToken;
import ch.dunes.model.workflow.SubWorkflowTokenContent;
import ch.dunes.model.workflow.Workflow;
import ch.dunes.model.workflow.WorkflowToken;
import ch.dunes.model.workflow.WorkflowTokenContent;
import ch.dunes.util.DunesServerException;
import ch.dunes.util.UserToken;
import ch.dunes.workflow.engine.mbean.helper.WorkflowHandler;

import java.util.Collection;

/**
 * Defines the interface for workflow execution
 */
public interface IWorkflowEngine
{

   /**
    * Method to execute a new workflow
    */
   public WorkflowToken executeNewWorkflow(Workflow pWorkflow, Collection pInputs, UserToken userToken)
         throws DunesServerException;

   /**
    * Method to execute a new workflow
    */
   public WorkflowToken executeNewWorkflow(Workflow pWorkflow, Collection pInputs, UserToken userToken,
         String pOriginTokenId) throws DunesServerException;

   /**
    * Method to execute a new workflow
    */
   public WorkflowToken executeNewWorkflowFromTask(Workflow pWorkflow, Collection pInputs, UserToken userToken,
         String pDebugSessionId) throws DunesServerException;

   /**
    * Method to execute a new workflow in debug mode
    */
   public WorkflowToken debugNewWorkflow(Workflow pWorkflow, Collection pInputs, UserToken userToken)
         throws DunesServerException;

   /**
    * Method to cancel a workflow
    */
   public void cancelWorkflow(WorkflowToken token, UserToken userToken) throws DunesServerException;

   /**
    * Method to answer a workflowinput
    */
   public void answerWorkflowInput(String pAnswerId, Collection answers) throws DunesServerException;

   /**
    * Method to delete a workflow input
    */
   public void deleteWorkflowInput(String pAnswerId) throws DunesServerException;

   public void removeWorkflowHandler(String pHandlerId);

   public void removeSubWorkflowHandler(String pHandlerId);

   /**
    * Declaring the parameter final in an interface does not constrain implementations.
    */
   public void changeWorkflowTokenCredential(final String pTokenId, final UserToken pCredential)
         throws DunesServerException;

   /**
    * This overload identifies the token by id and takes its data as a string. The overload below
    * takes the token object instead.
    */
   public void updateWorkflowTokenState(final String pTokenId, final String pTokenData) throws DunesServerException;

   /**
    * Updates the token together with its content. updateWorkflowTokenState(WorkflowToken) takes
    * only the token.
    */
   public void updateWorkflowToken(WorkflowToken token, WorkflowTokenContent content);

   public void updateWorkflowTokenState(WorkflowToken token);

   public void updateSubWorkflowTokenContent(SubWorkflowToken pSubToken, SubWorkflowTokenContent pContent);

   public void updateSubWorkflowToken(SubWorkflowToken token);

   /**
    * @return a workflow handler ...
    */
   public WorkflowHandler getWorkflowHandler(String pId);

   /**
    * These two counts report executor load as plain ints.
    */
   public int getExecutorsActiveCount();

   public int getExecutorsQueueSize();

}
