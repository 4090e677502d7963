/*
 * Computes the business-state text for a workflow item and stores it on the token. The item's
 * business-status template goes to a PresentationDescriptionFormat. Its delegate evaluates each
 * text argument as an OGNL expression against the token's current attributes, after converting
 * those attributes to objects. The formatted text becomes the token's business state and is also
 * returned. When an item has no status change, the token is left untouched and the method returns
 * null.
 */
package ch.dunes.workflow.engine.mbean.runner;

import ch.dunes.model.presentation.PresentationDescriptionFormat;
import ch.dunes.model.presentation.PresentationDescriptionFormatDelegate;
import ch.dunes.model.type.ConvertorContext;
import ch.dunes.model.type.TypeConverter;
import ch.dunes.model.type.TypeQualifierValue;
import ch.dunes.model.workflow.WorkflowItem;
import ch.dunes.model.workflow.WorkflowToken;
import ch.dunes.model.workflow.WorkflowTokenAttribute;

import java.util.Collection;
import java.util.Hashtable;

import org.jboss.logging.Logger;

public class BusinessStateHelper {

    /**
     * Only static methods are offered, so no instances are created.
     */
    private BusinessStateHelper() {
    }

    public static String performBusinessStateChangeOperations(WorkflowToken workflowToken, WorkflowItem item) {
        String retValue = null;
        if (item.getBusinessStatusChange() != null) {
            PresentationDescriptionFormat formatter = new PresentationDescriptionFormat(new PresentationDescriptionFormatDelegate() {
                public String convertTextArgument(String value) {
                    try {
                        // Arguments are normalised to start with '#'. For example, 'host' becomes
                        // '#host', while '#host' is left as is.
                        if (!value.startsWith("#")) {
                            value = "#" + value;
                        }
                        TypeQualifierValue tqv = new TypeQualifierValue("defaultValue");
                        tqv.setKind("ognl");
                        tqv.setContentValue(value);

                        // Attributes are keyed by name, and a later attribute with the same name
                        // replaces an earlier one. An attribute whose converted value is null is
                        // left out of the map, since Hashtable cannot hold null values.
                        Hashtable<String, Object> map = new Hashtable<String, Object>();
                        Collection<WorkflowTokenAttribute> attributes = workflowToken.getCurrentAttributeStack();
                        if (attributes != null) {
                            for (WorkflowTokenAttribute attribute : attributes) {
                                // Each attribute string is converted in Remote mode, but the
                                // expression itself is evaluated below in Server mode.
                                ConvertorContext context = new ConvertorContext(ConvertorContext.Mode.Remote);
                                Object val = TypeConverter.getSharedConverter().toObject(
                                        attribute.getType(),
                                        attribute.getStringValue(),
                                        workflowToken.getFactory(),
                                        context);
                                if (val != null) {
                                    map.put(attribute.getName(), val);
                                } else {
                                    map.remove(attribute.getName());
                                }
                            }
                        }
                        // The map built above is passed to the qualifier's evaluation together
                        // with the token's factory.
                        Object ret = tqv.getValue(
                                workflowToken.getFactory(),
                                map,
                                false,
                                new ConvertorContext(ConvertorContext.Mode.Server));
                        // A null result prints as 'undefined', so the format call does not fail.
                        return (ret != null) ? ret.toString() : "undefined";
                    } catch (Exception e) {
                        Logger.getLogger(BusinessStateHelper.class).warn("Could not get workflow attribute for translation, reason : " + e.getMessage());
                        Logger.getLogger(BusinessStateHelper.class).debug("tracing : ", e);
                        // Any failure echoes the argument wrapped in '#' so the text still
                        // formats. Because value was reassigned above, 'host' comes back as
                        // '##host#'.
                        return "#" + value + "#";
                    }
                }
            });

            // The whole template is formatted in one pass, and the delegate is called once per
            // text argument.
            retValue = formatter.format(item.getBusinessStatusChange());
            workflowToken.setBusinessState(retValue);
        }
        return retValue;
    }
}
