/*
 * Loads inspector descriptors from an XML resource at construction time and builds an
 * ObjectInspectorPanel for an object or class, using the first descriptor whose class accepts it.
 * Both constructors set the localizator before parsing. The reader feeds each finished descriptor
 * back through addDescritor, so the search order follows the order in the file.
 */
package ch.dunes.gui.inspector;

import ch.dunes.util.Localizator;

import java.util.Collection;
import java.util.Iterator;
import java.util.Vector;

public class ObjectInspectorFactory {

	private Collection<ObjectInspectorDescriptor> descriptors = new Vector<ObjectInspectorDescriptor>();

	private Localizator localizator;

	/**
	 * Builds the localizator from this class's class loader and the given base name.
	 */
	public ObjectInspectorFactory(String descriptorFile, String baseName) {
		this.localizator = new Localizator(getClass().getClassLoader(),
				baseName);

		XmlDescriptorReader reader = new XmlDescriptorReader();
		reader.parse(this, descriptorFile);
	}

	public ObjectInspectorFactory(String descriptorFile, Localizator localizator) {
		this.localizator = localizator;

		XmlDescriptorReader reader = new XmlDescriptorReader();
		reader.parse(this, descriptorFile);
	}


	/**
	 * Uses the object's runtime class, so obj must not be null. Returns null when no descriptor
	 * matches.
	 */
	public ObjectInspectorPanel createPanelForObject(Object obj) {
		ObjectInspectorDescriptor descriptor = getDescriptorForClass(obj
				.getClass());
		if (descriptor != null) {
			return new ObjectInspectorPanel(descriptor, localizator);
		} else {
			return null;
		}
	}

	public ObjectInspectorPanel createPanelForClass(Class clazz) {
		ObjectInspectorDescriptor descriptor = getDescriptorForClass(clazz);
		if (descriptor != null) {
			return new ObjectInspectorPanel(descriptor, localizator);
		} else {
			return null;
		}
	}

	public void addDescritor(ObjectInspectorDescriptor desc) {
		descriptors.add(desc);
	}

	/**
	 * First match wins: a descriptor for a superclass listed earlier shadows a more specific one
	 * listed later in the file.
	 */
	protected ObjectInspectorDescriptor getDescriptorForClass(Class clazz) {
		Iterator<ObjectInspectorDescriptor> it = descriptors.iterator();
		while (it.hasNext()) {
			ObjectInspectorDescriptor descriptor = it.next();
			if (descriptor.match(clazz)) {
				return descriptor;
			}
		}
		return null;
	}

}
