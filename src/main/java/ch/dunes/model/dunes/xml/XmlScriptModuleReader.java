/*
 * Rebuilds a ScriptModule from a dunes-script-module document using SAX callbacks. Root attributes
 * supply the name, result type, id, version and allowed operations, and each param element becomes
 * a parameter numbered in document order. Description text goes to the open parameter, or to the
 * module when no parameter is open. Script text is decoded when its encoded attribute is "true",
 * matching what XmlScriptModuleWriter emits. readFromXml creates the module, parses the content,
 * then copies the script, version and id onto the result.
 */
package ch.dunes.model.dunes.xml;

import ch.dunes.io.UnicodeHelper;
import ch.dunes.model.XmlModelReader;
import ch.dunes.model.dunes.ScriptModule;
import ch.dunes.model.dunes.ScriptModuleParameter;
import ch.dunes.util.URI;
import ch.dunes.util.xml.BasicXmlReader;

import java.io.IOException;
import java.util.Vector;

import org.jboss.logging.Logger;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class XmlScriptModuleReader extends BasicXmlReader implements
		XmlModelReader {

	private StringBuffer m_readingBuffer = null;
        /**
         * This flag is set when a script element starts and read when that element ends.
         */
        private boolean m_bufferEncoded;
	private ScriptModuleParameter m_currentParameter = null;
	private Vector m_parameters = new Vector();
	private String m_scriptModuleDescription = null;
	private String m_scriptModuleName = null;
	private String m_scriptModuleResultType = null;
	private String m_script = null;
	/**
	 * Holds the position for the next parameter; preProcessDocument resets it to 0.
	 */
	private int m_pos = 0;
	private String m_basePath = null;

	private URI currentUri;
	private String m_moduleId;
	private String m_moduleVersion;
	private String m_allowedOperations;
        protected Logger log = Logger.getLogger(getClass());


	public XmlScriptModuleReader(String basePath) {

		// Sets the JVM-wide org.xml.sax.driver property only when it is unset, so the choice also
		// affects other SAX reader lookups in the process.
		if (System.getProperty("org.xml.sax.driver") == null) {
			// Fall back to Xerces when no SAX driver is configured
			String parserClassName = "org.apache.xerces.parsers.SAXParser";
			System.out
					.println("Default XML parser not set, use : "
							+ parserClassName);
			System.setProperty("org.xml.sax.driver", parserClassName);
		}

		m_basePath = basePath;
	}

	public XmlScriptModuleReader() {
		this("");
	}

	@Override
	protected void processStartElement(String elementUri,
			Attributes attributes) throws SAXException {

		try {

			if (elementUri.equals("dunes-script-module")) {
				m_scriptModuleName = attributes.getValue("name");
				m_scriptModuleResultType = attributes.getValue("result-type");
				m_moduleId = attributes.getValue("id");
				m_moduleVersion = attributes.getValue("version");
				m_allowedOperations = attributes.getValue("allowed-operations");

			} else if (elementUri.equals("param")) {
				String name = attributes.getValue("n");
				String type = attributes.getValue("t");
				// The position is assigned when the param element opens, so params are numbered 0,
				// 1, 2 in document order. A buffer is opened so that text placed directly in param
				// is captured as well.
				m_currentParameter = new ScriptModuleParameter(m_pos,name,type);
				m_readingBuffer = new StringBuffer();
				m_pos++;
			} else if (elementUri.equals("description")) {
				m_readingBuffer = new StringBuffer();
			} else if (elementUri.equals("script")) {
			        String encoded = attributes.getValue("encoded");
			        // Only a case-insensitive "true" enables decoding; a missing encoded attribute
			        // means plain text.
			        if(encoded!=null && encoded.equalsIgnoreCase("true")){
				  m_bufferEncoded = true;
				}
				else{
				  m_bufferEncoded = false;
				}

				m_readingBuffer = new StringBuffer();
			}

		} catch (Exception e) {
		    // Failures while handling a start tag are logged and parsing carries on.
		    log.error("Error while parsing", e);
		
		}

	}

	@Override
	protected void processEndElement(String elementUri) throws SAXException {

		if (elementUri.equals("dunes-script-module")) {
		} else if (elementUri.equals("script")) {
			// An empty script element leaves m_script at the null that preProcessDocument set.
			if (m_readingBuffer != null && m_readingBuffer.length() > 0) {
			        String content = m_readingBuffer.toString();
				if(m_bufferEncoded){
				   try{
				     content = UnicodeHelper.decodeString(content);
				   }
				   catch(IOException e){
				      // A decoding failure becomes a SAXException, which aborts the parse.
				      throw new SAXException("Unable to decode script , reason : "+e.getMessage());
				   }
				}
				m_script = content;
			}
			m_readingBuffer = null;
		} else if (elementUri.equals("description")) {
			if (m_readingBuffer != null && m_readingBuffer.length() > 0) {
				String content = m_readingBuffer.toString();
				
				// A description inside an open param belongs to that parameter; otherwise it is
				// the module's description.
				if(m_currentParameter!=null){
				  m_currentParameter.setDescription(content);
				}
				else{
				  m_scriptModuleDescription = content;
				}
			}
			m_readingBuffer = null;
		} else if (elementUri.equals("param")) {

			// Text remains in the buffer here only when no description child replaced it, and that
			// text then becomes the parameter's description.
			if (m_readingBuffer != null && m_readingBuffer.length() > 0) {
				String content = m_readingBuffer.toString();
				m_currentParameter.setDescription(content);
			}
			m_parameters.add(m_currentParameter);
			m_currentParameter = null;
			m_readingBuffer = null;
		}
	}

	@Override
	protected void postProcessDocument() throws SAXException {

	}

	@Override
	protected void preProcessDocument() throws SAXException {
		// Only the parameters, position, script and module description are reset. Name, result
		// type, id, version and allowed operations are overwritten whenever a root element is
		// read.
		m_parameters = new Vector();
		m_pos = 0;

		m_script = null;
		m_scriptModuleDescription = null;
	}

	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {

		if (m_readingBuffer != null) {
			m_readingBuffer.append(ch, start, length);
		}

	}

	public Vector getScriptModuleParameters() {
		return m_parameters;
	}

	public String getScriptModuleName() {
		return m_scriptModuleName;
	}

	public String getScriptModuleDescription() {
		return m_scriptModuleDescription;
	}

	public String getScriptModuleResultType() {
		return m_scriptModuleResultType;
	}

	public String getScriptModuleScript() {
		return m_script;
	}

	public void readScriptModuleFromFile(ScriptModule scriptModule,
			String fileName) {

		parseWithPath(fileName);

		fillScriptModule(scriptModule, false);
	}

	public void readScriptModuleFromFileContent(ScriptModule scriptModule,
			String xmlContent) {

		parseWithContent(xmlContent);

		fillScriptModule(scriptModule, false);
	}

	private void fillScriptModule(ScriptModule scriptModule,
			boolean onlyContentInfo) {


	        // Both callers pass false, so name, description and result type are always copied.
	        if (!onlyContentInfo) {
			scriptModule.setName(getScriptModuleName());
			scriptModule.setDescription(getScriptModuleDescription());
			
			scriptModule.setResultType(getScriptModuleResultType());
		}
		scriptModule.setParameters(getScriptModuleParameters());
		scriptModule.setAllowedOperations(m_allowedOperations);
	}

	public String getExportedId() {
		return this.m_moduleId;
	}

	public String getExportedVersion() {
		return this.m_moduleVersion;
	}

	public Object readFromXml(String xmlContent) {

	        
		ScriptModule sm = new ScriptModule(null,null);
		// The module's content is initialised before parsing so that the parsed script can be
		// stored on it afterwards.
		sm.initScriptModuleContent();
		readScriptModuleFromFileContent(sm, xmlContent);
		sm.getScriptModuleContent().setScript(getScriptModuleScript());
		if(m_moduleVersion != null) {
		    sm.setVersion(m_moduleVersion);
		} else {
		    // A module whose root has no version attribute is given version "0.0.0".
		    sm.setVersion("0.0.0");
		}
		sm.setAllowedOperations(m_allowedOperations);
		sm.setId(m_moduleId);
		return sm;
	}

}
