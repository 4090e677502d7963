/*
 * Abstract base for viewer controllers that keeps the inspected object, an action map and an
 * optional localizator, and leaves building the editor, copying fields and saving to subclasses.
 * setUp stores the pane and hands the object to setDataObject, which calls updateFields and then
 * validateActions; tearDown runs the same path with null. startEdition sets the editing flag and
 * calls setEditable(true). saveEdition writes the fields back through updateObject and calls
 * doSave only when that reports no error. Actions registered here go into a local ActionMap whose
 * parent is the map given to the constructor, so lookups fall back to it.
 */
package ch.dunes.gui.viewer.defaults;

import ch.dunes.gui.RolloverButton;
import ch.dunes.gui.UIUtils;
import ch.dunes.gui.viewer.VetoableEditionException;
import ch.dunes.gui.viewer.ViewerController;
import ch.dunes.gui.viewer.ViewerControllerContext;
import ch.dunes.gui.viewer.ViewerPane;
import ch.dunes.util.Localizator;

import java.util.Collection;
import java.util.List;
import java.util.Vector;

import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JPopupMenu;
import javax.swing.JToolBar;

public abstract class DefaultViewerController implements ViewerController {

  /**
   * getActions returns this vector itself, so a caller that adds to the returned list changes it
   * here.
   */
  private Vector<Action> actions = new Vector<Action>();
  private ViewerPane viewerPane;
  private Object dataObject;
  private InspectorUpdater _updater = null;
  /**
   * Set by startEdition; the updater loop skips its refresh while this is true.
   */
  private boolean editing = false;
  /**
   * Raised around updateDynamicElements in the updater loop, so a refresh is not started while one
   * is still running.
   */
  private boolean refreshingDynamicElements = false;
  private Localizator localizator;
  /**
   * Holds only the actions registered on this controller; the two-argument constructor chains it
   * to a shared parent map.
   */
  private ActionMap actionMap = new ActionMap();

  //--------- methods to be declared abstract

  public abstract JComponent getEditorComponent();

  public abstract boolean isEditionAllowed();

  public abstract ViewerControllerContext getSelectionContext();

  public abstract void setSelectedContext(ViewerControllerContext context);

  /**
   * Returns an error message, or null on success; saveEdition treats any non-null result as a
   * failed save.
   */
  public abstract String updateObject(Object dataObject);

  public abstract void updateFields();

  public abstract void setEditable(boolean flag);

  public abstract void doSave();

  public abstract void initialize();

  public abstract void validateActions();

  public abstract JToolBar getToolBar();

  public abstract JPopupMenu getPopupMenu();

  //--------- Constructors

  public DefaultViewerController() {
  }

  /**
   * With a null localizator, getResourceString falls back to the viewer pane.
   */
  public DefaultViewerController(ActionMap actionMap) {
    this(null, actionMap);
  }

  public DefaultViewerController(Localizator localizator, ActionMap actionMap) {
    this.localizator = localizator;
    // Keys not registered locally are looked up in this parent, so getActionNamed can return
    // actions shared by several controllers.
    this.actionMap.setParent(actionMap);
  }

  /* (non-Javadoc)
   * @see ch.dunes.gui.viewer.ViewerController#startEdition()
   */
  public void startEdition() throws VetoableEditionException {
    editing = true;
    setEditable(true);
  }

  /* (non-Javadoc)
   * @see ch.dunes.gui.viewer.ViewerController#saveEdition()
   */
  public Collection<String> saveEdition() {
    // With no data object, there is nothing to write back and the save goes straight to doSave.
    if (dataObject!=null) {
      String error = updateObject(getDataObject());
      // For example, if updateObject returns "Name required", the caller gets a one-element
      // collection and doSave is never called; null means the save succeeded.
      if (error!=null) {
        Vector<String> errors = new Vector<String>();
        errors.add(error);
        return errors;
      }
    }
    doSave();
    return null;
  }

  /* (non-Javadoc)
   * @see ch.dunes.gui.viewer.ViewerController#revertEdition()
   */
  public void revertEdition() {
    // updateFields reloads the widgets from the data object, which discards any unsaved edits.
    cancelEdition();
    updateFields();
  }

  /* (non-Javadoc)
   * @see ch.dunes.gui.viewer.ViewerController#cancelEdition()
   */
  public void cancelEdition() {
  }

  /* (non-Javadoc)
   * @see ch.dunes.gui.viewer.ViewerController#endEdition()
   */
  public void endEdition() {
  }

  /**
   * Update dynamic elements. Typically, this method will be called at routine intervals
   * to update the content of dynamic elements in the view.
   */
  protected void updateDynamicElements() {
  }

  public ViewerPane getViewerPane() {
    return viewerPane;
  }

  public void setUp(ViewerPane viewerPane, Object toInspect) {
    this.viewerPane = viewerPane;
    setDataObject(toInspect);
  }

  /* (non-Javadoc)
   * @see ch.dunes.gui.viewer.ViewerController#tearDown()
   */
  public void tearDown() {
    // setDataObject(null) runs updateFields and validateActions with no object; failures are
    // printed rather than thrown, so tear-down always completes.
    try {
      setDataObject(null);
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }


  /**
   * @param dataObject
   */
  public void setDataObject(Object dataObject) {
    this.dataObject = dataObject;
    // A failing updateFields is printed and swallowed, so validateActions still runs for the new
    // object.
    try {
      updateFields();
    } catch (Exception ex) {
      ex.printStackTrace();
    }
    validateActions();
  }


  /**
   * @return Returns the dataObject.
   */
  public Object getDataObject() {
    return dataObject;
  }

  /**
   * Return actions
   */
  public List<Action> getActions() {
    return actions;
  }

  /**
   * Returns the resource string for the specified key
   */
  protected String getResourceString(String string) {
    // Lookup order is localizator, then viewer pane, then the key itself; with neither set,
    // getResourceString("x") returns "x".
    if (localizator != null) {
      return localizator.getResourceString(string);
    }
    if (getViewerPane() != null) {
      return getViewerPane().getResourceString(string);
    }
    return string;
  }

  //---------------
  // INNER CLASS
  //---------------

  private class InspectorUpdater implements Runnable {

    boolean isRunning = false;
    boolean isActive = false;
    Thread thread = null;
    /**
     * Default refresh period in milliseconds; the constructor replaces it only with values above
     * 100.
     */
    long _delay = 1000;

    /**
     * Starts a background thread at once that calls updateDynamicElements every period while
     * active; new InspectorUpdater(50) keeps 1000 ms, new InspectorUpdater(500) uses 500 ms.
     */
    public InspectorUpdater(long delay) {
      isRunning = true;
      if (delay > 100)
        _delay = delay;
      thread = new Thread(this, "Inspector updaters");
      thread.start();
    }

    public void setActive(boolean flag) {
      isActive = flag;
    }

    public void stop() {
      // The thread leaves its loop only after its current sleep ends.
      isRunning = false;
    }

    public void run() {
      while (isRunning) {
        // A refresh happens only when the updater is active, the editor exists and is visible, no
        // refresh is under way and no edition is in progress.
        if (isActive && getEditorComponent() != null && getEditorComponent().isVisible() && !refreshingDynamicElements && !editing) {
          refreshingDynamicElements = true;
          updateDynamicElements();
          refreshingDynamicElements = false;
        }
        try {
          Thread.sleep(_delay);
        } catch (InterruptedException e) {
          // An interrupt ends the loop for good.
          isRunning = false;
        }
      }
    }

  }

  /* (non-Javadoc)
   * @see ch.dunes.gui.viewer.ViewerController#refresh()
   */
  public void refresh() {
    updateFields();
  }

  protected Icon getIcon(String resourceName) {
    // Passes the runtime subclass, not this base class, to the icon lookup.
    return UIUtils.getIconImage(getClass(), resourceName);
  }


  //-----------------------------------------------
  // Actions

  /**
   * @see DefaultViewerController#registerAction(String, Action)
   * @see DefaultViewerController#unregisterAction(String)
   * @see DefaultViewerController#getActionNamed(String)
   */
  public void registerAction(String key, Action action) {
    // A key put here hides an action of the same key in the parent map.
    actionMap.put(key, action);
  }

  /**
   * @see DefaultViewerController#registerAction(String, Action)
   */
  public void unregisterAction(String key) {
    // Removes only the local entry; an action under the same key in the parent is still returned
    // by getActionNamed.
    actionMap.remove(key);
  }

  /**
   * @see DefaultViewerController#registerAction(String, Action)
   */
  public Action getActionNamed(String name) {
    return actionMap.get(name);
  }


  public Action getEditAction() {
    // Null when no action is registered under this key, locally or in the parent.
    return getActionNamed("cmd.frame.edit");
  }


  public RolloverButton createToolBarButton(Action action) {
    RolloverButton jb = new RolloverButton(action);
    jb.setOpaque(false);
    String text = (String) action.getValue(Action.NAME);
    // The button shows only the icon; the action's name is moved to the tooltip.
    jb.setText(null);
    jb.setToolTipText(text);
    return jb;
  }


  public Localizator getLocalizator() {
    return localizator;
  }

}
