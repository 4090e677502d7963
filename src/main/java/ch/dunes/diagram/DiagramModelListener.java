package ch.dunes.diagram;

/**
 * Told when a figure joins or leaves a {@link DiagramModel}.
 */
public interface DiagramModelListener {

  void figureAdded(DiagramModel model, Figure figure);

  void figureRemoved(DiagramModel model, Figure figure);
}
