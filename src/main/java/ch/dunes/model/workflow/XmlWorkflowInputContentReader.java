/*
 * Rebuilds a WorkflowInputContent from the document XmlWorkflowInputContentWriter produces: att
 * elements become WorkflowTokenAttribute objects, param elements become ScriptModuleParameter
 * objects, and a presentation element is handed to an XmlPresentationReader. readFromXml calls
 * fillWorkflowInputContent, which parses with parseWithContent and then copies the collected
 * fields into the content. Parse results live in instance fields reset in preProcessDocument, so
 * one instance holds one document's results at a time.
 */
package ch.dunes.model.workflow;

import ch.dunes.model.XmlModelReader;
import ch.dunes.model.dunes.ScriptModuleParameter;
import ch.dunes.model.presentation.ParameterPresentation;
import ch.dunes.model.presentation.XmlPresentationReader;
import ch.dunes.util.xml.BasicXmlReader;

import java.util.Vector;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class XmlWorkflowInputContentReader extends BasicXmlReader 
							       implements XmlModelReader
{

	private Vector m_parameters; 
	private Vector m_attributes;
	private ScriptModuleParameter m_currentParameter; 
	private WorkflowTokenAttribute m_currentAttribute; 
	private ParameterPresentation m_presentation; 
	private XmlPresentationReader m_presentationReader; 
	/**
	 * Collects character data for the current att or description; while it is null, text is not
	 * captured.
	 */
	private StringBuffer m_readingBuffer;

	
	public XmlWorkflowInputContentReader() 
	{
		super();
	}
	
	protected void processStartElement(String name, Attributes attributes) throws SAXException
	{
		if (name.equals("atts")) 
			m_attributes = new Vector();
		else if (name.equals("parameters")) 
			m_parameters = new Vector();
		
		else if (name.equals("att"))
		{
			String attributeName = attributes.getValue("n");
			String attributeType = attributes.getValue("t");
			m_currentAttribute = new WorkflowTokenAttribute(attributeName, attributeType);
			m_readingBuffer = new StringBuffer();
		} 
		else if (name.equals("param")) 
		{
			String type = attributes.getValue("type");
			String sname = attributes.getValue("name");
			// The index is the count already added, so the first param gets 0 and the second 1.
			m_currentParameter = new ScriptModuleParameter(m_parameters.size(), sname, type);
		}
		
		else if (name.equals("description"))
			m_readingBuffer = new StringBuffer();	
		
		else if (name.equals("presentation"))
			m_presentationReader = new XmlPresentationReader(m_presentation);
		
		// Once a presentation reader exists, every start element is forwarded to it, including the
		// presentation element itself.
		if (m_presentationReader!=null)
			m_presentationReader.processStartElement (name, attributes);
	}

	protected void processEndElement(String name) throws SAXException
	{
		if (name.equals("att")) 
		{
			if (m_currentAttribute!=null)
			{
				String sval = "";
				if (m_readingBuffer != null)
				{
					sval = m_readingBuffer.toString();
					m_readingBuffer = null;
				}
				m_currentAttribute.setValue(sval);
				m_attributes.add(m_currentAttribute);
				m_currentAttribute = null;
			}
			m_readingBuffer = null;
		} 
		else if (name.equals("param")) 
		{
			if (m_currentParameter!=null)
			{
				m_parameters.add(m_currentParameter);
				m_currentParameter = null;
			}
			m_readingBuffer = null;
		}
		
		else if (name.equals("description"))
		{
			// A description is applied only inside a param; description text met elsewhere is read
			// but dropped.
			if (m_readingBuffer != null && m_readingBuffer.length()>0 && m_currentParameter!=null)
			{
				String description = m_readingBuffer.toString();
				m_currentParameter.setDescription(description);
			}			
		}
		
		else if (name.equals("presentation") && m_presentationReader != null) 
		{
			// The end event is forwarded before the reader is cleared, so the check below does not
			// forward it a second time.
			m_presentationReader.processEndElement(name);
			m_presentationReader = null;
		}
			
		if (m_presentationReader!=null)
			m_presentationReader.processEndElement(name);
			
	}

	protected void postProcessDocument() throws SAXException
	{
	}

	protected void preProcessDocument() throws SAXException
	{
		// resets the parsed state
		m_parameters = new Vector();
		m_attributes = new Vector();
		m_presentation = new ParameterPresentation();
	}

	public Object readFromXml(String myXmlContent) 
	{	
		WorkflowInputContent workflowInputContent = new WorkflowInputContent(null, null);
		workflowInputContent.setXmlContent(myXmlContent);
		this.fillWorkflowInputContent(workflowInputContent, myXmlContent);
		
		return workflowInputContent;
	}

	/**
	 * Returns null because WorkflowInput XML has no exported id or version.
	 */
	public String getExportedId()
	{
		return null;
	}

	public String getExportedVersion()
	{
		return null;
	}
	
	/**
	 * Text goes to the presentation reader and the buffer alike, whichever are active.
	 */
	public void characters(char[] ch, int start, int length) 
			throws SAXException
	{
		if (m_presentationReader!=null)
			m_presentationReader.characters(ch, start, length);
		
		if (m_readingBuffer != null)
			m_readingBuffer.append(ch, start, length);
	}

	public void fillWorkflowInputContent(WorkflowInputContent workflowInputContent,
										 String myXmlContent) 
	{
		
		// Null XML leaves the given content unchanged.
		if (myXmlContent != null)
		{		
			this.parseWithContent(myXmlContent);
			
			workflowInputContent.setParameters(m_parameters);
			workflowInputContent.setAttributes(m_attributes);
			workflowInputContent.setPresentation(m_presentation);		
		}	
	}

}
