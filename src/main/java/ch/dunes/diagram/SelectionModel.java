package ch.dunes.diagram;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Ordered set of figures, used by a {@link Diagram} both for its selection and for its marked
 * figures. Figures keep the order in which they were added; every change is told to the
 * {@link DiagramSelectionListener}s.
 */
public class SelectionModel {

  private final List<Figure> figures = new ArrayList<>();

  private final List<DiagramSelectionListener> listeners = new ArrayList<>();

  /**
   * Adds the figure to the selection, keeping what is already selected.
   */
  public void add(Figure figure) {
    add(figure, false);
  }

  /**
   * Adds the figure; with exclusive true the figure becomes the only selected one. A null figure
   * or one already held is not added again.
   */
  public void add(Figure figure, boolean exclusive) {
    if (exclusive) {
      for (Figure f : new ArrayList<>(figures)) {
        if (f != figure) {
          remove(f);
        }
      }
    }
    if (figure == null || indexOf(figure) >= 0) {
      return;
    }
    figures.add(figure);
    for (DiagramSelectionListener l : new ArrayList<>(listeners)) {
      l.figureAdded(this, figure);
    }
  }

  public boolean remove(Figure figure) {
    int index = indexOf(figure);
    if (index < 0) {
      return false;
    }
    figures.remove(index);
    for (DiagramSelectionListener l : new ArrayList<>(listeners)) {
      l.figureRemoved(this, figure);
    }
    return true;
  }

  public void clear() {
    for (Figure f : new ArrayList<>(figures)) {
      remove(f);
    }
  }

  public boolean contains(Figure figure) {
    return figure != null && indexOf(figure) >= 0;
  }

  public int size() {
    return figures.size();
  }

  /**
   * Iterates over a copy, so the selection may change while the caller walks it.
   */
  public Iterator iterator() {
    return new ArrayList<>(figures).iterator();
  }

  /**
   * Same contract as {@link java.util.Collection#toArray(Object[])}: a large enough array is
   * filled and the entry after the last figure is set to null.
   */
  public Object[] toArray(Object[] array) {
    return figures.toArray(array == null ? new Figure[0] : array);
  }

  public void addSelectionListener(DiagramSelectionListener l) {
    listeners.add(l);
  }

  public void removeSelectionListener(DiagramSelectionListener l) {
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
