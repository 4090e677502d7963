/*
 * Reads script module parameters with SAX, from a parameters element holding param children that
 * carry n (name) and t (type) attributes and an optional description. BasicXmlReader calls
 * preProcessDocument first, which clears all state, then the start, characters and end callbacks
 * in document order. A parameter is added to the list and given its position only when its param
 * element closes inside a parameters element. getParameters exposes the finished list.
 */
package ch.dunes.model.dunes.xml;

import ch.dunes.model.dunes.ScriptModuleParameter;
import ch.dunes.util.xml.BasicXmlReader;

import java.util.Vector;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class XmlScriptModuleParameterReader extends BasicXmlReader {

	private ScriptModuleParameter m_currentParameter;
	private StringBuffer m_readingBuffer;
	private Vector m_parameters;
	/**
	 * Holds the position for the next parameter added; it starts at 0 on each parse.
	 */
	private int m_position;
	private ScriptModuleParameter m_lastParameter;
	
	@Override
	protected void processStartElement(String elementUri, Attributes attributes) throws SAXException {

		// The list is created only by a parameters element, so param elements outside one are
		// built but never collected.
		if (elementUri.equals("parameters")) {
			m_parameters = new Vector();
		} else if (elementUri.equals("param")) {
			String name = attributes.getValue("n");
			String type = attributes.getValue("t");
			m_currentParameter = new ScriptModuleParameter(name, type);
		} else if (elementUri.equals("description")) {
			// Characters are captured only while this buffer is non-null, that is, between the
			// start and end of a description.
			m_readingBuffer = new StringBuffer();
		}

	}

	@Override
	protected void processEndElement(String elementUri) throws SAXException {

		if (elementUri.equals("description")) {
			// An empty description leaves the parameter's description unset.
			if (m_readingBuffer != null
					&& m_readingBuffer.length() > 0
					&& m_currentParameter  != null) {
				String content = m_readingBuffer.toString();
				m_currentParameter.setDescription(content);
			}
			m_readingBuffer = null;
		} else if (elementUri.equals("param")) {
			if (m_parameters  != null) {
				// Positions follow the order in which param elements close, so the first param
				// gets 0 and the second gets 1.
				m_currentParameter.setPosition(m_position);
				m_parameters.add(m_currentParameter);
				m_position++;
			}
			m_lastParameter = m_currentParameter;
			m_currentParameter = null;
		}
	}

	@Override
	protected void postProcessDocument() throws SAXException {

	}

	@Override
	protected void preProcessDocument() throws SAXException {
	        m_parameters = null;
                m_currentParameter = null;
                m_readingBuffer = null;
                m_position = 0;
                m_lastParameter = null;

	}

	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {

		if (m_readingBuffer != null) {
			m_readingBuffer.append(ch, start, length);
		}

	}

	public ScriptModuleParameter readFromXml_2(String content) {
	    parseWithContent(content);
	    return m_lastParameter;
	}

	
        public ScriptModuleParameter getScriptModuleParameter(){
	    return m_currentParameter;
	}

        public Vector getParameters(){
	    return m_parameters;
	}

}
