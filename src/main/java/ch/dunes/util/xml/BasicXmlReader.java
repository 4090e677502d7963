/*
 * Base SAX handler that parses XML from a file path, a named override file plus a class resource,
 * an input stream or a string, and forwards start and end element and document events to four
 * abstract hooks that subclasses implement. Each load method builds a fresh XMLReader, switches
 * off external entities and DTD loading where the parser supports it, registers this object as
 * content handler, and stores the parser and InputSource in protected fields. The public parseWith
 * methods wrap the load methods, turn any exception into a -1 return and keep the exception for
 * hasError and getError until the next parse call. Unless disabled in the constructor,
 * construction also sets a default SAX driver system property.
 */
package ch.dunes.util.xml;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

/**
 * DUNES base class for reading XML files content.
 *  
 */
public abstract class BasicXmlReader implements ContentHandler 
{   
    /** XML parser */
    protected XMLReader parser = null;
    /** If not null, contains current parser XML source */
    protected InputSource input = null;
    /** DUNES path name */
    private static final String dunesPathName = ".vmware";
    /** Store last parsing exception */
    private Exception error;
    
    /**
     * Constructor. Set system properties if needed.
     */
    public BasicXmlReader() 
    {
        // The field initializer below runs before this body, so the flag is already true here and
        // the driver property is always checked.
        this.changeSystemProperties();
    }
    
    /**
     * Constructor. Set SAX parser if needed.
     * @param changeSystemProperties If true, set system properties
     */
    public BasicXmlReader(boolean changeSystemProperties) 
    {
        // Assigned before the call so that passing false skips the property change entirely.
        this.changeSystemProperties = changeSystemProperties;  
        this.changeSystemProperties();
    }
    
    /**
     * Set the SAX driver system property, if needed and not already set.
     */
    private void changeSystemProperties()
    {
        // Override System property if they are not set already
        if (changeSystemProperties)
        {
            // Only fills in a missing driver; a value already set on the command line or by
            // earlier code is left alone. The property is JVM-wide, so it affects every later
            // XMLReaderFactory.createXMLReader call in the process.
            if(System.getProperty("org.xml.sax.driver") == null)
            {
                String saxDriver = "org.apache.xerces.parsers.SAXParser";
                System.out.println("Default XML parser not set, use : " +saxDriver);
                System.setProperty( "org.xml.sax.driver", saxDriver);            
            }
        }
    }
    
    /**
     * Declared after the constructors but initialized before their bodies run, following Java
     * instance initialization order.
     */
    private boolean changeSystemProperties = true;
    
    /**
     * Loads XML file denoted by the given path
     * @return Returns 0 for success, <>0 otherwise
     */
    public int parseWithPath(String xmlPath)
    {
        // Cleared first so a failure from an earlier call never lingers after a successful one.
        error = null; // Reset last error
        File file = new File(xmlPath);
        try
        {
            // Resolved to an absolute path, so a relative path is taken from the JVM working
            // directory.
            loadByPath(file.getAbsolutePath());
            return(0);        
        }
        catch (Exception e)
        {
            // Any exception, not only parse errors, is caught here; callers learn of it through
            // the return value and getError.
            error = e;
            return(-1);
        }        
    }
    
    /**
     * Loads input file with given name, looking for it with :
     * <ul>
     * <li>usr.home path </li>
     * <li>current directory </li>
     * <li>jar resource
     * </ul> 
     * @return Returns 0 for success, <>0 otherwise
     */
    public int parseWithName(String xmlName)
    {
        error = null; // Reset last error
        // Looks in the home .vmware folder, then in the working directory; null when neither has
        // the file.
        File file = getOveridePath(xmlName);
        try
        {
            if (file != null)
            {
                // Any override file is parsed first; the handler then sees a second full document
                // from the class resource, so subclasses receive two start and end document pairs
                // and must merge or overwrite state accordingly.
                loadByPath(file.getAbsolutePath());           
            }
            // The name is always loaded as a resource as well
            loadByResource(xmlName);
            return(0);
        }
        catch (Exception e)
        {
            error = e;
            return(-1);
        }        
    }
    
    /**
     * Loads given input resource
     * @return Returns 0 for success, <>0 otherwise
     */
    public int parseWithResource(String xmlName)
    {
        error = null; // Reset last error
        try
        {
            loadByResource(xmlName);
            return(0);
        }
        catch (Exception e)
        {
            error = e;
            return(-1);
        }   
    }
    
    /**
     * Loads from the given inputStream, interpreted as the provided encoding.
     * @return Returns 0 for success, <>0 otherwise
     */
    public int parseFromInputStream(InputStream inputStream, String encoding)
    {
        error = null; // Reset last error
        try
        {
            loadByStream(inputStream, encoding);
            return(0);
        }
        catch (Exception e)
        {
            error = e;
            return(-1);
        }   
    }
    
    /**
     * Parses given XML input
     * @param xmlString
     * @return Returns 0 for success, <>0 otherwise
     */
    public int parseWithContent(String xmlString)
    {
        error = null; // Reset last error
        try
        {
            loadByContent(xmlString);
            return(0);
        }
        catch (Exception e)
        {
            error = e;
            return(-1);
        }
    }
    
    /** 
     * @return True if last parsing generated an error
     */
    public boolean hasError()
    {
        // Reflects only the most recent parse call, since every parse method resets the error
        // first.
        return(error != null);
    }
    
    /** 
     * @return If last parsing has generated an error, returns it
     */
    public Exception getError()
    {
        return(error);   
    }
    
    /**
     * Check for override file in home directory or current directory with given xmlName
     * @return File if an override path was found, null otherwise
     */
    public static File getOveridePath(String xmlName)
    {
        /* Adding DUNES_PATH_NAME to home path */
        String xmlPath = File.separator + dunesPathName + File.separator + xmlName;
        // For xmlName config.xml this builds user.home followed by /.vmware/config.xml on
        // Unix-like systems.
        String fullPath = System.getProperty("user.home") + xmlPath;
        File file = new File(fullPath);
        
        // If not existing in the home directory check in the current directory
        if (!file.exists())
        {
            // The fallback is relative to the working directory, and the home location wins when
            // both exist.
            file = new File("."+File.separator+xmlName);
            System.out.println("Searching file at : " +file.getAbsolutePath());
            if (!file.exists()) return(null);  
        }
        return(file);
    }
    
    
    /**
     * Loads XML from given resource file in JAR
     * @param xmlName
     * @throws FileNotFoundException
     * @throws SAXException
     * @throws IOException
     */
    private void loadByResource(String xmlName) throws FileNotFoundException, SAXException, IOException
    {
        // Class.getResourceAsStream resolves the name relative to the package of the runtime
        // subclass unless it starts with a slash.
        InputStream inputStream = this.getClass().getResourceAsStream(xmlName);
        parser = XMLReaderFactory.createXMLReader();
        // Applied before parse, since a feature only affects documents parsed after it is set.
        disableExternalEntities(parser);
        parser.setContentHandler(this);
        input = new InputSource(inputStream);
        parser.parse(input);     
    }
    
    /**
     * Loads XML from given path
     * @param xmlPath
     * @throws FileNotFoundException
     * @throws SAXException
     * @throws IOException
     */
    public void loadByPath(String xmlPath) throws FileNotFoundException, SAXException, IOException
    {
        parser = XMLReaderFactory.createXMLReader();
        disableExternalEntities(parser);
        parser.setContentHandler(this);
        // FileReader decodes with the platform default charset, not with the encoding declared in
        // the XML.
        FileReader reader = new FileReader(xmlPath);
        try
        {
            input = new InputSource(reader);
            parser.parse(input);    
        }
        finally
        {
            reader.close();
        }
    }
    
    /**
     * Loads XML from given String
     * @param xmlString
     * @throws SAXException
     * @throws IOException
     */
    public void loadByContent(String xmlString) throws SAXException, IOException
    {
        parser = XMLReaderFactory.createXMLReader();
        disableExternalEntities(parser);
        parser.setContentHandler(this);
        input = new InputSource(new StringReader(xmlString));
        parser.parse(input);  
    }
    
    /**
     * Loads the xml which will be read from the given input stream as the given 
     * encoding.
     * @param inputStream
     * @param encoding
     * @throws SAXException
     * @throws IOException
     */
    public void loadByStream(InputStream inputStream, String encoding) throws SAXException, IOException
    {
        parser = XMLReaderFactory.createXMLReader();
        disableExternalEntities(parser);
        parser.setContentHandler(this);
        input = new InputSource(inputStream);
        // A null encoding leaves detection to the parser, which reads the XML declaration or byte
        // order mark.
        if (encoding != null)
        {
            input.setEncoding(encoding);
        }
        parser.parse(input);  
    }

    /**
     * Turns off resolution of external entities and DTDs, where the parser supports it.
     */
    private static void disableExternalEntities(XMLReader reader)
    {
        // The first two are standard SAX feature URIs; the third is Xerces-specific, which is why
        // unsupported features are tolerated below.
        String[] features = {
            "http://xml.org/sax/features/external-general-entities",
            "http://xml.org/sax/features/external-parameter-entities",
            "http://apache.org/xml/features/nonvalidating/load-external-dtd"
        };
        for (String feature : features)
        {
            try
            {
                // A parser lacking a feature throws SAXNotRecognizedException or
                // SAXNotSupportedException, both SAXException subclasses; each is ignored so
                // parsing still proceeds.
                reader.setFeature(feature, false);
            }
            catch (SAXException e)
            {
                // Feature not supported by this parser
            }
        }
    }

    public void characters(char[] acc, int i, int j) throws SAXException
    {
    }

    public void endDocument() throws SAXException
    {
        // endDocument and startDocument bracket each parse, so these hooks run once per load call.
        this.postProcessDocument();
    }

    public void startDocument() throws SAXException
    {
        this.preProcessDocument();
    }    
    
    public void endElement(String uri, String localName, String name) throws SAXException
    {
        // Only the local name is passed on; the namespace URI and qualified name are dropped.
        processEndElement(localName);
    }

    public void startElement(String uri, String localName, String name, Attributes atts) throws SAXException
    {
        processStartElement(localName, atts);
    }
    
    public void endPrefixMapping(String s) throws SAXException
    {
    }
    
    public void ignorableWhitespace(char[] ac, int i, int j) throws SAXException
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
    protected abstract void processStartElement(String localName, Attributes atts) throws SAXException;  
    
    /** 
     * Called when end element is encountered 
     **/
    protected abstract void processEndElement(String localName) throws SAXException; 
    
    /** 
     * Called at the end of document processing 
     **/
    protected abstract void postProcessDocument() throws SAXException;
    
    /** 
     * Called at the start of document processing 
     **/
    protected abstract void preProcessDocument() throws SAXException;
}
