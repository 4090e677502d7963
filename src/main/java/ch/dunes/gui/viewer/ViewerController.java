package ch.dunes.gui.viewer;

import java.util.Collection;

import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JPopupMenu;
import javax.swing.JToolBar;

/**
 * A ViewerController is for the ViewerPane what MVC controller is for MVC
 * architecture and represent a component with the business logic of the
 * component.
 * <p>
 * A viewer controller represents a component with standard edition support.
 *
 */
public interface ViewerController
{

  // Component
  public JComponent getEditorComponent();

  public JToolBar getToolBar();

  public JPopupMenu getPopupMenu();

  public JComponent[] getSelectionMenuItems();

  // Initialization
  public void initialize();

  // Resource management
  public void tryLockResource() throws VetoableEditionException;

  /**
   * Counterpart of tryLockResource, which refuses a lock by throwing VetoableEditionException.
   */
  public void unlockResource();

  public boolean isResourceLocked();

  // Edition management

  public void startEdition() throws VetoableEditionException;

  public Collection<String> saveEdition();

  public void revertEdition();

  public void cancelEdition();

  public void endEdition();

  public boolean isEditionAllowed();

  public void setEditable(boolean b);

  // Setup/Teardown
  public void setUp(ViewerPane vPane, Object elementSelected);

  public void tearDown();

  // Action and command
  public Collection<Action> getActions();

  /**
   * ViewerInspectionPane forwards this and setSelectedContext here, and returns null when it has
   * no controller.
   */
  public ViewerControllerContext getSelectionContext();

  public void setSelectedContext(ViewerControllerContext context);

  /**
   * Called through ViewerInspectionPane.refresh, only while a controller is set.
   */
  public void refresh();
}
