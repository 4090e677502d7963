/*
 * Creates, parses, serializes and validates W3C DOM documents through JAXP, with every method
 * static and no state shared between calls. Each parsing path gets its factory from
 * createDocumentBuilderFactory, which builds the Xerces implementation by reflection, then sets
 * namespace awareness and validation for that method and installs LocalErrorHandler, so errors and
 * fatal errors stop the parse with a SAXParseException while warnings are dropped. File reads and
 * writes first ask the default FileHandlerAccessRights and fail with an IOException when the right
 * is missing. Output goes through the platform TransformerFactory, and validateDocument chains
 * that serialization with a validating re-parse.
 */
package ch.dunes.xml.sdk;

import ch.dunes.util.security.FileHandlerAccessRights;
import ch.dunes.util.security.FileHandlerAccessRightsFactory;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public class XMLManager {


  /**
   * Returns an empty namespace-aware document; the factory is set to validate, but an empty new
   * document is never parsed, so nothing is checked here.
   */
  public static Document newDocument( String dtd )
    throws java.io.IOException, SAXException, ParserConfigurationException {
    ClassLoader ccl = XMLManager.class.getClassLoader();
    DocumentBuilder builder = null;
    DocumentBuilderFactory factory = createDocumentBuilderFactory();
    factory.setNamespaceAware(true);
    factory.setValidating(true);

    builder = factory.newDocumentBuilder();
    return builder.newDocument();
  }

  public static Document newDocument()
    throws java.io.IOException, SAXException, ParserConfigurationException {
    ClassLoader ccl = XMLManager.class.getClassLoader();
    DocumentBuilder builder = null;
    DocumentBuilderFactory factory = createDocumentBuilderFactory();
    factory.setNamespaceAware(true);

    builder = factory.newDocumentBuilder();
    return builder.newDocument();
  }

  /**
   * Creates the Xerces document builder factory; fails with a SAXException
   * when Xerces is not available.
   */
  public static DocumentBuilderFactory createDocumentBuilderFactory() throws SAXException {

    try {
      DocumentBuilderFactory factory;

      String className = "org.apache.xerces.jaxp.DocumentBuilderFactoryImpl";
      // Class.forName resolves through this class's own loader, so the Xerces jar must be visible
      // to it; a missing class ends in the catch below.
      Class clazz = Class.forName(className);

      factory = (DocumentBuilderFactory) clazz.newInstance();

      return factory;
    } catch(Exception NoClassDefFoundError) {
      NoClassDefFoundError.printStackTrace();
      throw new SAXException("Xerces parser not installed !");
    }
  }



  /**
   * Loads and parses the XML file at the given path.
   *
   * @return document (org.w3c.dom.document)
   */
  public static Document loadDocument( String path,
    boolean validate )
    throws java.io.IOException, SAXException, ParserConfigurationException {
    // A null path fails here with a null message, before any access right is checked.
    if ( path == null ) {
      throw new NullPointerException( path );
    }
    // The read right is checked on the path as given, before any parser is built, so a denied file
    // is never opened.
    if( !FileHandlerAccessRightsFactory.getDefaultFileHandlerAccessRights().hasRights( new File( path ),
      FileHandlerAccessRights.Rights.read ) ) {
     throw new IOException( "Permission denied on file '" + path + "' , read not allowed" );
    }
  
    ClassLoader ccl = XMLManager.class.getClassLoader();
    DocumentBuilder builder = null;
    DocumentBuilderFactory factory = createDocumentBuilderFactory();
    factory.setNamespaceAware( true );
    factory.setValidating( validate );

    builder = factory.newDocumentBuilder();
    // The path is handed over so the resolver can compute the directory holding the file; .dtd
    // system ids are opened by their own id.
    builder.setEntityResolver( new LocalEntityResolver( path ) );

    // A FileReader hands the parser characters already decoded with the platform default charset,
    // so the encoding named in the XML declaration does not drive decoding.
    InputSource source = new InputSource( new FileReader( path ) );
    // Set before parse so the first error or fatal error aborts parsing rather than only being
    // reported.
    builder.setErrorHandler( new LocalErrorHandler() );
    return builder.parse( source );
  }

  public static Document fromString( String stringValue )
    throws java.io.IOException, SAXException, ParserConfigurationException {
    if ( stringValue == null ) {
      throw new NullPointerException( stringValue );
    }

    ClassLoader ccl = XMLManager.class.getClassLoader();
    DocumentBuilder builder = null;
    DocumentBuilderFactory factory = createDocumentBuilderFactory();
    factory.setNamespaceAware( true );
    factory.setValidating( false ); // don't test against the dtd
    // the string content may come from anywhere: do not resolve external entities
    factory.setFeature( "http://xml.org/sax/features/external-general-entities", false );
    factory.setFeature( "http://xml.org/sax/features/external-parameter-entities", false );
    // This Xerces feature keeps the non-validating parse from fetching the external DTD named in a
    // DOCTYPE; setFeature throws ParserConfigurationException if the implementation does not
    // support a name.
    factory.setFeature( "http://apache.org/xml/features/nonvalidating/load-external-dtd", false );
    factory.setFeature( XMLConstants.FEATURE_SECURE_PROCESSING, true );
    factory.setXIncludeAware( false );
    factory.setExpandEntityReferences( false );

    // The features above must be set before this call, since they are applied to the builder as it
    // is created.
    builder = factory.newDocumentBuilder();
    builder.setEntityResolver( new LocalEntityResolver() );

    StringReader reader = new StringReader( stringValue );
    InputSource source = new InputSource( reader );
    builder.setErrorHandler( new LocalErrorHandler() );
    return builder.parse( source );
  }




  /**
   * Writes the document to the given path, with the optional doctype declarations.
   */
  public static void saveDocument( Document document,
    String path,
    String systemDtD,
    String publicDtD )
    throws java.io.IOException, SAXException, TransformerException {
    if ( document == null ) {
      throw new NullPointerException( "document" );
    }
    // The write right is checked before the file is opened; a null path fails inside new File with
    // a NullPointerException.
    if( !FileHandlerAccessRightsFactory.getDefaultFileHandlerAccessRights().hasRights( new File( path ),
      FileHandlerAccessRights.Rights.write ) ) {
	     throw new IOException( "Permission denied on file '" + path + "' , write not allowed" );
    }
    ClassLoader ccl = XMLManager.class.getClassLoader();
    Transformer transformer = null;
    TransformerFactory tFactory = TransformerFactory.newInstance();
    // An identity transformer copies the tree as it is; the properties below only add a DOCTYPE
    // declaration to the output.
    transformer = tFactory.newTransformer();
    // Each id may be null and is then left out; for example systemDtD "x.dtd" with publicDtD null
    // yields a DOCTYPE carrying only a SYSTEM id.
    if ( publicDtD != null ) {
      transformer.setOutputProperty( OutputKeys.DOCTYPE_PUBLIC, publicDtD );
    }
    if ( systemDtD != null ) {
      transformer.setOutputProperty( OutputKeys.DOCTYPE_SYSTEM, systemDtD );
    }

    DOMSource source = new DOMSource( document );
    // FileWriter creates or truncates the file and encodes with the platform default charset.
    FileWriter writer = new FileWriter( path );
    try {
      StreamResult result = new StreamResult( writer );
      transformer.transform( source, result );
      writer.flush();
    } finally {
      writer.close();
    }
  }


  /**
   * Serializes the document with the given doctype declarations and parses it
   * again with validation turned on.
   */
  public static void validateDocument( Document document, String systemDtD, String publicDtD )
    throws java.io.IOException, SAXException, TransformerException, ParserConfigurationException {

    if ( document == null ) {
      throw new NullPointerException( "document" );
    }

    ClassLoader ccl = XMLManager.class.getClassLoader();
    Transformer transformer = null;
    TransformerFactory tFactory = TransformerFactory.newInstance();
    transformer = tFactory.newTransformer();
    if ( publicDtD != null ) {
      transformer.setOutputProperty( OutputKeys.DOCTYPE_PUBLIC, publicDtD );
    }
    if ( systemDtD != null ) {
      transformer.setOutputProperty( OutputKeys.DOCTYPE_SYSTEM, systemDtD );
    }

    DOMSource source = new DOMSource( document );
    final StringWriter writer = new StringWriter();

    // Each byte the transformer writes is stored as one char of the buffer, so ASCII content
    // arrives unchanged in the string parsed below.
    OutputStream outStream = new OutputStream() {
          public void write( int b ) throws IOException {
            writer.write( b );
          }
        };
    StreamResult result = new StreamResult( outStream );

    // Serializing first puts the DOCTYPE into the text, which is what lets the validating parse
    // find the DTD.
    transformer.transform( source, result );

    String content = writer.getBuffer().toString();

    DocumentBuilder builder = null;
    DocumentBuilderFactory factory = createDocumentBuilderFactory();
    factory.setNamespaceAware( true );
    factory.setValidating( true );

    builder = factory.newDocumentBuilder();
    builder.setEntityResolver( new LocalEntityResolver() );

    InputSource inSource = new InputSource( new StringReader( content ) );

    builder.setErrorHandler( new LocalErrorHandler() );
    // The parsed result is discarded: the method's only outcome is returning normally or throwing
    // from LocalErrorHandler.
    builder.parse( inSource );
  }

  /**
   * @return documentContent (String)
   */
  public static String getDocumentContent( Document document )
    throws java.io.IOException, SAXException, TransformerException {

    if ( document == null ) {
      throw new NullPointerException( "document" );
    }
    ClassLoader ccl = XMLManager.class.getClassLoader();
    Transformer transformer = null;
    TransformerFactory tFactory = TransformerFactory.newInstance();
    // No output properties are set, so the text has the transformer's default XML declaration and
    // no DOCTYPE.
    transformer = tFactory.newTransformer();

    DOMSource source = new DOMSource( document );
    StringWriter writer = new StringWriter();

    StreamResult result = new StreamResult( writer );

    transformer.transform( source, result );
    writer.flush();

    return writer.getBuffer().toString();
  }



  /**
   * Errors and fatal errors are rethrown as new exceptions that keep public id, system id, line
   * and column and put the line into the message.
   */
  public static class LocalErrorHandler implements ErrorHandler {
    public void error( SAXParseException ex ) throws SAXException {
      throw new SAXParseException( "Validation error XML file, line " + ex.getLineNumber() + " : " + ex.getMessage(),
        ex.getPublicId(), ex.getSystemId(), ex.getLineNumber(), ex.getColumnNumber() );
    }

    public void fatalError( SAXParseException ex ) throws SAXException {
      throw new SAXParseException( "Validation fatal error XML file, line " + ex.getLineNumber() + " : " +
        ex.getMessage(), ex.getPublicId(), ex.getSystemId(), ex.getLineNumber(), ex.getColumnNumber() );
    }

    /**
     * Empty body: warnings neither stop the parse nor get recorded.
     */
    public void warning( SAXParseException exception ) throws SAXException {
    }
  }

  /**
   * Entity resolver which loads DTDs from their system id and leaves all
   * other entities to the default resolution.
   */
  public static class LocalEntityResolver implements EntityResolver {

    /**
     * Set only by the path constructor; stays null with the no-argument constructor.
     */
    private String basePath;

    public LocalEntityResolver() {
    }

    public LocalEntityResolver( String realFile ) {
      File f = new File( realFile );
      String full = f.getAbsolutePath();
      try {
        // Backslashes become slashes so one lastIndexOf covers both separator styles; for example
        // C:\data\a.xml gives basePath C:/data.
        full = full.replace( '\\', '/' );
        int lastSlash = full.lastIndexOf( "/" );
        // With no slash at all, the base falls back to the current directory.
        if ( lastSlash == -1 ) {
          basePath = "./";
        } else {
          basePath = full.substring( 0, lastSlash );
        }
      } catch ( RuntimeException e ) {
        e.printStackTrace();
      }
    }

    // implement EntityResolver
    public InputSource resolveEntity( String publicId, String systemId ) {
      // Ids ending in .dtd get a source pointing at that same id, so the parser reads it from
      // where the id says; any other id returns null and uses the parser's default resolution.
      if ( systemId.endsWith( ".dtd" ) ) {
        return new InputSource( systemId );
      }
      return null;
    }
  }

}
