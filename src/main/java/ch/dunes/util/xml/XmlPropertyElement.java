/*
 * Holds the attributes of an XML tag as a String-to-String Hashtable plus the tag name, and
 * converts between that map and a one-element self-closing XML string. Instances are built either
 * by SAX-parsing a string or stream with this object as content handler, or from a name and a
 * Dictionary. The XML text is cached in xmlString; setValue clears the cache and getXmlString
 * regenerates it from the current keys on demand.
 */
package ch.dunes.util.xml;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

/**
 * <p>This class represents a xml element where the entries, represented as a Map, are key-value pairs 
 *    of an XML tag attribute; the xml tag name is represented by the xmlName.</p>
 *    
 * <p>For example, consider an xml file in the form
 * 
 * <pre>
 * &lt;MYTAG attr1="val1" attr2="val2"/&gt;
 * </pre>
 * 
 * <p>Inside this class, this will be represented as<br> 
 *      xmlName = MYTAG<br>
 *      entries = {(attr1, val1), (attr2, val2)} 
 * 
 */
public class XmlPropertyElement extends Hashtable<String, String> implements ContentHandler
{
    /** For serializable */
    private static final long serialVersionUID = 1L;
    /** Cache of XML string */
    private String xmlString = null;
    /** The XML tag */
    private String xmlName = null;
 
    
    /**
     * Create a PropertyElement from the given xml string. 
     * @param xmlString
     */
    public XmlPropertyElement(String xmlString)
    {
        // The parse below calls setValue for each attribute, which clears this cache again, so for
        // a tag with attributes getXmlString later rebuilds the text instead of returning the
        // input.
        this.xmlString = xmlString;
        this.parseXmlString(xmlString);
    }
    
    /**
     * Create a PropertyElement with the given xml name and entries.
     *  
     * @param xmlName 
     * @param entries Key-value pairs
     */
    public XmlPropertyElement(String xmlName, Dictionary<String, Object> entries)
    {
        // The name check comes first, so a null name fails before any entries are copied.
        if (xmlName == null) throw new IllegalArgumentException("XML Name cannot be null !");
        if (entries != null)
        {
            Enumeration enumeration = entries.keys();
            while(enumeration.hasMoreElements())
            {
                String key = (String)enumeration.nextElement();
                // Hashtable rejects null values, so null entries are skipped; other values become
                // text through String.valueOf, so Integer 5 is stored as 5.
                if (entries.get(key) != null)
                {
                    this.setValue(key, String.valueOf(entries.get(key)));
                }
            }
        }
        this.xmlName = xmlName;    
    }
    
    /**
     * Creates an ProperyElement from the given inputStream containing an xml string.
     * @param inputStream
     */
    public XmlPropertyElement(InputStream inputStream)
    {
        this.parseXmlString(inputStream);
        // The cache is filled from the parsed entries, so getXmlString returns regenerated text
        // rather than the stream's original bytes.
        this.generateXmlString();
    }
    
    /**
     * @return The xml string corresponding to this PropertyElement.
     */
    public String getXmlString()
    {
        // Null both before the first generation and after any setValue.
        if (xmlString == null)
        {
            this.generateXmlString();    
        }
        return(xmlString);
    }
    
   /**
    * Generate the XML String using xmlName and entries
    */
   private void generateXmlString()
   {
       StringBuffer strBuf = new StringBuffer("<"+xmlName);
       // Attribute order follows Hashtable enumeration and so can differ from the order in the
       // parsed input.
       Enumeration e = this.keys();
       while(e.hasMoreElements()) 
       {
           String key =  (String)e.nextElement();
           String value =  this.getValue(key);
           // For key name and value hello this appends a space followed by name="hello".
           strBuf.append(" "+key+"=\""+convertXmlString(value).replace("\"", "&#34;").replace("<", "&#60;")+"\"");     
       }
       strBuf.append("/>");
       // The ampersand conversion runs over each attribute value as it is appended.
       xmlString = strBuf.toString(); 
   }

    /**
     * Parse given xml String and stores found properties in HashTable as a key/value
     * @param xmlString
     */
    private void parseXmlString(String xmlString)
    {
        // getBytes encodes as UTF-8 before parsing.
        this.parseXmlString(new ByteArrayInputStream(xmlString.getBytes(Charset.forName("UTF-8"))));
    }
    
    private void parseXmlString(InputStream inputStream)
    {
        try
        {
            InputSource input = null;
            XMLReader parser = XMLReaderFactory.createXMLReader();
            // A new reader per parse means no parser state is shared between instances.
            disableExternalEntities(parser);
            parser.setContentHandler(this);
            input = new InputSource(inputStream);
            parser.parse(input);
        }
        catch (Exception e)
        {
            // On any parse failure all entries gathered so far are removed, leaving an empty map;
            // xmlName keeps whatever was set before the failure.
            this.clear();
        }
    }

    /**
     * Turns off resolution of external entities and DTDs, where the parser supports it.
     */
    private static void disableExternalEntities(XMLReader reader)
    {
        String[] features = {
            "http://xml.org/sax/features/external-general-entities",
            "http://xml.org/sax/features/external-parameter-entities",
            "http://apache.org/xml/features/nonvalidating/load-external-dtd"
        };
        for (String feature : features)
        {
            try
            {
                reader.setFeature(feature, false);
            }
            catch (SAXException e)
            {
                // Feature not supported by this parser
            }
        }
    }
    
    /**
     * Given an attribute key, return its value.
     * @param key
     * @return the value of the given key. If the key is not found in the entries, null is returned.
     */
    public String getValue(String key)
    {
        // Returns null for a missing key; a null key makes Hashtable throw NullPointerException.
        return(this.get(key));
    }
    
    /**
     * Set the key to the given value.
     * @param key
     * @param value
     */
    public void setValue(String key, String value)
    {
        this.put(key, value);
        // Invalidates the cached text so the next getXmlString reflects this change.
        xmlString = null;
    }
    
    /**
     * Converts xml string to a valide XML encoded String by replacing '&' with '&#38;',
     * using a string tokenizer.
     * @param originalString
     * @return Converted String 
     */
    private static String convertXmlString(String originalString)
    {
        // Returns the input unchanged when there is nothing to replace.
        if (originalString.indexOf("&")== -1) return(originalString);
        
        StringBuffer strBuf = new StringBuffer("");
        StringTokenizer strTk = new StringTokenizer(originalString, "&", true);
        while(strTk.hasMoreTokens())
        {
            // Each ampersand token becomes &#38;, so a&b becomes a&#38;b.
            String token = strTk.nextToken();
            strBuf.append(token.equals("&") ? "&#38;" : token);
        }
        
        return(strBuf.toString());
    }


    public void characters(char[] acc, int i, int j) throws SAXException
    {
    }

    public void endDocument() throws SAXException
    {
        this.postProcessDocument();
    }

    public void startDocument() throws SAXException
    {
        // No preprocessing required
    }    
    
    public void endElement(String uri, String localName, String name) throws SAXException
    {
        processEndElement(localName);
    }

    public void startElement(String uri, String localName, String name, Attributes atts) throws SAXException
    {
        processStartElement(localName, atts);
    }
    
    public void endPrefixMapping(String s) throws SAXException
    {
    }
    
    public void ignorableWhitespace(char acc[], int i, int j) throws SAXException
    {
    }

    public void processingInstruction(String s, String s1) throws SAXException
    {
    }

    public void setDocumentLocator(Locator locator)
    {
    }

    public void skippedEntity(String s) throws SAXException
    {        
    }

    public void startPrefixMapping(String s, String s1) throws SAXException
    {        
    }
    
    /** 
    * Called when start element is encountered 
    **/
    private void processStartElement(String localName, Attributes atts) throws SAXException
    {
        // The element name will be the xml tag
        this.xmlName = localName;
        // The entries will be key/value pairs of the attributes
        int length = atts.getLength();
        for (int index = 0; index < length; index++)
        {            
            // Every start tag overwrites xmlName and adds its attributes, so with nested elements
            // the last tag name wins and a repeated key keeps the later value.
            this.setValue(atts.getLocalName(index), atts.getValue(index));
        }
    }
    
    /** 
    * Called when end element is encountered 
    **/
    private void processEndElement(String tagName) throws SAXException
    {
     // NOP
    }
    
    /** 
    * Called at the end of document processing 
    **/
    private void postProcessDocument() throws SAXException
    {
    }
    
    /**
     * Demonstration entry point: parses a TEST tag and prints each attribute as key == value, here
     * name == hello.
     */
    public static void main(String args[])
    {
        XmlPropertyElement pe = new XmlPropertyElement("<TEST name=\"hello\"/>");
        Enumeration e = pe.keys();
        while(e.hasMoreElements())
        {
            Object key = e.nextElement();
            System.out.println("" +key+" == "+pe.get(key));    
        }
    }
}
