/*
 * Builds a Presentation tree from presentation XML by reacting to start tags, end tags and
 * character data in document order. The constructor makes the supplied root both the current group
 * and the current element. A p-group or p-step start pushes the enclosing group on a stack and
 * becomes current; its end tag pops that parent and attaches the finished group to it, so children
 * are added only once closed. p-param, desc, title and p-qual attach to whatever element is
 * current when they end, and any other tag goes to the open TypeQualifierValue. After the
 * presentation end tag, hasFinished is true and getPresentation returns the filled root.
 */
package ch.dunes.model.presentation;

import ch.dunes.model.type.TypeQualifierValue;
import ch.dunes.util.xml.BasicXmlReader;

import java.util.List;
import java.util.Vector;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Reader to get the definition from a presentation.xml file.
 */
public class XmlPresentationReader extends BasicXmlReader
{
    /**
     * Current presentation element used by the reader as a buffer
     */
    private PresentationElement currentElement;

    /**
     * Current presentation group used as a buffer
     */
    private PresentationGroup currentGroup;
    
    /**
     * Root presentation element
     */
    private Presentation rootPresentation;
    
    /**
     * Reading buffer
     */
    private StringBuffer m_readingBuffer = null;
    
    /**
     * Stack of presentation group
     */
    private List<PresentationGroup> presentationStack = new Vector<PresentationGroup>();
    
    /**
     * Qualifier value being built between a p-qual start and end tag, and null outside one; while
     * non-null, characters also forwards text to it.
     */
    private TypeQualifierValue currentQualifierValue;
    
    /**
     * Moves from IDLE to PARSING on the presentation start tag and to FINISHED on its end tag;
     * only hasFinished reads it.
     */
    private int state = STATE_IDLE;
    
    public static final int STATE_PARSING  = 1;
    public static final int STATE_IDLE = 0;
    public static final int STATE_FINISHED = 2;
    
    public XmlPresentationReader (Presentation presentation)
    {
        // Presentation is assignable to PresentationGroup, so top-level parameters and groups are
        // added to the root, and a desc or p-qual directly under presentation lands on the root
        // through currentElement.
        currentGroup = presentation;
        rootPresentation = presentation;
        currentElement = presentation;
    }
    
    /**
     * Holds the enclosing groups of the open p-group or p-step elements, innermost last; its depth
     * equals the nesting level below the root.
     */
    private void pushStack (PresentationGroup group)
    {
        presentationStack.add (group);
    }
    
    /**
     * Reverses pushStack; with well-formed XML each p-group or p-step end tag pops exactly the
     * group its start tag pushed.
     */
    private PresentationGroup popStack ()
    {
        return presentationStack.remove (presentationStack.size () - 1);
    }
    
    @SuppressWarnings("unused")
	private PresentationGroup getLastStack ()
    {
        return presentationStack.get (presentationStack.size () - 1);
    }
    
    
    public void processStartElement (String tag, Attributes attributes)
    throws SAXException
    {
        if (tag.equals ("p-param"))
        {
            // A parameter leaves currentGroup unchanged; it is added to the surrounding group when
            // its end tag arrives.
            currentElement = new PresentationParameter ();
            ((PresentationParameter) currentElement).setParameterName (attributes.getValue ("name"));
        }
        else if (tag.equals ("p-group"))
        {
            currentElement = new PresentationGroup ();
            // Saves the enclosing group before replacing it: for root then group G, the stack
            // becomes [root] and currentGroup G; a nested step S then gives stack [root, G] and
            // currentGroup S.
            pushStack (currentGroup);
            currentGroup = ((PresentationGroup) currentElement);
        }
        else if (tag.equals ("p-step"))
        {
            // Steps nest exactly like groups and are handled through the PresentationGroup type.
            currentElement = new PresentationStep ();
            pushStack (currentGroup);
            currentGroup = ((PresentationGroup) currentElement);
        }
        else if (tag.equals ("presentation"))
        {
            state = STATE_PARSING;
        }
        else if (tag.equals ("desc"))
        {
            // A fresh buffer for each desc or title discards earlier text; characters fills it
            // until the matching end tag reads it.
            m_readingBuffer = new StringBuffer ();
        }
        else if (tag.equals ("title"))
        {
            m_readingBuffer = new StringBuffer ();
        }
        else if (tag.equals ("p-qual"))
        {
            // Get the definition of the TypeQualifierValue to be able to
            // get the right object
            String name = attributes.getValue ("name");          
            this.currentQualifierValue =
                new TypeQualifierValue (name);
            
            // Add all the properties
            for (int i = 0 ; i < attributes.getLength () ; i++)
            {
                // Every attribute, including name, is copied as a property keyed by its qualified
                // name.
                String  value_name  =  attributes.getQName (i);           
                String  val  =  attributes.getValue (i);
                
                currentQualifierValue.setProperty (value_name, val);
            }
        }
        else
        {
            // Nested element of the current qualifier value
            this.currentQualifierValue.processStartElement (tag, attributes);
        }
    }

    public void processEndElement (String tag)
    throws SAXException
    {
        if (tag.equals ("p-param"))
        {
            currentGroup.addElement (currentElement);
            currentElement = null;
        }
        else if (tag.equals ("p-group"))
        {
            // Unwinds the start tag's push: with stack [root, G] and currentGroup S, S is added to
            // G and G becomes current again. currentElement is cleared, so a p-qual that follows
            // before the next element start is dropped by the null check below.
            PresentationGroup group = popStack ();
            group.addElement (currentGroup);
            currentGroup = group;
            currentElement = null;
        }
        else if (tag.equals ("p-step"))
        {
            PresentationGroup group = popStack ();
            group.addElement (currentGroup);
            currentGroup = group;
            currentElement = null;
        }
        else if (tag.equals ("presentation"))
        {
            state = STATE_FINISHED;
        }
        else if (tag.equals ("desc"))
        {
            // The description goes to the element current when desc closes, so inside a group desc
            // must come before any child element opens.
            currentElement.setDescription (m_readingBuffer.toString ());
            m_readingBuffer = null;
        }
        else if (tag.equals ("title"))
        {
            // Only groups and steps take a title; for a parameter the text is read and then
            // dropped.
            if (currentElement instanceof PresentationGroup)
            {
                ((PresentationGroup) currentElement).setTitle (m_readingBuffer.toString ());
            }
            m_readingBuffer = null;
        }
        else if (tag.equals ("p-qual"))
        {
            // A qualifier that closes while no element is current is not attached anywhere.
            if (this.currentElement != null)
            {
                this.currentElement.addTypeQualifierValue (currentQualifierValue);
            }
            this.currentQualifierValue = null;
        }
        else
        {
            // Tags not recognised here belong to the open qualifier value, which also receives
            // their end tags.
            this.currentQualifierValue.processEndElement (tag);
        }
    }
    
 
    protected void postProcessDocument ()
    throws SAXException
    {
    }

    protected void preProcessDocument ()
    throws SAXException
    {
    }
    
    public void characters(char caracters[], int start, int length)
        throws SAXException
    {
        // SAX may split one text node into several calls, so both targets accumulate chunks: the
        // open qualifier value and, independently, an open desc or title buffer.
        if (currentQualifierValue != null)
        {
            currentQualifierValue.characters (caracters, start, length);
        }
        
        if (m_readingBuffer != null)
        {
            m_readingBuffer.append (caracters, start, length);
        }
    }
    
    /**
     * 
     * @return The presentation read from the file
     */
    public Presentation getPresentation ()
    {
        return rootPresentation;
    }
    
    /**
     * True only after the presentation end tag has been seen.
     */
    public boolean hasFinished ()
    {
        return state == STATE_FINISHED;
    }
}
