/*
 * Keeps a workflow token's stack of attribute collections in two forms: the persisted XML string
 * and a transient list of WorkflowTokenAttributeStack entries plus an exception message. Readers
 * call convertFromXml, which parses the XML only while nothing is loaded, and every mutator calls
 * convertToXml so the XML matches the latest list. Push, pop and peek use the end of the list as
 * the stack top.
 */
package ch.dunes.model.workflow;

import ch.dunes.model.IObjectFactory;
import ch.dunes.model.dunes.DunesObject;

import java.util.Collection;
import java.util.List;
import java.util.Vector;

public class WorkflowTokenContent extends DunesObject
{
	private static final long serialVersionUID = 2L;
	private static final transient String objectName = "WorkflowTokenContent";

	public String workflowTokenId;
	public String xmlAttributeStacks;
	/**
	 * While true, convertFromXml skips parsing, so the transient list is reused as it is.
	 */
	protected transient boolean loaded = false;
	
	protected transient List attributeStacks;
	protected transient String exception;
	
	public WorkflowTokenContent(String id)
	{
		super(id);
	}
	public WorkflowTokenContent(IObjectFactory objectFactory, String id)
	{
		super(objectFactory, id);
	}

	public String getWorkflowTokenId()
	{
		return workflowTokenId;
	}
	public void setWorkflowTokenId(String workflowTokenId)
	{
		this.workflowTokenId = workflowTokenId;
	}
	
	public String getDunesObjectName()
	{
		return objectName;
	}
	
	public void invalidate()
	{
		// Clearing the parsed state makes the next read rebuild it from the XML string.
		this.attributeStacks = null;
		this.exception = null;
		loaded = false;
	}
	
	
	// XML Attribute Stacks
	public String getXmlAttributeStacks()
	{
		return xmlAttributeStacks;
	}
	public void setXmlAttributeStacks(String value)
	{
		xmlAttributeStacks = value;
		// If state is already loaded, this new XML is not parsed unless invalidate was called
		// first.
		convertFromXml();
	}	
	
	
	// Exception
	public String getException()
	{
		convertFromXml();
		return exception;
	}
	public void setException(String value)
	{
		convertFromXml();
		this.exception = value;
		convertToXml();
	}
	
	
	
	public void storeAsXml()
	{
		convertToXml();
	}
	
	/**
	 * With no XML it starts from an empty list and no exception; otherwise the reader fills this
	 * object's fields from the XML.
	 */
	private synchronized void convertFromXml()
	{
		if ( !loaded )
		{
			if ( xmlAttributeStacks != null )
			{
				XmlWorkflowTokenAttributeReader reader = new XmlWorkflowTokenAttributeReader();
				reader.loadFromXmlContent(xmlAttributeStacks, this);			
			}
			else
			{
				attributeStacks = new Vector();
				exception = null;
				loaded = true;
			}
		}
	}
	private void convertToXml()
	{
		if ( attributeStacks != null )
		{
			XmlWorkflowTokenAttributeWriter writer = new XmlWorkflowTokenAttributeWriter();
			xmlAttributeStacks = writer.getXmlContentFromAttributeStacks(attributeStacks, exception);
		}
		else
		{
			// With no list held, the XML becomes null whatever the exception value is.
			xmlAttributeStacks = null;
		}
	}
	
	
	// Attribute Stacks
	public List getAttributeStacks()
	{
		convertFromXml();
		return attributeStacks;
	}
	public void setAttributeStacks(List attributeStacks)
	{
		this.attributeStacks = attributeStacks;
		convertToXml();
	}
	
	public synchronized void pushAttributesInStack(Collection workflowAttributes)
	{
		WorkflowTokenAttributeStack stack = new WorkflowTokenAttributeStack();
		stack.setWorkflowAttributes(workflowAttributes);
		// getAttributeStacks loads or creates the list first, so pushing onto a never-read token
		// still works.
		getAttributeStacks().add(stack);
		
		convertToXml();
	}
	
	public synchronized Collection popAttributesFromStack()
	{
		Collection attributes = null;
		
		convertFromXml();
		
		if ( attributeStacks != null && attributeStacks.size() > 0 )
		{
			// Takes the last element, the stack top; after pushing A then B, the first pop returns
			// B's attributes.
			WorkflowTokenAttributeStack stack = (WorkflowTokenAttributeStack)attributeStacks.remove(attributeStacks.size() - 1);
			attributes = stack.getWorkflowAttributes();
		
			convertToXml();
		}
		
		return attributes;
	}
	
	public Collection getCurrentAttributeStack()
	{
		if ( getAttributeStacks() != null &&
			 getAttributeStacks().size() > 0 )
		{
			// The field is read directly because the getAttributeStacks calls above have already
			// loaded it; the top is only peeked, not removed.
			WorkflowTokenAttributeStack stack = (WorkflowTokenAttributeStack)attributeStacks.get(attributeStacks.size() - 1);
			return stack.getWorkflowAttributes();
		}
		else
			return null;
	}
	
	
}
