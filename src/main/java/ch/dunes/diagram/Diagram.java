package ch.dunes.diagram;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GraphicsEnvironment;
import java.awt.Toolkit;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JViewport;
import javax.swing.KeyStroke;

/**
 * Component showing the figures and links of its {@link DiagramModel}. Each figure is painted by
 * the {@link FigureRenderer} registered for its class and edited by the {@link FigureEditor}
 * registered for it; the {@link DiagramUI} paints, and the tools of ch.dunes.diagram.tool, installed
 * as listeners, select, move and connect the figures. Figures live in diagram coordinates; the
 * component shows them scaled by the zoom factor.
 */
public class Diagram extends JComponent {

  /**
   * Space left right of and below the last figure.
   */
  private static final int MARGIN = 40;

  /**
   * Distance, in component pixels, within which a press hits a link.
   */
  private static final double LINK_TOLERANCE = 3.0;

  private final DiagramModel model = new DiagramModel();
  private final SelectionModel selectionModel = new SelectionModel();
  private final SelectionModel markModel = new SelectionModel();

  private final Map<Class, FigureRenderer> renderers = new HashMap<>();
  private final Map<Class, FigureEditor> editors = new HashMap<>();

  private int gridSize = 0;
  private boolean showGrid = false;
  private double zoomFactor = 1.0;
  private boolean fastRefresh = true;
  private Color markColor;
  private Object dataObject;
  private Rectangle2D lassoSelection;

  public Diagram() {
    setUI(new DiagramUI());
    setOpaque(true);
    setBackground(Color.white);
    setLayout(null);

    // selection and mark changes show at once
    DiagramSelectionListener repainter = new DiagramSelectionListener() {
      public void figureAdded(SelectionModel m, Figure figure) {
        getUI().damageFigure(figure);
      }

      public void figureRemoved(SelectionModel m, Figure figure) {
        getUI().damageFigure(figure);
      }
    };
    selectionModel.addSelectionListener(repainter);
    markModel.addSelectionListener(repainter);

    // keys reach the actions the tools put in the action map; a headless diagram, e.g. one
    // printed to an image, has no menu shortcut key
    int menuMask = GraphicsEnvironment.isHeadless() ? InputEvent.CTRL_DOWN_MASK
        : Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx();
    InputMap keys = getInputMap(WHEN_FOCUSED);
    keys.put(KeyStroke.getKeyStroke(KeyEvent.VK_UP, 0), "moveUp");
    keys.put(KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, 0), "moveDown");
    keys.put(KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, 0), "moveLeft");
    keys.put(KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, 0), "moveRight");
    keys.put(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0), "delete");
    keys.put(KeyStroke.getKeyStroke(KeyEvent.VK_BACK_SPACE, 0), "delete");
    keys.put(KeyStroke.getKeyStroke(KeyEvent.VK_C, menuMask), "copy");
    keys.put(KeyStroke.getKeyStroke(KeyEvent.VK_X, menuMask), "cut");
    keys.put(KeyStroke.getKeyStroke(KeyEvent.VK_V, menuMask), "paste");
    keys.put(KeyStroke.getKeyStroke(KeyEvent.VK_A, menuMask), "selectAll");

    addMouseListener(new MouseAdapter() {
      public void mousePressed(MouseEvent e) {
        if (isFocusable()) {
          requestFocusInWindow();
        }
      }
    });
  }

  public DiagramUI getUI() {
    return (DiagramUI) ui;
  }

  /**
   * The diagram keeps its own UI across look and feel changes: the UI holds the connections.
   */
  public void updateUI() {
  }

  public DiagramModel getModel() {
    return model;
  }

  public SelectionModel getSelectionModel() {
    return selectionModel;
  }

  /**
   * Figures painted with the mark colour, e.g. the running item of a workflow token.
   */
  public SelectionModel getMarkModel() {
    return markModel;
  }

  // ------------------------------------------------------------------ renderers and editors

  public void setFigureRenderer(Class figureClass, FigureRenderer renderer) {
    renderers.put(figureClass, renderer);
  }

  /**
   * The renderer registered for the figure's class, else for its nearest superclass or interface.
   */
  public FigureRenderer getFigureRenderer(Figure figure) {
    return (FigureRenderer) lookup(renderers, figure == null ? null : figure.getClass());
  }

  public void setFigureEditor(Class figureClass, FigureEditor editor) {
    editors.put(figureClass, editor);
  }

  public FigureEditor getFigureEditor(Figure figure) {
    return (FigureEditor) lookup(editors, figure == null ? null : figure.getClass());
  }

  private static Object lookup(Map<Class, ?> map, Class c) {
    for (; c != null; c = c.getSuperclass()) {
      Object found = map.get(c);
      if (found != null) {
        return found;
      }
      for (Class i : c.getInterfaces()) {
        found = map.get(i);
        if (found != null) {
          return found;
        }
      }
    }
    return null;
  }

  // ------------------------------------------------------------------ finding figures

  /**
   * The figure under the point, given in component coordinates: the topmost figure containing it,
   * else a link passing within a few pixels of it, else null.
   */
  public Figure findFigure(Point2D pt) {
    if (pt == null) {
      return null;
    }
    Point2D p = DiagramUI.convertPointToView(this, pt);
    Object[] figures = model.toArray(null);
    for (int i = figures.length - 1; i >= 0; i--) {
      Figure f = (Figure) figures[i];
      if (!(f instanceof Link) && f.getBounds2D(null).contains(p)) {
        return f;
      }
    }
    double d = LINK_TOLERANCE / zoomFactor;
    for (int i = figures.length - 1; i >= 0; i--) {
      Figure f = (Figure) figures[i];
      if (f instanceof Link && f.intersects(p.getX() - d, p.getY() - d, 2 * d, 2 * d)) {
        return f;
      }
    }
    return null;
  }

  // ------------------------------------------------------------------ size

  /**
   * Size, in component pixels, that holds every figure at the current zoom.
   */
  private Dimension getContentSize() {
    Rectangle2D all = null;
    for (Iterator iter = model.iterator(); iter.hasNext();) {
      Figure f = (Figure) iter.next();
      Rectangle2D rc = getUI().getDecoratedBounds(this, f);
      if (all == null) {
        all = rc;
      }
      else {
        Rectangle2D.union(all, rc, all);
      }
    }
    if (all == null) {
      return new Dimension(0, 0);
    }
    return new Dimension((int) Math.ceil(all.getMaxX() * zoomFactor),
        (int) Math.ceil(all.getMaxY() * zoomFactor));
  }

  /**
   * Sets the preferred size to hold every figure at the current zoom with a margin, and at least
   * the visible area of the enclosing viewport.
   */
  public void resizeAsNeeed() {
    Dimension size = getContentSize();
    int width = size.width + MARGIN;
    int height = size.height + MARGIN;
    Container parent = getParent();
    if (parent instanceof JViewport) {
      Dimension extent = ((JViewport) parent).getExtentSize();
      width = Math.max(width, extent.width);
      height = Math.max(height, extent.height);
    }
    resizeDiagram(new Dimension(width, height));
  }

  /**
   * Sets the size to exactly hold every figure, e.g. before printing the diagram to an image.
   */
  public void sizeToFit() {
    resizeDiagram(getContentSize());
  }

  public void resizeDiagram(Dimension size) {
    setPreferredSize(size);
    setMinimumSize(size);
    setSize(size);
    revalidate();
    repaint();
  }

  // ------------------------------------------------------------------ properties

  public double getZoomFactor() {
    return zoomFactor;
  }

  /**
   * @param zoom scale of the figures, 1 for their own size; must be positive
   */
  public void setZoomFactor(double zoom) {
    if (zoom <= 0) {
      throw new IllegalArgumentException("zoom factor " + zoom);
    }
    zoomFactor = zoom;
    resizeAsNeeed();
  }

  public int getGridSize() {
    return gridSize;
  }

  public void setGridSize(int gridSize) {
    this.gridSize = gridSize;
    repaint();
  }

  public boolean isShowGrid() {
    return showGrid;
  }

  public void setShowGrid(boolean showGrid) {
    this.showGrid = showGrid;
    repaint();
  }

  /**
   * With fast refresh a changed figure repaints only its own area, otherwise the whole diagram.
   */
  public boolean isFastRefreshEnabled() {
    return fastRefresh;
  }

  public void enableFastRefresh(boolean flag) {
    fastRefresh = flag;
  }

  /**
   * Colour the renderers give marked figures; null leaves them their own mark colour.
   */
  public Color getMarkColor() {
    return markColor;
  }

  public void setMarkColor(Color markColor) {
    this.markColor = markColor;
    repaint();
  }

  /**
   * The object the diagram shows, e.g. the workflow.
   */
  public Object getDataObject() {
    return dataObject;
  }

  public void setDataObject(Object dataObject) {
    this.dataObject = dataObject;
  }

  /**
   * The lasso rectangle, in diagram coordinates, painted over the figures; null hides it.
   */
  public Rectangle2D getLassoSelection() {
    return lassoSelection;
  }

  public void setLassoSelection(Rectangle2D selection, boolean repaint) {
    Rectangle2D old = lassoSelection;
    lassoSelection = selection == null ? null : (Rectangle2D) selection.clone();
    if (repaint) {
      if (old != null) {
        getUI().refreshRegion(grow(old));
      }
      if (lassoSelection != null) {
        getUI().refreshRegion(grow(lassoSelection));
      }
    }
  }

  private static Rectangle2D grow(Rectangle2D rc) {
    return new Rectangle2D.Double(rc.getX() - 2, rc.getY() - 2, rc.getWidth() + 4,
        rc.getHeight() + 4);
  }
}
