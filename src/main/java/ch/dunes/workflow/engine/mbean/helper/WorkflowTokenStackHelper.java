/*
 * Builds and moves the attribute values of a workflow token. createWorkflowTokenAttributes
 * assembles a token's attribute list from the workflow's attributes, then its in-parameters, then
 * its out-parameters, filling each parameter by name from supplied values. populateInBindings
 * copies values from the holder's current attribute stack into an item's attributes and pushes a
 * per-item cache map onto the WorkflowHandler. populateOutBindings pops that map and copies values
 * back, so the in and out calls for an item pair up on the same handler. The remaining helpers
 * look up attributes by name, turn bindings into parameters, and decode a named credential
 * attribute into a UserToken.
 */
package ch.dunes.workflow.engine.mbean.helper;

import ch.dunes.model.Attribute;
import ch.dunes.model.configuration.ConfigurationElement;
import ch.dunes.model.configuration.IConfigurationElementFactory;
import ch.dunes.model.dunes.ScriptModuleParameter;
import ch.dunes.model.type.ConvertorContext;
import ch.dunes.model.type.CredentialConverter;
import ch.dunes.model.workflow.BindingElement;
import ch.dunes.model.workflow.IWorkflowTokenAttributeStackHolder;
import ch.dunes.model.workflow.Workflow;
import ch.dunes.model.workflow.WorkflowItem;
import ch.dunes.model.workflow.WorkflowTokenAttribute;
import ch.dunes.util.DunesServerException;
import ch.dunes.util.UserToken;

import java.rmi.RemoteException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Vector;

import org.jboss.logging.Logger;

public class WorkflowTokenStackHelper {

    private static Logger log = Logger.getLogger(WorkflowTokenStackHelper.class.getName());

    /**
     * The result keeps a fixed order: workflow attributes first, then in-parameters, then
     * out-parameters. Attributes linked to a configuration element take their string value from
     * that element's attribute with the configured key. Any other attribute is copied through the
     * WorkflowTokenAttribute(Attribute) constructor.
     */
    public static Collection<WorkflowTokenAttribute> createWorkflowTokenAttributes(Workflow workflow, Collection< WorkflowTokenAttribute> params) {
        Collection<WorkflowTokenAttribute> retTokenAttributes = new Vector();

        workflow.getWorkflowItems();
        Collection<Attribute> attributes = workflow.getAttributes();

        if ((attributes != null) && (attributes.size() > 0)) {
            for (Attribute att : attributes) {
                if (att.isUsingConfigurationElement()) {
                    try {
                        // The attribute is added before the lookup, so it stays in the result with
                        // only its name and type if the element or key is missing or the fetch
                        // throws.
                        WorkflowTokenAttribute tokenAttribute = new WorkflowTokenAttribute(att.getName(), att.getType());
                        retTokenAttributes.add(tokenAttribute);
                        // This cast requires the workflow's factory to implement
                        // IConfigurationElementFactory; a ClassCastException is not among the
                        // caught exceptions.
                        ConfigurationElement elm = ((IConfigurationElementFactory) workflow.getFactory()).getConfigurationElementForId(att.getConfigurationElementId());
                        if (elm != null) {
                            Attribute linkedAtt = elm.getAttributeWithKey(att.getConfigurationElementKey());
                            if (linkedAtt != null) {
                                // Only the string value is taken from the configuration element,
                                // and the type stays the one declared on the workflow attribute.
                                tokenAttribute.setStringValue(linkedAtt.getStringValue());
                            } else {
                                log.warn("Cannot find configuration key : " + att.getConfigurationElementKey());
                            }
                        } else {
                            log.warn("Cannot find configuration element with id : " + att.getConfigurationElementId());
                        }
                    } catch (RemoteException ex) {
                        log.warn("Linked attribute cannot be fetched");
                    } catch (DunesServerException ex) {
                        log.warn("Linked attribute cannot be fetched");
                    }
                } else {
                    retTokenAttributes.add(new WorkflowTokenAttribute(att));
                }
            }
        }
        // The same params collection fills both in and out parameters, so a name declared in both
        // lists gets the same value twice.
        Collection<WorkflowTokenAttribute> inParameters = createWorkflowTokenAttributesForParameters(workflow.getParameters(), params);
        if ((inParameters != null) && (inParameters.size() > 0)) {
            retTokenAttributes.addAll(inParameters);
        }
        Collection<WorkflowTokenAttribute> outParameters = createWorkflowTokenAttributesForParameters(workflow.getOutParameters(), params);
        if ((outParameters != null) && (outParameters.size() > 0)) {
            retTokenAttributes.addAll(outParameters);
        }


        return retTokenAttributes;
    }

    /**
     * Fills the given parameters by name from tokenStack, with the same "any"-type rule as the
     * workflow-level build.
     */
    public static Collection<WorkflowTokenAttribute> createInParameters(Collection<ScriptModuleParameter> wfInParameters, Collection<WorkflowTokenAttribute> tokenStack) {
        return createWorkflowTokenAttributesForParameters(wfInParameters, tokenStack);
    }

    /**
     * For each binding that has an export name and is not explicitly unbound, the source is found
     * by export name in the holder's current stack and the destination by bind name in
     * dstAttributes. For example, bind name "vm" with export name "myVm" copies stack attribute
     * "myVm" into item attribute "vm" and caches the handler's object for "myVm" under "vm". A
     * missing source or destination is logged and skipped.
     */
    public static void populateInBindings(WorkflowItem item, Collection<WorkflowTokenAttribute> dstAttributes, IWorkflowTokenAttributeStackHolder attHolder, WorkflowHandler wfHandler) {
        //Check bindings;
        Collection<BindingElement> inBinding = item.getInBinding();
        HashMap<String, Object> dstCache = new HashMap();
        if ((inBinding != null) && (inBinding.size() > 0)) {
            for (BindingElement bindingElement : inBinding) {
                log.debug("----InBinding '" + bindingElement.getBindName() + "' [expName: '" + bindingElement.getExportName() + "']");
                String expName = bindingElement.getExportName();
                String bindName = bindingElement.getBindName();
                if ((expName != null) && (!(bindingElement.isExplicitlyNotBound()))) {
                    WorkflowTokenAttribute srcAtt = getAttribute(expName, attHolder.getCurrentAttributeStack());
                    if (srcAtt != null) {
                        WorkflowTokenAttribute dstAtt = getAttribute(bindName, dstAttributes);
                        if (dstAtt != null) {
                            // Both value and type are copied here, while the out direction copies
                            // only the value.
                            dstAtt.setValue(srcAtt.getValue());
                            dstAtt.setType(srcAtt.getType());
                            dstCache.put(dstAtt.getName(), wfHandler.getAttributeFromCache(srcAtt.getName()));
                        } else {
                            log.debug("----No destination attribute found for name '" + bindName + "'");
                        }
                    } else {
                        log.debug("----No source attribute found for name '" + expName + "'");
                    }
                }
            }
        } else {
            log.debug("----No bindings, nothing to do");
        }
        // The map is pushed even when there are no bindings, so the matching popCache in
        // populateOutBindings always has an entry to take.
        wfHandler.pushCache(dstCache);
    }

    /**
     * Reverses the in-binding direction: the source is found by bind name in the item's
     * srcAttributes and the destination by export name in the current stack. Only the value is
     * copied, so the stack attribute keeps its own type. The cached object is read from the popped
     * map under the item-side name and stored under the stack-side name.
     */
    public static void populateOutBindings(WorkflowItem item, Collection<WorkflowTokenAttribute> srcAttributes, IWorkflowTokenAttributeStackHolder attHolder, WorkflowHandler wfHandler) {
        //Check bindings;
        Collection<BindingElement> outBinding = item.getOutBinding();
        // popCache runs before the binding check, so every call consumes one map pushed by
        // populateInBindings, even when there are no out-bindings.
        HashMap<String, Object> srcCache = wfHandler.popCache();
        if ((outBinding != null) && (outBinding.size() > 0)) {
            for (BindingElement bindingElement : outBinding) {
                log.debug("----OutBinding '" + bindingElement.getBindName() + "' [expName: '" + bindingElement.getExportName() + "']");
                String expName = bindingElement.getExportName();
                String bindName = bindingElement.getBindName();
                if ((bindName != null) && (!(bindingElement.isExplicitlyNotBound()))) {
                    WorkflowTokenAttribute srcAtt = getAttribute(bindName, srcAttributes);
                    if (srcAtt != null) {
                        WorkflowTokenAttribute dstAtt = getAttribute(expName, attHolder.getCurrentAttributeStack());
                        if (dstAtt != null) {
                            dstAtt.setValue(srcAtt.getValue());
                            wfHandler.setAttributeToCache(dstAtt.getName(), srcCache.get(srcAtt.getName()));
                        } else {
                            log.debug("----No destination attribute found for name '" + expName + "'");
                        }
                    } else {
                        log.debug("----No source attribute found for name '" + bindName + "'");
                    }
                }
            }
        }
    }

    /**
     * Linear scan that returns the first attribute whose name equals the given one exactly. A null
     * name or no match gives null, and atts must be non-null whenever name is.
     */
    private static WorkflowTokenAttribute getAttribute(String name, Collection<WorkflowTokenAttribute> atts) {
        WorkflowTokenAttribute retAtt = null;
        if (name != null) {
            for (WorkflowTokenAttribute att : atts) {
                if (name.equals(att.getName())) {
                    retAtt = att;
                    break;
                }
            }
        }
        return retAtt;
    }

    /**
     * Creates one attribute per parameter, in parameter order, typed as the parameter declares.
     * Its value comes from the first same-named entry in wfAttributeValues; unmatched parameters
     * get no value. Example: parameter "count" of type "ANY" and supplied "count" of type "number"
     * with value "3" give "count" typed "number" with value "3". A null or empty parameter list
     * yields an empty Vector, never null.
     */
    private static Collection<WorkflowTokenAttribute> createWorkflowTokenAttributesForParameters(Collection<ScriptModuleParameter> scriptModuleParameters, Collection<WorkflowTokenAttribute> wfAttributeValues) {

        Vector<WorkflowTokenAttribute> retCol = new Vector();
        if ((scriptModuleParameters != null) && (scriptModuleParameters.size() > 0)) {
            for (ScriptModuleParameter param : scriptModuleParameters) {
                WorkflowTokenAttribute newAtt = new WorkflowTokenAttribute(param.getName(), param.getType());
                String paramName = param.getName();
                if ((wfAttributeValues != null) && (wfAttributeValues.size() > 0)) {
                    for (WorkflowTokenAttribute att : wfAttributeValues) {
                        // Every supplied attribute must have a non-null name, or this call throws
                        // NullPointerException.
                        if (att.getName().equals(paramName)) {
                            if ("any".equalsIgnoreCase(param.getType())) {
                                newAtt.setType(att.getType());
                            }
                            newAtt.setValue(att.getValue());
                            break;
                        }
                    }
                }
                retCol.add(newAtt);
            }
        }
        return retCol;
    }

    /**
     * Turns each binding with a bind name that is not explicitly unbound into a parameter carrying
     * that name and the binding's type. A null collection gives an empty result.
     */
    public static Collection<ScriptModuleParameter> createScriptModuleParametersForBinding(Collection<BindingElement> bindings) {
        Vector<ScriptModuleParameter> retCol = new Vector();

        if (bindings != null) {

            for (BindingElement bindingElement : bindings) {
                String bindName = bindingElement.getBindName();
                if ((bindName != null) && (!(bindingElement.isExplicitlyNotBound()))) {
                    ScriptModuleParameter param = new ScriptModuleParameter(0, bindName, bindingElement.getType());
                    retCol.add(param);
                }
            }
        }
        return retCol;
    }

    /**
     * No break follows a match, so with duplicate names the last matching attribute with a
     * non-null value decides the result. A later failed conversion resets it to null. A null
     * collection or no match returns null.
     */
    public static UserToken findCredentialForName(String credentialName, Collection<WorkflowTokenAttribute> tokenAttributes) {
        UserToken retUserToken = null;
        if (tokenAttributes != null) {
            displayAttributeStack(tokenAttributes);
            for (WorkflowTokenAttribute tokenAtt : tokenAttributes) {
                if (tokenAtt.getName().equals(credentialName)) {
                    String attValue = tokenAtt.getValue();
                    if (attValue != null) {
                        CredentialConverter converter = new CredentialConverter();
                        try {
                            // Conversion errors of any kind are caught, logged and turned into a
                            // null result.
                            retUserToken = (UserToken) converter.toObject(attValue, null, new ConvertorContext());
                        } catch (Exception ex) {
                            retUserToken = null;
                            log.warn("Unable to convert credential", ex);
                        }
                    }
                }
            }
        }
        return retUserToken;
    }

    /**
     * Logs each attribute's name and value at debug level between start and end marker lines; a
     * null or empty stack logs only the markers.
     */
    public static void displayAttributeStack(Collection<WorkflowTokenAttribute> stack) {
        log.debug("---------------------Stack-----------------------");
        if ((stack != null) && (stack.size() > 0)) {
            for (WorkflowTokenAttribute attr : stack) {
                log.debug("--Attribute '" + attr.getName() + "'='" + attr.getValue() + "'");
            }
        }
        log.debug("---------------------End Stack-------------------");

    }
}
