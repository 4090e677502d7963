/*
 * Adapts ElementChooserView to ChooserElement items. Each hook casts its Object argument to
 * ChooserElement and forwards to that element's own description, header, title, matching or
 * ordering, so an element of any other type fails with a ClassCastException.
 */
package ch.dunes.gui.chooser;

import javax.swing.Icon;

public class DefaultChooserView extends ElementChooserView {

	public DefaultChooserView() {
		super();
	}

	public DefaultChooserView(ElementChooserDelegate delegate) {
		super(delegate);
	}

	protected String getDescriptionForElement(Object element) {
		return ((ChooserElement) element).getDescription();
	}


	protected String getHeaderForElement(Object element) {
		return ((ChooserElement) element).getHeader();
	}

	protected String getTitleForElement(Object element) {
		return ((ChooserElement) element).getTitle();
	}

	protected boolean isElementMatching(Object element, String pat) {
		return ((ChooserElement) element).matching(pat);
	}

	protected int compareElement(Object e1, Object e2) {
		return ((ChooserElement) e1).compareTo((ChooserElement) e2);
	}

	/**
	 * No icon is ever supplied for an element.
	 */
	protected Icon getIconForElement(Object e) {
		return null;
	}
}
