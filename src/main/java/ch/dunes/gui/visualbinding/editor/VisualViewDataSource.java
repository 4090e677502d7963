package ch.dunes.gui.visualbinding.editor;

/**
 * Marks the component whose workflow, bindings, attributes and parameters the visual binding
 * tables show; {@link VisualView} is the one implementation.
 */
public interface VisualViewDataSource {
}
