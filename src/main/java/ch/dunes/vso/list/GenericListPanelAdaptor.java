package ch.dunes.vso.list;

/**
 * Tells a GenericListPanel which of its elements may be chosen.
 */
public interface GenericListPanelAdaptor {

	public boolean isElementSelectable(GenericListPanel panel, Object element);
}
