/*
 * Parses policy XML through SAX callbacks into plain collections, then copies them onto a
 * PolicyGeneric. processStartElement creates the current item, event, attribute or binding and
 * opens a text buffer, and characters fills that buffer. processEndElement then decodes the text
 * and attaches each finished object to its parent or to the reader's lists. Parent links rely on
 * shared "current" fields: an event nests under the item open at that moment, and a description
 * goes to the open attribute, else the open item, else the policy. The load methods parse first
 * and then call fillPolicy, and readFromXml wraps this to build a PolicyTemplate.
 */
package ch.dunes.model.dunes.xml;

import ch.dunes.io.UnicodeHelper;
import ch.dunes.model.Attribute;
import ch.dunes.model.XmlModelReader;
import ch.dunes.model.dunes.PolicyEventDescriptor;
import ch.dunes.model.dunes.PolicyGaugeEventDescriptor;
import ch.dunes.model.dunes.PolicyGeneric;
import ch.dunes.model.dunes.PolicyItem;
import ch.dunes.model.dunes.PolicyItemObject;
import ch.dunes.model.dunes.PolicyItemSchedule;
import ch.dunes.model.dunes.PolicyTemplate;
import ch.dunes.model.dunes.PolicyTriggerEventDescriptor;
import ch.dunes.model.type.UnsupportedTypeException;
import ch.dunes.model.workflow.BindingElement;
import ch.dunes.util.URI;
import ch.dunes.util.xml.BasicXmlReader;

import java.io.IOException;
import java.util.Iterator;
import java.util.Vector;

import org.jboss.logging.Logger;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class XmlPolicyContentReader extends BasicXmlReader implements XmlModelReader {

	private PolicyItem m_currentItem = null;
	private PolicyEventDescriptor m_currentEvent = null;
	/**
	 * The text collector is started anew by uri, script, description and value elements and read
	 * at their end tags. It is not set back to null afterwards.
	 */
	private StringBuffer m_readingBuffer = null;
	private String m_currentSessionDescription = null;
	private String m_currentTag = null;
	private Attribute m_currentAttribute = null;
	/**
	 * These collections hold the attributes, items and policy-level events gathered while parsing,
	 * and fillPolicy hands them to the policy.
	 */
	private Vector m_policyAttributes = new Vector<Attribute>(); 
	private Vector<PolicyItem> m_policyItems = new Vector<PolicyItem>();
	private Vector m_policyEvents = new Vector();
	private String m_policyDescription = null;
	private int m_policyType = 0;
	private String m_policyName = null;
	private Vector m_inBindings = null;
	private BindingElement m_currentBindingElement;
	private String m_workflowId;
	private String m_policyId;
	private String m_policyVersion;
	private String m_basePath = null;
	private URI currentUri;
	private String m_allowedOperations;
	/**
	 * Set from the encoded attribute of the latest script or value element, so the flag lasts only
	 * until the next element of either kind.
	 */
	private boolean m_bufferEncoded;
	
	protected Logger log = Logger.getLogger(getClass());
	
	/**
	 * Default constructor
	 */
	public XmlPolicyContentReader(){
		// Delegates with an empty base path.
		this("");
	}
	
	
	public XmlPolicyContentReader(String basePath) {				
		//Defined basic XML parse 
    	if (System.getProperty("org.xml.sax.driver") == null) {
	    	// If no SAX driver is configured, this sets the JVM-wide property to the Xerces
	    	// parser, which affects every later SAX reader in the process.
	    	String parser = "org.apache.xerces.parsers.SAXParser";
	    	System.out.println("Default XML parser not set, use : " + parser);
	    	System.setProperty("org.xml.sax.driver", parser);
    	}
    	this.m_basePath = basePath; 
	}
	
	/* (non-Javadoc)
	 * @see ch.dunes.util.xml.BasicXmlReader#processStartElement(java.lang.String, org.xml.sax.Attributes)
	 */
	protected void processStartElement(String tag, Attributes attributes)
		throws SAXException {
			// Every exception in this method, including the SAXExceptions thrown below for an
			// unsupported attribute type or a missing item tag, is caught at the end and only
			// logged. Parsing then goes on with the state as it stood.
			try {							
					if (tag.equals("dunes-policy")) {								
						m_policyName = attributes.getValue("name");
						String type = attributes.getValue("type");						
						if (type == null) {
							m_policyType = 0;
						}
						else {
							// A non-numeric type makes parseInt throw here. m_policyType then
							// keeps its previous value (0 on a new reader), and the id, version
							// and allowed operations are not read.
							m_policyType = Integer.parseInt(type);
						}
						m_policyId = attributes.getValue("id");
						m_policyVersion = attributes.getValue("version");
						m_allowedOperations = attributes.getValue("allowed-operations");
					}					
					else if (tag.equals("attribute")) {
						try {
							m_currentAttribute = Attribute.newFromXmlAttributes(attributes);
						} catch (UnsupportedTypeException e) {
							throw new SAXException("Attribute type not supported : " + attributes.getValue("type"));
						}
					}
					else if(tag.equals("uri")){
						m_readingBuffer = new StringBuffer();
					}
					else if (tag.equals("item")) {
						String tag_id = attributes.getValue("tag");												
						String periode = attributes.getValue("periode");
						String when = attributes.getValue("when");	
						String zone = attributes.getValue("time-zone");	
						String type = attributes.getValue("type");
						String T = attributes.getValue("sdkType");
						// sdkType defaults to "any" when the attribute is absent.
						if(T == null){
							T = "any";
						}
						currentUri = null;
						m_currentTag = tag_id;
						if (m_currentTag == null) {
							throw new SAXException("Missing 'tag' for item !!");
						}
						// A periode attribute makes a schedule item. Otherwise an object item is
						// made with type 0 when absent, and its uri comes later from a nested uri
						// element.
						if (periode != null) {
							m_currentItem = new PolicyItemSchedule(m_currentTag, periode, when, zone);
						}
						else {
							int tp = 0;
							if(type != null)
								tp = Integer.parseInt(type);
							m_currentItem = new PolicyItemObject(m_currentTag, null);
							((PolicyItemObject)m_currentItem).setType(tp);
							((PolicyItemObject)m_currentItem).setSdkType(T);
						}
					}
					else if (tag.equals("event")) {
						String type = attributes.getValue("type");
						String path = attributes.getValue("path");
						String script = attributes.getValue("script");						
						String active = attributes.getValue("active");	
						String kind = attributes.getValue("kind");
						String minValue = attributes.getValue("min-value");
						String maxValue = attributes.getValue("max-value");
						String thKey = attributes.getValue("threshold-key");
						boolean bActive = true;
						// Boolean.valueOf gives true only for "true" in any case, so any other
						// text disables the event. A missing attribute keeps the event active.
						if (active != null) {
							bActive = Boolean.valueOf(active).booleanValue();
						}					
						// A missing kind or "trigger" yields a trigger event. Any other kind
						// yields a gauge event named after its type, with optional min and max
						// values parsed as doubles.
						if ((kind != null) && !kind.equals("trigger")) {
							m_currentEvent = new PolicyGaugeEventDescriptor(type);
							m_currentEvent.setName(type);
							if (minValue != null) {
								Double d = new Double(minValue);
								((PolicyGaugeEventDescriptor)m_currentEvent).setMinValue(d);
							}
							if (maxValue != null) {
								Double d = new Double(maxValue);
								((PolicyGaugeEventDescriptor)m_currentEvent).setMaxValue(d);
							}
						}
						else { // trigger
							m_currentEvent = new PolicyTriggerEventDescriptor(type);
						}
						m_currentEvent.setActive(bActive);
					}
					else if (tag.equals("script")) {
						String encoded = attributes.getValue("encoded");
						if (encoded != null && encoded.equalsIgnoreCase("true")) {
							m_bufferEncoded = true;
						} else {
							m_bufferEncoded = false;
						}
						m_readingBuffer = new StringBuffer();
					}
					else if (tag.equals("description")) { 
						m_readingBuffer = new StringBuffer("");											
					}
					else if (tag.equals("value")) {
						String encoded = attributes.getValue("encoded");
						if (encoded != null && encoded.equalsIgnoreCase("true")) {
							m_bufferEncoded = true;
						} else {
							m_bufferEncoded = false;
						}
						m_readingBuffer = new StringBuffer();						
					}
					else if (tag.equals("workflow")) {						
						m_workflowId = attributes.getValue("id");			
					}
					else if (tag.equals("in-bindings")) {	
						// A fresh binding list starts with each in-bindings element. Bind elements
						// add to it, and the end tag hands it to the current event.
						m_inBindings = new Vector();		
					}
					else if (tag.equals("bind")) {
						String bindingType = attributes.getValue("type");	
						String name = attributes.getValue("name");
						String export = attributes.getValue("export-name");
						String notBound = attributes.getValue("explicitly-not-bound");
						// ignore value and status
						m_currentBindingElement = new BindingElement(name, export, bindingType);
						if (notBound != null) {
							// new Boolean(String) is true only for "true" in any case, so other
							// text sets the element as not explicitly unbound.
							m_currentBindingElement.setExplicitlyNotBound(new Boolean(notBound));	
						}												
					}
			} catch (Exception e) {
				log.error("Error while parsing",e);
			}
	}
		
	/* (non-Javadoc)
	 * @see ch.dunes.util.xml.BasicXmlReader#processEndElement(java.lang.String)
	 */
	protected void processEndElement(String tag)
		throws SAXException {
		if (tag.equals("event")) {
				
			// An event closed inside an item is added to that item and linked back to it. Outside
			// any item it becomes a policy-level event. The current event is cleared either way.
			if (m_currentItem != null) { // policy item event				
				m_currentItem.addEvent(m_currentEvent);
				m_currentEvent.setItemHolder(m_currentItem);
			}
			else { // policy event
				m_policyEvents.add(m_currentEvent);
			}
			m_currentEvent = null;
		}		
		else if (tag.equals("script")) {
			// Empty scripts are skipped. Encoded text is decoded with UnicodeHelper, and a decode
			// failure, unlike the start-tag errors, ends the parse with a SAXException. A script
			// with no open event is dropped.
			if (m_readingBuffer != null && m_readingBuffer.length() > 0) {
				String script = m_readingBuffer.toString();
				if (m_bufferEncoded) {
					try {
						script = UnicodeHelper.decodeString(script);
					} catch (IOException e) {
						throw new SAXException("Unable to decode script , reason : " + e.getMessage());
					}
				}
				if (m_currentEvent != null) {
					m_currentEvent.setScript(script);
				}
			}
		}
		else if(tag.equals("item")){
			// The uri read inside the item is applied here only when one was given. Both current
			// fields are then cleared so that later events and descriptions do not attach to this
			// item.
			m_policyItems.add(m_currentItem);
			if(currentUri != null)
				((PolicyItemObject)m_currentItem).setUri(currentUri);
			currentUri = null;
			m_currentItem = null;
		}
		else if (tag.equals("attribute")) {
			// Clearing the attribute sends any later description to the item or the policy.
			m_policyAttributes.add(m_currentAttribute);
			m_currentAttribute = null;
		}
		else if (tag.equals("description")) {
			if (m_readingBuffer != null && m_readingBuffer.length() > 0) {
				setCurrentElementDescription(m_readingBuffer.toString());					
			}					
		}
		else if (tag.equals("value")) {
			// Value text is applied only inside an attribute, and decoding follows the same rule
			// as for scripts.
			if (m_readingBuffer != null && m_readingBuffer.length() > 0 
					&& m_currentAttribute != null) {		
				String value = m_readingBuffer.toString();
				if (m_bufferEncoded) {
					try {
					value = UnicodeHelper.decodeString(value);
					} catch (IOException e) {
						throw new SAXException("Unable to decode script , reason : " + e.getMessage());
					}
				}
				m_currentAttribute.setValueAsString(value);
			}
		}
		else if(tag.equals("uri")){
			if(m_readingBuffer != null && m_readingBuffer.length() > 0){
    			try{
    				// An unparseable uri throws a SAXException from the end handler, which is not
    				// caught here, so the parse stops.
    				currentUri = new URI(m_readingBuffer.toString());
    			}catch (Exception e) {
    				currentUri = null;
					throw new SAXException("Bad uri in policy content !");
    			}
			}
		}
		else if (tag.equals("workflow")) {
			// m_workflowId is never cleared, so it keeps the last id seen.
			if (m_currentEvent != null && m_workflowId != null) {
				m_currentEvent.setWorkflowId(m_workflowId);
			}			
		}
		
		else if (tag.equals("in-bindings")) {
			// The collected bindings are set on the open event. The list is then dropped, so bind
			// tags outside in-bindings are ignored.
			if (m_currentEvent != null && m_inBindings != null) {
				m_currentEvent.setBindings(m_inBindings);			
			}
			m_inBindings = null;
		}
		else if (tag.equals("bind")) {
			if (m_inBindings != null) {
				m_inBindings.add(m_currentBindingElement);
			}
			m_currentBindingElement = null;
		}		
	}	
	
	/**
	 * For example, a description inside an attribute of an item sets the attribute's description.
	 * After the attribute closes, but still inside the item, it sets the item's description.
	 * Outside both, it becomes the policy description.
	 */
	private void setCurrentElementDescription(String descr) {
		if (m_currentAttribute != null) {
			m_currentAttribute.setDescription(descr);
		}
		else if (m_currentItem != null) {
			m_currentItem.setDescription(descr);
		}
		else {
			m_policyDescription = descr;
		}		
	}
		
	/* (non-Javadoc)
	 * @see ch.dunes.util.xml.BasicXmlReader#postProcessDocument()
	 */
	@Override
	protected void postProcessDocument() throws SAXException {
	}

	/* (non-Javadoc)
	 * @see ch.dunes.util.xml.BasicXmlReader#preProcessDocument()
	 */
	@Override
	protected void preProcessDocument() throws SAXException {
	}
	
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		// Text that arrives while the buffer is null is discarded.
		if (m_readingBuffer != null) {
			m_readingBuffer.append(ch, start, length);
		}
	}	
	
    /**
     * For TEST purpose
     */
	
    public static void main(String[] args) {

    	// Create parser (parser name obtain from JVM properties : org.xml.sax.driver)
    	// Set it to xerces if not present
    	if (System.getProperty("org.xml.sax.driver") == null) {
	    	// This test entry applies the same driver default as the constructor, parses a fixed
	    	// local file and prints the reader.
	    	String parser = "org.apache.xerces.parsers.SAXParser";
	    	System.out.println("Default XML parser not set, use : " + parser);
	    	System.setProperty("org.xml.sax.driver", parser);
    	}
    	XmlPolicyContentReader reader = new XmlPolicyContentReader();


		try {
			reader.parseWithPath("C:/temp/TEST_POL_01.policy");
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		System.out.println("FINISH : " + reader);
    }


	public Vector getPolicyAttributes() {
		return m_policyAttributes;
	}

	public Vector getPolicyItems() {
		return m_policyItems;
	}

	public Vector getPolicyEvents() {
		return m_policyEvents;
	}

	public String getPolicyName() {
		return m_policyName;
	}


	public int getPolicyType() {
		return m_policyType;
	}


	public String getPolicyDescription() {
		return m_policyDescription;
	}

	public void loadAndFillPolicyGeneric(PolicyGeneric policy, boolean onlyContent){		
		// A policy without content is logged and given fresh content. Null or empty XML is not
		// parsed, but fillPolicy still runs with whatever the reader holds, so a new reader leaves
		// the policy with empty items, events and attributes.
		if (policy.getPolicyContent() == null) {
			log.error("Policy found without any content ! Check DB consistency !");
			policy.initPolicyContent();
		}			
		String content = policy.getPolicyContent().getXmlContent();							
		if (content != null && content.length() > 0) {
			parseWithContent(content);						
		}			
		fillPolicy(policy, onlyContent);		
	}

	public void loadPolicyFromFile(PolicyGeneric policy, String path) {
		parseWithPath(path);
		fillPolicy(policy, false);		
	}
	
	public void loadPolicyFromContent(PolicyGeneric policy, String content) {
		parseWithContent(content);
		fillPolicy(policy, false);		
	}

	private void fillPolicy(PolicyGeneric policy, boolean onlyContent){
		// When onlyContent is true, the policy keeps its name, description and type, and only its
		// items, events, attributes and allowed operations are replaced.
		if(!onlyContent){
			policy.setName(getPolicyName());
			policy.setDescription(getPolicyDescription());
			policy.setType(getPolicyType());
		}
		// Items and events are reset to new vectors and re-added one by one through addPolicyItem
		// and addEvent. The attributes Vector is handed over as the same object the reader holds.
		policy.setPolicyItems(new Vector<PolicyItem>());		
		Vector items = getPolicyItems();
		Iterator iter = items.iterator();
		while (iter.hasNext()) {		
			PolicyItem element = (PolicyItem) iter.next();			
			policy.addPolicyItem(element);
		}		
		
		policy.setEvents(new Vector<PolicyEventDescriptor>());
		Vector events = getPolicyEvents();
		iter = events.iterator();
		while (iter.hasNext()) {
			PolicyEventDescriptor elem = (PolicyEventDescriptor) iter.next();			
			policy.addEvent(elem);
		}
		
		policy.setAttributes(getPolicyAttributes());	
		// Allowed operations apply only to templates and come from the root's allowed-operations
		// attribute, which may be null.
		if(policy instanceof PolicyTemplate)
			((PolicyTemplate)policy).setAllowedOperations(m_allowedOperations);
	}


	/**
	 * @return the m_policyId
	 */
	public String getExportedId() {
		// This is null until a dunes-policy root carrying an id attribute has been parsed.
		return m_policyId;
	}


	/**
	 * @return the m_policyVersion
	 */
	public String getExportedVersion() {
		return m_policyVersion;
	}


	/* (non-Javadoc)
	 * @see ch.dunes.model.XmlModelReader#readFromXml(java.lang.String)
	 */
	public Object readFromXml(String xml) {
		// The template is created with null arguments, and its content is set to the raw XML
		// before parsing so that it keeps the source text.
		PolicyTemplate pol = new PolicyTemplate(null, null);
		pol.initPolicyContent();
		pol.getPolicyContent().setXmlContent(xml);
		loadPolicyFromContent(pol, xml);
		
		//In case of version in xml 
		if(m_policyVersion != null){
			// Without a version attribute the template gets "0.0.0", the value
			// VersionableHelper.isLocallyModified treats as no version yet.
			pol.setVersion(m_policyVersion);
		}
		else{
			//Default one !!!
			pol.setVersion("0.0.0");
		}
		// The id and allowed operations come straight from the root attributes and are null when
		// absent.
		pol.setId(m_policyId);
		pol.setAllowedOperations(m_allowedOperations);
		return pol;
	}
}
