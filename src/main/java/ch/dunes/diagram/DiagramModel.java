package ch.dunes.diagram;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The figures and links a {@link Diagram} shows, in painting order. Additions and removals are
 * told to the {@link DiagramModelListener}s.
 */
public class DiagramModel {

  private final List<Figure> figures = new ArrayList<>();

  private final List<DiagramModelListener> listeners = new ArrayList<>();

  /**
   * @return false when the figure is null or already held
   */
  public boolean add(Figure figure) {
    if (figure == null || indexOf(figure) >= 0) {
      return false;
    }
    figures.add(figure);
    for (DiagramModelListener l : new ArrayList<>(listeners)) {
      l.figureAdded(this, figure);
    }
    return true;
  }

  public boolean remove(Figure figure) {
    int index = indexOf(figure);
    if (index < 0) {
      return false;
    }
    figures.remove(index);
    for (DiagramModelListener l : new ArrayList<>(listeners)) {
      l.figureRemoved(this, figure);
    }
    return true;
  }

  /**
   * Removes every figure, last first, telling the listeners of each.
   */
  public void clear() {
    for (int i = figures.size() - 1; i >= 0; i--) {
      if (i < figures.size()) {
        remove(figures.get(i));
      }
    }
  }

  public boolean contains(Figure figure) {
    return indexOf(figure) >= 0;
  }

  public int size() {
    return figures.size();
  }

  /**
   * Iterates over a copy, so figures may be added or removed while the caller walks it.
   */
  public Iterator iterator() {
    return new ArrayList<>(figures).iterator();
  }

  public Object[] toArray(Object[] array) {
    return figures.toArray(array == null ? new Figure[0] : array);
  }

  public void addDiagramDataListener(DiagramModelListener l) {
    listeners.add(l);
  }

  public void removeDiagramDataListener(DiagramModelListener l) {
    listeners.remove(l);
  }

  /**
   * Figures are found by identity: figures that are rectangles would otherwise be equal whenever
   * their bounds are.
   */
  private int indexOf(Figure figure) {
    for (int i = 0; i < figures.size(); i++) {
      if (figures.get(i) == figure) {
        return i;
      }
    }
    return -1;
  }
}
