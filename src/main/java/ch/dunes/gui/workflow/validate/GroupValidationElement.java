/*
 * Sums up validation results for one workflow or script module as counts of errors, warnings and
 * information, and derives a single severity from those counts. Name and category are read from
 * the wrapped object according to its type. A list of these sorts with the most severe groups
 * first and, within the same severity, by name.
 */
package ch.dunes.gui.workflow.validate;

import ch.dunes.model.dunes.DunesObject;
import ch.dunes.model.dunes.ScriptModule;
import ch.dunes.model.workflow.Workflow;

public class GroupValidationElement implements Comparable<GroupValidationElement>
{
    public static final int SEVERITY_INFO = 0 ;
    public static final int SEVERITY_WARNING = 1 ;
    public static final int SEVERITY_ERROR = 2 ;

    public Object object ;
    public int severity ;
    public int errors ;
    public int warnings ;
    public int information ;
    public Object owner ;
    public QuickFixAction quickFixAction ;

    public GroupValidationElement(DunesObject object,int errors,int warnings,int information)
    {
        this.object = object ;
        this.errors = errors ;
        this.warnings = warnings ;
        this.information = information ;
     
        // Errors outrank warnings: counts of 2 errors and 5 warnings give SEVERITY_ERROR, while 0,
        // 0 and 3 give SEVERITY_INFO, as do all zeros.
        if(errors>0)
            severity = SEVERITY_ERROR ;
        else if(warnings>0)
            severity = SEVERITY_WARNING ;
        else
            severity = SEVERITY_INFO ;
    }

    public String getName()
    {
        if(object instanceof Workflow)
            return ((Workflow)object).getName() ;
        if(object instanceof ScriptModule)
            return ((ScriptModule)object).getName() ;
        // Any other object, including null, gets an empty name, which sorts ahead of named groups
        // of the same severity.
        return "" ;
    }

    public String getCategory()
    {
        if(object instanceof Workflow)
            return ((Workflow)object).getCategoryPath() ;
        if(object instanceof ScriptModule)
            return ((ScriptModule)object).getScriptModuleCategoryName() ;
        return "" ;
    }

    public Object getObject()
    {
        return object ;
    }

    public int getSeverity()
    {
        return severity ;
    }

    public int getErrorCount()
    {
        return errors ;
    }

    public int getWarningCount()
    {
        return warnings ;
    }

    public int getInfoCount()
    {
        return information ;
    }

        /**
     *
     * Critères de tri :
     *   Severite DESC
     *   Nom ASC
     *
     */
    public int compareTo(GroupValidationElement o1)
    {
      int o1Severity = this.getSeverity() ;
      // Subtracting this severity from the other's gives descending order: this error (2) against
      // a warning (1) yields 1 - 2 = -1, so the error comes first. Severities run from 0 to 2, so
      // the difference cannot overflow.
      int result = o1.getSeverity() - o1Severity ;
      if(result==0)
        result = this.getName().compareTo(o1.getName()) ;
      return result ;
    }


}
