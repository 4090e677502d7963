/*
 * Serializes a list of attribute stacks and an optional exception text into the token XML that
 * XmlWorkflowTokenAttributeReader reads back. Each stack becomes a stack element of att elements
 * that carry a name, a type and an encoded flag. Values and the exception are wrapped in CDATA.
 * Text with special characters is first encoded by UnicodeHelper and flagged y so the reader knows
 * to decode it.
 */
package ch.dunes.model.workflow;

import ch.dunes.io.UnicodeHelper;

import java.util.Iterator;
import java.util.List;

import org.jboss.logging.Logger;

/**
 * Enables the creation of XML document.
 */
public class XmlWorkflowTokenAttributeWriter
{
	protected static Logger						s_log	= Logger.getLogger(XmlWorkflowContentWriter.class);

	public String getXmlContentFromAttributeStacks(List atts)
	{
		return getXmlContentFromAttributeStacks(atts, null);
	}
	
	public String getXmlContentFromAttributeStacks(List atts, String exception)
	{
		StringBuffer buffer = new StringBuffer();
		
		buffer.append("<token>\n");
		
		buffer.append("<atts>\n");

		for(Iterator it = atts.iterator(); it.hasNext();) {
			appendAttributeStack(buffer, (WorkflowTokenAttributeStack) it.next());
		}
		
		buffer.append("</atts>\n");

		// The flag is computed from the raw text before encoding, and the same flag is written
		// into the encoded attribute that the reader checks.
		boolean encoded = UnicodeHelper.hasSpecialCharacters(exception);
		
		if (encoded)
		{
			exception = UnicodeHelper.encodeString(exception);
		}
		
		buffer.append("<exception encoded='" + (encoded ? 'y' : 'n') + "'>");
		
		if(exception != null) {
			buffer.append("<![CDATA[");
			buffer.append(exception);
			buffer.append("]]>");
		}
		
		buffer.append("</exception>\n");
		
		buffer.append("</token>");

		return buffer.toString();
	}
	
	private void appendAttributeStack(StringBuffer buffer, WorkflowTokenAttributeStack attributeStack) {
		// Null stacks and null attributes are skipped rather than written as empty elements.
		if(attributeStack != null) {
			buffer.append("<stack>\n");
			
			for(Iterator attIt = attributeStack.getWorkflowAttributes().iterator(); 
				attIt.hasNext();) {
				appendAttribute(buffer, (WorkflowTokenAttribute)attIt.next());
			}
			
			buffer.append("</stack>\n");
		}
	}
	
	private void appendAttribute(StringBuffer buffer, WorkflowTokenAttribute attribute) {
		if(attribute != null) {
			boolean encoded = UnicodeHelper.hasSpecialCharacters(attribute.getValue());
			buffer.append("<att n='" + attribute.getName() + "' t='"
					+ attribute.getType() + "' e='" + (encoded ? 'y' : 'n') + "'>");
			
			// A null value writes no CDATA section, and the reader turns that into an empty
			// string.
			if(attribute.getValue() != null) {
				buffer.append("<![CDATA[");
				
				String value = attribute.getValue();

				if (encoded)
				{
					value = UnicodeHelper.encodeString(value);
				}
				
				buffer.append(value);
				buffer.append("]]>");
			}
			
			buffer.append("</att>\n");
		}
	}
}
