package ch.dunes.diagram;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.CellRendererPane;
import javax.swing.JComponent;
import javax.swing.Timer;
import javax.swing.plaf.ComponentUI;

/**
 * Paints a {@link Diagram}: the grid, the links, then the other figures through their renderers,
 * the figure being dragged in and the lasso. It also keeps, for each figure, the links that end on
 * it, following the links added to and removed from the model.
 */
public class DiagramUI extends ComponentUI {

  private static final Color GRID_COLOR = new Color(210, 210, 210);
  private static final Color SHADOW_COLOR = new Color(0, 0, 0, 40);
  private static final int SHADOW_OFFSET = 3;

  private Diagram diagram;
  private final CellRendererPane rendererPane = new CellRendererPane();
  private final Map<Figure, List<Link>> connections = new IdentityHashMap<>();
  private Figure draggingFigure;

  private final DiagramModelListener modelHandler = new DiagramModelListener() {
    public void figureAdded(DiagramModel model, Figure figure) {
      if (figure instanceof Link) {
        Link link = (Link) figure;
        addConnection(link.getSource(), link);
        addConnection(link.getSink(), link);
      }
      damageFigure(figure);
    }

    public void figureRemoved(DiagramModel model, Figure figure) {
      if (figure instanceof Link) {
        Link link = (Link) figure;
        removeConnection(link.getSource(), link);
        removeConnection(link.getSink(), link);
      }
      damageFigure(figure);
    }
  };

  public void installUI(JComponent c) {
    diagram = (Diagram) c;
    diagram.add(rendererPane);
    diagram.getModel().addDiagramDataListener(modelHandler);
  }

  public void uninstallUI(JComponent c) {
    diagram.remove(rendererPane);
    diagram.getModel().removeDiagramDataListener(modelHandler);
    diagram = null;
  }

  // ------------------------------------------------------------------ coordinates

  /**
   * Component point (e.g. of a mouse event) to diagram coordinates.
   */
  public static Point2D convertPointToView(Diagram diagram, Point2D pt) {
    double zoom = diagram.getZoomFactor();
    return new Point2D.Double(pt.getX() / zoom, pt.getY() / zoom);
  }

  /**
   * Diagram point to component coordinates.
   */
  public static Point2D convertPointFromView(Diagram diagram, Point2D pt) {
    double zoom = diagram.getZoomFactor();
    return new Point2D.Double(pt.getX() * zoom, pt.getY() * zoom);
  }

  /**
   * Diagram rectangle (e.g. figure bounds) to component coordinates.
   */
  public static Rectangle2D convertRectToView(Diagram diagram, Rectangle2D rc) {
    if (rc == null) {
      return null;
    }
    double zoom = diagram.getZoomFactor();
    return new Rectangle2D.Double(rc.getX() * zoom, rc.getY() * zoom, rc.getWidth() * zoom,
        rc.getHeight() * zoom);
  }

  /**
   * Component rectangle to diagram coordinates, rounded to whole pixels.
   */
  public static Rectangle convertRectFromView(Diagram diagram, Rectangle2D rc) {
    double zoom = diagram.getZoomFactor();
    return new Rectangle((int) Math.round(rc.getX() / zoom), (int) Math.round(rc.getY() / zoom),
        (int) Math.round(rc.getWidth() / zoom), (int) Math.round(rc.getHeight() / zoom));
  }

  // ------------------------------------------------------------------ connections

  public void addConnection(Figure figure, Link link) {
    if (figure == null || link == null) {
      return;
    }
    List<Link> links = connections.computeIfAbsent(figure, f -> new ArrayList<>());
    if (!links.contains(link)) {
      links.add(link);
    }
  }

  public void removeConnection(Figure figure, Link link) {
    List<Link> links = figure == null ? null : connections.get(figure);
    if (links != null) {
      links.remove(link);
      if (links.isEmpty()) {
        connections.remove(figure);
      }
    }
  }

  /**
   * The links that start or end on the figure, with the same contract as
   * {@link java.util.Collection#toArray(Object[])}: a large enough array is filled and the entry
   * after the last link set to null; a null or short array gives a new one.
   */
  public Figure[] getConnected(Figure figure, Figure[] array) {
    List<Figure> result = new ArrayList<>();
    List<Link> links = connections.get(figure);
    if (links != null) {
      for (Link link : links) {
        if (link.getSource() == figure || link.getSink() == figure) {
          result.add(link);
        }
      }
    }
    return result.toArray(array == null ? new Figure[0] : array);
  }

  // ------------------------------------------------------------------ repainting

  /**
   * Area the figure covers on the diagram, in diagram coordinates.
   */
  public Rectangle2D getDecoratedBounds(Diagram d, Figure figure) {
    FigureRenderer renderer = d.getFigureRenderer(figure);
    if (renderer != null) {
      return renderer.getDecoratedBounds(d, figure, null);
    }
    Rectangle2D rc = figure.getBounds2D(null);
    return new Rectangle2D.Double(rc.getX() - 1, rc.getY() - 1, rc.getWidth() + 2, rc.getHeight() + 2);
  }

  /**
   * Repaints the figure's area, or the whole diagram without fast refresh.
   */
  public void damageFigure(Figure figure) {
    if (figure != null && diagram != null) {
      repaint(getDecoratedBounds(diagram, figure));
    }
  }

  public void refreshFigure(Figure figure) {
    damageFigure(figure);
  }

  public void repaintFigure(Figure figure) {
    damageFigure(figure);
  }

  /**
   * Repaints a region given in diagram coordinates; null repaints the whole diagram.
   */
  public void refreshRegion(Rectangle2D region) {
    if (diagram == null) {
      return;
    }
    if (region == null) {
      diagram.repaint();
    }
    else {
      repaint(region);
    }
  }

  public void repaintRegion(Rectangle2D region) {
    refreshRegion(region);
  }

  private void repaint(Rectangle2D region) {
    if (!diagram.isFastRefreshEnabled()) {
      diagram.repaint();
      return;
    }
    Rectangle rc = convertRectToView(diagram, region).getBounds();
    rc.grow(SHADOW_OFFSET + 1, SHADOW_OFFSET + 1);
    diagram.repaint(rc);
  }

  /**
   * Figure dragged in from outside, painted on top of the others while the drag lasts; null
   * when none.
   */
  public void setDraggingFigure(Figure figure) {
    Figure old = draggingFigure;
    draggingFigure = figure;
    damageFigure(old);
    damageFigure(figure);
  }

  public Figure getDraggingFigure() {
    return draggingFigure;
  }

  /**
   * Flashes the figure by toggling its mark three times.
   */
  public void blinkFigure(final Figure figure) {
    final Diagram d = diagram;
    final boolean wasMarked = d.getMarkModel().contains(figure);
    final int[] count = {0};
    final Timer timer = new Timer(150, null);
    timer.addActionListener(e -> {
      if (d.getMarkModel().contains(figure)) {
        d.getMarkModel().remove(figure);
      }
      else {
        d.getMarkModel().add(figure);
      }
      if (++count[0] >= 6) {
        timer.stop();
        if (wasMarked != d.getMarkModel().contains(figure)) {
          if (wasMarked) {
            d.getMarkModel().add(figure);
          }
          else {
            d.getMarkModel().remove(figure);
          }
        }
      }
    });
    timer.start();
  }

  // ------------------------------------------------------------------ painting

  public void paint(Graphics g, JComponent c) {
    Diagram d = (Diagram) c;
    Graphics2D g2 = (Graphics2D) g.create();
    try {
      Rectangle clip = g2.getClipBounds();
      if (clip == null) {
        clip = new Rectangle(0, 0, d.getWidth(), d.getHeight());
      }
      double zoom = d.getZoomFactor();
      if (d.isShowGrid() && d.getGridSize() > 0) {
        paintGrid(g2, clip, d.getGridSize() * zoom);
      }
      g2.scale(zoom, zoom);
      Rectangle2D area = new Rectangle2D.Double(clip.x / zoom, clip.y / zoom, clip.width / zoom,
          clip.height / zoom);

      List<Figure> links = new ArrayList<>();
      List<Figure> others = new ArrayList<>();
      for (Iterator iter = d.getModel().iterator(); iter.hasNext();) {
        Figure f = (Figure) iter.next();
        (f instanceof Link ? links : others).add(f);
      }
      if (draggingFigure != null && !d.getModel().contains(draggingFigure)) {
        others.add(draggingFigure);
      }
      for (Figure f : links) {
        paintFigure(g2, d, f, area);
      }
      for (Figure f : others) {
        paintFigure(g2, d, f, area);
      }

      Rectangle2D lasso = d.getLassoSelection();
      if (lasso != null) {
        g2.setColor(new Color(50, 50, 255, 40));
        g2.fill(lasso);
        g2.setColor(new Color(50, 50, 255));
        g2.setStroke(new BasicStroke((float) (1 / zoom)));
        g2.draw(lasso);
      }
    }
    finally {
      g2.dispose();
    }
    rendererPane.removeAll();
  }

  private void paintGrid(Graphics2D g2, Rectangle clip, double step) {
    if (step < 2) {
      return;
    }
    g2.setColor(GRID_COLOR);
    int firstX = (int) (Math.floor(clip.x / step) * step);
    int firstY = (int) (Math.floor(clip.y / step) * step);
    for (double x = firstX; x <= clip.getMaxX(); x += step) {
      for (double y = firstY; y <= clip.getMaxY(); y += step) {
        g2.fillRect((int) x, (int) y, 1, 1);
      }
    }
  }

  private void paintFigure(Graphics2D g2, Diagram d, Figure figure, Rectangle2D area) {
    Rectangle2D bounds = getDecoratedBounds(d, figure);
    if (!bounds.intersects(area)) {
      return;
    }
    boolean selected = d.getSelectionModel().contains(figure);
    boolean marked = d.getMarkModel().contains(figure);
    FigureRenderer renderer = d.getFigureRenderer(figure);
    if (renderer == null) {
      g2.setColor(selected ? Color.blue : d.getForeground());
      g2.draw(figure);
      return;
    }
    Component comp = renderer.getRendererComponent(d, figure, selected, marked);
    // a component shown as a live editor is on the diagram itself and paints as a child
    if (comp == null || comp.getParent() == d) {
      return;
    }
    if (Boolean.getBoolean("ch.dunes.diagram.drawShadow") && !(figure instanceof Link)) {
      Rectangle2D rc = figure.getBounds2D(null);
      g2.setColor(SHADOW_COLOR);
      g2.fill(new Rectangle2D.Double(rc.getX() + SHADOW_OFFSET, rc.getY() + SHADOW_OFFSET,
          rc.getWidth(), rc.getHeight()));
    }
    int x = (int) Math.floor(bounds.getX());
    int y = (int) Math.floor(bounds.getY());
    int w = (int) Math.ceil(bounds.getMaxX()) - x;
    int h = (int) Math.ceil(bounds.getMaxY()) - y;
    rendererPane.paintComponent(g2, comp, d, x, y, w, h, true);
  }
}
