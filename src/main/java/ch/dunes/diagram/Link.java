package ch.dunes.diagram;

/**
 * A figure joining a source figure to a sink figure. The diagram keeps, for each figure, the links
 * that end on it (see {@link DiagramUI#getConnected}).
 */
public interface Link extends Figure {

  Figure getSource();

  Figure getSink();

  /**
   * @return the previous source
   */
  Figure setSource(Figure figure);

  /**
   * @return the previous sink
   */
  Figure setSink(Figure figure);
}
