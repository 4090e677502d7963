/*
 * Parses workflow XML through SAX callbacks and turns it into workflow items, notes, parameters,
 * attributes and presentations, which it then copies into a Workflow model. processStartElement
 * creates the object for an element and keeps it in a "current" field, characters appends text to
 * m_readingBuffer while one is open, and processEndElement attaches the finished object to its
 * parent or to one of the reader's lists. Text elements such as description and display-name are
 * routed by which current fields are non-null when their end tag arrives, so the order of those
 * checks decides the owner. After parsing, fillWorkflowModel pushes the collected state into the
 * Workflow. Nothing resets the collected lists, so parsing a second document with the same
 * instance appends to the first one's items.
 */
package ch.dunes.model.workflow;

import ch.dunes.io.UnicodeHelper;
import ch.dunes.model.Attribute;
import ch.dunes.model.XmlModelReader;
import ch.dunes.model.dunes.ScriptModuleParameter;
import ch.dunes.model.presentation.ParameterPresentation;
import ch.dunes.model.presentation.Presentation;
import ch.dunes.model.presentation.XmlPresentationReader;
import ch.dunes.util.xml.BasicXmlReader;

import java.io.IOException;
import java.util.Collection;
import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;

import org.jboss.logging.Logger;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class XmlWorkflowContentReader extends BasicXmlReader implements XmlModelReader {	
	/**
	 * Logger named after the runtime class; used to record every exception that
	 * processStartElement catches.
	 */
	protected Logger m_log = Logger.getLogger(this.getClass());

	/**
	 * Holds the item between its workflow-item start and end tags and is null outside them, which
	 * is what sends position and description to the workflow level.
	 */
	private WorkflowItem m_currentItem;
	private ScriptModuleParameter m_currentParameter;
	private Attribute m_currentAttribute;
	
	private String m_workflowName;
	private String m_workflowDescription;
	private String m_rootItemName;
	private String m_referencesType;
	private double m_workflowStartX;
	private double m_workflowStartY;
	/**
	 * Collects BindingElements for the open in-binding or out-binding block; the same vector
	 * object is handed to its owner at the end tag and the field is then nulled.
	 */
	private Vector m_currentBindingVector;
	private BindingElement m_currentBindingElement;
	private ConditionElement m_currentConditionElement;
	private WorkflowNote m_currentWorkflowNote;
	/**
	 * Text accumulator; a new buffer is opened at the start of script, display-name, description,
	 * ref-types, condition and value, and characters appends to it while it is non-null.
	 */
	private StringBuffer m_readingBuffer;
	/**
	 * Parameter list for the open input or output block, or m_oldParameter when a param appears
	 * outside both.
	 */
	private Vector currentParameterVector;
	private Vector currentSubElementsVector;
	private WorkflowItemSubElement currentSubElement;
	
	private Vector m_workflowItems = new Vector();
	private Vector m_workflowNotes = new Vector();
	/**
	 * Non-null only when a param was read outside any input/output block; fillWorkflowModel then
	 * uses it instead of m_inParameters.
	 */
	private Vector m_oldParameter;
	private Vector m_inParameters  = new Vector();
	private Vector m_outParameters = new Vector();
	private Vector m_attributes 	= new Vector();
	
	private String m_workflowId;
	private String m_workflowVersion;
	
    private XmlPresentationReader m_presentationReader;
    private Presentation m_workflowPresentation;
    /**
     * Set by the script tag (true for "true" in any case) or by the value tag (true only for "y"),
     * and read at the matching end tag to decide whether to decode.
     */
    private boolean m_bufferEncoded;

	private String m_allowedOperations;
	private String m_restartMode;
	
	
	/**
	 * Sets the JVM-wide org.xml.sax.driver property to Xerces when it is absent, so it also
	 * affects any other SAX parsing in the same process.
	 */
	public XmlWorkflowContentReader() {
		// Fall back to Xerces when no SAX driver is configured
		if (System.getProperty("org.xml.sax.driver") == null) {
			String parserName = "org.apache.xerces.parsers.SAXParser";
			System.out.println("Default XML parser not set, use : " + parserName);
			System.setProperty("org.xml.sax.driver", parserName);
		}
	}
	
	/**
	 * Every exception raised while handling a start tag, including the SAXException for an unknown
	 * item type, is caught at the bottom, logged and rethrown as a SAXException, so parsing stops.
	 */
	protected void processStartElement(String elementName, Attributes attributes) throws SAXException {
		try {
			if (elementName.equals("workflow")) {
				String xName = attributes.getValue("name");
				String xRoot = attributes.getValue("root-name");
				this.m_rootItemName = xRoot;
				this.m_workflowName = xName;
				this.m_workflowId = attributes.getValue("id");
				this.m_workflowVersion = attributes.getValue("version");
				this.m_allowedOperations = attributes.getValue("allowed-operations");
				this.m_restartMode = attributes.getValue("restartMode");
			}
			else if (elementName.equals("workflow-note")) {
				this.m_currentWorkflowNote = new WorkflowNote();
				String xgx = attributes.getValue("x");
				String xgy = attributes.getValue("y");
				String xgw = attributes.getValue("w");
				String xgh = attributes.getValue("h");
				String color = attributes.getValue("color");
				// Each coordinate is parsed on its own; an absent attribute makes
				// Double.parseDouble throw NullPointerException, caught as RuntimeException, so
				// "x"="12.5" with no "w" gives x 12.5 and width 0.0.
				double graphX = 0.0;
				double graphY = 0.0;
				double graphW = 0.0;
				double graphH = 0.0;
				try {
					graphX = Double.parseDouble(xgx);
				}
				catch (RuntimeException ex) {
					graphX = 0.0;
				}
				try {
					graphY = Double.parseDouble(xgy);
				}
				catch (RuntimeException ex) {
					graphY = 0.0;
				}
				try {
					graphW = Double.parseDouble(xgw);
				}
				catch (RuntimeException ex) {
					graphW = 0.0;
				}
				try {
					graphH = Double.parseDouble(xgh);
				}
				catch (RuntimeException ex) {
					graphH = 0.0;
				}
				m_currentWorkflowNote.setGraphX(graphX);
				m_currentWorkflowNote.setGraphY(graphY);
				m_currentWorkflowNote.setGraphWidth(graphW);
				m_currentWorkflowNote.setGraphHeight(graphH);
				m_currentWorkflowNote.setItemColor(color);
			}
			
			else if (elementName.equals("workflow-item")) {
				String xType = attributes.getValue("type");
				String xName = attributes.getValue("name");
				String xOutName = attributes.getValue("out-name");
				String xCatchName = attributes.getValue("catch-name");
				String xDispName = attributes.getValue("display-name");
				String xScriptModuleName = attributes.getValue("script-module");
				String xLaunchedWorkflowId = attributes.getValue("launched-workflow-id");
				String xInteraction = attributes.getValue("interaction");
				String xContentMode = attributes.getValue("content-mode");
				String xColor = attributes.getValue("color");
				String xBusinessStatus = attributes.getValue("business-status");
                String xThrowBindName = attributes.getValue("throw-bind-name");				
				
				// A missing type attribute makes xType null, so this call throws and the outer
				// catch logs and rethrows it without creating an item.
				if (xType.equals("task")) {
					m_currentItem = new WorkflowItemTask();
					((WorkflowItemTask)m_currentItem).setInteraction(xInteraction);
					((WorkflowItemTask)m_currentItem).setScriptModuleName(xScriptModuleName); 
					((WorkflowItemTask)m_currentItem).setLaunchedWorkflowId(xLaunchedWorkflowId);
				}
				else if (xType.equals("condition")) {
					String xAltOutName = attributes.getValue("alt-out-name");
					String xComparator = attributes.getValue("comparator");
					// Comparator defaults to 0 and stays 0 when the text is not an integer; "3"
					// gives 3, "abc" gives 0.
					int comparator = 0;
					if (xComparator != null) {
						try {
							comparator = Integer.parseInt(xComparator);
						}
						catch (Exception ex) {
						}
					}
					m_currentItem = new WorkflowItemGenericCondition();
					((WorkflowItemGenericCondition)m_currentItem).setComparator(comparator);
					((WorkflowItemGenericCondition)m_currentItem).setAltOutName(xAltOutName);
				}
				else if (xType.equals("custom-condition")) {
					String xAltOutName = attributes.getValue("alt-out-name");
					m_currentItem = new WorkflowItemCustomCondition();
					((WorkflowItemCustomCondition)m_currentItem).setAltOutName(xAltOutName);
				}
				else if (xType.equals("link")) {
					String xLinkedWorkflowId = attributes.getValue("linked-workflow-id");
					m_currentItem = new WorkflowItemLink();
					((WorkflowItemLink)m_currentItem).setLinkedWorkflowId(xLinkedWorkflowId);
				}
				else if (xType.equals("multiple")) {
					m_currentItem = new WorkflowItemSubElements();
				}				
				else if (xType.equals("input")) {
					m_currentItem = new WorkflowItemInput();
				}
				else if (xType.equals("end")) {
					m_currentItem = new WorkflowItemEnd();
					String xEndMode = attributes.getValue("end-mode");
                    attributes.getValue("end-exception-name");					
					// An absent end-mode gives mode 0; a present value must parse as an int,
					// otherwise the exception goes to the outer catch and the common setters below
					// are skipped.
					int endMode = 0;
					if (xEndMode != null) {
						endMode = Integer.parseInt(xEndMode);
					}
					((WorkflowItemEnd)m_currentItem).setEndMode(endMode);
				}
				else if (xType.equals("waiting-timer")) {
					m_currentItem = new WorkflowItemWaitingTimer();
				}
				else if (xType.equals("waiting-event")) {
					m_currentItem = new WorkflowItemWaitingEvent();
				}
				else {
					// The enclosing catch logs this exception and rethrows it, which ends the
					// parse.
					throw new SAXException("Unknown workflow item type : "+xType);
				}
				// These fields are set for every item kind, after the kind-specific branch has
				// created m_currentItem.
				m_currentItem.setName(xName);
				m_currentItem.setCatchName(xCatchName);
				m_currentItem.setOutName(xOutName);
				m_currentItem.setDisplayName(xDispName);
				m_currentItem.setContentMode(xContentMode);
				m_currentItem.setItemColor(xColor);
                m_currentItem.setBusinessStatusChange(xBusinessStatus);
                m_currentItem.setExceptionBindingName(xThrowBindName);
			}
			else if (elementName.equals("script")) {
				String xEncodedAttr = attributes.getValue("encoded");
				// Note the script tag compares against "true" while the value tag compares against
				// "y".
				if (xEncodedAttr != null && xEncodedAttr.equalsIgnoreCase("true")) {
					this.m_bufferEncoded = true;
				}
				else {
					this.m_bufferEncoded = false;
				}
				m_readingBuffer = new StringBuffer();
			}
			else if (elementName.equals("display-name")) {
				m_readingBuffer = new StringBuffer();
			}
			else if (elementName.equals("in-binding")) {
				// In and out bindings share one vector field, so only one binding block can be
				// open at a time.
				m_currentBindingVector = new Vector();
			}
			else if (elementName.equals("out-binding")) {
				m_currentBindingVector = new Vector();
			}
			else if (elementName.equals("input")) {
				// Starts a fresh list for the params of this block; processEndElement moves it to
				// m_inParameters or m_outParameters.
				currentParameterVector = new Vector();
			}
			else if (elementName.equals("output")) {
				currentParameterVector = new Vector();
			}
            else if(elementName.equals("bind")){
                String type = attributes.getValue("type");
                String name = attributes.getValue("name");
                String export = attributes.getValue("export-name");
                String notBoundExplictly = attributes.getValue("explicitly-not-bound");
                m_currentBindingElement = new BindingElement(name,export,type);
                // Uses the Boolean(String) constructor, so "true" in any case gives true and any
                // other text gives false.
                if(notBoundExplictly!=null){
                    m_currentBindingElement.setExplicitlyNotBound(new Boolean(notBoundExplictly));
                }
			}
			else if (elementName.equals("description")) {
				m_readingBuffer = new StringBuffer();
			}
			else if (elementName.equals("ref-types")) {
				m_readingBuffer = new StringBuffer();
			}
			else if (elementName.equals("condition")) {
				String xType = attributes.getValue("type");
				String xVariable = attributes.getValue("name");
				String xComparator = attributes.getValue("comparator");
				// A condition element carries one comparison of a generic condition item; its text
				// content becomes the comparison at the end tag.
				m_currentConditionElement = new ConditionElement();
				m_currentConditionElement.setVariable(xVariable);
				m_currentConditionElement.setType(xType);
				m_currentConditionElement.setComparator(xComparator);
				m_readingBuffer = new StringBuffer();
			}
			else if (elementName.equals("position")) {
				String sx = attributes.getValue("x");
				String sy = attributes.getValue("y");
				double x = 0.0;
				double y = 0.0;
				try {
					x = Double.parseDouble(sx);
				}
				catch (RuntimeException ex) {
					x = 0.0;
				}
				try {
					y = Double.parseDouble(sy);
				}
				catch (RuntimeException ex) {
					y = 0.0;
				}
				// A position inside an item places that item; a position with no open item sets
				// the workflow start location.
				if (m_currentItem != null) {
					m_currentItem.setLocation(x, y);
				}
				else {
					m_workflowStartX = x;
					m_workflowStartY = y;
				}
			}
			else if (elementName.equals("param")) {
				String xType = attributes.getValue("type");
				String xName = attributes.getValue("name");
				// A param outside any input/output block makes currentParameterVector null, so an
				// old-style list is created first.
				this.initOldStyleParameterList();				
				Collection parameters = this.currentParameterVector;
				// The index is the list size before this param is added at its end tag, so params
				// get 0, 1, 2 in document order.
				m_currentParameter = new ScriptModuleParameter(parameters.size(), xName, xType);
			}
			else if (elementName.equals("attrib")) {
				String xType = attributes.getValue("type");
				String xName = attributes.getValue("name");
				String xReadOnly = attributes.getValue("read-only");				
				String xConfId = attributes.getValue("conf-id");
				String xConfKey = attributes.getValue("conf-key");
				m_currentAttribute = new Attribute(xName, xType);
				if (xConfId != null) {
					m_currentAttribute.setConfigurationReferenceId(xConfId, xConfKey);
				}
				if (xReadOnly != null) {
					try {
						// Boolean.parseBoolean gives true only for "true" in any case; "yes" or
						// "1" give false.
						m_currentAttribute.setReadOnly(Boolean.parseBoolean(xReadOnly));
					}
					catch (Exception ex) {
						m_currentAttribute.setReadOnly(false);
					}
				}
			}
			else if (elementName.equals("value")) {
				String xEncodedAttr = attributes.getValue("encoded");
				if (xEncodedAttr != null && xEncodedAttr.equalsIgnoreCase("y")) {
					this.m_bufferEncoded = true;
				}
				else {
					this.m_bufferEncoded = false;
				}
				m_readingBuffer = new StringBuffer();
			}
			else if (elementName.equals("workflow-subelements-list")) {
				this.currentSubElementsVector = new Vector();
			}
			else if (elementName.equals("workflow-subelement")) {
				this.currentSubElement = new WorkflowItemSubElement();
				this.currentSubElement.setName(attributes.getValue("name"));
				this.currentSubElement.setLinkedWorkflowId(attributes.getValue("linked-workflow-id"));
                this.currentSubElement.setServerUri(attributes.getValue("serverUri"));
				this.currentSubElement.setRunningUserName(attributes.getValue("username"));
				this.currentSubElement.setRunningPassword(attributes.getValue("password"));
				this.currentSubElement.setLinkedCredentialParameterName(attributes.getValue("credential-parameter-name"));

			}
			else if (elementName.equals("presentation")) {
                // A presentation tag starts a sub-reader for a ParameterPresentation; while it is
                // non-null, unrecognised tags and all character data are forwarded to it.
                ParameterPresentation pp = new ParameterPresentation();
                m_presentationReader = new XmlPresentationReader(pp);
                m_presentationReader.processStartElement(elementName, attributes);
            }
            else {
                // Tags this reader does not know are ignored unless a presentation is being read.
                if (m_presentationReader != null) {
                    m_presentationReader.processStartElement(elementName, attributes);
                }
            }
		}
        catch (Exception e) {
            m_log.error("Error while parsing", e);
            throw new SAXException("Error while parsing element : " + elementName, e);
        }
	}
	
	/**
	 * Creates the old-style list only when no input/output block is open, and reuses it for every
	 * later stray param.
	 */
	private void initOldStyleParameterList(){
		if (this.currentParameterVector == null){			
			System.out.println("Old style workflow loading");
			this.m_oldParameter = new Vector();
			currentParameterVector = this.m_oldParameter;
		}
		
	}
	
	protected void processEndElement(String elementName) throws SAXException {
		if (elementName.equals("workflow-item")) {
			if (m_currentItem != null) {
				// The item is stored only now, so bindings, scripts and conditions read inside it
				// were already attached to it.
				m_workflowItems.add(m_currentItem);
			}
			m_currentItem = null;
		}
		
		else if(elementName.equals("workflow-note")){
			if (m_currentWorkflowNote != null) {
				m_workflowNotes.add(m_currentWorkflowNote);
			}
			m_currentWorkflowNote = null;
		}
		
		else if (elementName.equals("script")) {
			// An empty script body leaves the item's script unset.
			if (m_readingBuffer != null && m_readingBuffer.length() > 0) {
				String scriptText = m_readingBuffer.toString();				
				if (this.m_bufferEncoded) {				
					try {
						// Decoding failure is rethrown as SAXException here, like start-tag
						// errors.
						scriptText = UnicodeHelper.decodeString(scriptText);
					}
					catch (IOException ex) {
						throw new SAXException("Unable to decode script, reason : "+ex.getMessage());
					}
				}
				if (m_currentItem != null) {
					((WorkflowItemRunnable)m_currentItem).setScriptContent(scriptText);
				}
			}
		}
		else if (elementName.equals("bind")) {
			if (m_currentBindingVector != null) {
				m_currentBindingVector.add(m_currentBindingElement);
			}
			m_currentBindingElement = null;
		}
		else if (elementName.equals("in-binding")) {
			// A binding inside a sub-element belongs to that sub-element rather than to the
			// enclosing item.
			if (this.currentSubElement != null) {
				this.currentSubElement.setInBinding(m_currentBindingVector);
			}
			else if (m_currentItem != null) {
				m_currentItem.setInBinding(m_currentBindingVector);
			}
			m_currentBindingVector = null;
		}
		else if (elementName.equals("out-binding")) {
			if (this.currentSubElement != null) {
				this.currentSubElement.setOutBinding(m_currentBindingVector);
			}
			else if (m_currentItem != null) {
				m_currentItem.setOutBinding(m_currentBindingVector);				
			}
			m_currentBindingVector = null;
		}
		else if (elementName.equals("input")) {
			// Replaces the default empty list with the collected one and closes the block, so a
			// later stray param starts the old-style list.
			m_inParameters = this.currentParameterVector;
			this.currentParameterVector = null;
		}
		else if (elementName.equals("output")) {
			m_outParameters = this.currentParameterVector;
			this.currentParameterVector = null;
		}
		else if (elementName.equals("description")) {
			// Priority: binding, sub-element, item, parameter, attribute, note, then workflow; a
			// description inside a bind inside a workflow-item goes to the binding, because
			// m_currentBindingElement stays set until the bind end tag.
			if (m_readingBuffer != null && m_readingBuffer.length() > 0) {
				if (m_currentBindingElement != null) {
					String desc = m_readingBuffer.toString();
					m_currentBindingElement.setDescription(desc);
				}
				else if (this.currentSubElement != null) {
					String desc = m_readingBuffer.toString();
					this.currentSubElement.setDescription(desc);
				}
				else if (m_currentItem != null) {
					String desc = m_readingBuffer.toString();
					m_currentItem.setDescription(desc);
				}
				else if (m_currentParameter != null) {
					String desc = m_readingBuffer.toString();
					m_currentParameter.setDescription(desc);
				}
				else if (m_currentAttribute != null) {
					String desc = m_readingBuffer.toString();					
					m_currentAttribute.setDescription(desc);
				}
				else if (m_currentWorkflowNote != null) {
					String desc = m_readingBuffer.toString();
					m_currentWorkflowNote.setText(desc);
				}
				else {
					m_workflowDescription = m_readingBuffer.toString();
				}
			}
			m_readingBuffer = null;
		}
		else if (elementName.equals("ref-types")) {
			// Relies on the buffer opened by the ref-types start tag; the text is stored even when
			// empty.
			m_referencesType  = m_readingBuffer.toString();
			m_readingBuffer = null;
		}
		else if (elementName.equals("display-name")) {
			// A display-name element overrides the display-name attribute; at workflow level it
			// replaces the name taken from the workflow tag.
			if (m_readingBuffer != null && m_readingBuffer.length() > 0) {
				if (this.currentSubElement != null) {
					String displayName = m_readingBuffer.toString();
					this.currentSubElement.setDisplayName(displayName);
				}
				else if (m_currentItem != null) {
					String displayName = m_readingBuffer.toString();
					m_currentItem.setDisplayName(displayName);
				}
				else {
					m_workflowName = m_readingBuffer.toString();
				}
			}
			m_readingBuffer = null;
		}
		else if (elementName.equals("condition")) {
			// Add the condition to the item
			if (m_currentItem instanceof WorkflowItemGenericCondition) {
				if (m_readingBuffer != null && m_readingBuffer.length() > 0) {
					String comparison = m_readingBuffer.toString();
					m_currentConditionElement.setComparison(comparison);
				}
				((WorkflowItemGenericCondition)m_currentItem).addCondition(m_currentConditionElement);
			}
			m_currentConditionElement = null;
		}				
		else if (elementName.equals("param")) {
			// The same lazy initialisation runs at the end tag so the add below has a list to use.
			this.initOldStyleParameterList();			
			this.currentParameterVector.add(m_currentParameter);
			m_currentParameter = null;
		}
		else if (elementName.equals("attrib")) {
			// Attributes always go to the workflow-level list, however deeply the attrib tag is
			// nested.
			this.m_attributes.add(m_currentAttribute);
			m_currentAttribute = null;
		}
		else if (elementName.equals("value")) {
			if (m_readingBuffer != null && m_readingBuffer.length() > 0) {
				String attributeValue = m_readingBuffer.toString();
				if (this.m_bufferEncoded) {				
					try {
						// The encoded flag comes from the value start tag, where only "y" turns
						// decoding on.
						attributeValue = UnicodeHelper.decodeString(attributeValue);
					}
					catch (IOException ex) {
						throw new SAXException("Unable to decode attribute value, reason : "+ex.getMessage());
					}
				}				
				if (m_currentAttribute != null) {
					m_currentAttribute.setValueAsString(attributeValue);
				}
			}
		}
		else if (elementName.equals("workflow-subelements-list")) {
			((WorkflowItemSubElements)m_currentItem).setWfItemSubElements(this.currentSubElementsVector);
			// The sub-element list has been handed to the item by reference, so the field can be
			// cleared for the next list.
			this.currentSubElementsVector = null;
		}
		else if (elementName.equals("workflow-subelement")) {
			// Appends to the list opened by workflow-subelements-list; the subelement's bindings
			// and descriptions were attached before this.
			this.currentSubElementsVector.add(this.currentSubElement);
			this.currentSubElement = null;
		}
		else if (elementName.equals("presentation")) {
			if (m_presentationReader != null) {
				// The end tag is forwarded first so the sub-reader can finish its presentation
				// before it is fetched.
				m_presentationReader.processEndElement(elementName);
				Presentation presentation = m_presentationReader.getPresentation();
                // A presentation inside an input item belongs to that item; any other presentation
                // becomes the workflow's.
                if (m_currentItem instanceof WorkflowItemInput) {
                	((WorkflowItemInput)m_currentItem).setPresentation((ParameterPresentation)presentation);
                }
                else {
                    m_workflowPresentation = presentation;
                }
                m_presentationReader = null;
			}
		}
		else {
			if (m_presentationReader != null) {
				m_presentationReader.processEndElement(elementName);
			}
		}
	}
	
	protected void postProcessDocument() throws SAXException {
	}

	protected void preProcessDocument() throws SAXException {
	}

	public void characters(char[] ch, int start, int length) throws SAXException {
		// Text inside a presentation reaches both the sub-reader and any buffer that is also open
		// at that moment.
		if (m_readingBuffer != null) {
			m_readingBuffer.append(ch, start, length);
		}
        if (m_presentationReader != null) {
            m_presentationReader.characters(ch, start, length);
        }		
	}


	
	public Vector getWorkflowItems() {
		return m_workflowItems;
	}
	
	public Vector getWorkflowNotes() {
		return m_workflowNotes;
	}
		
	/**
	 * The file and file-content loaders copy name, description and reference types; the database
	 * loader leaves those three unchanged on the Workflow.
	 */
	public void loadWorkflowFromFile(Workflow workflow, String filePath) {
		parseWithPath(filePath);
		this.fillWorkflowModel(workflow, false);
	}
	
	public void loadWorkflowFromDBContent(Workflow workflow, String dbXmlContent) {
		parseWithContent(dbXmlContent);
		this.fillWorkflowModel(workflow, true);
	}
	
	public void loadWorkflowFromFileContent(Workflow workflow, String content) {
		parseWithContent(content);
		this.fillWorkflowModel(workflow, false);
	}
	
	/**
	 * Must run after parsing, since it only copies what the callbacks collected; the Workflow
	 * receives the reader's own lists, not copies.
	 */
	private void fillWorkflowModel(Workflow workflow, boolean fromDatabase) {
		workflow.setWorkflowItems(this.getWorkflowItems());
		workflow.setWorkflowNotes(this.getWorkflowNotes());
		if (!fromDatabase) {
			workflow.setName(m_workflowName);
			workflow.setDescription(m_workflowDescription);
			workflow.setReferenceTypes(m_referencesType);
		}		
		workflow.setRootItemName(m_rootItemName);
		workflow.setStartLocation(m_workflowStartX, m_workflowStartY);
		
		// Give workflow reference to items
		Iterator iter = this.getWorkflowItems().iterator();
		while (iter.hasNext()) {
			((WorkflowItem)iter.next()).setWorkflow(workflow);
		}
		// An old-style list wins even when input blocks were also present in the same document.
		if(this.m_oldParameter != null){
		    workflow.setParameters(this.m_oldParameter);
		}
		else{
		    workflow.setParameters(this.m_inParameters);
		}
		workflow.setOutParameters(this.m_outParameters);
		
		workflow.setAttributes(this.m_attributes);
		workflow.setPresentation((ParameterPresentation)this.m_workflowPresentation);
		workflow.setAllowedOperations(this.m_allowedOperations);
		// A missing restart mode leaves the workflow's own value; "2" sets 2, and non-numeric text
		// is dropped by the catch.
		if (this.m_restartMode != null) {
			try {
				workflow.setRestartMode(Integer.parseInt(this.m_restartMode));
			}
			catch (Exception ex) {
				// Invalid restart mode is ignored
			}
		}
	}
	
	public String getExportedId() {
		return m_workflowId;
	}
	
	public String getExportedVersion() {
		return m_workflowVersion;
	}

	/**
	 * Builds a fresh Workflow, stores the raw XML as its content and fills it from that XML; a
	 * missing version becomes "0.0.0" and the id comes from the workflow tag.
	 */
	public Object readFromXml(String xmlContent) {
		Workflow wfModel = new Workflow(null,null);
		wfModel.initWorkflowContent();
		wfModel.getWorkflowContent().setXmlContent(xmlContent);
		this.loadWorkflowFromFileContent(wfModel, xmlContent);
		if (this.m_workflowVersion != null) {
			wfModel.setVersion(this.m_workflowVersion);
		}
		else {
			wfModel.setVersion("0.0.0");
		}
		wfModel.setAllowedOperations(this.m_allowedOperations);
		wfModel.setId(this.m_workflowId);
		// Provide a default object name when none is set
		if (wfModel.getObjectName() == null) {
			wfModel.setObjectName("Workflow:name=generic");
		}
		return wfModel;
	}
	
	/**
	 * Standalone round trip: sets the SAX driver, loads one workflow file, swaps in new content,
	 * writes it back with XmlWorkflowContentWriter and prints the result.
	 */
	public static void main (String args[]) {
		if (System.getProperty("org.xml.sax.driver") == null) {
			String parserName = "org.apache.xerces.parsers.SAXParser";
			System.out.println("Default XML parser not set, use : " + parserName);
			System.setProperty("org.xml.sax.driver", parserName);
		}
		XmlWorkflowContentReader wr = new XmlWorkflowContentReader();
		XmlWorkflowContentWriter ww = new XmlWorkflowContentWriter();
		try {
			Workflow wf = new Workflow("pseudo:1");
			wr.loadWorkflowFromFile(wf, "C:/Tmp/Workflows/wf-parallel-root.workflow-content.xml");
			wf.setWorkflowContent(new WorkflowContent("pseudo:2"));
			for (int i=0; i<wf.getWorkflowItems().size(); i++) {
				if (wf.getWorkflowItems().get(i) instanceof WorkflowItemRunnable) {
					Properties p = new Properties();
					p.setProperty("Key1", "Value1");
					p.setProperty("Key2", "Value2");
				}
			}
			ww.saveWorkflow(wf);
			System.out.println(wf);
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
		System.out.println("FINISH : "+wr);
	}



}
