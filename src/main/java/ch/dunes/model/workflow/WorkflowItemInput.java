/*
 * Models an interactive step in which a user supplies values, described by out bindings and shown
 * through a parameter presentation. Two reserved in-binding names hold the group whose members may
 * answer and an optional deadline date. createDefaultInputs adds both bindings, and the two lookup
 * methods find them by name. The presentation is created on first access and must be
 * resynchronized with the out bindings after they change.
 */
package ch.dunes.model.workflow;

import ch.dunes.model.presentation.ParameterPresentation;
import ch.dunes.util.CollectionCopyHelper;

public class WorkflowItemInput extends WorkflowItem
{
	private static final long serialVersionUID = 1 ;
  /**
   * Binding element name defining LDAP group allowed to answer the input.
   * This Binding name should be used as 'direct input' LdapGroup type.
   */
  public final static String LDAP_ELEMENT_BINDING_NAME = "security.group" ;

  /**
   * Binding element name defining timeout date of input task. (optional)
   * This Binding name should be used as 'direct input' Date type.
   */
  public final static String TIMEOUT_DATE_BINDING_NAME = "timeout.date" ;
  
  // Presentation description...
  private ParameterPresentation m_presentation ;
  
  /**
   * Get binding element containing the LDAP group to allow access.
   */
  public BindingElement getLdapGroupBindingElement()
  {
    // Scans in order and returns the first element whose bind name matches; returns null when
    // there are no in bindings or no match.
    if (getInBinding() != null)
    {
      for (BindingElement element : getInBinding())
      {
        if (element.getBindName().equals(LDAP_ELEMENT_BINDING_NAME))
        {
          return element ;
        }
      }
    }

    // The element was not found
    return null ;
  }

  /**
   * Get element defining timeout date if present. (May be null)
   */
  public BindingElement getTimeoutDateBindingElement()
  {
    // Same scan as the group lookup, keyed on the timeout date name.
    if (getInBinding() != null)
    {
      for (BindingElement element : getInBinding())
      {
        if (element.getBindName().equals(TIMEOUT_DATE_BINDING_NAME))
        {
          return element ;
        }
      }
    }
    // The element was not found
    return null ;
  }

  /**
   * Get user defined presentation...
   */
  public ParameterPresentation getPresentation()
  {
    // Lazily created, so this getter never returns null, and calling it stores a new presentation
    // on the item.
    if (m_presentation == null)
    {
      System.out.println("Create presentation !");
      m_presentation = new ParameterPresentation() ;
    }
		
    return m_presentation ;
  }

  public void setPresentation(ParameterPresentation presentation)
  {
    m_presentation = presentation ;
  }

  /**
   * Synchronize the presentation with the out binding elements.
   */
  public void synchronizePresentation()
  {
    // Goes through getPresentation, so a presentation is created first if none exists.
    getPresentation().synchronizeWithParameterList(getOutBinding()) ;
  }
	/*************************************************************************************
	 * DEEP CLONE to a separate instance.
	 */ 
	public Object clone()
	{
		WorkflowItemInput item = new WorkflowItemInput() ;
		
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
		// Because this goes through getPresentation, cloning an item that has no presentation
		// first creates one on the original. The copy always gets its own cloned instance.
		item.setPresentation((ParameterPresentation) getPresentation().clone()) ;
    
		// Exception management
		item.setExceptionBindingName(getExceptionBindingName()) ;
    
		return item ;
	}

  /*************************************************************************************
   * Create default input elements.
   */
  public void createDefaultInputs()
  {
    // SECURITY GROUP
    BindingElement securityInput = new BindingElement(LDAP_ELEMENT_BINDING_NAME, null, "LdapGroup") ;
    // Both defaults are typed in bindings under the reserved names, so the lookup methods above
    // find them after this call.
    securityInput.setDescription("Any user member of this security group will be authorized to answer this 'Input'") ;
    addInBinding(securityInput) ;

    // DEADLINE DATE
    BindingElement deadlineInput = new BindingElement(TIMEOUT_DATE_BINDING_NAME, null, "Date") ;
    deadlineInput.setDescription("If not null, this input item will wait until date and will continue workflow execution.") ;
    addInBinding(deadlineInput) ;
  }
}
