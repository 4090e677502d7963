package ch.dunes.diagram;

import java.awt.Component;
import java.awt.geom.Rectangle2D;

/**
 * Paints the figures of one class: like a table cell renderer, it returns a component set up for
 * the figure, which the diagram paints over the decorated bounds.
 */
public interface FigureRenderer {

  Component getRendererComponent(Diagram diagram, Figure figure, boolean isSelected, boolean isMarked);

  /**
   * Area the component covers, the figure bounds grown by what the renderer draws around them;
   * written into rcBounds when it is not null.
   */
  Rectangle2D getDecoratedBounds(Diagram diagram, Figure figure, Rectangle2D rcBounds);
}
