/*
 * Keeps a last-in-first-out list of WorkflowTokenAttributeStack entries for a sub-workflow token
 * in two forms: the XML string in xmlAttributeStacks and a parsed list in the transient
 * attributeStacks. The list is parsed from XML on demand through XmlWorkflowTokenAttributeReader,
 * and every change through setAttributeStacks, push or pop is written back with
 * XmlWorkflowTokenAttributeWriter, so the XML form stays current. SubWorkflowToken reaches these
 * operations through its delegating methods.
 */
package ch.dunes.model.workflow;

import ch.dunes.model.IObjectFactory;
import ch.dunes.model.dunes.DunesObject;

import java.util.Collection;
import java.util.List;
import java.util.Vector;

public class SubWorkflowTokenContent extends DunesObject
{
    private static final long serialVersionUID = 1L;

    public String subWorkflowTokenId;
    /**
     * The XML string is the kept copy; the list is rebuilt from it, with the newest stack last.
     */
    public String xmlAttributeStacks;
    protected transient List attributeStacks;

    public SubWorkflowTokenContent(String id) {
        super(id);
    }

    public SubWorkflowTokenContent(IObjectFactory factory, String id) {
        super(factory, id);
    }


    public String getSubWorkflowTokenId() {
        return subWorkflowTokenId;
    }

    public void setSubWorkflowTokenId(final String subWorkflowTokenId) {
        this.subWorkflowTokenId = subWorkflowTokenId;
    }

    @Override
	public String getDunesObjectName() {
        return "SubWorkflowTokenContent";
    }

    /**
     * Drops only the parsed list; the XML stays, so the next getAttributeStacks rebuilds the list
     * from it.
     */
    @Override
	public void invalidate() {
        attributeStacks = null;
    }


    public String getXmlAttributeStacks() {
        return xmlAttributeStacks;
    }

    /**
     * Parses at once, so any list already held is replaced by what the new XML yields.
     */
    public void setXmlAttributeStacks(final String xmlAttributeStacks) {
        this.xmlAttributeStacks = xmlAttributeStacks;
        convertXmlToAttributeStack();
    }

    public void storeAttributes() {
        convertAttributeStacksToXml();
    }

    /**
     * Non-null XML is handed with this object to the reader, which is left to fill the list; null
     * XML resets it to an empty Vector.
     */
    private void convertXmlToAttributeStack() {
        if (xmlAttributeStacks!=null) {
            XmlWorkflowTokenAttributeReader xmlReader = new XmlWorkflowTokenAttributeReader();
            xmlReader.loadFromXmlSubContent(xmlAttributeStacks, this);
        } else {
            attributeStacks = new Vector<WorkflowTokenAttributeStack>();
        }
    }

    /**
     * A null list writes null XML, the same value that later parses back to an empty list.
     */
    private void convertAttributeStacksToXml() {
        if (attributeStacks!=null) {
            XmlWorkflowTokenAttributeWriter xmlWriter = new XmlWorkflowTokenAttributeWriter();
            xmlAttributeStacks = xmlWriter.getXmlContentFromAttributeStacks(attributeStacks);
        } else {
            xmlAttributeStacks = null;
        }
    }


    @SuppressWarnings("unchecked")
    public List getAttributeStacks() {
        // Parses lazily, for example after invalidate() has dropped the list.
        if (attributeStacks==null) {
            convertXmlToAttributeStack();
        }
        return attributeStacks;
    }

    public void setAttributeStacks(final List attributeStacks) {
        this.attributeStacks = attributeStacks;
        convertAttributeStacksToXml();
    }




    /**
     * Wraps the collection in a new WorkflowTokenAttributeStack, appends it as the new top and
     * reserializes right away, so the XML matches the list after every push.
     */
    public void pushAttributesInStack(final Collection workflowAttributes) {

        WorkflowTokenAttributeStack tokenAttributes = new WorkflowTokenAttributeStack();
        tokenAttributes.setWorkflowAttributes(workflowAttributes);
        getAttributeStacks().add(tokenAttributes);
        convertAttributeStacksToXml();
    }

    @SuppressWarnings("unchecked")
    public Collection popAttributesFromStack() {
        Collection attributes = null;
        // Called for its side effect of parsing the XML when the list is not loaded. With stacks
        // [A, B], pop removes B, returns its attributes and writes [A]; on an empty list it
        // returns null and leaves the XML alone.
        getAttributeStacks();
        if (attributeStacks!=null && attributeStacks.size()>0) {
            attributes = ((WorkflowTokenAttributeStack)attributeStacks.remove(attributeStacks.size()-1)).getWorkflowAttributes();
            convertAttributeStacksToXml();
        }
        return attributes;
    }

    public Collection getCurrentAttributeStack() {
        // Peeks at the same last element pop would remove, changing neither the list nor the XML.
        if (getAttributeStacks()!=null && getAttributeStacks().size()>0) {
            return ((WorkflowTokenAttributeStack)attributeStacks.get(attributeStacks.size()-1)).getWorkflowAttributes();
        }
        return null;
    }







}
