package ch.dunes.diagram;

/**
 * Told when a figure joins or leaves a {@link SelectionModel}.
 */
public interface DiagramSelectionListener {

  void figureAdded(SelectionModel model, Figure figure);

  void figureRemoved(SelectionModel model, Figure figure);
}
