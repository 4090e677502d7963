/*
 * Describes one sub workflow to launch, on this server or on another one, and how the launch gets
 * its credentials. The server address decides whether the launch is local or remote. Three
 * predicates classify the credential mode according to which optional fields are set. The clone
 * copies the target, user name, password and credential parameter name and detaches the copy from
 * any parent workflow.
 */
package ch.dunes.model.workflow;

import ch.dunes.util.CollectionCopyHelper;

import java.io.Serializable;

public class WorkflowItemSubElement extends WorkflowItem implements Serializable
{
  private static final long serialVersionUID = 1 ;

  /**
   * Server destination of sub workflow. When set, the sub workflow is remote.
   */
  private String serverUri ;

  /**
   * Id of workflow to launch.
   */
  private String linkedWorkflowId ;

	// Dynamic binding name used to obtain user credential.
	// Will be used for name and password.
	private String linkedCredentialParameterName;
  
  // Optional userName
  private String runningUserName ;

  /**
   * Password for user.
   */
  private String runningPassword ;

  public String getServerUri()
  {
    return serverUri ;
  }

  public void setServerUri(String serverUri)
  {
    this.serverUri = serverUri ;
  }

  public String getLinkedWorkflowId()
  {
    return linkedWorkflowId ;
  }

  public void setLinkedWorkflowId(String linkedWorkflowId)
  {
    this.linkedWorkflowId = linkedWorkflowId ;
  }

  public String getRunningUserName()
  {
		return runningUserName;
  }

  public void setRunningUserName(String runningUserName)
  {
		this.runningUserName = runningUserName;
  }

  public String getRunningPassword()
  {
    return runningPassword ;
  }

  public void setRunningPassword(String runningPassword)
  {
    this.runningPassword = runningPassword ;
  }

  /*************************************************************************************
   * DEEP CLONE to a separate instance.
   */
  public Object clone()
  {
    WorkflowItemSubElement item = new WorkflowItemSubElement() ;

    // Specifics
    item.setServerUri(getServerUri()) ;
    // Target and static credential are copied first; the order does not matter because each setter
    // only stores a field.
    item.setLinkedWorkflowId(getLinkedWorkflowId()) ;
    item.setRunningPassword(getRunningPassword()) ;
    item.setRunningUserName(getRunningUserName()) ;
    item.setLinkedCredentialParameterName(getLinkedCredentialParameterName()) ;
    
    // Common params
    item.setDescription(getDescription()) ;
    item.setDisplayName(getDisplayName()) ;
    item.setName(getName()) ;
    item.setLocation(getGraphX(), getGraphY()) ;
    item.setOutName(null) ;

    // Interactive
    item.setInBinding(CollectionCopyHelper.deepCopy(getInBinding())) ;
    item.setOutBinding(CollectionCopyHelper.deepCopy(getOutBinding())) ;

    // Parent setup
    item.setWorkflow(null) ;

    item.setContentMode(getContentMode()) ;

    // Exception management
    item.setExceptionBindingName(getExceptionBindingName()) ;

    return item ;
  }
 
  /**
   * Return name of parameter which is used to get username and password to
   * run. Null if not set.
   */
  public String getLinkedCredentialParameterName()
  {
    return linkedCredentialParameterName ;
  }

  public void setLinkedCredentialParameterName(String linkedCredentialParameterName)
	{
    this.linkedCredentialParameterName = linkedCredentialParameterName ;
  }

  /**
   * Return TRUE when sub workflow is hosted on ANOTHER server.
   */
  public boolean isRemote()
  {
    // A null or zero-length address means the sub workflow runs locally.
    return (getServerUri() != null) && (getServerUri().length() > 0) ;
  }

  /**
   * Return TRUE if user credential is dynamic, attached to some parameter
   * to get user name and password from.
   */
  public boolean isCredentialDynamic()
  {
    // Any non-null name counts, even an empty one.
    return linkedCredentialParameterName != null ;
  }

  /**
   * Return TRUE if user credential is STATIC.
   */
  public boolean isCredentialStatic()
  {
		// Only the user name is checked; a password alone does not make the credential static.
		return (runningUserName != null) ;
  }

	/**
   * Return TRUE when credentials must be inherited.
   */
  public boolean isCredentialInherit()
  {
		// Inherit means neither other mode applies. Dynamic and static can both be true at once
		// because they test separate fields. For example, a user name set with a null parameter
		// name gives static true, dynamic false and inherit false.
		return (!isCredentialDynamic() && (!isCredentialStatic())) ;
  }

}
