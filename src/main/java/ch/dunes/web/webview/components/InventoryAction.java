/*
 * Resolves the selected inventory object from its string id and type, finds the workflows whose
 * referenceTypes mention that object's type, and maps the workflow parameters that take the
 * selected object as a default value. convertFromTypeToObject turns the component's string value
 * into a ModuleInfo for the special id moduleInfo, or otherwise into a FinderResult fetched
 * remotely. getDefaultValueForWorkflow reads the current object through getObject and expects a
 * FinderResult. It then walks the workflow's presentation tree with getDefaultValuesList, which
 * fills one shared map keyed by parameter name.
 */
package ch.dunes.web.webview.components;

import ch.dunes.model.presentation.ParameterPresentation;
import ch.dunes.model.presentation.PresentationElement;
import ch.dunes.model.presentation.PresentationGroup;
import ch.dunes.model.presentation.PresentationParameter;
import ch.dunes.model.sdk.FinderResult;
import ch.dunes.model.sdk.ModuleInfo;
import ch.dunes.model.sdk.SDKFinderException;
import ch.dunes.model.sdk.SDKNoSuchTypeException;
import ch.dunes.model.type.ConvertorContext;
import ch.dunes.model.type.TypeQualifierValue;
import ch.dunes.model.type.qualifier.TQCallerParameter;
import ch.dunes.model.workflow.Workflow;
import ch.dunes.query.DunesQuery;
import ch.dunes.query.DunesQueryResult;
import ch.dunes.query.QueryExpressionLike;
import ch.dunes.util.DunesServerException;
import ch.dunes.vso.web.FactoryException;
import ch.dunes.web.webview.WebObject;

import java.rmi.RemoteException;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

import org.jboss.logging.Logger;

/**
 * Component listing the workflows associated with the selected inventory
 * object and computing the default values of their parameters.
 */
public abstract class InventoryAction extends WebObjectComponent
{
    ////////////////////////////////////////////////////////////////////////////
    // Class Fields
    ////////////////////////////////////////////////////////////////////////////

    private static Logger log = Logger.getLogger(InventoryAction.class);

    ////////////////////////////////////////////////////////////////////////////
    // Abstract methods
    ////////////////////////////////////////////////////////////////////////////

    public abstract Workflow getWorkflow();

    public abstract void setWorkflow(Workflow workflow);

    /**
     * Converts the string value into an object. The literal id moduleInfo selects the ModuleInfo
     * whose module name equals getType(); any other id is looked up remotely as a FinderResult of
     * that type. Every handled failure is logged and yields null instead of an exception.
     */
    @Override
    public Object convertFromTypeToObject()
    {
        FinderResult fr = null;
        String finderResultId = getStringValue();
        // init for moduleInfo objects
        if (finderResultId.equals("moduleInfo"))
        {
            // Stays null when no module name matches, so an unknown type returns null.
            ModuleInfo moduleInfo = null;
            try
            {
                ModuleInfo[] infos = null;
                infos = getFactory().getAllModuleInfo();
                // Stops at the first module whose name equals the type; later modules with the
                // same name are ignored.
                for (ModuleInfo info : infos)
                {
                    if (info.getModuleName().equals(getType()))
                    {
                        moduleInfo = info;
                        break;
                    }
                }
            }
            catch (Exception e)
            {
                // Any error while listing modules is only logged at warn level and the result is
                // null.
                log.warn("Error : " + e.getMessage());
                moduleInfo = null;
            }
            return moduleInfo;
        }
        // init for other objects
        try
        {
            // REMOTE_CONTEXT selects the remote conversion mode. The returned object is cast to
            // FinderResult, and ClassCastException is not among the caught exceptions.
            fr = (FinderResult)getFactory().findForId(getType(),
                    finderResultId, ConvertorContext.REMOTE_CONTEXT);
        }
        catch (RemoteException e)
        {
            log.debug("Error when trying to get the factory", e);
        }
        catch (DunesServerException e)
        {
            log.debug("Error when trying to get the factory", e);
        }
        catch (FactoryException e)
        {
            log.debug("Error when trying to get the factory", e);
        }
        catch (SDKNoSuchTypeException e)
        {
            log.debug("The type : " + getType() + " dosen't exist.", e);
        }
        catch (SDKFinderException e)
        {
            log.debug("Error when trying to get the SDK Object", e);
        }
        if (fr != null)
        {
            return fr;
        }
        return null;
    }

    /**
     * Finds workflows with a LIKE query on their referenceTypes attribute, using the type of the
     * given web object's FinderResult.
     */
    public Collection<Workflow> getAssociatedWorkflows(WebObject dataObject)
    {
        FinderResult finderResult = null;
        try
        {
            finderResult = dataObject.getFinderResult(getFactory());
        }
        catch (FactoryException e)
        {
            log.debug("Error when trying to get the factory", e);
            return null;
        }
        if (finderResult == null)
        {
            return null;
        }
        // For a type abc:Def the pattern is *(abc:Def)*. It matches any referenceTypes value that
        // contains that parenthesised type name.
        String typeValue = "*(" + finderResult.getType() + ")*";
        QueryExpressionLike queryExp = new QueryExpressionLike(
                "referenceTypes", typeValue);
        DunesQueryResult result = null;
        try
        {
            // Query failures are only logged at debug level with their stack trace.
            result = getFactory().findForQuery("Workflow",
                    new DunesQuery(queryExp));
        }
        catch (Exception e)
        {
            log.debug("Error : " + e.getMessage(), e);
            return null;
        }
        List elements = result.getElements();
        Collection<Workflow> workflows = null;
        try
        {
            workflows = (Collection<Workflow>)elements;
        }
        catch (Exception e)
        {
            workflows = null;
        }
        return workflows;
    }

    /**
     * Maps each parameter name to this component's toParam() value for every workflow parameter
     * that takes the selected object's type as a caller parameter.
     */
    public HashMap getDefaultValueForWorkflow(Workflow workflow)
    {
        // The converted object must be a FinderResult here. Its type is the string that parameter
        // presentation types are matched against.
        FinderResult fr = (FinderResult)getObject();
        String type = fr.getType();
        HashMap map = new HashMap();
        // Get the workflow items
        workflow.getWorkflowItems();
        // Get the parameterPresentation
        ParameterPresentation presentation = workflow.getPresentation();
        Vector parameters = (Vector)workflow.getParameters();
        // Synchronize the presentation with the workflow's parameters
        presentation.synchronizeWithParameterList(parameters);
        // Get the presentation items
        List<PresentationElement> elements = presentation.getElements();
        // The walk writes into map, which is the same instance this method returns.
        getDefaultValuesList(elements, type, map);
        return map;

    }

    /**
     * Recursivly, from elements get default values of parameters
     * 
     * @param elements
     * @param type
     * @param map
     * @return a HashMap representing the default values.
     */
    public HashMap getDefaultValuesList(List<PresentationElement> elements,
            String type, HashMap map)
    {
        // Groups are descended into with the same map, so parameters nested at any depth land in
        // one flat map. Every non-group element is cast to PresentationParameter.
        for (PresentationElement smp : elements)
        {
            if (smp instanceof PresentationGroup)
            {
                PresentationGroup group = (PresentationGroup)smp;
                List<PresentationElement> groupElements = group.getElements();
                getDefaultValuesList(groupElements, type, map);
            }
            else
            {
                PresentationParameter presentationParam = (PresentationParameter)smp;
                // A parameter is a candidate only when its presentation type string equals type
                // exactly.
                if (presentationParam.getPresentationType().equals(type))
                {
                    Vector<TypeQualifierValue> typeQualifierValues = presentationParam
                            .getTypeQualifierValues();
                    if (typeQualifierValues != null)
                    {
                        for (TypeQualifierValue tqv : typeQualifierValues)
                        {
                            // An entry is added only for a TQCallerParameter qualifier. A
                            // parameter name met again later, even in another group, overwrites
                            // the earlier entry with the same value.
                            if (tqv.getTypeQualifier() instanceof TQCallerParameter)
                            {
                                map.put(presentationParam.getParameterName(),
                                        this.toParam());
                            }
                        }

                    }
                }
            }
        }
        return map;
    }
}
