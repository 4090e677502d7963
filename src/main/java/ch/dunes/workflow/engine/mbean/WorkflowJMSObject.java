/*
 * Serializable holder of a workflow token, a user token and two Boolean flags, each of which may
 * be null.
 */
package ch.dunes.workflow.engine.mbean;

import ch.dunes.model.workflow.WorkflowToken;
import ch.dunes.util.UserToken;

import java.io.Serializable;

public class WorkflowJMSObject implements Serializable
{

   private static final long serialVersionUID = 1L;

   WorkflowToken workflowToken;

   UserToken userToken;

   Boolean inSameThread;

   Boolean isInDebugMode;
}
