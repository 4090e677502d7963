/*
 * Maps file extensions to MIME types and back, using a table read once from the mime-types.xml
 * resource beside this class. getSharedHelper creates the single instance on first use, and its
 * constructor parses the resource. The inner reader's start and end callbacks share currentElement
 * to build one MimeElement per mime-type element, adding it to elements at the end tag. Lookups
 * scan that list in file order, so when entries repeat, the first one wins.
 */
package ch.dunes.model.fileattachment;

import ch.dunes.util.xml.BasicXmlReader;

import java.io.InputStream;
import java.util.Collection;
import java.util.Iterator;
import java.util.Vector;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * This class is able to give you the mime-type from a file extension
 *
 */
public class MimeTypeHelper
{
    private Vector<MimeElement> elements;
    private MimeElement currentElement;
    private static MimeTypeHelper _shared;

    private MimeTypeHelper()
    {
        elements = new Vector<MimeElement>();
        this.readXml();
    }

    public static MimeTypeHelper getSharedHelper()
    {
        if (_shared == null)
        {
            // Creating the instance is what parses the XML, so this happens only once.
            _shared = new MimeTypeHelper();
        }
        return _shared;
    }

    private void readXml()
    {
        try
        {
            XmlReader reader = new XmlReader();
            InputStream is = this.getClass().getResourceAsStream("mime-types.xml");
            reader.loadByStream(is, "utf-8");
        } catch (Exception e)
        {
            // A failed load is only printed; elements stays empty or partial, and unmatched
            // extensions then fall back to the defaults.
            e.printStackTrace();
        }
    }

    public String getMimeTypeForFileExtension (String zExtension)
    {
        Iterator<MimeElement> lIte = this.elements.iterator ();
        while (lIte.hasNext ())
        {
            MimeElement lME = lIte.next ();
            // A null extension matches nothing and falls through to the default.
            if (lME.ext.equalsIgnoreCase (zExtension))
            {
                return lME.type;
            }
        }
        // The default type for an unknown or missing extension.
        return "application/octet-stream";
    }

    public Collection<String> getPossibleExtensions (String zMimeType)
    {
        Vector<String> lCol = new Vector<String>();

        Iterator<MimeElement> lIte = this.elements.iterator ();
        while (lIte.hasNext ())
        {
            MimeElement lME = lIte.next ();
            if (lME.type.equalsIgnoreCase (zMimeType))
            {
                lCol.add (lME.ext);
            }
        }
        // Always a new list, empty when no entry has the given type.
        return lCol;
    }

    public String getFirstPossibleExtensions (String zMimeType)
    {
        Iterator<MimeElement> lIte = this.elements.iterator ();
        while (lIte.hasNext ())
        {
            MimeElement lME = lIte.next ();
            if (lME.type.equalsIgnoreCase (zMimeType))
            {
                return lME.ext;
            }
        }
        // "*" is returned when no extension is known for the type.
        return "*";
    }

    class MimeElement
    {
        public String ext;
        public String type;
    }

    class XmlReader extends BasicXmlReader
    {
        protected void preProcessDocument() throws SAXException
        {

        }

        protected void postProcessDocument() throws SAXException
        {

        }

        protected void processStartElement(String zName, Attributes zA) throws SAXException
        {
            if ("mime-type".equals(zName))
            {
                String lType = zA.getValue("type");
                String lExt = zA.getValue("ext");

                // Attributes are read at the start tag, but the entry joins the table only at the
                // matching end tag.
                currentElement = new MimeElement();
                currentElement.type = lType;
                currentElement.ext = lExt;
            }
        }

        protected void processEndElement(String zName) throws SAXException
        {
            if ("mime-type".equals(zName))
            {
                elements.add(currentElement);
                currentElement = null;
            }
        }
    }

    public static void main(String[] args)
    {
        getSharedHelper();

        System.out.println("bmp -> " + getSharedHelper().getMimeTypeForFileExtension("bmp"));

    }

    /**
     * Simple test on the mime type. Return true if the mimetype is an image
     */
    public boolean isImage(String zMT)
    {
        // A case-sensitive prefix test; a null argument throws NullPointerException.
        return zMT.startsWith("image/");
    }

}
