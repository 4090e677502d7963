/*
 * Writes a WorkflowInputContent as a workflow-input document with atts, parameters and an optional
 * presentation, the format XmlWorkflowInputContentReader reads back.
 */
package ch.dunes.model.workflow;

import ch.dunes.model.XmlModelWriter;
import ch.dunes.model.dunes.ScriptModuleParameter;
import ch.dunes.model.presentation.XmlPresentationWriter;
import ch.dunes.util.DunesServerException;
import ch.dunes.util.xml.XmlEncodingHelper;

import java.rmi.RemoteException;
import java.util.Collection;

public class XmlWorkflowInputContentWriter implements XmlModelWriter {

	public String writeAsXml(Object contentObject)
	{
		// Unlike the workflow writer, an object of another type throws ClassCastException here
		// instead of returning null.
		return getXmlContent((WorkflowInputContent)contentObject);
	}
	
	public String getXmlContent(WorkflowInputContent input)
	{
		StringBuffer content = new StringBuffer();
		content.append("<?xml version=\"1.0\" encoding=\"ISO-8859-1\" standalone=\"yes\"?>\n");
		content.append("<workflow-input>\n");
		//Attributes
		content.append("<atts>");
		if (input.attributes!=null) {
			for (WorkflowTokenAttribute attribute : (Collection<WorkflowTokenAttribute>)input.attributes) {
				appendAttribute(content, attribute);
			}
		}
		content.append("</atts>\n");
		
		//Parameters
		content.append("<parameters>");
		if (input.parameters!=null) {
			for (ScriptModuleParameter param : (Collection<ScriptModuleParameter>)input.parameters) {
				appendParameter(content, param);
			}
		}
		content.append("</parameters>\n");
		
		//Parameter presentations
		XmlPresentationWriter writer = new XmlPresentationWriter();
		if (input.presentation!=null)
			content.append(writer.writePresentation(input.presentation));
		
		content.append("</workflow-input>\n");
		
		return content.toString();
	}

	private void appendParameter(StringBuffer output, ScriptModuleParameter param) {
		output.append("<param ");
		output.append("name='" + param.getName()+ "' ");
		output.append("type='" + param.getType()+ "' ");
		output.append(">\n");
		if (param.getDescription()!=null)
			appendDescription(output, param.getDescription());
		output.append("</param>\n");
	}
	
	private void appendAttribute(StringBuffer output, WorkflowTokenAttribute attribute) {
		// Null entries are skipped; a null value gives an att with no CDATA, which the reader
		// turns into an empty string.
		if (attribute!=null) {
			output.append("<att"
					+ " n='"+attribute.getName()+"'"
					+ " t='"+attribute.getType()+"'>");
			if (attribute.getValue()!=null) {
				output.append("<![CDATA[");
				XmlEncodingHelper.appendValideCDATA(output, String.valueOf(attribute.getValue()));
				output.append("]]>");					
			}
			output.append("</att>\n");
		}
	}
	
	private static void appendDescription(StringBuffer output, String description) {
		if ( description!=null && description.length()>0 )
		{
			output.append("<description>");
			output.append("<![CDATA[");
			XmlEncodingHelper.appendValideCDATA(output, description);
			output.append("]]>");
			output.append("</description>\n");
		}
	}
	
	/**
	 * The content's XML is stored first, then the factory is asked to update the input with it; a
	 * missing factory throws NullPointerException.
	 */
	public void saveWorkflowInput(WorkflowInput workflowInput) throws RemoteException, DunesServerException
	{
		WorkflowInputContent content = workflowInput.getWorkflowInputContent();
		content.storeXml();
		
		((IWorkflowFactory)workflowInput.getFactory()).updateWorkflowInputWithContent(workflowInput, content);
	}

}
