/*
 * Parses the package XML through SAX callbacks into a list of package elements, a list of used
 * plugins and an optional repository URL and revision, then writes them onto a Package. Start tags
 * create the element or plugin entry and open a text buffer, characters fills the buffer, and end
 * tags turn the collected text into a URI or repository URL. Nothing in the class clears its
 * lists, so parsing twice with one reader adds to the earlier results; Package creates a new
 * reader per load.
 */
package ch.dunes.model.pkg;

import ch.dunes.util.MalformedURIException;
import ch.dunes.util.URI;
import ch.dunes.util.xml.BasicXmlReader;

import java.util.Vector;

import org.jboss.logging.Logger;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * XmlPackageContentReader get the content of a package definition
 * to load its content into the corresponding Package object.
 * 
 * <p>The xml read is the following:
 * 
 * <pre>
 *  &lt;elm src-category="xxx"&gt;dunes:///YYYY&lt;/elm&gt;
 *  &lt;elm&gt;dunes:///XXX&lt;/elm&gt;
 *  &lt;used-plugin name="" version="" /&gt;
 *  &lt;repository revision=""&gt;url&lt;/repository&gt;
 * 
 *  where :
 *  "src-category": the original category from which the object
 *                  where exported (for information).
 *  "name"        : the name of the plugin
 *  "version"     : the version of the plugin.
 *  "revision"    : the repository revision.
 * </pre>
 * 
 * <p>The loaded package content has the following structure:
 * 
 * <pre>
 *  PackageObjects[]
 *  UsedPluginPlugins[]
 *  
 *  where each entry of PackageObjects[] represents a package element
 *  of the package.
 * </pre>
 * 
 * 
 */
public class XmlPackageContentReader extends BasicXmlReader {
   
    protected Logger m_log = Logger.getLogger(this.getClass());


	/**
	 * The entries stored in the Package content.
	 */
	private Vector m_allPackageElements = new Vector();
	/**
	 * Handed to the package by reference in loadPackageFromDBContent.
	 */
	private Vector<PackagePluginUsage> pluginUsage =  new Vector<PackagePluginUsage>();

	/**
	 * Non-null only between an elm or repository start tag and its end tag; characters appends
	 * text only while it is set.
	 */
	private StringBuffer m_readingBuffer;
	
	private PackageElement currentPackageElement;

	// remember the repository information
	private String currentRepositoryUrl;
	/**
	 * Only applied to the package when currentRepositoryUrl is set.
	 */
	private long currentRepositoryRevision;	
	 
	/* (non-Javadoc)
	 * @see ch.dunes.util.xml.BasicXmlReader#processStartElement(java.lang.String, org.xml.sax.Attributes)
	 */
	protected void processStartElement(String name, Attributes atts) throws SAXException {
		// Tag names are compared case-insensitively; the src-category attribute is null when
		// absent.
		if (name.equalsIgnoreCase("elm")) {
            currentPackageElement = new PackageElement();
            currentPackageElement.setSourceCategory(atts.getValue("src-category"));
            m_readingBuffer = new StringBuffer();
		} else if (name.equalsIgnoreCase("used-plugin")) {
            String pluginName = atts.getValue("name");
			String version = atts.getValue("version");
            // Plugins are recorded at the start tag; name or version is null when its attribute is
            // missing.
            PackagePluginUsage plugin = new PackagePluginUsage(pluginName, version);
            pluginUsage.add(plugin);
		} else if (name.equalsIgnoreCase("repository")) {
			String revisionAtt = atts.getValue("revision");
			if (revisionAtt != null) {
				m_readingBuffer = new StringBuffer();
				// Long.parseLong throws NumberFormatException on a non-numeric revision, which
				// this method does not catch.
				currentRepositoryRevision = Long.parseLong(revisionAtt);
			}			
		}
	}
	
	/* (non-Javadoc)
	 * @see ch.dunes.util.xml.BasicXmlReader#processEndElement(java.lang.String)
	 */
	protected void processEndElement(String name) throws SAXException {
	    if (name.equalsIgnoreCase("elm")) {
			String uri = m_readingBuffer.toString();
			m_readingBuffer = null;

			try {
				URI easyUri = new URI(uri);
				currentPackageElement.setUri(easyUri);
				// The element is kept only if its text forms a valid URI; otherwise it is dropped
				// without notice.
				m_allPackageElements.add(currentPackageElement);
			} catch (MalformedURIException e) {
				// uri was not valid
			}			
		} else if (name.equalsIgnoreCase("repository")) {
			String repositoryUrl = m_readingBuffer.toString();
			m_readingBuffer = null;
			currentRepositoryUrl = repositoryUrl;			
		}
	}
	
	/* (non-Javadoc)
	 * @see ch.dunes.util.xml.BasicXmlReader#preProcessDocument()
	 */
	protected void preProcessDocument() throws SAXException {
		// nothing by default
	}
	
	/* (non-Javadoc)
	 * @see ch.dunes.util.xml.BasicXmlReader#postProcessDocument()
	 */
	protected void postProcessDocument() throws SAXException {
		// nothing by default
	}

	/* (non-Javadoc)
	 * @see org.xml.sax.helpers.DefaultHandler#characters(char[], int, int)
	 */
	public void characters(char[] chars, int start, int nb) throws SAXException {		
		if (m_readingBuffer != null) {
			// SAX may deliver one text node in several chunks, so text is appended rather than
			// assigned.
			m_readingBuffer.append(chars, start, nb);	
		}		
	}
	
	/**
	 * Retrieve all package elements contained in this package.
	 * @return a <code>Vector</code> of <code>PackageElement</code> objects
     * contained in the package.
	 */
	public Vector getAllPackageElements() {
		return m_allPackageElements;
	}

	/**
	 * Load the content of the package from an XML definition.
	 * @param content the xml definition of the package
	 * @return the list of package elements
	 */
	public Vector loadFromXmlContent(String content) {
		parseWithContent(content);
		return getAllPackageElements();
	}

    /**
     * Adds the element contained within the content XML data to the package.
     * 
     * @param pkg
     *            the package to complete
     * @param content
     *            the xml definition of the package
     * @see Package
     */
	public void loadPackageFromDBContent(Package pkg, String content) {
	    // setPackageElements links each parsed element back to the package.
	    pkg.setPackageElements(loadFromXmlContent(content));
	    // associate the list of used plugins
	    pkg.setUsedPlugin(pluginUsage);
	    
        // Without a repository entry the package gets a null URL and revision -1, clearing any
        // earlier values.
        if (currentRepositoryUrl != null) {
            pkg.setRepositoryUrl(currentRepositoryUrl);
            pkg.setRepositoryRevision(currentRepositoryRevision);
        } else {
            pkg.setRepositoryUrl(null);
            pkg.setRepositoryRevision(-1);
        }
	}
}
