/*
 * Copies workflow, token, parameter and attribute objects between the engine model and the flat
 * web data classes, in both directions. Every converter returns null for null input, and the array
 * or collection converters keep null elements in place. The Workflow and WorkflowToken converters
 * call the collection converters, which call the single-object converters, so a whole object graph
 * converts in one call. Only names, types, states and XML text are copied; the workflow's item
 * structure never crosses over.
 */
package ch.dunes.workflow.engine.mbean.helper;

import ch.dunes.model.Attribute;
import ch.dunes.model.IParameter;
import ch.dunes.model.dunes.ScriptModuleParameter;
import ch.dunes.model.webcontrol.WorkflowData;
import ch.dunes.model.webcontrol.WorkflowParameterData;
import ch.dunes.model.webcontrol.WorkflowTokenAttributeData;
import ch.dunes.model.webcontrol.WorkflowTokenData;
import ch.dunes.model.workflow.Workflow;
import ch.dunes.model.workflow.WorkflowContent;
import ch.dunes.model.workflow.WorkflowToken;
import ch.dunes.model.workflow.WorkflowTokenAttribute;
import ch.dunes.model.workflow.WorkflowTokenContent;

import java.util.Collection;
import java.util.Iterator;
import java.util.Vector;

public class DataObjectConverter
{
    /**
     * Rebuilds a Workflow from web data; the WorkflowData arrays become Vectors, with attributes
     * turned into Attribute objects and in and out parameters into ScriptModuleParameter objects.
     */
    public static Workflow convertFromData(WorkflowData data)
    {
        if (data != null)
        {
            Workflow workflow = new Workflow(data.getId());
            workflow.setName(data.getName());
            workflow.setDescription(data.getDescription());
            // The true flag picks Attribute conversion; a null array from the data leaves the
            // workflow's attributes null rather than empty.
            workflow.setAttributes(convertFromData(data.getAttributes(), true));
            workflow.setParameters(convertFromData(data.getInParameters(), false));
            workflow.setOutParameters(convertFromData(data.getOutParameters(), false));
            // Content...
            WorkflowContent content = new WorkflowContent("");
            content.setXmlContent("");
            workflow.setWorkflowContent(content);
            return workflow;
        }
        else
        {
            return null;
        }
    }
    
    /**
     * Rebuilds a WorkflowToken whose attribute stack XML comes from the data's XML content; the
     * start and end dates, which convertToWeb sends as strings, are not read back.
     */
    public static WorkflowToken convertFromData(WorkflowTokenData data)
    {
        if (data != null)
        {
            WorkflowToken token = new WorkflowToken(data.getId());
            token.setTitle(data.getTitle());
            token.setCurrentItemName(data.getCurrentItemName());
            token.setCurrentItemState(data.getCurrentItemState());
            token.setGlobalState(data.getGlobalState());
            // Content...
            WorkflowTokenContent content = new WorkflowTokenContent("");
            content.setXmlAttributeStacks(data.getXmlContent());
            token.setWorkflowTokenContent(content);
            return token;
        }
        else
        {
            return null;
        }
    }
    
    /**
     * Converts token attribute data to a Vector of the same length and order; a null array gives
     * null, an empty one an empty Vector.
     */
    public static Collection convertFromWeb(WorkflowTokenAttributeData[] datas)
    {
        if (datas != null)
        {
            Vector vector = new Vector(datas.length);
            for (int i = 0; i < datas.length; i++)
            {
                vector.add(convertFromData(datas[i]));
            }
            return vector;
        }
        else
        {
            return null;
        }
    }
    
    public static WorkflowTokenAttribute convertFromData(WorkflowTokenAttributeData data)
    {
        if (data != null)
        {
            WorkflowTokenAttribute attribute = new WorkflowTokenAttribute(data.getName(), data.getType());
            attribute.setValue(data.getValue());
            return attribute;
        }
        else
        {
            return null;
        }
    }
    
    /**
     * Used by the workflow converter for attributes and parameters: attributes true yields
     * Attribute objects, false yields ScriptModuleParameter objects, both keeping only name and
     * type.
     */
    public static Collection convertFromData(WorkflowParameterData[] datas, boolean attributes)
    {
        if (datas != null)
        {
            Vector params = new Vector(datas.length);
            for (int i = 0; i < datas.length; i++)
            {
                Object param = null;
                if (attributes)
                {
                    param = convertFromDataToAttribute(datas[i]);
                }
                else
                {
                    param = convertFromDataToParam(datas[i]);                    
                }
                params.add(param);
            }
            return params;
        }
        else
        {
            return null;
        }
    }    
    
    public static ScriptModuleParameter convertFromDataToParam(WorkflowParameterData data)
    {
        if (data != null)
        {
            ScriptModuleParameter parameter = new ScriptModuleParameter();
            parameter.setName(data.getName());
            parameter.setType(data.getType());
            return parameter;
        }
        else
        {
            return null;
        }
    }
    
    public static Attribute convertFromDataToAttribute(WorkflowParameterData data)
    {
        if (data != null)
        {
            return new Attribute(data.getName(), data.getType());
        }
        else
        {
            return null;
        }
    }
    
    /**
     * Builds WorkflowData from a Workflow; the three parameter slots go to the constructor as null
     * and are filled just after from the model's collections.
     */
    public static WorkflowData convertToData(Workflow workflow)
    {
        if (workflow != null)
        {
            workflow.getWorkflowItems();
            // content...
            WorkflowData data = new WorkflowData(workflow.getId(), workflow.getName(), 
                    workflow.getDescription(), null, null, null);
            // A null or empty collection becomes a null array, so an empty list does not
            // round-trip as empty: convertFromData later turns that null into null, not an empty
            // Vector.
            data.setAttributes(convertToDataParameter(workflow.getAttributes()));
            data.setInParameters(convertToDataParameter(workflow.getParameters()));
            data.setOutParameters(convertToDataParameter(workflow.getOutParameters()));
            return data;
        }
        return null;
    }
    
    /**
     * Flattens a token for the web side; dates become their toString text and are left unset when
     * absent.
     */
    public static WorkflowTokenData convertToWeb(WorkflowToken token)
    {
        if (token != null)
        {
            WorkflowTokenData data = new WorkflowTokenData();
            data.setId(token.getId());
            data.setTitle(token.getTitle());
            // The workflow id is the last id on the token's execution stack, so the token must
            // have an execution stack here.
            data.setWorkflowId(token.getExecutionStack().getLastStackId());
            data.setCurrentItemName(token.getCurrentItemName());
            data.setCurrentItemState(token.getCurrentItemState());
            data.setGlobalState(token.getGlobalState());
            if (token.getStartDate() != null) {
                data.setStartDate(token.getStartDate().toString());
            }
    		if (token.getEndDate() != null) {
    			data.setEndDate(token.getEndDate().toString());
    		}
            // Content...
            if(token.getWorkflowTokenContent() != null)
            	data.setXmlContent(token.getWorkflowTokenContent().getXmlAttributeStacks());
            return data;
        }
        else
        {
            return null;
        }
    }
    
    /**
     * A null or empty collection gives null; every element must be a WorkflowTokenAttribute or the
     * cast throws ClassCastException.
     */
    public static WorkflowTokenAttributeData[] convertToDataAttribute(Collection attributes)
    {
        if (attributes != null && !attributes.isEmpty())
        {
            // The array is sized from size() before iterating, and the index i fills it in
            // iteration order.
            WorkflowTokenAttributeData[] datas = new WorkflowTokenAttributeData[attributes.size()];
            int i = 0;
            for (Iterator iterator = attributes.iterator(); iterator.hasNext();)
            {
                WorkflowTokenAttribute attribute = (WorkflowTokenAttribute) iterator.next();
                datas[i++] = convertToData(attribute);
            }
            return datas;
        }
        else
        {
            return null;
        }
    }
    
    public static WorkflowTokenAttributeData convertToData(WorkflowTokenAttribute attribute)
    {
        if (attribute != null)
        {
            return new WorkflowTokenAttributeData(attribute.getName(), attribute.getType(), attribute.getValue());
        }
        else
        {
            return null;
        }
    }

    /**
     * Same contract as convertToDataAttribute, except elements must implement IParameter; only
     * name and type are copied for each element.
     */
    public static WorkflowParameterData[] convertToDataParameter(Collection parameters)
    {
        if (parameters != null && !parameters.isEmpty())
        {
            WorkflowParameterData[] datas = new WorkflowParameterData[parameters.size()];
            int i = 0;
            for (Iterator iterator = parameters.iterator(); iterator.hasNext();)
            {
                IParameter parameter = (IParameter) iterator.next();
                datas[i++] = convertToData(parameter);
            }
            return datas;
        }
        else
        {
            return null;
        }
    }
    
    public static WorkflowParameterData convertToData(IParameter parameter)
    {
        if (parameter != null)
            return new WorkflowParameterData(parameter.getName(), parameter.getType());
        else
            return null;
    }  
}
