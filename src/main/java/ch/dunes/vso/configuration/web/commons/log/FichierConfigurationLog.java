/*
 * Reads, edits and writes back a log4j XML configuration held as a DOM Document. A caller loads
 * the file with chargementXML and passes the Document to lectureXML, which fills consoleLogLevel,
 * dateFormat and chDunesLogLevel. It may then call modificationXML to set a new level in that same
 * Document, and enregistrementXML to write it to disk. modificationXML compares against
 * chDunesLogLevel, so lectureXML should run first on the same instance. getServerBootLog
 * separately returns the whole text of a file, and the load and read helpers log failures and
 * return null.
 */
package ch.dunes.vso.configuration.web.commons.log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class FichierConfigurationLog {	
	private static org.apache.log4j.Logger log = org.apache.log4j.Logger.getLogger(FichierConfigurationLog.class);
	
	/**
	 * Threshold of the CONSOLE appender, as last read by lectureXML or set by modificationXML.
	 */
	public String consoleLogLevel;
	/**
	 * Priority value of the ch.dunes category; modificationXML skips all work when the requested
	 * level already equals it.
	 */
	public String chDunesLogLevel;
	public String s;
	public org.w3c.dom.Node _noeud;
	public org.w3c.dom.Element attr;
	/**
	 * Date pattern taken from between "%d{" and "}" in the CONSOLE appender's ConversionPattern;
	 * stays null when the pattern has no such part.
	 */
	public String dateFormat;
	
	/**
	 * Parses the file into a DOM Document without validation; any failure to open or parse it is
	 * logged at debug level and ends in a null return.
	 */
	public Document chargementXML(String file) {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setValidating(false);
			// Do not resolve external entities from the parsed file
			try {
				factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			} catch (ParserConfigurationException e) {
				// A parser that does not support one of these features only gets a debug log, and
				// parsing goes on with that parser's defaults.
				log.debug("Error while configuring the parser", e);
			}

			DocumentBuilder builder = null;
			try {
				builder = factory.newDocumentBuilder();
			} catch (ParserConfigurationException e) {
				log.debug("Error while parsing", e);
			}

			FileInputStream fis = null;
			try {
				fis = new FileInputStream(new File(file));
			} catch (FileNotFoundException e) {
				log.debug("Error while loading the file :" + file, e);
			}

			Document doc = null;
			try {
				doc = builder.parse(fis);
			} catch (SAXException e) {
				log.debug("Error while parsing " + file + " in DOM Document", e);
			} catch (IOException e) {
				log.debug("Error with the file : " + file, e);
			} finally {
				if (fis != null) {
					try {
						fis.close();
					} catch (IOException e) {
						log.debug("Error while closing file : " + file, e);
					}
				}
			}
			return doc;
		} catch (Exception e) {
			// Anything the inner blocks did not handle is logged here, and the method returns
			// null.
			log.debug("Error with the loading the file : " + file, e);
		}
		return null;
	}
	
	/**
	 * Fills the fields from appender elements named CONSOLE and the category named ch.dunes, and
	 * returns the ch.dunes priority. A null document returns null. Values that are not found keep
	 * whatever the fields held before.
	 */
	public String lectureXML(Document doc) {
		if (doc != null) {
			Element racine = doc.getDocumentElement();
			NodeList nl = racine.getElementsByTagName("appender");
			for (int i = 0; i < nl.getLength(); i++) {
				Element mbean = (Element) nl.item(i);
				String name = mbean.getAttribute("name");
				if (name.compareTo("CONSOLE") == 0) {
					NodeList nl2 = mbean.getElementsByTagName("param");
					for (int j = 0; j < nl2.getLength(); j++) {
						Element attr = (Element) nl2.item(j);
						String nameattr = attr.getAttribute("name");
						if (nameattr.compareTo("Threshold") == 0) {
							consoleLogLevel = attr.getAttribute("value");
						} else if (nameattr.compareTo("ConversionPattern") == 0) {
							String format = attr.getAttribute("value");
							// Example: for "%d{HH:mm:ss} %-5p %m%n", indexStart is 0 and indexEnd
							// is 11, so substring(3, 11) gives "HH:mm:ss". When "%d{" is absent,
							// indexStart is -1 and the guard skips the assignment.
							int indexStart = format.indexOf("%d{");
							int indexEnd = format.indexOf("}", indexStart);
							if (indexStart >= 0 && indexEnd >= 0) {
								dateFormat = format.substring(indexStart + 3, indexEnd);
							}
						}
					}
				}
			}

			NodeList nlcat = racine.getElementsByTagName("category");
			for (int k = 0; k < nlcat.getLength(); k++) {
				Element mbeancat = (Element) nlcat.item(k);
				String namecat = mbeancat.getAttribute("name");
				if (namecat.compareTo("ch.dunes") == 0) {
					NodeList nlcat2 = mbeancat.getElementsByTagName("priority");
					// With several priority children, the last one's value wins.
					for (int l = 0; l < nlcat2.getLength(); l++) {
						Element attrcat = (Element) nlcat2.item(l);
						chDunesLogLevel = attrcat.getAttribute("value");
					}
				}
			}
			return chDunesLogLevel;
		}
		return null;
	}

	/**
	 * Sets valeur as the Threshold of both the CONSOLE and FILE appenders and as the priority of
	 * the ch.dunes category, in the in-memory Document only; nothing reaches disk until
	 * enregistrementXML. valeur must not be null.
	 */
	public void modificationXML(String valeur, Document doc) {
		if (valeur.equals(chDunesLogLevel) == false) {
			Element racine = doc.getDocumentElement();
			NodeList nl = racine.getElementsByTagName("appender");
			for (int i = 0; i < nl.getLength(); i++) {
				Element mbean = (Element) nl.item(i);
				String name = mbean.getAttribute("name");
				if ((name.compareTo("CONSOLE") == 0) || (name.compareTo("FILE") == 0)) {
					boolean found = false;
					NodeList nl2 = mbean.getElementsByTagName("param");
					for (int j = 0; j < nl2.getLength(); j++) {
						Element attr = (Element) nl2.item(j);
						String nameattr = attr.getAttribute("name");
						if (nameattr.compareTo("Threshold") == 0) {
							attr.setAttribute("value", valeur);
							consoleLogLevel = valeur;
							found = true;
						}
					}
					// An appender without a Threshold param gets a new one appended, so both
					// appenders end up filtered at the new level.
					if (!found) {
						Element thElement = doc.createElement("param");
						thElement.setAttribute("name", "Threshold");
						thElement.setAttribute("value", valeur);
						mbean.appendChild(thElement);
					}
				}
			}
			NodeList nlcat = racine.getElementsByTagName("category");
			for (int k = 0; k < nlcat.getLength(); k++) {
				Element mbeancat = (Element) nlcat.item(k);
				String namecat = mbeancat.getAttribute("name");
				if (namecat.compareTo("ch.dunes") == 0) {
					NodeList nlcat2 = mbeancat.getElementsByTagName("priority");
					for (int l = 0; l < nlcat2.getLength(); l++) {
						Element attrcat = (Element) nlcat2.item(l);
						attrcat.setAttribute("value", valeur);
						// chDunesLogLevel changes only if the category actually has a priority
						// element.
						chDunesLogLevel = valeur;
					}
				}
			}
		}

	}
	
	/**
	 * Reads the file one character at a time, using the platform default charset that FileReader
	 * applies. If the file cannot be opened, the outer catch logs it and returns null. A read
	 * error partway through returns the characters read so far.
	 */
	public String getServerBootLog(String file){
		try {			
			File fichier = new File(file);
			FileReader fluxLectureTexte = null;
			try {
				fluxLectureTexte = new FileReader(fichier);
			} catch (FileNotFoundException e) {
				log.debug("Error while loading file : " + file, e );
			}
			StringBuffer contenu  = new StringBuffer();
			try {
				int car;
				while((car = fluxLectureTexte.read()) != -1){
					contenu.append((char)car);
				}
			} catch (IOException e) {
				log.debug("Error while loading file in the StringBuffer", e);
			}		
			try {
				fluxLectureTexte.close();
			} catch (IOException e) {
				log.debug("Error while closing file : " + file, e);
			}
			return contenu.toString();	
		} catch (Exception e){
			log.debug("Error, cannot find the file :" + file, e);
		}
		return null;
		
	}
	
	/**
	 * Serializes the Document to the file, indented and UTF-8 encoded, with a doctype whose system
	 * id is log4j.dtd. It returns false when the transformation fails.
	 */
	public boolean enregistrementXML(String file, Document doc) {
		Source source = new DOMSource(doc);
		Result resultat = new StreamResult(file);
		TransformerFactory fabrique = TransformerFactory.newInstance();
		Transformer trans = null;
		try {
			trans = fabrique.newTransformer();
		} catch (TransformerConfigurationException e) {
			log.debug("Error while transforming the Dom Document", e);
		}
		trans.setOutputProperty(OutputKeys.INDENT, "yes");
		trans.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
		trans.setOutputProperty(OutputKeys.DOCTYPE_SYSTEM, "log4j.dtd");
		try {
			trans.transform(source, resultat);
		} catch (TransformerException e) {
			log.error("Error while transforming the Dom Document in xml file", e);
			return false;
		}
		return true;
	}

	public String getConsoleLogLevel() {
		return consoleLogLevel;
	}
	
	public String getDateFormat() {
	    return dateFormat;
	}
}
