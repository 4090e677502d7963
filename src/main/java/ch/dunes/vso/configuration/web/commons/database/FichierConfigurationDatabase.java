package ch.dunes.vso.configuration.web.commons.database;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Loads a DOM document and searches it for the informations needed in
 * the files
 * 
 */
public class FichierConfigurationDatabase {
    private static Logger log = Logger.getLogger(FichierConfigurationDatabase.class);

    /**
     * Value of the field found by the last lookup, null if it found none
     */
    public String attribute;

    public String s;

    /**
     * Text node of the field found by the last lookup, null if it found none
     */
    public Node _noeud;

    public Element attr;

    public String stringResult;

    /**
     * Loads the file file using DOM and DocumentBuilder
     * 
     * @param file Path to the file
     * @see javax.xml.parsers.DocumentBuilderFactory
     * @return Document doc representing the XML, or null on failure
     */
    public Document chargementXML(String file) {
        // Every failure inside is logged at debug level only; callers see nothing but a null
        // document.
        try {
            // Creates a document builder able to build a document tree from
            // an URL, a file or a InputStream
            DocumentBuilderFactory factory =
                DocumentBuilderFactory.newInstance();
            // Do not resolve external entities or load external DTDs
            try {
                // Turns off external entities and external DTD loading before the builder is
                // created. If a parser rejects a feature, this is only logged and parsing goes on
                // without it.
                factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            } catch (ParserConfigurationException e) {
                log.debug("Error while configuring the parser", e);
            }
            factory.setExpandEntityReferences(false);
            DocumentBuilder builder = null;
            try {
                // If this fails, builder stays null and the parse below throws, which the outer
                // catch turns into a null result.
                builder = factory.newDocumentBuilder();
            } catch (ParserConfigurationException e) {
                log.debug("Error while parsing", e);
            }

            // Lets load our file
            FileInputStream fis = null;
            try {
                // A missing file leaves fis null; parse then throws, and the outer catch returns
                // null.
                fis = new FileInputStream(new File(file));
            } catch (FileNotFoundException e) {
                log.debug("Error while loading the file :" + file, e);
            }

            // Generation of a document by parsing the file
            Document doc = null;
            try {
                doc = builder.parse(fis);
            } catch (SAXException e) {
                log.debug("Error while parsing " + file +
                    " in DOM Document", e);
            } catch (IOException e) {
                log.debug("Error with the file : " + file, e);
            } finally {
                if (fis != null) {
                    try {
                        fis.close();
                    } catch (IOException e) {
                        log.debug("Error while closing the file : " + file, e);
                    }
                }
            }
            // Its done, lets return it
            return doc;
        } catch (Exception e) {
            log.debug("Error with the loading the file : " + file,
                e);
            return null;
        }
    }

    /**
     * Browses the DOM document
     * 
     * @param doc document that needs to be browsed
     * @param champ we are looking for
     * @return The string corresponding to the node if found
     */
    public String lectureXML(Document doc, String champ) {
        // Searches only the direct children of the first "local-tx-datasource" element. If several
        // children match, the last one wins. If none match, null is returned.
        this.attribute = null;
        setNoeud(null);
        if (doc != null) {
            // Retrieve the main node of the document
            Element racine = doc.getDocumentElement();

            // Get the root markup
            NodeList nl = racine.getElementsByTagName("local-tx-datasource");
            Node noeudLocal = nl.item(0);
            if (noeudLocal == null) {
                return null;
            }

            // Build a list of children of the node
            NodeList liste = noeudLocal.getChildNodes();

            Node n = null;
            String name = null;

            // Loop through all elements
            for (int i = 0; i < liste.getLength(); i++) {
                // Will allow us to look at all the children
                n = liste.item(i);
                // Looks at the Children names
                name = n.getNodeName();

                // Looks at the Children names
                if (name.compareTo(champ) == 0) {
                    // Now we have our node
                    try {
                        // .getFirstChild().getNodeValue(); gets the TEXT
                        // inside the children
                        this.attribute = n.getFirstChild().getNodeValue();
                        // Kept so modificationXML can change this text later. A matching element
                        // with no text child throws here and leaves attribute null.
                        setNoeud(n.getFirstChild());
                    } catch (Exception e) {
                        this.attribute = null;
                        setNoeud(null);
                        log.debug("Error while searching a node", e);
                    }
                }
            }
            // Lets return our node value
            return this.attribute;
        }
        return null;
    }

    /**
     * get the node
     * 
     * @return node
     */
    public Node getNoeud() {
        return this._noeud;
    }

    /**
     * set the node
     * 
     * @param noeud node
     */
    public void setNoeud(Node noeud) {
        this._noeud = noeud;
    }

    /**
     * Modifies the node in question
     * 
     * @param valeur String of the properties
     */
    public void modificationXML(String valeur) {
        // Requires an earlier lectureXML that found the field. This changes only the in-memory
        // document; nothing is written to the file here.
        this._noeud.setNodeValue(valeur);
    }
}
