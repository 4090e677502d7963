/*
 * Keeps a workflow input's attributes, parameters and presentation both as XML text and as
 * objects, converting between the two on demand. The XML is parsed into objects lazily, on the
 * first getter call or in setXmlContent, and objectConverted guards this step. storeXml writes the
 * current objects back to XML. invalidate drops the objects and clears the flag, so the next
 * getter parses the XML again.
 */
package ch.dunes.model.workflow;

import ch.dunes.model.IObjectFactory;
import ch.dunes.model.dunes.DunesObject;
import ch.dunes.model.presentation.ParameterPresentation;
import ch.dunes.model.presentation.Presentation;

import java.util.Collection;
import java.util.Iterator;
import java.util.Vector;

public class WorkflowInputContent extends DunesObject {

	private static final long serialVersionUID = 1L;
	
	public String workflowInputId;
	public String xmlContent;
	protected transient Collection attributes;
	protected transient Collection parameters;
	protected transient Presentation presentation;
	/**
	 * True once the XML has been parsed; while it is set, neither the getters nor setXmlContent
	 * parse again, so new XML is only read after invalidate.
	 */
	private transient boolean objectConverted;
	
	public WorkflowInputContent(String objectId) {
		super(objectId);
		objectConverted = false;
	}
	
	public WorkflowInputContent(IObjectFactory factory, String objectId) {
		super(factory, objectId);
	}

	public String getWorkflowInputId() {
		return workflowInputId;
	}

	public void setWorkflowInputId(String workflowInputId) {
		this.workflowInputId = workflowInputId;
	}

	public String getDunesObjectName() {
		return "WorkflowInputContent";
	}
	
	public void invalidate() {
		attributes = null;
		presentation = null;
		parameters = null;
		objectConverted = false;
	}
	
	public String getXmlContent() {
		return xmlContent;
	}
	
	public void setXmlContent(String xml) {
		this.xmlContent = xml;
		convertXmlToObjects();
	}
	
	private void convertXmlToObjects() {
		if (!objectConverted) {
			// read attributes, parameters and presentation from the xml
			XmlWorkflowInputContentReader reader = new XmlWorkflowInputContentReader();
			reader.fillWorkflowInputContent(this, this.xmlContent);
			
			// default to empty values
			if (presentation == null) presentation = new ParameterPresentation();
			if (attributes == null) attributes = new Vector();
			if (parameters == null) parameters = new Vector();
			
			objectConverted = true;
		}
	}
	
	private void convertObjectsToXml() {
		// convert objects to xml
		XmlWorkflowInputContentWriter writer = new XmlWorkflowInputContentWriter();
		// Replaces the whole XML from the current objects.
		xmlContent = writer.writeAsXml(this);
	}
	
	public void storeXml() {
		convertObjectsToXml();
	}
	
	public Presentation getPresentation() {
		convertXmlToObjects();
		return presentation;
	}
	
	/**
	 * Setters replace only the object; the XML changes only when storeXml is called.
	 */
	public void setPresentation(Presentation presentation) {
		this.presentation = presentation;
	}
	
	public Collection getAttributes() {
		convertXmlToObjects();
		return attributes;
	}
	
	public void setAttributes(Collection attributes) {
		this.attributes = attributes;
	}
	
	public Collection getParameters() {
		convertXmlToObjects();
		return parameters;
	}
	
	public void setParameters(Collection parameters) {
		this.parameters = parameters;
	}	
	
	// TEST TEST TEST
	public static void main(String[] args) {
		// Round trip: one attribute is written to XML, the objects are cleared, and the attribute
		// is read back from the XML and printed.
		WorkflowInputContent wic = new WorkflowInputContent("001");
		Collection atts = new Vector();
		WorkflowTokenAttribute att0 = new WorkflowTokenAttribute("att0", "string");
		att0.setValue("my name is bond");
		atts.add(att0);
		wic.setAttributes(atts);
		wic.storeXml();
		wic.invalidate();
		wic.objectConverted = false;
		Collection res = wic.getAttributes();
		Iterator it = res.iterator();
		while(it.hasNext()) {
			WorkflowTokenAttribute wta = (WorkflowTokenAttribute)it.next();
			System.out.println(wta.getName() + "(" + wta.getType() + ") == " + wta.getValue());
		}
	}	
}
