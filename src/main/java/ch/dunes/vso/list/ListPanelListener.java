package ch.dunes.vso.list;

import java.util.EventListener;

/**
 * Listener of a GenericListPanel: told when an element is chosen (double click or Enter) and when
 * the selection changes.
 */
public interface ListPanelListener extends EventListener {

	public void listPanelDidSelect(ListPanelEvent e);

	public void listPanelSelectionChanged(ListPanelEvent e);
}
