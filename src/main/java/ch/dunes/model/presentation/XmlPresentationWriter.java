/*
 * Serialises a Presentation tree into the XML vocabulary that XmlPresentationReader parses,
 * building the whole document in one StringBuffer. writePresentation emits the root description,
 * the root's qualifier values and then each top-level element. appendPresentationElement recurses
 * through groups and steps and writes parameters as leaves. Each element's title, description and
 * qualifiers are written before any child, because the reader attaches them to whichever element
 * is current when they close. Text goes into CDATA sections, and parameter names go into escaped
 * attributes.
 */
package ch.dunes.model.presentation;

import ch.dunes.model.type.TypeQualifierValue;
import ch.dunes.util.xml.XmlEncodingHelper;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * Keeps no state between calls, so one instance can write any number of presentations.
 */
public class XmlPresentationWriter
{
    public XmlPresentationWriter ()
    {
    }
    
    /**
     * Write all the presentation as an xml presentation.
     * @param presentation
     * @return The xml of the presentation
     */
    public String writePresentation (Presentation presentation)
    {
        // Header
        StringBuffer buffer = new StringBuffer ();
        buffer.append ("<presentation>\n");
        
        // A null presentation still yields a well-formed empty document: the presentation start
        // tag, a newline and the end tag.
        if (presentation != null)
        {
            appendDescription (buffer, presentation.getDescription ());
            
            // Root qualifiers precede the elements; the reader attaches a p-qual to the current
            // element, which is cleared once the first child closes.
            Collection tqvCollection = presentation.getTypeQualifierValues ();
            if (tqvCollection != null)
            {
                for (Iterator tqvIt = tqvCollection.iterator () ;
                    tqvIt.hasNext () ; )
                {
                    TypeQualifierValue qv = (TypeQualifierValue) tqvIt.next ();
                    qv.appendXml (buffer);
                }
            }
            
            List elements = presentation.getElements ();
            if (elements != null)
            {
                for (Iterator elIt = elements.iterator () ;
                    elIt.hasNext () ; )
                {
                    PresentationElement element = (PresentationElement) elIt.next ();
                    appendPresentationElement (buffer, element);
                }
            }
        }
        
        // End
        buffer.append ("</presentation>");
        
        return buffer.toString ();
    }
    
    private void appendPresentationElement (StringBuffer buffer, PresentationElement element)
    {
        // The group test also covers steps, so the inner check picks the tag; an element that is
        // neither a group nor a parameter writes nothing.
        if (element instanceof PresentationGroup)
        {
            PresentationGroup group = (PresentationGroup) element;
            String tag = "p-group";
            
            if (group instanceof PresentationStep)
            {
                tag = "p-step";
            }
            buffer.append ("<" + tag + ">\n");
            
            // Title and description precede qualifiers and children, because the reader applies
            // them to the element current at their end tag, and a child start would change that
            // element.
            appendTitle (buffer, group.getTitle ());
            appendDescription (buffer, group.getDescription ());
            
            Collection tqvCollection = element.getTypeQualifierValues ();
            for (Iterator tqvIt = tqvCollection.iterator () ;
            tqvIt.hasNext () ; )
            {
                TypeQualifierValue qv = (TypeQualifierValue) tqvIt.next ();
                qv.appendXml (buffer);
            }
            
            List elements = group.getElements ();
            if (elements != null)
            {
                for (Iterator elIt = elements.iterator () ;
                elIt.hasNext () ; )
                {
                    PresentationElement subElement = (PresentationElement) elIt.next ();
                    // Recursion depth follows the nesting of groups and steps.
                    appendPresentationElement (buffer, subElement);
                }
            }
            buffer.append ("</" + tag + ">\n");
        }
        else if (element instanceof PresentationParameter)
        {
            PresentationParameter parameter = (PresentationParameter) element;
            // The parameter name is attribute-escaped, so quotes, ampersands or angle brackets in
            // it keep the tag well-formed.
            buffer.append ("<p-param name=\"" + escapeAttribute (((PresentationParameter) element).getParameterName ()) + "\">");
            
            appendDescription (buffer, element.getDescription ());
            
            Collection tqvCollection = parameter.getTypeQualifierValues ();
            for (Iterator tqvIt = tqvCollection.iterator () ;
            tqvIt.hasNext () ; )
            {
                TypeQualifierValue qv = (TypeQualifierValue) tqvIt.next ();
                qv.appendXml (buffer);
            }
            
            buffer.append ("</p-param>\n");
        }
    }
    
    /**
     * Escapes the characters that would break a double-quoted XML attribute.
     * @param value
     * @return The escaped value, or the value itself if null
     */
    private static String escapeAttribute (String value)
    {
        if (value == null)
        {
            return value;
        }
        // The ampersand is replaced first so that the ampersands added by the later entities are
        // not escaped again; for example a"b&c becomes a&quot;b&amp;c.
        return value.replace ("&", "&amp;").replace ("<", "&lt;").replace (">", "&gt;").replace ("\"", "&quot;");
    }
    
    /**
     * 
     * @param buffer
     * @param description
     */
    private static void appendDescription (StringBuffer buffer, String description)
    {
        // Null and empty descriptions write no desc element, so on reading back setDescription is
        // never called for that element.
        if (description != null && description.length () > 0)
        {
            buffer.append ("<desc>");
            buffer.append ("<![CDATA[");
            XmlEncodingHelper.appendValideCDATA (buffer, description);
            buffer.append ("]]>");
            buffer.append ("</desc>\n");
        }
    }
    
    /**
     * 
     * @param buffer
     * @param title
     */
    private static void appendTitle (StringBuffer buffer, String title)
    {
        // Follows the same rules as appendDescription but writes a title element; it is used only
        // for groups and steps.
        if (title != null && title.length () > 0)
        {
            buffer.append ("<title>");
            buffer.append ("<![CDATA[");
            XmlEncodingHelper.appendValideCDATA (buffer, title);
            buffer.append ("]]>");
            buffer.append ("</title>\n");
        }
    }
}
