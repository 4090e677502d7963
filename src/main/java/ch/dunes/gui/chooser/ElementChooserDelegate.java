package ch.dunes.gui.chooser;

/**
 * Told by an ElementChooserView when the selected element changes and when the user confirms it
 * (double click or Enter).
 */
public interface ElementChooserDelegate {
	public void didSelectElement(ElementChooserView view);

	public void selectedElementChanged(ElementChooserView view);
}
