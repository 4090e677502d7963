/*
 * Rebuilds workflow token attribute stacks and an optional exception text from the XML that
 * XmlWorkflowTokenAttributeWriter produces. The SAX callbacks act as a small state machine. A
 * stack element opens a new stack, and an att or exception element opens a text buffer that
 * characters fills. The matching end tag decodes that text if it is flagged and files it. The load
 * methods run parseWithContent and then copy the collected results into the target object.
 */
package ch.dunes.model.workflow;

import ch.dunes.io.UnicodeHelper;
import ch.dunes.model.task.Task;
import ch.dunes.util.xml.BasicXmlReader;

import java.io.IOException;
import java.util.Vector;

import org.jboss.logging.Logger;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class XmlWorkflowTokenAttributeReader extends BasicXmlReader
{
	protected Logger m_log = Logger.getLogger(getClass());
	
	/**
	 * Collects every finished stack in document order; nothing here clears it, so a second parse
	 * on the same instance adds to the first parse's stacks.
	 */
	private Vector m_allStacks = new Vector();
	
	private WorkflowTokenAttributeStack		m_currentStack;
	private WorkflowTokenAttribute			m_currentAttribute;
	private StringBuffer					m_readingBuffer;
	private String 							currentException;
	/**
	 * Set by each att or exception start tag and read by the matching end tag, so it only
	 * describes the element currently open.
	 */
	private boolean							currentIsEncoded;
	
	
	public XmlWorkflowTokenAttributeReader()
	{
		// Sets the SAX driver as a JVM-wide system property only when none is configured, so a
		// parser chosen elsewhere is kept.
		if (System.getProperty("org.xml.sax.driver") == null)
		{
			String XML_PARSER_CLASSNAME = "org.apache.xerces.parsers.SAXParser";
			System.out.println("Default XML parser not set, use : "
					+ XML_PARSER_CLASSNAME);
			System.setProperty("org.xml.sax.driver", XML_PARSER_CLASSNAME);
		}
	}

	
	protected void processStartElement(String localName, Attributes attributes) throws SAXException
	{
		try
		{
			if (localName.equals("stack"))
			{
				// New stack
				m_currentStack = new WorkflowTokenAttributeStack();
			}
			else if (localName.equals("att"))
			{
				String name = attributes.getValue("n");
				String type = attributes.getValue("t");
				String encoded = attributes.getValue("e");
				
				// Only y or Y marks the text as encoded; a missing or any other value means plain
				// text.
				if (encoded != null && (encoded.equalsIgnoreCase("y")))
				{
					currentIsEncoded = true;
				}
				else
				{
					currentIsEncoded = false;
				}
				
				// Set the current attribute
				m_currentAttribute = new WorkflowTokenAttribute(name, type);
				
				// Then initialize the buffer to catch the characters into
				// the value of the attribute
				m_readingBuffer = new StringBuffer();
			}
			else if (localName.equals("exception"))
			{
				String encoded = attributes.getValue("encoded");
				
				if (encoded != null && (encoded.equalsIgnoreCase("y")))
				{
					currentIsEncoded = true;
				}
				else
				{
					currentIsEncoded = false;
				}
				// Then initialize the buffer to catch the characters of the 
				// exception text
				m_readingBuffer = new StringBuffer();			
			}
		}
		catch (Exception e)
		{
			// Failures here are logged and swallowed, so parsing continues with whatever state was
			// left.
			m_log.error("Error while parsing", e);
		}
	}

	
	protected void processEndElement(String localName) throws SAXException
	{
		if (localName.equals("att"))
		{
			// An att without text, which the writer emits for a null value, still has a non-null
			// empty buffer, so its value becomes an empty string, never null.
			String value = "";
			
			// Get the value from the buffer
			if(m_readingBuffer != null) {
				value = m_readingBuffer.toString();
				// Clearing the buffer stops characters from collecting whitespace that follows,
				// until the next att or exception start tag.
				m_readingBuffer = null;
			}
			
			if (currentIsEncoded)
			{
				try
				{
					value = UnicodeHelper.decodeString(value);
				}
				catch (IOException e)
				{
					throw new SAXException("Incorrect Unicode String :"
							+ e.getMessage());
				}
			}
			
			m_currentAttribute.setValue(value);
			
			// The value is set before this check, but the attribute is only stored when it sits
			// inside a stack element.
			if (m_currentStack == null)
			{
				throw new SAXException("Attribute without stack");
			}
			
			// Put the current attribute in the current stack
			m_currentStack.getWorkflowAttributes().add(m_currentAttribute);
			
			// Re-initialize current attribute
			m_currentAttribute = null;
		}
		else if (localName.equals("stack"))
		{
			// Add the current stack to the list
			m_allStacks.add(m_currentStack);
			
			// Re-initialize current stack
			m_currentStack = null;
		}
		else if (localName.equals("exception"))
		{
			// Unlike att, an exception with no text leaves the result null rather than empty; for
			// example, <exception encoded='n'></exception> gives null.
			String currentExceptionT = null;
			if (m_readingBuffer != null) {
				if (m_readingBuffer.length() > 0) {
					currentExceptionT = m_readingBuffer.toString();
					
					if (currentIsEncoded)
					{
						try
						{
							currentExceptionT = UnicodeHelper.decodeString(currentExceptionT);
						}
						catch (IOException e)
						{
							throw new SAXException("Unable to decode exception, reason : " + e.getMessage());
						}
					}
				}
				
				m_readingBuffer = null;
			}
			
			currentException = currentExceptionT;
		}
	}

	
	protected void postProcessDocument() throws SAXException
	{
	}

	
	protected void preProcessDocument() throws SAXException
	{
	}
	
	
	/**
	 * The parser may deliver one element's text in several chunks, so each chunk is appended; text
	 * outside att and exception elements is dropped because the buffer is null then.
	 */
	public void characters(char[] ch, int start, int length)
			throws SAXException
	{
		// Fill the read buffer for the current attribute value
		if(m_readingBuffer != null)
			m_readingBuffer.append(ch, start, length);
	}

	
	/**
	 * Returns the live list, not a copy, so the load methods hand this same Vector to their
	 * targets.
	 */
	public Vector getStacks()
	{
		return m_allStacks;
	}


	/**
	 * Only this variant also copies the exception text and marks the content as loaded.
	 */
	public void loadFromXmlContent(String xmlContent,
			WorkflowTokenContent tokenContent)
	{
		this.parseWithContent(xmlContent);
		
		tokenContent.attributeStacks = this.getStacks();
		tokenContent.exception = this.currentException;
		
		tokenContent.loaded  = true;
	}
	

	public void loadFromXmlSubContent(String xmlContent,
			SubWorkflowTokenContent tokenContent)
	{
		this.parseWithContent(xmlContent);
		
		tokenContent.attributeStacks = this.getStacks();
	}


	public void loadFromXmlTaskContent(String xmlContent,
			Task task)
	{
		this.parseWithContent(xmlContent);
		
		task.parameterStacks = this.getStacks();
	}
	

}
