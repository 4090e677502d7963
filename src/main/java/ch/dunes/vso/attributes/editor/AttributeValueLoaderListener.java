/*
 * Callback through which a listener receives a loaded Attribute.
 */
package ch.dunes.vso.attributes.editor;

import ch.dunes.model.Attribute;

public interface AttributeValueLoaderListener {

	public void attributeLoaded(Attribute att);
	
}
