/*
 * Shows a popup menu on right-clicks over the diagram, letting a ContextualMenuAdapter fill the
 * menu each time. Installing adds a mouse listener and records the diagram in a static, per-thread
 * weak reference that other code reads through getDiagram. Uninstalling removes the editing
 * actions from the diagram's action map, detaches the listener and clears that reference.
 */
package ch.dunes.gui.workflow.tool;

import ch.dunes.diagram.Diagram;
import ch.dunes.diagram.tool.AbstractTool;
import ch.dunes.gui.UIUtils;
import ch.dunes.util.Localizator;

import java.awt.event.MouseEvent;
import java.lang.ref.WeakReference;

import javax.swing.ActionMap;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;
import javax.swing.event.MouseInputAdapter;

/**
 * Shows a contextual popup menu, filled by a {@link ContextualMenuAdapter},
 * when the user right-clicks on the diagram.
 */
public class ContextualMenuTool extends AbstractTool {
  //~ Static fields/initializers ---------------------------------------------------------------

  private static Localizator _localizator=new Localizator(ContextualMenuTool.class.getClassLoader(),
                                                         "ch/dunes/gui/workflow/editor/Editor");
  /**
   * Holds a WeakReference to the diagram per thread, and threads started later from that thread
   * inherit it; the weak reference lets the diagram be collected while still recorded here.
   */
  protected static ThreadLocal diagramKey = new InheritableThreadLocal();


  //~ Instance fields --------------------------------------------------------------------------

  private MouseHandler mouseHandler = new MouseHandler();
  private ContextualMenuAdapter adapter;
  private boolean editableMode;

  //~ Constructors -----------------------------------------------------------------------------

  /**
   * Create a new ContextualMenuTool object.
   */
  public ContextualMenuTool(ContextualMenuAdapter menuAdapter) {
    adapter=menuAdapter;
  }

  //~ Methods ----------------------------------------------------------------------------------

  @Override
  public void install(Diagram diagram) {
    diagram.addMouseListener(mouseHandler);
    setDiagram(diagram);
  }

  @Override
  public void uninstall(Diagram diagram) {
    // The delete, cut, copy, paste and selectAll bindings are removed from the diagram's action
    // map before the listener is detached.
    ActionMap map = diagram.getActionMap();

    map.remove("delete");
    map.remove("cut");
    map.remove("copy");
    map.remove("paste");
    map.remove("selectAll");
    diagram.removeMouseListener(mouseHandler);
    setDiagram(null);
  }

  /**
   * The reference is replaced only when the diagram differs from the current one, so repeated
   * calls keep the same WeakReference; passing null while a diagram is set stores a reference to
   * null.
   */
  public static void setDiagram(Diagram diagram) {
    if (getDiagram() != diagram){
      diagramKey.set(new WeakReference(diagram));
    }
  }

  /**
   * Returns null both when nothing was stored on this thread and when the referenced diagram has
   * been collected.
   */
  public static Diagram getDiagram() {
    Object o = diagramKey.get();
    if (o != null)
      o = ((WeakReference)o).get();
    return (Diagram)o;
  }



  /**
   * The adapter adds its items each time a popup is about to be shown, so the menu reflects the
   * state at click time.
   */
  private JPopupMenu createPopupMenu() {
   JPopupMenu menu=UIUtils.getContextualMenu();

   adapter.fillPopupMenu(menu);
   return menu;
  }


  //~ Inner Classes ----------------------------------------------------------------------------

  protected class MouseHandler extends MouseInputAdapter {
    @Override
    public void mousePressed(MouseEvent e) {
    }

    @Override
    public void mouseReleased(MouseEvent e) {
    }

    @Override
    public void mouseClicked(MouseEvent e) {
      maybeShowPopup(e);
    }

    private void maybeShowPopup(MouseEvent e) {
    // Either the platform popup trigger or a right-button click opens the menu; consuming the
    // event lets listeners that check isConsumed skip it.
    if (e.isPopupTrigger() || SwingUtilities.isRightMouseButton(e)) {
        JPopupMenu popupMenu = createPopupMenu();

        popupMenu.show(e.getComponent(), e.getX(), e.getY());
        e.consume();
    }
}

  }


  public void setEditableMode(boolean editableMode) {
    this.editableMode=editableMode;
  }

}
