/*
 * Listener told when an AttributesView adds, removes or modifies attributes; removal reports an
 * array of attributes.
 */
package ch.dunes.vso.attributes.editor;

import ch.dunes.model.Attribute;

import java.util.EventListener;

public interface AttributesViewListener extends EventListener {

	public void didAddAttribute(AttributesView view, Attribute att);

	public void didRemoveAttribute(AttributesView view, Attribute[] att);

	public void didModifyAttribute(AttributesView view, Attribute oldAtt, Attribute newAtt);

}
