/*
 * Parses a palette definition XML document with SAX and turns it into a PaletteGroup. Start tags
 * open state: palette-element creates a WorkflowItemTask and its PaletteElement, in-binding and
 * out-binding open a binding list, bind creates a BindingElement, and script or description start
 * a text buffer that characters fills. End tags close that state, attaching text, bindings and
 * finished elements to their parents, so what a tag means depends on which of these fields are
 * currently set. The static read methods create a fresh reader, parse from a resource, a file path
 * or a string, then copy the name, description and collected elements into a new group.
 */
package ch.dunes.gui.workflow.editor.palette;

import ch.dunes.gui.UIUtils;
import ch.dunes.gui.workflow.TaskFigure;
import ch.dunes.model.workflow.BindingElement;
import ch.dunes.model.workflow.WorkflowItemTask;
import ch.dunes.util.xml.BasicXmlReader;

import java.util.List;
import java.util.Vector;

import javax.swing.Icon;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class PaletteGroupXmlReader extends BasicXmlReader
{
    /**
     * Finished PaletteElement objects in document order; handed to the group as its element list.
     */
    private Vector palettes = new Vector();
    
    private PaletteElement currentPaletteElement;
    
    private Vector m_currentBindingVector;
    private BindingElement m_currentBindingElement;
    
    private StringBuffer m_readingBuffer;//used to read text data into
    private WorkflowItemTask currentWorkflowItem;
    private String m_globalDescription;
	private String m_globalName;
	private Icon m_globalIcon;
    
    
    public PaletteGroupXmlReader()
    {
        // The SAX driver is a JVM-wide system property, so choosing Xerces here affects every
        // later SAX reader created through that property in the same process; a value already set
        // by the caller is left alone.
        if (System.getProperty("org.xml.sax.driver") == null)//$NON-NLS-1$
        {
            String className = "org.apache.xerces.parsers.SAXParser";//$NON-NLS-1$
            System.out.println("Default XML parser not set, use : "+className);//$NON-NLS-1$
            System.setProperty("org.xml.sax.driver", className);//$NON-NLS-1$
        }
    }
    
    public static PaletteGroup readPaletteGroupFromResource(String resource)
    {
        PaletteGroupXmlReader reader = new PaletteGroupXmlReader();
        reader.parseWithResource(resource);
        // Name and description come from the workflow-palette name attribute and the top-level
        // description; each stays null if the document has none.
        PaletteGroup paletteGroup = new PaletteGroup( reader.getGlobalName() );
        paletteGroup.setDescription( reader.getGlobalDescription() );
        paletteGroup.setElements( reader.getPalettes() );
        return paletteGroup;
    }

    public static PaletteGroup readPaletteGroupFromFile(String path)
    {
        PaletteGroupXmlReader reader = new PaletteGroupXmlReader();
        reader.parseWithPath(path);
        PaletteGroup paletteGroup = new PaletteGroup( reader.getGlobalName() );
        paletteGroup.setDescription( reader.getGlobalDescription() );
        paletteGroup.setElements( reader.getPalettes() );        
        return paletteGroup;
    }
    
    public static PaletteGroup readPaletteGroupFromContent(String content)
    {
        PaletteGroupXmlReader reader = new PaletteGroupXmlReader();
        reader.parseWithContent(content);
        PaletteGroup paletteGroup = new PaletteGroup( reader.getGlobalName() );
        paletteGroup.setDescription( reader.getGlobalDescription() );
        paletteGroup.setElements( reader.getPalettes() );        
        return paletteGroup;
    }
    
    /**
     * @see ch.dunes.util.xml.BasicXmlReader#processEndElement(java.lang.String)
     */
    @SuppressWarnings("unchecked")
	protected void processEndElement(String elm) throws SAXException
    {       
        // Closing a palette-element commits it and clears the current item, so a later description
        // outside any element becomes the global description.
        if(elm.equals("palette-element"))//$NON-NLS-1$
        {
            palettes.add(currentPaletteElement);
            currentPaletteElement = null;
            this.currentWorkflowItem=null;
        }
        else if(elm.equals("script"))//$NON-NLS-1$
        {            
            // An empty script body leaves the item's script content untouched.
            if( m_readingBuffer!=null && m_readingBuffer.length()>0)
            {
                String currentScriptContent = m_readingBuffer.toString();
                
                if ( currentWorkflowItem != null ) 
                    currentWorkflowItem.setScriptContent(currentScriptContent);
            }
        }
        else if(elm.equals("bind"))//$NON-NLS-1$
        {
            // A bind outside an in-binding or out-binding is not added to any list.
            if( m_currentBindingVector != null)
                m_currentBindingVector.add(m_currentBindingElement);
            m_currentBindingElement = null;
        }
        else if(elm.equals("in-binding"))//$NON-NLS-1$
        {            
            // Hands the whole collected list to the item; the next in-binding or out-binding
            // starts a new vector.
            currentWorkflowItem.setInBinding( m_currentBindingVector );
            m_currentBindingVector = null;
        }
        else if(elm.equals("out-binding"))//$NON-NLS-1$
        {
            currentWorkflowItem.setOutBinding( m_currentBindingVector );                        
            m_currentBindingVector = null;
        }
        else if(elm.equals("description"))//$NON-NLS-1$
        {
            // The target is chosen by nesting: inside a bind the text describes the binding,
            // inside a palette-element it describes both the task and its palette entry, and
            // otherwise it is the palette's own description. An empty description is ignored.
            if(m_readingBuffer!=null && m_readingBuffer.length()>0)
            {
                if(m_currentBindingElement!=null)
                {
                    String desc = m_readingBuffer.toString();
                    m_currentBindingElement.setDescription( desc );
                }
                else if(currentWorkflowItem!=null)
                {
                    String desc = m_readingBuffer.toString();
                    currentWorkflowItem.setDescription( desc);
                    currentPaletteElement.setDescription( desc );
                }
                else
                	m_globalDescription = m_readingBuffer.toString();
            }
        }
    }
    
    
    protected void processStartElement(String elm, Attributes att) throws SAXException
    {
        if(elm.equals("workflow-palette"))//$NON-NLS-1$
        {
            // The icon is looked up relative to this class; when the attribute is absent the
            // global icon stays null.
            m_globalName = att.getValue( "name" );
            String iconName = att.getValue( "icon" );
            Icon icon = null;
            if(iconName!=null)
            	icon = UIUtils.getIconImage( this, iconName);
            
            m_globalIcon = icon;
        }
        else if(elm.equals("palette-element"))//$NON-NLS-1$
        {            
            String name = att.getValue("name");//$NON-NLS-1$
            String iconName = att.getValue("icon");//$NON-NLS-1$
            String interaction = att.getValue("interaction");//$NON-NLS-1$
            String contentMode = att.getValue("content-mode");//$NON-NLS-1$
            
            Icon icon=null;
            if(iconName!=null)
            	icon = UIUtils.getIconImage(this ,iconName);
            
        	// Falls back to the default task image both when no icon attribute is given and when
        	// the lookup returns null.
        	if(icon==null)
        		icon =  UIUtils.getIconImage(this, "/ch/dunes/gui/graphics/images/figure-task-lib-24x48.png");//$NON-NLS-1$
            
            
            
            // The task holds the interaction, display name and content mode; the TaskFigure built
            // around it becomes the element's figure prototype, which the palette view hands out
            // when the element is dragged.
            currentWorkflowItem = new WorkflowItemTask();
            currentWorkflowItem.setInteraction(interaction);
            currentWorkflowItem.setDisplayName(name);
            currentWorkflowItem.setContentMode(contentMode);
            
            // Create the PaletteElement, and the figure prototype.
            currentPaletteElement = new PaletteElement(name, icon,
            		new TaskFigure(currentWorkflowItem));
        }
        else if(elm.equals("script"))
        {
            // Each script or description start allocates a new buffer, so text from an earlier
            // element is not carried into this one.
            m_readingBuffer = new StringBuffer();
        }
        else if(elm.equals("in-binding"))//$NON-NLS-1$
        {
            m_currentBindingVector = new Vector();
        }
        else if(elm.equals("out-binding"))//$NON-NLS-1$
        {
            m_currentBindingVector = new Vector();
        }
        else if(elm.equals("bind"))//$NON-NLS-1$
        {
            String type = att.getValue("type");//$NON-NLS-1$
            String name = att.getValue("name");//$NON-NLS-1$
            
            // Only the type and name attributes are read; the description, if any, is filled in
            // when the nested description element closes.
            m_currentBindingElement = new BindingElement( name,null, type );                        
        }
        else if(elm.equals("description"))//$NON-NLS-1$
        {
            m_readingBuffer = new StringBuffer();
        }
    }
    
    /**
     * @see ch.dunes.util.xml.BasicXmlReader#postProcessDocument()
     */
    protected void postProcessDocument() throws SAXException {}
    
    /**
     * @see ch.dunes.util.xml.BasicXmlReader#preProcessDocument()
     */
    protected void preProcessDocument() throws SAXException {}
    
    /**
     * @see org.xml.sax.ContentHandler#characters(char[], int, int)
     */
    public void characters(char[] ch, int start, int length) throws SAXException
    {
        // SAX may deliver an element's text in several chunks, so it is appended rather than
        // assigned; before the first script or description tag the buffer is null and text is
        // dropped.
        if(m_readingBuffer!=null)
        {
            m_readingBuffer.append(ch, start, length);
        }
    }


	/**
	 * @return List
	 */
	private List getPalettes() {
		return palettes;
	}


	/**
	 * @return String
	 */
	private String getGlobalDescription() {
		return m_globalDescription;
	}


	/**
	 * @return String
	 */
	private String getGlobalName() {
		return m_globalName;
	}
}
