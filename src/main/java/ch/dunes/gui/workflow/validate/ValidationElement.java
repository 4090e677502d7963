/*
 * Holds a single validation message with a severity, a title and a text, plus an optional owner
 * telling where it applies and an optional quick fix action. Elements sort by descending severity
 * and then by title. getOwnerName formats the owner by its kind for display.
 */
package ch.dunes.gui.workflow.validate;

import ch.dunes.model.Attribute;
import ch.dunes.model.dunes.ScriptModuleParameter;
import ch.dunes.model.workflow.WorkflowItem;

public class ValidationElement implements Comparable 
{
    public static final int SEVERITY_INFO = 0 ;
    public static final int SEVERITY_WARNING = 1 ;
    public static final int SEVERITY_ERROR = 2 ;

    public String title ;
    public String text ;
    public int severity ;
    public Object owner ;
    public QuickFixAction quickFixAction ;

    public ValidationElement(int severity,String title,String text)
    {
       this.severity = severity ;
       this.title = title ;
       this.text = text ;
    }

    public QuickFixAction getQuickFixAction()
    {
        return quickFixAction ;
    }

    public void setQuickFixAction(QuickFixAction quickFixAction)
    {
        this.quickFixAction=quickFixAction;
    }

    public String getDescription()
    {
        return text ;
    }

    public Object getOwner()
    {
        return owner ;
    }

    public String getOwnerName()
    {
        // A null owner is replaced by an empty string in the field itself, so getOwner afterwards
        // returns the empty string rather than null.
        if(owner==null)
            owner="";

        if(owner instanceof WorkflowItem)
        {
            return ((WorkflowItem)owner).getDisplayName() ;
        }
        else if(owner instanceof ScriptModuleParameter)
        {
            // Parameters and attributes get a kind prefix, so a parameter named host shows as
            // "Parameter : host". Workflow items use their display name with no prefix, and
            // anything else falls back to toString.
            return "Parameter : " + ((ScriptModuleParameter)owner).getName() ;
        }
        else if(owner instanceof Attribute)
        {
            return "Attribute : " + ((Attribute)owner).getName() ;
        }
        return owner.toString() ;
    }

    public int getSeverity()
    {
        return severity ;
    }

    public String getText()
    {
        return text ;
    }

    public String getTitle()
    {
        return title ;
    }

    public void setOwner(Object owner)
    {
        this.owner=owner;
    }

    /**
     *
     * Critères de tri :
     *   Severite DESC
     *   Titre ASC
     *
     */
    public int compareTo(Object o)
    {
      // Anything that is not a ValidationElement compares as equal and returns 0 instead of
      // throwing.
      if(o instanceof ValidationElement)
      {
        int thisSeverity = this.getSeverity() ;
        // Descending severity works as in the group element: an info (0) compared with an error
        // (2) gives 2 - 0 = 2, placing the info after. Equal severities fall back to the titles in
        // natural string order.
        int result = ((ValidationElement)o).getSeverity() - thisSeverity ;
        if(result==0)
          result = this.getTitle().compareTo(((ValidationElement)o).getTitle()) ;
        return result ;
      }
      else
        return 0 ;
    }
}
