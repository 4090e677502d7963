/*
 * Turns a descriptor XML resource into ObjectInspectorDescriptors on a given factory through SAX
 * callbacks. A start tag creates the current descriptor or field, and the matching end tag
 * attaches it to its parent, so field, separator and box elements must sit inside a descriptor
 * element. parse is the entry point because it sets the factory, whose class loader resolves the
 * named classes and which receives each finished descriptor. Unknown element names are ignored by
 * both callbacks.
 */
package ch.dunes.gui.inspector;

import ch.dunes.gui.editor.Inspector;
import ch.dunes.util.xml.BasicXmlReader;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class XmlDescriptorReader extends BasicXmlReader {
	private ObjectInspectorFactory currentFactory;
	private ObjectInspectorDescriptor currentDescriptor;
	private ObjectInspectorField currentField;

	protected void processStartElement(String name, Attributes atts) throws SAXException {
		if (name.equalsIgnoreCase("descriptor")) {
			String clazz = atts.getValue("class");
			String opaque = atts.getValue("opaque");
			String bgcolor = atts.getValue("bgcolor");
			currentDescriptor = new ObjectInspectorDescriptor();
			try {
				// Loading with initialize set to false means the class's static initializers do
				// not run here. An unknown class aborts the parse with a SAXException.
				Class descriptorClass = Class.forName(clazz, false, currentFactory.getClass().getClassLoader());
				currentDescriptor.setClassType(descriptorClass);
				if (opaque != null) {
					// Any text other than "true", ignoring case, yields false.
					currentDescriptor.setOpaque(new Boolean(opaque));
				}
				if (bgcolor != null) {
					currentDescriptor.setBgColor(bgcolor);
				}
			} catch (ClassNotFoundException e) {
				throw new SAXException("Unable to create descriptor for class : " + clazz + ", reason : " + e.getMessage());
			}
		} else if (name.equalsIgnoreCase("field")) {
            String title = atts.getValue("name");
            String fieldType = atts.getValue("type");
            String inspectorClass = atts.getValue("inspector-class");
            String titleCall = atts.getValue("call");
            
            // A field needs either a type or an inspector class. When both are given, the type
            // wins and the inspector class is ignored.
            currentField = new ObjectInspectorField(title, titleCall);
            
            if (fieldType != null) {
            	currentField.setType(fieldType);
            } else if (inspectorClass != null) {
            	try {
    				// The inspector class needs an accessible no-argument constructor. A class
    				// that does not implement Inspector fails with ClassCastException rather than
    				// SAXException.
    				Inspector inspector = (Inspector) Class.forName(inspectorClass, true, 
    						currentFactory.getClass().getClassLoader()).newInstance();
					currentField.setInsepctor(inspector);
				} catch (ClassNotFoundException e) {
					throw new SAXException("Descriptor field : " + title + " inspector class not found : " + e.getMessage());
				} catch (InstantiationException e) {
					throw new SAXException("Descriptor field : " + title + " inspector class not instantiable : " + e.getMessage());
				} catch (IllegalAccessException e) {
					throw new SAXException("Descriptor field : " + title + " inspector class not accessible : " + e.getMessage());
				}
            } else {
            	throw new SAXException("Descriptor field : " + title + " as no type nor inspector class defined !");
            }
		} else if (name.equalsIgnoreCase("separator")) {
            String title = atts.getValue("name");
			// The separator name is optional, and a missing one gives an untitled separator.
			currentField = new SeparatorField(title);
		} else if (name.equalsIgnoreCase("box")) {
            String h = atts.getValue("height");
			// A missing or non-numeric height fails here with NumberFormatException thrown from
			// BoxField.
			currentField = new BoxField(h);
		}
	}

	protected void processEndElement(String name) throws SAXException {
		if (name.equalsIgnoreCase("descriptor")) { 
			if (currentDescriptor != null) {
				currentFactory.addDescritor(currentDescriptor);
			}
			currentDescriptor = null;
		} else if (name.equalsIgnoreCase("field")) { 
			// Relies on an open descriptor, because currentDescriptor is null outside a descriptor
			// element.
			if (currentField != null) {
				currentDescriptor.addField(currentField);
			}
			currentField = null;
		} else if (name.equalsIgnoreCase("separator")) { 
			if (currentField != null) {
				currentDescriptor.addField(currentField);
			}
			currentField = null;
		} else if (name.equalsIgnoreCase("box")) { 
			if (currentField != null) {
				currentDescriptor.addField(currentField);
			}
			currentField = null;
		}
	}
	
	protected void postProcessDocument() throws SAXException {
	}
	
	protected void preProcessDocument() throws SAXException {
	}
	
	/**
	 * The factory is stored before parsing because both callbacks use it. descriptorFile is then
	 * read through the inherited parseWithResource.
	 */
	public void parse(ObjectInspectorFactory factory, String descriptorFile) {
		currentFactory = factory;
		parseWithResource(descriptorFile);
	}
}
