/*
 * Reads an XML file into a namespace-aware DOM Document and writes a Document back to a file
 * through an identity Transformer. Setup failures of the parser or transformer, and any failure
 * during the transform, are rethrown as Rhino EvaluatorException. A file-open error surfaces as
 * IOException and a parse error as SAXException. The two static methods share no state, and the
 * myField property is separate instance data.
 */
package ch.dunes.vso.sdk.test;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.mozilla.javascript.EvaluatorException;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class XMLManager {

	private String myField ;

	/**
	 * 
	 * @param filePath the file 
	 * @return the parsed document
	 * @throws IOException
	 * @throws SAXException
	 */
	public static Document loadDocument(String filePath)
	throws IOException, SAXException {
		if (filePath == null) throw new NullPointerException(filePath);
		
		ClassLoader classLoader = XMLManager.class.getClassLoader();
		Object threadLoader = null ;

		DocumentBuilder db;
		try {
			DocumentBuilderFactory factory =
			 DocumentBuilderFactory.newInstance(); 
			// Namespace awareness keeps prefixes and namespace URIs on the parsed nodes instead of
			// treating qualified names as plain strings.
			factory.setNamespaceAware(true);
			// do not resolve external entities or DTDs
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			// A parser that does not recognise one of these feature names throws from setFeature,
			// and the catch below turns that into EvaluatorException, so loading fails outright
			// instead of parsing with entities enabled.
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			db = factory.newDocumentBuilder();
		} catch (Exception ex) {
			throw new EvaluatorException("Unable to instantiate DOM parser, exception - " + ex);
		}
		// Try to get the document
		FileInputStream inputStream = new FileInputStream(filePath) ;
		org.w3c.dom.Document xmlDoc;
		try {
			xmlDoc = db.parse(new InputSource(inputStream));
		} finally {
			inputStream.close();
		}
		return xmlDoc;
	}
	
	
	/**
	 * 
	 * @param document the document to save
	 * @param filePath the path to the target file
	 * @throws IOException
	 * @throws SAXException
	 * @throws EvaluatorException
	 */
	public static void saveDocument(Document document,String filePath) throws IOException, SAXException,EvaluatorException {
		
		if (document == null) throw new NullPointerException("document");
		
		ClassLoader classLoader = XMLManager.class.getClassLoader();
		Object threadLoader = null ;

		Transformer transformer;
		try {
			TransformerFactory tf = TransformerFactory.newInstance();
			transformer = tf.newTransformer();
		} catch (Exception ex) {
			throw new EvaluatorException("Unable to instantiate DOM parser, exception - " + ex);
		}
		DOMSource source = new DOMSource(document) ;
		// Opening the stream creates or truncates the target file before the transform runs, so a
		// failed transform leaves it empty or partly written.
		FileOutputStream outputStream = new FileOutputStream(filePath) ;
		StreamResult result = new StreamResult(outputStream);
		try {
		transformer.transform(source, result);
		outputStream.flush();
		outputStream.close();
		} catch (Exception ex) {
			throw new EvaluatorException("Unable to save XML document, exception - " + ex);
		} finally {
			outputStream.close();
		}
	}


	public String getMyField() {
		return myField;
	}

	public void setMyField(String myField) {
		this.myField = myField;
	}
	
}
