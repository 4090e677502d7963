/*
 * Fallback inspector panel that shows the class of an object and the name and value of each of its
 * public fields as markup in a HyperTextArea. initialize must run before setUp, refresh or
 * tearDown, because it creates the text area those methods write into. setUp stores the object and
 * calls updateFields, which refresh repeats to pick up changed values. Edition, actions, menus,
 * toolbar and locking do nothing or return null or false.
 */
package ch.dunes.gui.viewer.defaults;

import ch.dunes.gui.HyperTextArea;
import ch.dunes.gui.UIUtils;
import ch.dunes.gui.viewer.VetoableEditionException;
import ch.dunes.gui.viewer.ViewerController;
import ch.dunes.gui.viewer.ViewerControllerContext;
import ch.dunes.gui.viewer.ViewerPane;

import java.awt.BorderLayout;
import java.lang.reflect.Field;
import java.util.Collection;
import java.util.List;

import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JToolBar;

/**
 * Implementation of a ViewerController which provides some information
 * about the class and the fields of the object to inspect.
 */
public class SimpleViewerController extends JPanel implements ViewerController {

  private HyperTextArea hyperTextArea;
  private boolean loaded = false;
  private Object dataObject;

  /**
   * @see ViewerController#getEditorComponent()
   */
  public JComponent getEditorComponent() {
    return this;
  }


  /**
   * @see ViewerController#initialize()
   */
  public void initialize() {
    setLayout(new BorderLayout());
    JLabel jl = new JLabel("Simple object inspector");
    jl.setFont(UIUtils.getTitleTextFont());
    add(jl, BorderLayout.NORTH);
    setOpaque(false);
    // The text area exists only after initialize; calling updateFields or tearDown earlier fails
    // with a NullPointerException.
    hyperTextArea = new HyperTextArea();
    setLayout(new BorderLayout());
    add(hyperTextArea);
  }

  /**
   * @see ViewerController#startEdition()
   */
  public void startEdition() throws VetoableEditionException {
  }

  /**
   * @see ViewerController#saveEdition()
   */
  public Collection<String> saveEdition() {
    return null;
  }

  /**
   * @see ViewerController#revertEdition()
   */
  public void revertEdition() {
  }

  /**
   * @see ViewerController#cancelEdition()
   */
  public void cancelEdition() {
  }

  /**
   * @see ViewerController#endEdition()
   */
  public void endEdition() {
  }

  /**
   * @see ViewerController#setUp(ViewerPane, Object)
   */
  public void setUp(ViewerPane viewerPane, Object toInspect) {
    // The viewer pane is not kept; only the object is needed to list fields.
    dataObject = toInspect;
    updateFields();
  }

  public void updateFields() {
    if (dataObject==null) {
      // A null object shows a placeholder title instead of failing.
      hyperTextArea.setText("<t>No object</t><p>");
    } else {
      // Class.toString yields text such as "class java.lang.String", which becomes the title.
      hyperTextArea.setText("<t>"+dataObject.getClass()+"</t><p>");
      hyperTextArea.append("<BR>");
      // getFields returns only public fields, inherited ones included; private and protected
      // fields are not listed.
      Field[] f = dataObject.getClass().getFields();
      for (int i=0;i<f.length;i++) {
        Field field = f[i];
        String name = field.getName();
        Object val = "";
        try {
          val = field.get(dataObject);
        } catch (Exception e) {
          // A field that cannot be read shows the exception message instead of its value, so the
          // remaining fields are still listed.
          val = e.getMessage();
        }
        // A public field count holding 3 appends "<b>count</b> : 3<p>"; a null value prints as
        // "null".
        hyperTextArea.append("<b>"+name+"</b> : "+val+"<p>");
      }
    }
  }

  /**
   * @see ViewerController#tearDown()
   */
  public void tearDown() {
    // Only the display is replaced; dataObject is kept, so a later refresh shows the fields again.
    hyperTextArea.setText("<t>tear-down</t>");
  }

  /**
   * @see ViewerController#isEditionAllowed()
   */
  public boolean isEditionAllowed() {
    // Always false, so this inspector is read-only.
    return false;
  }

  /**
   * @see ViewerController#getActions()
   */
  public List<Action> getActions() {
    return null;
  }

  /**
   * @see ViewerController#getSelectionContext()
   */
  public ViewerControllerContext getSelectionContext() {
    return null;
  }

  public void setSelectedContext(ViewerControllerContext context) {
  }

  /**
   * @see ViewerController#setEditable(boolean)
   */
  public void setEditable(boolean flag) {
  }

  /**
   * See ViewerController#refresh()
   */
  public void refresh() {
    // Re-reads the current field values of the same object.
    updateFields();
  }

  /**
   * @see ViewerController#getToolBar()
   */
  public JToolBar getToolBar() {
    return null;
  }

  /**
   * @see ViewerController#getPopupMenu()
   */
  public JPopupMenu getPopupMenu() {
    return null;
  }

  /**
   * @see ViewerController#getSelectionMenuItems()
   */
  public JMenuItem[] getSelectionMenuItems() {
    return null;
  }

  /* (non-Javadoc)
   * @see ch.dunes.gui.viewer.ViewerController#tryLockResource()
   */
  public void tryLockResource() throws VetoableEditionException {
  }

  /* (non-Javadoc)
   * @see ch.dunes.gui.viewer.ViewerController#unlockResource()
   */
  public void unlockResource() {
  }

  /* (non-Javadoc)
   * @see ch.dunes.gui.viewer.ViewerController#isResourceLocked()
   */
  public boolean isResourceLocked() {
    return false;
  }


}
