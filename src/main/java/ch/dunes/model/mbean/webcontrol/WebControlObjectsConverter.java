/*
 * Translates, in both directions, between the model data objects used by the MBean's callers and
 * the web-service client objects. Array methods allocate a result of the same length and convert
 * each element through the matching single-object overload, so a null element stays null at the
 * same index. A null or zero-length array always becomes null, never an empty array, and a null
 * single object becomes null. Converting a workflow also converts its nested in-parameter,
 * out-parameter and attribute arrays. Tokens are converted only from the web side, and token
 * attributes only towards it.
 */
package ch.dunes.model.mbean.webcontrol;

import ch.dunes.model.webcontrol.WorkflowData;
import ch.dunes.model.webcontrol.WorkflowParameterData;
import ch.dunes.model.webcontrol.WorkflowTokenAttributeData;
import ch.dunes.model.webcontrol.WorkflowTokenData;
import ch.dunes.vso.webservice.client.Workflow;
import ch.dunes.vso.webservice.client.WorkflowParameter;
import ch.dunes.vso.webservice.client.WorkflowToken;
import ch.dunes.vso.webservice.client.WorkflowTokenAttribute;

/**
 * This class is responsible to convert web objects.
 */
public class WebControlObjectsConverter {

    /**
     * Convert an array of web Workflow into an array of WorkflowData.
     * 
     * @param workflows
     *            the array of web Workflow
     * @return the array of WorkflowData
     */
    public static WorkflowData[] convertFromWeb(final Workflow[] workflows) {
        WorkflowData[] datas = null;
        // An array of three workflows yields three WorkflowData, but a zero-length array returns
        // null, so callers cannot tell an empty answer from a missing one.
        if (workflows != null && workflows.length > 0) {
            datas = new WorkflowData[workflows.length];
            for (int i = 0; i < workflows.length; i++) {
                // A null element maps to a null entry rather than being skipped, which keeps
                // indexes aligned.
                datas[i] = WebControlObjectsConverter.convertFromWeb(workflows[i]);
            }
        }
        return datas;
    }

    /**
     * Convert a web Workflow into a WorkflowData.
     * 
     * @param workflow
     *            the web Workflow
     * @return the WorkflowData
     */
    public static WorkflowData convertFromWeb(final Workflow workflow) {
        // A null workflow returns null instead of throwing, so arrays with gaps convert without
        // error.
        WorkflowData data = null;
        if (workflow != null) {
            data = new WorkflowData();
            data.setId(workflow.getId());
            data.setName(workflow.getName());
            data.setDescription(workflow.getDescription());
            // The nested arrays go through the matching array overload, so a workflow with no
            // in-parameters ends up with null rather than an empty array.
            data.setInParameters(WebControlObjectsConverter.convertFromWeb(workflow.getInParameters()));
            data.setOutParameters(WebControlObjectsConverter.convertFromWeb(workflow.getOutParameters()));
            data.setAttributes(WebControlObjectsConverter.convertFromWeb(workflow.getAttributes()));
        }
        return data;
    }

    /**
     * Convert a web WorkflowToken into a WorkflowTokenData.
     * 
     * @param token
     *            the web WorkflowToken
     * @return the WorkflowTokenData
     */
    public static WorkflowTokenData convertFromWeb(final WorkflowToken token) {
        // A null token, which the handler returns when a call fails with a non-fault error, passes
        // through as null.
        WorkflowTokenData data = null;
        if (token != null) {
            data = new WorkflowTokenData();
            data.setId(token.getId());
            data.setTitle(token.getTitle());
            data.setWorkflowId(token.getWorkflowId());
            data.setCurrentItemName(token.getCurrentItemName());
            data.setCurrentItemState(token.getCurrentItemState());
            data.setGlobalState(token.getGlobalState());
            // Every field is passed across unchanged, including the start and end dates and the
            // XML content; nothing is parsed or validated.
            data.setStartDate(token.getStartDate());
            data.setEndDate(token.getEndDate());
            data.setXmlContent(token.getXmlContent());
        }
        return data;
    }

    /**
     * Convert an array of web WorkflowParameter into an array of
     * WorkflowParameterData.
     * 
     * @param parameters
     *            the array of web WorkflowParameter
     * @return the array of WorkflowParameterData
     */
    public static WorkflowParameterData[] convertFromWeb(final WorkflowParameter[] parameters) {
        WorkflowParameterData[] datas = null;
        if (parameters != null && parameters.length > 0) {
            datas = new WorkflowParameterData[parameters.length];
            for (int i = 0; i < parameters.length; i++) {
                datas[i] = WebControlObjectsConverter.convertFromWeb(parameters[i]);
            }
        }
        return datas;
    }

    /**
     * Convert a web WorkflowParameter into an WorkflowParameterData.
     * 
     * @param parameter
     *            the web WorkflowParameter
     * @return the WorkflowParameterData
     */
    public static WorkflowParameterData convertFromWeb(final WorkflowParameter parameter) {
        WorkflowParameterData data = null;
        if (parameter != null) {
            // Only name and type are carried over, through the constructor.
            data = new WorkflowParameterData(parameter.getName(), parameter.getType());
        }
        return data;
    }

    /**
     * Convert a WorkflowData into a web Workflow.
     * 
     * @param data
     *            the WorkflowData
     * @return the web Workflow
     */
    public static Workflow convertToWeb(final WorkflowData data) {
        // A null argument yields null, which is then handed to the service as is.
        Workflow workflow = null;
        if (data != null) {
            workflow = new Workflow();
            workflow.setId(data.getId());
            workflow.setName(data.getName());
            workflow.setDescription(data.getDescription());
            // Mirrors convertFromWeb(Workflow) field for field, and any empty nested array is sent
            // as null.
            workflow.setInParameters(WebControlObjectsConverter.convertToWeb(data.getInParameters()));
            workflow.setOutParameters(WebControlObjectsConverter.convertToWeb(data.getOutParameters()));
            workflow.setAttributes(WebControlObjectsConverter.convertToWeb(data.getAttributes()));
        }
        return workflow;
    }

    /**
     * Convert an array of WorkflowParameterData into an array of web
     * WorkflowParameter.
     * 
     * @param datas
     *            the array of WorkflowParameterData
     * @return the array of web WorkflowParameter
     */
    public static WorkflowParameter[] convertToWeb(final WorkflowParameterData[] datas) {
        WorkflowParameter[] parameters = null;
        // As on the way in, an empty array produces null rather than a zero-length array.
        if (datas != null && datas.length > 0) {
            parameters = new WorkflowParameter[datas.length];
            for (int i = 0; i < datas.length; i++) {
                parameters[i] = WebControlObjectsConverter.convertToWeb(datas[i]);
            }
        }
        return parameters;
    }

    /**
     * Convert a WorkflowParameterData into a web WorkflowParameter.
     * 
     * @param data
     *            the WorkflowParameterData
     * @return the web WorkflowParameter
     */
    public static WorkflowParameter convertToWeb(final WorkflowParameterData data) {
        WorkflowParameter parameter = null;
        if (data != null) {
            parameter = new WorkflowParameter(data.getName(), data.getType());
        }
        return parameter;
    }

    /**
     * Convert an array of WorkflowTokenAttributeData into an array of web
     * WorkflowTokenAttribute.
     * 
     * @param datas
     *            the array of WorkflowTokenAttributeData
     * @return the array of WorkflowTokenAttribute
     */
    public static WorkflowTokenAttribute[] convertToWeb(final WorkflowTokenAttributeData[] datas) {
        WorkflowTokenAttribute[] attributes = null;
        if (datas != null && datas.length > 0) {
            attributes = new WorkflowTokenAttribute[datas.length];
            for (int i = 0; i < datas.length; i++) {
                // Used for the execution attributes; a null entry stays null in the array sent to
                // the service.
                attributes[i] = WebControlObjectsConverter.convertToWeb(datas[i]);
            }
        }
        return attributes;
    }

    /**
     * Convert a WorkflowTokenAttributeData into a web WorkflowTokenAttribute.
     * 
     * @param data
     *            the WorkflowTokenAttributeData
     * @return the web WorkflowTokenAttribute
     */
    public static WorkflowTokenAttribute convertToWeb(final WorkflowTokenAttributeData data) {
        WorkflowTokenAttribute attribute = null;
        if (data != null) {
            // Name, type and value are passed through as given, and the value is not checked
            // against the type.
            attribute = new WorkflowTokenAttribute(data.getName(), data.getType(), data.getValue());
        }
        return attribute;
    }

}
