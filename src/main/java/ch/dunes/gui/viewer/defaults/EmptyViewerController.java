/*
 * Placeholder controller for an empty viewer pane: the controller is itself a panel holding a
 * single centered image label. Apart from getEditorComponent, which returns that panel, each
 * ViewerController method does nothing or returns null or false, so edition is never allowed, no
 * resource is ever locked and no actions, menus, toolbar or selection context are offered. Callers
 * therefore must handle null returns from the getters.
 */
package ch.dunes.gui.viewer.defaults;

import ch.dunes.gui.UIUtils;
import ch.dunes.gui.graphics.VCOColors;
import ch.dunes.gui.graphics.VCOFonts;
import ch.dunes.gui.plaf.VMOLabelUI;
import ch.dunes.gui.viewer.VetoableEditionException;
import ch.dunes.gui.viewer.ViewerController;
import ch.dunes.gui.viewer.ViewerControllerContext;
import ch.dunes.gui.viewer.ViewerPane;

import java.awt.GridLayout;
import java.util.Collection;
import java.util.List;

import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JToolBar;
import javax.swing.SwingConstants;

/**
 * This class is used when there is no object to display in the viewer pane.
 */
public class EmptyViewerController extends JPanel implements ViewerController {

  public EmptyViewerController() {
    // A 1x1 grid makes the single label fill the whole panel, so its centered alignment puts the
    // image in the middle of the pane.
    super(new GridLayout(1, 1));
    // Left transparent so the parent's background shows around the image.
    setOpaque(false);

    // The label is built in the constructor, which is why initialize has nothing left to do.
    JLabel vl = new JLabel(UIUtils.getIconImage(this, "/ch/dunes/gui/graphics/images/emptyIcon_120x120.png"));
    vl.setUI(new VMOLabelUI());
    vl.setForeground(VCOColors.EMPTYLABEL_BIG);
    vl.setFont(VCOFonts.EMPTYLABEL_BIG);
    vl.setOpaque(false);
    vl.setHorizontalAlignment(SwingConstants.CENTER);
    vl.setVerticalAlignment(SwingConstants.CENTER);
    add(vl);

  }


  /**
   * @see ViewerController#initialize()
   */
  public void initialize() {
  }

  /**
   * @see ViewerController#getEditorComponent()
   */
  public JComponent getEditorComponent() {
    // The panel itself is what the pane shows.
    return this;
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
    // Null, as in DefaultViewerController.saveEdition, stands for a save with no errors.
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
  }

  /**
   * @see ViewerController#tearDown()
   */
  public void tearDown() {
  }

  /**
   * @see ViewerController#isEditionAllowed()
   */
  public boolean isEditionAllowed() {
    // Always false, so no edition can be started on the empty view.
    return false;
  }

  /**
   * See ViewerController.getActions()
   */
  public List<Action> getActions() {
    // Null rather than an empty list.
    return null;
  }

  /**
   * See ViewerController#getSelectionContext()
   */
  public ViewerControllerContext getSelectionContext() {
    return null;
  }

  /**
   * Ignored, since the empty view has no selection.
   */
  public void setSelectedContext(ViewerControllerContext context) {
  }

  /**
   * See ViewerController#setEditable(boolean)
   */
  public void setEditable(boolean flag) {
  }


  /* (non-Javadoc)
   * @see ViewerController#refresh()
   */
  public void refresh() {
  }


  /**
   * @see ViewerController#getToolBar()
   */
  public JToolBar getToolBar() {
    return null;
  }

  /* (non-Javadoc)
   * @see ViewerController#getPopupMenu()
   */
  public JPopupMenu getPopupMenu() {
    return null;
  }

  /* (non-Javadoc)
   * @see ViewerController#getSelectionMenuItems()
   */
  public JMenuItem[] getSelectionMenuItems() {
    // Null rather than an empty array.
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
    // Always reports the resource as unlocked, matching the lock methods above that do nothing.
    return false;
  }

}
