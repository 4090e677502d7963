/*
 * Turns a policy consumer's binding elements into workflow input attributes and starts the
 * consumer's linked workflow as its owner user. executeWorkflow first checks the consumer, the
 * workflow and the user, then calls createWorkflowTokenParameters, which builds one attribute per
 * binding through createWorkflowTokenAttribute. The export name of each binding picks where the
 * value comes from: fields of the event, the policy's first object item, the policy itself, the
 * consumer's owner object, or a policy attribute of that name, which may be linked to a
 * configuration element. Objects are converted to strings with the shared TypeConverter. The event
 * and the consumer are fixed at construction and read by every step.
 */
package ch.dunes.scripting.handler.util;

import ch.dunes.mbean.util.DunesMBeanException;
import ch.dunes.model.Attribute;
import ch.dunes.model.configuration.ConfigurationElement;
import ch.dunes.model.configuration.IConfigurationElementFactory;
import ch.dunes.model.dunes.Policy;
import ch.dunes.model.dunes.PolicyItem;
import ch.dunes.model.dunes.PolicyItemObject;
import ch.dunes.model.type.ConvertorContext;
import ch.dunes.model.type.ConvertorException;
import ch.dunes.model.type.TypeConverter;
import ch.dunes.model.type.UnsupportedTypeException;
import ch.dunes.model.util.invokers.WorkflowEngineInvoker;
import ch.dunes.model.workflow.BindingElement;
import ch.dunes.model.workflow.Workflow;
import ch.dunes.model.workflow.WorkflowToken;
import ch.dunes.model.workflow.WorkflowTokenAttribute;
import ch.dunes.scripting.event.PolicyEvent;
import ch.dunes.scripting.event.PolicyEventGauge;
import ch.dunes.scripting.event.PolicyEventTrigger;
import ch.dunes.util.DunesServerException;
import ch.dunes.util.UserToken;

import java.rmi.RemoteException;
import java.util.Collection;
import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;

import org.jboss.logging.Logger;

public class WorkflowStarter {

    protected Logger log =
        Logger.getLogger(getClass());
        protected WorkflowEngineInvoker workflowEngineInvoker =
            new WorkflowEngineInvoker();
        protected PolicyEventConsumer consumer =
            null;
        /**
         * Decides which event.* names resolve: trigger names and properties apply to
         * PolicyEventTrigger, gauge fields to PolicyEventGauge.
         */
        protected PolicyEvent event;

        public WorkflowStarter(PolicyEvent event, PolicyEventConsumer consumer) {
            super();
            this.consumer = consumer;
            this.event = event;
        }

        /**
         * A binding whose value cannot be converted is logged and left out instead of stopping the
         * run, so the result can hold fewer attributes than there are bindings. The order follows
         * getWorkflowBindings.
         */
        protected Collection createWorkflowTokenParameters() {
            //create the WorkflowTokenParameters
            Collection workflowTokens = new Vector();
            // here if we have bindings create them
            Collection vars = consumer.getWorkflowBindings();
            Iterator iter = vars.iterator();
            while (iter.hasNext()) {
                BindingElement be = (BindingElement) iter.next();
                try {
                    WorkflowTokenAttribute wta = createWorkflowTokenAttribute(be);
                    workflowTokens.add(wta);
                } catch (UnsupportedTypeException e) {
                    log.warn("Wrong Workflow parameter in Policy : " + be.getLocalName() + "->" + be.getBindName() + ", UnsupportedType", e);
                } catch (ConvertorException e) {
                    log.warn("Wrong Workflow parameter in Policy : " + be.getLocalName() + "->" + be.getBindName() + ", Convertion error", e);
                }
            }
            return workflowTokens;
        }

        /**
         * Returns an attribute named after the binding's local name and typed with its type. It
         * gets a string value only when the chosen source yields a non-null string; otherwise it
         * is passed on without a value.
         */
        protected WorkflowTokenAttribute createWorkflowTokenAttribute(BindingElement elm) throws UnsupportedTypeException, ConvertorException {
            // based on elm.getExportName we create the value
            WorkflowTokenAttribute result = new WorkflowTokenAttribute(elm.getLocalName(), elm.getType());
            //extract value (here we CAN create an object and convert
            String variable = elm.getExportName();
            String stringValue = null;
            if (variable == null) {
                // A binding without an export name produces an attribute with no value.
                return result;
            }
            // The prefix is six characters long, so "event.gaugeValue" gives the sub-name
            // "gaugeValue", compared without regard to case. The gauge value is formatted as Java
            // prints a double, so 42 becomes "42.0". A sub-name that does not fit the event's type
            // leaves the value null.
            if ((variable != null) && (variable.startsWith("event."))) {
                String subVar = variable.substring(6);
                if ((subVar.equalsIgnoreCase("triggerName")) && (event instanceof PolicyEventTrigger)) {
                    // return the trigger name
                    stringValue = ((PolicyEventTrigger) event).triggerName;
                } else if ((subVar.equalsIgnoreCase("properties")) && (event instanceof PolicyEventTrigger)) {
                    // return the properties -> properties
                    Properties properties = ((PolicyEventTrigger) event).properties;
                    // The trigger properties are converted using the binding's declared type
                    // rather than a string type.
                    if (properties != null) {
                        TypeConverter.getSharedConverter().getBestMatchingTypeForObject(properties);
                        StringBuffer buff = new StringBuffer();
                        // in case of the destination is no-string element still work (but not really good ?
                        TypeConverter.getSharedConverter().toString(buff, elm.getType(), properties, new ConvertorContext());
                        stringValue = buff.toString();
                    }
                } else if ((subVar.equalsIgnoreCase("gaugeValue")) && (event instanceof PolicyEventGauge)) {
                    // return the gauge value
                    stringValue = "" + ((PolicyEventGauge) event).value;
                } else if ((subVar.equalsIgnoreCase("gaugeName")) && (event instanceof PolicyEventGauge)) {
                    // return the gauge name
                    stringValue = ((PolicyEventGauge) event).key;
                } else if ((subVar.equalsIgnoreCase("gaugeDevice")) && (event instanceof PolicyEventGauge)) {
                    // return the gauge device
                    stringValue = ((PolicyEventGauge) event).device;
                }

                // This is checked on the full export name after the chain above. None of those
                // sub-names starts with "key.", so it never overrides them. For example,
                // "event.key.host" reads the property "host" from a trigger event, with a
                // case-sensitive prefix and lookup. A gauge event leaves the value null.
                if (variable.startsWith("event.key.")) {
                    // get the event key with the provided name
                    //Get the property coresponding to the name
                    subVar = variable.substring("event.key.".length());
                    if (event instanceof PolicyEventTrigger) {
                        Properties properties = ((PolicyEventTrigger) event).properties;
                        if (properties != null) {
                            stringValue = properties.getProperty(subVar);
                        }
                    }
                }
            } else if ((variable != null) && (variable.startsWith("tag."))) {
                // get the static value on the tag associated to that policy
                // Tag are stored in the Object
                variable.substring(4);
                // get the policy and the object param
                Policy pol = consumer.getPolicy();
                // The value comes from the first PolicyItemObject in the policy's item order, and
                // the loop stops there even when its object is null, in which case the attribute
                // has no value.
                Collection items = pol.getPolicyItems();
                Iterator iter = items.iterator();
                while (iter.hasNext()) {
                    PolicyItem pi = (PolicyItem) iter.next();
                    if (pi instanceof PolicyItemObject) {
                        // the first object item is used
                        PolicyItemObject pio = (PolicyItemObject) pi;
                        Object obj = pio.getObject();
                        if (obj != null) {
                            TypeConverter.getSharedConverter().getBestMatchingTypeForObject(obj);
                            StringBuffer buff = new StringBuffer();
                            // in case of the destination is no-string element still work (but not really good ?)
                            TypeConverter.getSharedConverter().toString(buff, elm.getType(), obj, new ConvertorContext());
                            stringValue = buff.toString();
                        }
                        break;
                    }
                }
            } else if (variable.equalsIgnoreCase("policy")) {
                //return the policy
                StringBuffer buff = new StringBuffer();
                // in case of the destination is no-string element still work (but not really good ?
                TypeConverter.getSharedConverter().toString(buff, elm.getType(), consumer.getPolicy(), new ConvertorContext());
                // An export name of "policy", in any case, converts the consumer's policy using
                // the binding's declared type.
                stringValue = buff.toString();
            } else if (variable.equalsIgnoreCase("self")) {
                //return the object itself
                Object self = consumer.getOwnerObject();
                // For "self", the type is whatever the converter picks for the owner object, not
                // the binding's declared type.
                String type = TypeConverter.getSharedConverter().getBestMatchingTypeForObject(self);
                StringBuffer buff = new StringBuffer();
                TypeConverter.getSharedConverter().toString(buff, type, self, new ConvertorContext());
                stringValue = buff.toString();
            } else {
                // Any other export name is matched without regard to case against the policy's
                // attribute names. The first match wins, and no match leaves the attribute without
                // a value.
                Policy pol = consumer.getPolicy();
                //       we have an ordinary value : get the value of this policy attribute
                Collection attributes = pol.getAttributes();
                Iterator iter = attributes.iterator();
                while (iter.hasNext()) {
                    Attribute att = (Attribute) iter.next();
                    if (att.getName().equalsIgnoreCase(variable)) {
                        // if we have a linked attribute, fetch it from the configuration mgr
                        try {
                            // For a linked attribute, the value is read from the configuration
                            // element's attribute with the configured key. A missing element or
                            // key, or a remote or server failure, is only logged and leaves no
                            // value.
                            if (att.getConfigurationElementId() != null) {
                                // The cast expects the policy's factory to also be an
                                // IConfigurationElementFactory.
                                ConfigurationElement ce = ((IConfigurationElementFactory) pol.getFactory()).getConfigurationElementForId(att.getConfigurationElementId());
                                if (ce != null) {
                                    // linked to an object  fetch the content from linked attribute
                                    Attribute linkedAtt = ce.getAttributeWithKey(att.getConfigurationElementKey());
                                    if (linkedAtt != null) {
                                        stringValue = linkedAtt.getStringValue();
                                    } else {
                                        log.warn("Cannot find configuration key : " + att.getConfigurationElementKey() + " for policy '" + pol.getName() + "'");
                                    }
                                } else {
                                    log.warn("Cannot find configuration element with ID : " + att.getConfigurationElementId() + " for policy '" + pol.getName() + "'");
                                }
                            } else {
                                stringValue = att.getStringValue();
                            }
                        } catch (RemoteException e) {
                            log.warn("Linked attribute cannot be fetched");
                        } catch (DunesServerException e) {
                            log.warn("Linked attribute cannot be fetched");
                        }
                        break;
                    }
                }
            }
            // Only a non-null value is applied, so in every other case the attribute stays as the
            // constructor made it.
            if (stringValue != null) {
                result.setStringValue(stringValue);
            }
            return result;
        }

        /**
         * Executes the workflow linked to the consumer, with the parameters
         * built from its bindings, as the consumer's owner user.
         */
        public WorkflowToken executeWorkflow() throws RemoteException, DunesServerException {
            // The checks run in order: consumer, linked workflow, owner user. A missing consumer
            // throws NullPointerException, and the other two are logged and throw
            // DunesServerException before any parameters are built.
            if (consumer == null) {
                throw new NullPointerException("consumer == null");
            }
            WorkflowToken retToken = null;
            Workflow workflow = consumer.getLinkedWorkflow();
            if (workflow != null) {
                UserToken userToken = consumer.getOwnerUser();
                //after this we have access to the Workflow
                if (userToken != null) {
                    try {
                        // Parameters are built here on each execution, so they reflect the
                        // policy's attribute values and the event at the moment the workflow
                        // starts.
                        retToken = workflowEngineInvoker.executeNewWorkflow(workflow, createWorkflowTokenParameters(), userToken);
                    } catch (DunesMBeanException ex) {
                        retToken = null;
                        log.error("Can't execute workflow (Exception in MBean)", ex);
                        // The MBean failure is logged together with its cause, and the thrown
                        // exception only carries a message pointing to the server log.
                        throw new DunesServerException("Can't execute workflow (Exception in MBean, see server log for more details)");
                    }
                } else {
                    retToken = null;
                    log.error("Can't execute workflow, no user token");
                    throw new DunesServerException("Can't execute workflow, no user token");
                }
            } else {
                retToken = null;
                log.error("Can't execute workflow, no workflow found");
                throw new DunesServerException("Can't execute workflow, no workflow found");
            }
            return retToken;
        }
}
