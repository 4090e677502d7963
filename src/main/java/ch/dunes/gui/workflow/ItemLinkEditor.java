/*
 * Link editor that keeps DefaultLinkEditor's behaviour, except that no event starts editing.
 */
package ch.dunes.gui.workflow;

import ch.dunes.diagram.DefaultLinkEditor;

import java.util.EventObject;

/**
 * Controls editing of item links.
 */
public class ItemLinkEditor extends DefaultLinkEditor {
		
	public boolean isCellEditable(EventObject anEvent) {
		return false;
	}
	
}
