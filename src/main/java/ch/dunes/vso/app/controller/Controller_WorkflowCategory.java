/*
 * Drives the inspector, toolbar and menus for one workflow category shown in a viewer pane: it
 * edits the category's name and description, and offers actions that create, import, move, delete,
 * validate and synchronize the category's contents. initialize() builds the tabbed inspector that
 * the other methods use both as their editor and as the anchor for finding the parent frame, so it
 * must run before them. Each action calls the category's factory client first and then patches the
 * cached in-memory collections, so the tree reflects the change without a full reload. The viewer
 * pane is then told what changed through insertObjectInSelection, didModifyObject or setSelection,
 * and it receives any exception through errorHandler.
 */
package ch.dunes.vso.app.controller;

import ch.dunes.gui.ControllerHelper;
import ch.dunes.gui.StringChooser;
import ch.dunes.gui.UIUtils;
import ch.dunes.gui.application.Application;
import ch.dunes.gui.plaf.VMOLightPanelUI;
import ch.dunes.gui.viewer.MenuHelper;
import ch.dunes.gui.viewer.ViewerControllerContext;
import ch.dunes.gui.viewer.ViewerSelection;
import ch.dunes.gui.viewer.ViewerView;
import ch.dunes.gui.viewer.chooser.ViewerViewChooser;
import ch.dunes.gui.viewer.chooser.ViewerViewChooserAdaptor;
import ch.dunes.gui.workflow.util.WorkflowFileFilter;
import ch.dunes.gui.workflow.util.WorkflowFileManager;
import ch.dunes.gui.workflow.validate.GroupValidationDialog;
import ch.dunes.io.FileHelper;
import ch.dunes.model.IPackageable;
import ch.dunes.model.IVSOFactory;
import ch.dunes.model.ServerDunesObject;
import ch.dunes.model.URIGenerator;
import ch.dunes.model.ar.AccessRightsHelper;
import ch.dunes.model.client.IVSOFactoryClient;
import ch.dunes.model.client.VSOFactoryClient;
import ch.dunes.model.dunes.IVersionable;
import ch.dunes.model.dunes.VersionHistory;
import ch.dunes.model.dunes.VersionableHelper;
import ch.dunes.model.pkg.PackageHelper;
import ch.dunes.model.type.ConvertorContext;
import ch.dunes.model.workflow.Workflow;
import ch.dunes.model.workflow.WorkflowCategory;
import ch.dunes.model.workflow.WorkflowCategoryHelper;
import ch.dunes.model.workflow.XmlWorkflowContentReader;
import ch.dunes.util.Localizator;
import ch.dunes.util.URI;
import ch.dunes.util.UserToken;
import ch.dunes.vso.app.DialogHelper;
import ch.dunes.vso.app.synch.SynchronizerHelper;
import ch.dunes.vso.app.util.LocallyModifiedDialog;
import ch.dunes.vso.app.views.WorkflowViewerView;
import ch.dunes.vso.list.GenericListPanel;
import ch.dunes.vso.list.WorkflowCategoryListPanel;
import ch.dunes.vso.plaf.VSOUIUtils;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.File;
import java.util.Collection;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.FocusManager;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSeparator;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.UIManager;

public class Controller_WorkflowCategory extends AccessRightsOwnerController {
  /**
   * Holds the General and Access Rights tabs; it is also the component that every dialog-opening
   * method passes to UIUtils.getParentFrame.
   */
  private JTabbedPane tabInspector;
  private JTextField tfName;
  private JTextArea taDescription;
  /**
   * Built lazily by getPopupMenu and reused afterwards, like toolBar and menuItems below.
   */
  private javax.swing.JPopupMenu popupMenu;
  private JToolBar toolBar;
  private JComponent[] menuItems;
  
  //Actions
  protected Action action_moveWorkflowCategory = new AbstractAction(getResourceString("MOVE_WORKFLOW_CATEGORY"),
  UIUtils.getIconImage(this, "/ch/dunes/gui/graphics/buttons/move_16x16.png")) {
    @Override
    public void actionPerformed(ActionEvent e) {
      // Enabled only when isEditionAllowed() holds, as set by validateActions.
      moveWorkflowCategory();
    }
  };
  
  protected Action action_addWorkflowCategory = new AbstractAction(getResourceString("ADD_WORKFLOW_CATEGORY"),
  UIUtils.getIconImage(this, "/ch/dunes/gui/graphics/buttons/newWorkflowCategory_16x16.png")) {
    @Override
    public void actionPerformed(ActionEvent e) {
      addWorkflowCategory(); 
    }
  };
  
  protected Action action_importWorkflow = new AbstractAction(getResourceString("IMPORT_WORKFLOW"),
  UIUtils.getIconImage(this, "/ch/dunes/gui/graphics/buttons/import_16x16.png")) {
    @Override
    public void actionPerformed(ActionEvent e) {
      importWorkflow(); 
    }
  };  
  
  
  protected Action action_newWorkflow = new AbstractAction(getResourceString("NEW_WORKFLOW"),
  UIUtils.getIconImage(this, "/ch/dunes/gui/graphics/buttons/newWorkflow_16x16.png")) {   
    @Override
    public void actionPerformed(ActionEvent e) {
      newWorkflow();
    }
  };        

  protected Action action_validateWorkflow = new AbstractAction(getResourceString("VALIDATE_WORKFLOWS"),
  UIUtils.getIconImage(this, "/ch/dunes/gui/graphics/buttons/validateWorkflow_16x16.png")) {
    @Override
    public void actionPerformed(ActionEvent e) {
      validateWorkflows();
    }
  };  
  
  protected Action action_deleteThis = new AbstractAction(getResourceString("DELETE_MENU"),
  UIUtils.getIconImage(this, "/ch/dunes/gui/graphics/buttons/deleteSelected_16x16.png")) {
    @Override
    public void actionPerformed(ActionEvent e) {
      deleteThis();
    }
  };  
  
  protected Action action_synchronize = new AbstractAction(getResourceString("SYNCHRONIZE_MENU"),
  UIUtils.getIconImage(this, "/ch/dunes/gui/graphics/buttons/synchronize_16x16.png")) {
    @Override
    public void actionPerformed(ActionEvent e) {
      // Gathers only workflows, not category objects, from this category and every nested
      // sub-category; for a category holding W1 with a child holding W2, the list is [W1, W2].
      Collection<IPackageable> elements = new Vector<IPackageable>();
      addCategory(elements, getWorkflowCategory());
      SynchronizerHelper.synchronizeElements(getViewerPane(), elements,
          (IVSOFactoryClient) getWorkflowCategory().getFactory());
    }
    
    // Depth-first walk: it adds this level's workflows, then recurses into each sub-category, so
    // the order is parent workflows first and then each child's subtree.
    public void addCategory(Collection<IPackageable> elements, WorkflowCategory cat) {
      elements.addAll(cat.getWorkflows());
      Collection<WorkflowCategory> subs = cat.getWorkflowCategorys();
      for (WorkflowCategory cat2 : subs) {
        addCategory(elements, cat2);
      }
    }
  };          
  
  protected Action action_showLocallyModified = new AbstractAction(getResourceString("SHOW_LOCALLY_MODIFIED"),
  UIUtils.getIconImage(this, "/ch/dunes/gui/graphics/buttons/showLocallyModified_16x16.png")) {
    @Override
    public void actionPerformed(ActionEvent e) {
      // Covers workflows of the whole category subtree, as returned by the helper, and not just
      // the direct children; the dialog shows only those the helper reports as locally modified.
      Collection<Workflow> allElements = WorkflowCategoryHelper.getAllWorkflowsOfCategory(getWorkflowCategory());
      Collection<IVersionable> locallyModifiedElements = VersionableHelper.getLocallyModifiedElements(allElements);
      new LocallyModifiedDialog(locallyModifiedElements);
    }
  };   
  
  public Controller_WorkflowCategory(Localizator local, ActionMap map) {
    super(local, map);
  }
  
  /**
   * Must be called once before getInspector, updateFields or any action, because those methods
   * read tabInspector, tfName and taDescription, which stay null until now.
   */
  public void initialize() {
    tabInspector = UIUtils.getTabbedPane();
    tabInspector.setBackground(UIManager.getColor("title-background"));
    tabInspector.setOpaque(false);
    tabInspector.setBorder(null);
    
    JPanel general = createGeneralPanel();
    tabInspector.add(getResourceString("GENERAL_TAB"), general);
    tabInspector.add(getResourceString("ACCESS_RIGHTS_TAB"), getAccessRightsEditor());
  }
  
  /**
   * Lays out three grid rows: name in row 0, description in row 1, and a separator in row 2. The
   * separator is the only cell with weighty 1, so it absorbs the spare height and keeps the two
   * fields at the top.
   */
  private JPanel createGeneralPanel() {
    JPanel generalPanel = new JPanel(new BorderLayout());
    generalPanel.setUI(new VMOLightPanelUI());
    generalPanel.setOpaque(true);
    
    JPanel centerPanel = new JPanel();
    GridBagConstraints c = new GridBagConstraints();
    GridBagLayout layout = new GridBagLayout();
    centerPanel.setLayout(layout);
    centerPanel.setOpaque(false);
    c.fill = GridBagConstraints.HORIZONTAL;
    int pos = 0;
    // A weighty of 0 keeps the field rows at their preferred height; the separator below switches
    // to 1.
    c.insets = new Insets(4, 2, 4, 2);
    c.weighty = 0;
    tfName = ControllerHelper.createTextField(centerPanel, pos++, getResourceString("NAME_FIELD"), layout, c, null);
    taDescription = ControllerHelper.createTextArea(centerPanel, pos++, getResourceString("DESCRIPTION"), layout, c, null);
    JSeparator lower = new JSeparator();
    c.weightx = 1;
    c.gridx = 0;
    // Spans four columns so the separator row covers the label and field columns that the
    // ControllerHelper rows occupy.
    c.gridwidth = 4;
    c.fill = GridBagConstraints.NONE;
    c.weighty = 1;
    c.gridy = pos++;
    layout.setConstraints(lower, c);
    centerPanel.add(lower);

    generalPanel.add(centerPanel, BorderLayout.CENTER);
    return generalPanel;
  }  
  
  public WorkflowCategory getWorkflowCategory() { 
    // Casts the controller's data object; any other type of data object causes a
    // ClassCastException here and in every action.
    return (WorkflowCategory)getDataObject();
  }
  
  @Override
  public JComponent getEditorComponent() {
    return tabInspector;
  }
  
  public JComponent getInspector() {
    return tabInspector;
  }
  
  @Override
  public void startEdition() {
    setEditable(true);
  }   
  
  /**
   * Performs no checks, so any name or description text, including an empty one, goes through to
   * save.
   */
  public boolean validateContent() {
    return true;
  }
  
  /**
   * Sends the category to the server first and then saves the access rights; if the update throws,
   * the error goes to the viewer pane and the access rights are not saved.
   */
  public void doSave() {
    WorkflowCategory pol = getWorkflowCategory();
    try {
      ((IVSOFactory)pol.getFactory()).updateWorkflowCategory(pol);
      saveAccessRights();
    }
    catch(Exception e) {
      getViewerPane().errorHandler(e);
    }
  }
  
  @Override
  public boolean isEditionAllowed() {
    // Editing needs two checks: the local access rights must allow editing, and the server must
    // accept the updateWorkflowCategory method. Any exception from checkIfMethodAllowed counts as
    // a refusal rather than being reported.
    boolean ok = AccessRightsHelper.canEdit(getWorkflowCategory());
    if (ok) {
      VSOFactoryClient factory = (VSOFactoryClient)getWorkflowCategory().getFactory();
      try {
        factory.checkIfMethodAllowed("updateWorkflowCategory");
      }
      catch (Exception ex) {
        ok = false;
      }
    }
    return ok;
  }
  
  public void updateFields() {
    WorkflowCategory pol = getWorkflowCategory();
    // With no data object the fields keep their previous text instead of being cleared.
    if (pol != null) {
      tfName.setText(pol.getName());
      taDescription.setText(pol.getDescription());
    }
  }
  
  public JComponent getInitialFocusOwner() {
    return tfName;
  }
  
  @Override
  public void setEditable(boolean flag) {
    // Lets the base class switch its own state first, then locks or unlocks the two fields of the
    // General tab.
    super.setEditable(flag);
    UIUtils.setComponentState(tfName, flag);
    UIUtils.setComponentState(taDescription, flag);
  }
  
  private void deleteThis() {
    WorkflowCategory pt = getWorkflowCategory();
    Frame f = UIUtils.getParentFrame(tabInspector);
    // Starts at 1, meaning "go ahead", so empty categories are deleted without a dialog; only a -1
    // returned by the confirmation dialog cancels.
    int ret = 1;    

    // allowsDelete already rejects non-empty categories unless the
    // ALLOWS_DELETE_NON_EMPTY_CATEGORY preference is on, so the confirmation below only appears
    // when that preference permits deleting contents.
    if (allowsDelete() == false) {
      return;
    }
    // non-empty categories need an explicit confirmation
    if (pt.getWorkflows().size() > 0 || pt.getWorkflowCategorys().size() > 0) {
      ret = DialogHelper.confirmeDelete(f, getResourceString("WORKFLOW_CATEGORY"));
    }
    if (ret != -1) {      
      VSOFactoryClient factory = (VSOFactoryClient)pt.getFactory();
      try {
        // The server delete comes first, so the local collections are only changed once it
        // succeeds; an exception leaves the tree untouched.
        factory.deleteWorkflowCategory(pt);
        if (pt.getParentWorkflowCategory() != null) {
          // The category is removed from its parent's list and also from the server object's root
          // list, so it disappears from the view whichever level it was on.
          pt.getParentWorkflowCategory().getWorkflowCategorys().remove(pt);   
        }       
        factory.getServerObject().getRootWorkflowCategorys().remove(pt);
        getViewerPane().deleteCurrentSelection();
        GenericListPanel.notifyObjectDeleted(pt);
      }
      catch (Exception e) {
        getViewerPane().errorHandler(e);
      }
    }
  }
  
  /**
   * Called with no category does nothing; otherwise it recomputes every action's enabled state
   * from the current rights, so it must run again after the data object or its rights change.
   */
  public void validateActions() {
    // Import, validation and show-locally-modified are not enabled or disabled here.
    if (getWorkflowCategory() == null) {
      return;
    }
    action_deleteThis.setEnabled(allowsDelete());
    boolean editionAllowed = isEditionAllowed();
    action_newWorkflow.setEnabled(editionAllowed);
    action_addWorkflowCategory.setEnabled(editionAllowed);
    action_moveWorkflowCategory.setEnabled(editionAllowed);
    action_synchronize.setEnabled(editionAllowed);
    action_editAccessRights.setEnabled(AccessRightsHelper.canAdmin(getWorkflowCategory()));
  }
  
  /**
   * Worked cases: if the preference is true the result is isEditionAllowed(); if it is false, a
   * category with 0 workflows and 0 sub-categories gives isEditionAllowed(), and any content gives
   * false.
   */
  private boolean allowsDelete() {
    boolean deleteIt = false;
    if (Application.getDefaultApplication().getBooleanPreference(
    "ALLOWS_DELETE_NON_EMPTY_CATEGORY") == true) {
      deleteIt = true;
    } else {
      deleteIt = getWorkflowCategory().getWorkflows().size() == 0 &&
      getWorkflowCategory().getWorkflowCategorys().size() == 0;
    }
    if (deleteIt) {
      deleteIt = isEditionAllowed();
    }    
    return deleteIt;
  }
  
  @Override
  public void cancelEdition() {
    // Only the access-rights editor is reverted here; the name and description fields are reloaded
    // from the object by refresh()/updateFields().
    revertAccessRights();
  }  
  
  /**
   * Creates a workflow named by the user inside this category. The duplicate check compares names
   * with equals, so it is case-sensitive and only looks at this category's direct workflows, not
   * at sub-categories.
   */
  protected void newWorkflow() {
    JFrame frame = (JFrame)UIUtils.getParentFrame(tabInspector);
    WorkflowCategory rootCategory = getWorkflowCategory();
    VSOFactoryClient factory = (VSOFactoryClient)getWorkflowCategory().getFactory();    
    String choice = StringChooser.chooseString(frame, 
                                               getResourceString("WORKFLOW_NAME_TITLE"),
                                               getResourceString("NAME_FIELD"),
                                               getResourceString("NEW_WORKFLOW"));    
    // A null choice means the name dialog was dismissed, so nothing is created.
    if (choice != null) {
      Collection col = rootCategory.getWorkflows();
      Iterator iter = col.iterator();
      while (iter.hasNext()) {
        Workflow w = (Workflow)iter.next();
        if (w.getName().equals(choice)) {
          DialogHelper.elementAlreadyExist(frame);
          return;
        }
      }
      Workflow workflow = new Workflow(null, null);
      workflow.setWorkflowCategory(getWorkflowCategory());
      try {
        workflow.setWorkflowCategory(rootCategory);
        workflow.setName(choice);
        // A new workflow starts at version 0.0.0 with a generic object name before the server
        // insert.
        workflow.setVersion("0.0.0");
        workflow.setObjectName("workflow:name=generic");
                
        UserToken.encodePassword(new String(factory.getUserToken().getPassword()));
        // Keeps the instance returned by the server, not the local one, so the cached list and the
        // selection hold the server's copy.
        workflow = factory.insertWorkflow(workflow);
        getWorkflowCategory().getWorkflows().add(workflow);
        
        getViewerPane().insertObjectInSelection(workflow, true);
        
        // When AUTO_EDIT_NEW_CREATED is set, the frame that has focus after the selection change
        // is put into edit mode, which lets the user edit the new workflow at once.
        if (Application.getDefaultApplication().getBooleanPreference(
        "AUTO_EDIT_NEW_CREATED")) {
          Application.getDefaultApplication().getFocusFrame().startEdition();
        }
      }
      catch(Exception e) {
        getViewerPane().errorHandler(e);
      }
    }
  }
  
  /**
   * Imports every chosen file in turn; each call to importWorkflow(String) sets the selection
   * itself, and the loop then selects only the result of the last file. If that last import
   * returned null, no final selection is made, even when earlier files succeeded.
   */
  public void importWorkflow() {
    JFrame frame = (JFrame)UIUtils.getParentFrame(tabInspector);
    String filePath = Application.getDefaultApplication().getPreference(
        "LAST_SAVE_LOCATION");
    // Opens in the directory saved by the previous import, and the directory of the last chosen
    // file is stored back under the same preference.
    JFileChooser chooser = new JFileChooser(filePath);
    chooser.addChoosableFileFilter(new WorkflowFileFilter());
    chooser.setMultiSelectionEnabled(true);
    int returnVal = chooser.showOpenDialog(frame);
    if (returnVal == JFileChooser.APPROVE_OPTION) {
      File[] f = chooser.getSelectedFiles();
      String fName = null;
      Workflow workflow = null;
      for (int i = 0; i < f.length; i++) {
        File file = f[i];
        fName = file.getAbsolutePath();
        workflow = importWorkflow(fName);
      }
      // the last element will be set as selection
      if (workflow != null) {
        ViewerSelection sel = new ViewerSelection(null, workflow, null);
        getViewerPane().setSelection(sel);
      }
      // save the current directory
      String dir = FileHelper.getDirectory(fName);
      Application.getDefaultApplication().setPreference(
          "LAST_SAVE_LOCATION", dir);
    }
  }  
  
  /**
   * Reads a workflow file together with its version history, resolves any clash with a workflow of
   * the same ID already on the server, then imports it into this category. It returns null on a
   * bad file, a rejected version or user cancel, and it returns the imported workflow on success.
   */
  private Workflow importWorkflow(String path) {
    JFrame frame = (JFrame)UIUtils.getParentFrame(tabInspector);
    VSOFactoryClient factory = (VSOFactoryClient)getWorkflowCategory().getFactory();    
    XmlWorkflowContentReader reader = new XmlWorkflowContentReader();
    WorkflowCategory oldCategory = null;
      
    try {
      WorkflowFileManager fm = new WorkflowFileManager(path);
      fm.readContent();
      
      String xmlContent = fm.getContentAsString();
      String xmlVersionHistory = fm.getVersionHistoryContent();
      Workflow workflow = (Workflow)reader.readFromXml(xmlContent);
      // The reader reports malformed XML through hasError() instead of throwing, so this check is
      // what stops a non-workflow file.
      if (reader.hasError()) {
        DialogHelper.importFileError(frame, "Not a valid workflow file");
        return null;
      }
      workflow.getWorkflowContent().setObfuscationOwner(fm.getOwner());
      
      workflow.setWorkflowCategory(getWorkflowCategory());
      boolean doIt = true;
      
      // let's see if we've got a duplicate on ID
      if (workflow.getId() != null) {
        URI uri = URIGenerator.toUri(workflow);
        Workflow old = (Workflow)URIGenerator.fromUri(uri, factory, ConvertorContext.REMOTE_CONTEXT);
        if (old != null) {
          oldCategory = old.getWorkflowCategory();
          // The existing workflow's category is remembered and invalidated so that it reloads once
          // the workflow may have moved out of it.
          old.getWorkflowCategory().invalidate();
        }
        // Import status 0 shows both versions and asks the user to confirm, and a dialog result of
        // -1 cancels. Status -1 shows the importedVersionSamller dialog and aborts. Any other
        // value imports without asking.
        int check = PackageHelper.getImportStatus(factory, uri, workflow.getVersion());
        if (check == 0) {
          String message = "Server version : " + old.getVersion() + "\n" + 
          "File version : " + workflow.getVersion();
          int ret = DialogHelper.confirmeImport(frame, message);
          if (ret == -1) {
            doIt = false;
          }
        }
        else if (check == -1) {
          DialogHelper.importedVersionSamller(frame);
          return null;
        }
      }
      
      if (doIt == false) {
        return null;
      }
      workflow.setObjectName("workflow:name=generic");
      VersionHistory vh = VersionHistory.newWithXmlContent(xmlVersionHistory);
      workflow = factory.importWorkflow(workflow, workflow.getWorkflowContent(), vh, null);
      
      // Invalidated so the next access reloads what the server holds after the import.
      workflow.invalidate();
      
      // The contains check prevents a second entry when the workflow was already listed in this
      // category, for example when re-importing over it.
      if (getWorkflowCategory().getWorkflows().contains(workflow) == false) {
        getWorkflowCategory().getWorkflows().add(workflow);
        workflow.setWorkflowCategory(getWorkflowCategory());     
      }     
      // When an existing workflow came from another category, that category is refreshed too; if
      // it was already in this category, only one refresh happens.
      if (oldCategory != getWorkflowCategory()) {
        getViewerPane().didModifyObject(oldCategory);
      }
      getViewerPane().didModifyObject(getWorkflowCategory());
      ViewerSelection sel = new ViewerSelection(null, workflow, null);
      getViewerPane().setSelection(sel);
      return workflow;
    }
    catch(Exception e) {
      getViewerPane().errorHandler(e);
    }
    return null;
  }
  
  /**
   * Creates a child category under this one. Names are compared case-sensitively against direct
   * sub-categories only, so the same name may still exist deeper in the tree.
   */
  private void addWorkflowCategory() {
    Frame f = UIUtils.getParentFrame(tabInspector);
    String choice = StringChooser.chooseString(f,
                                               getResourceString("CATEGORY_NAME_TITLE"),
                                               getResourceString("NAME_FIELD"),
                                               getResourceString("NEW_CATEGORY"));    
    if (choice != null) {
      WorkflowCategory currentCategory = getWorkflowCategory();
      Collection col = currentCategory.getWorkflowCategorys();
      Iterator iter = col.iterator();
      while (iter.hasNext()) {
        WorkflowCategory wc = (WorkflowCategory)iter.next();
        if (wc.getName().equals(choice)) {
          DialogHelper.elementAlreadyExist(f);
          return;
        }
      }
      VSOFactoryClient factory = (VSOFactoryClient)currentCategory.getFactory();
      WorkflowCategory newCategory = new WorkflowCategory(factory, null);
      newCategory.setParentWorkflowCategory(currentCategory);
      newCategory.setName(choice);      
      try {
        newCategory = factory.insertWorkflowCategory(newCategory);        
        // Adds the server's returned category only if it is not already present, so the cached
        // list never holds it twice.
        if (currentCategory.getWorkflowCategorys().contains(newCategory) == false) {
          currentCategory.getWorkflowCategorys().add(newCategory);         
        }
        // set the selection to the new one
        getViewerPane().insertObjectInSelection(newCategory, true);       
      }
      catch(Exception e) {
        getViewerPane().errorHandler(e);
      }
    }
  }
  
  /**
   * Decides whether moving may become a child of target, where a null target means the top level.
   * Rules in order: a category cannot move into itself; a top-level category cannot move to the
   * top level; any other move to the top level is allowed; a move to the current parent is
   * refused; a move into any descendant is refused; otherwise edit rights on the target decide.
   */
  private boolean canBeMoved(WorkflowCategory moving, WorkflowCategory target) {
    if (moving == target) {
      return false;
    }
    if (target == null && moving.getParentWorkflowCategory() == null) {
      return false;
    }
    if (target == null) {
      return true;
    }
    if (target.getWorkflowCategorys().contains(moving)) {
      return false;
    }
    // Example: moving A, which holds B, which holds C, to target C calls canBeMoved(C, [B]); B is
    // not C, so the check recurses into [C] and finds C, which returns false and blocks the cycle.
    if (canBeMoved(target, moving.getWorkflowCategorys()) == false) {
      return false;
    }
    if (target == null) {
      VSOFactoryClient factory = (VSOFactoryClient)moving.getFactory();
      ServerDunesObject root = null;
      try {
        root = factory.getServerObject();
      }
      catch(Exception ex) {
        // ignore
      }
      if (root != null) {
        return AccessRightsHelper.canEdit(root);
      }
      return false;
    }
    return AccessRightsHelper.canEdit(target);
  }  
  
  /**
   * Searches the whole subtree below the given categories and returns false as soon as any of them
   * is the same object as moving; the comparison uses identity (==), not equals.
   */
  private boolean canBeMoved(WorkflowCategory moving, Collection<WorkflowCategory> categories) {
    for (WorkflowCategory category : categories) {
      if (category == moving) {
        return false;
      }
      if (canBeMoved(moving, category.getWorkflowCategorys()) == false) {
        return false;
      }
    }
    return true;
  }  
  
  /**
   * Lets the user pick a new parent in a chooser view of the server tree, then checks the move
   * with canBeMoved and applies it on the server.
   */
  private void moveWorkflowCategory() {
    WorkflowCategory workflowCategory = getWorkflowCategory();
    final WorkflowCategory oldCategory = getWorkflowCategory().getParentWorkflowCategory();
    Window win = FocusManager.getCurrentManager().getFocusedWindow();
    VSOFactoryClient factory = (VSOFactoryClient)workflowCategory.getFactory();
    try {
      ServerDunesObject root = factory.getServerObject();
      WorkflowCategoryListPanel listPanel = new WorkflowCategoryListPanel();
      // The list panel is filled from the factory's root categories.
      listPanel.setElements(factory.getRootWorkflowCategorys());
      ViewerView view = WorkflowViewerView.createChooserView(root);
      ViewerViewChooserAdaptor adaptor = new ViewerViewChooserAdaptor() {
    		  // The current parent cannot be picked, any other category needs edit rights, and the
    		  // server root node is selectable when it can be edited; every other object is
    		  // refused.
    		  public boolean isSelectable(ViewerViewChooser chooser, Object object) {
    			  if (object instanceof WorkflowCategory) {
    				  WorkflowCategory cat = (WorkflowCategory)object;
    				  if (cat != oldCategory) {
    					  return AccessRightsHelper.canEdit(cat);
    				  }
    			  }
    			  else if (object instanceof ServerDunesObject) {
    				  ServerDunesObject sdo = (ServerDunesObject)object;
    				  return AccessRightsHelper.canEdit(sdo);
    			  }
    			  return false;
    		  }
      };
      // A null result means the chooser was cancelled.
      Object result = ViewerViewChooser.showChooser(win, view, adaptor, oldCategory);
      if (result == null) {
        return;
      }
      // A result that is not a category, such as the server root, leaves newCat null, which means
      // "move to the top level".
      WorkflowCategory newCat = null;
      if (result instanceof WorkflowCategory) {
        newCat = (WorkflowCategory)result;
      }
      if (canBeMoved(workflowCategory, newCat)) {
        // The category is detached from its old list before its parent changes, because afterwards
        // getParentWorkflowCategory would already return the new parent.
        if (workflowCategory.getParentWorkflowCategory() != null) {
          workflowCategory.getParentWorkflowCategory().getWorkflowCategorys().remove(workflowCategory);
        } else {
          factory.getServerObject().getRootWorkflowCategorys().remove(workflowCategory);
        }
        workflowCategory.setParentWorkflowCategory(newCat);
        factory.updateWorkflowCategory(workflowCategory);
        // Invalidating the new parent, or the server object for a top-level move, makes the
        // destination reload its children, since only the old list was edited in place.
        if (newCat != null) {
          newCat.invalidate();
        } else {
          factory.getServerObject().invalidate();
        }
        // When the category was at the top level, only the root is refreshed, even if the
        // destination is a category.
        if (oldCategory != null) {
          getViewerPane().didModifyObject(oldCategory);
          getViewerPane().didModifyObject(newCat != null ? newCat : root);
        } else {
          getViewerPane().didModifyObject(root);
        }
                
        ViewerSelection sel = new ViewerSelection(null, workflowCategory, null);
        getViewerPane().setSelection(sel);
      }
      else {
        DialogHelper.notAllowed(win, getResourceString("CATEGORY_CANNOT_BE_MOVED"));
      }
    }
    catch (Exception e) {
      getViewerPane().errorHandler(e);
    }
  }
  
  private void validateWorkflows() {
    JFrame frame = (JFrame)UIUtils.getParentFrame(tabInspector);
    // Opens a validation dialog over this category as a group; the last argument is passed as
    // null.
    GroupValidationDialog vd = new GroupValidationDialog(frame, getWorkflowCategory(), null);
    vd.setVisible(true);
  }
  
  /**
   * Stand-alone harness that shows the inspector for an empty category in a test frame and starts
   * the new-workflow flow without a localizator or action map.
   */
  public static void main(String[] args) {
    VSOUIUtils.setVMALookAndFeel();
    JFrame frame = new JFrame("TEST");
    frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
    
    Controller_WorkflowCategory test = new Controller_WorkflowCategory(null, null);
    test.initialize();
    frame.getContentPane().add(test.getInspector());
    test.setDataObject(new WorkflowCategory(null, null));
    frame.setVisible(true);
    test.newWorkflow();
    System.exit(0);
  }

  public ViewerControllerContext getSelectionContext() {
    // No selection context is kept, so this always returns null and setSelectedContext ignores its
    // argument.
    return null;
  }

  public void setSelectedContext(ViewerControllerContext context) {
  }

  /**
   * Copies the field text into the given object, which must be a WorkflowCategory; null means no
   * error message.
   */
  public String updateObject(Object data) {
    WorkflowCategory wc = (WorkflowCategory)data;
    wc.setName(tfName.getText());
    wc.setDescription(taDescription.getText());
    return null;
  }   
  
  @Override
  public JToolBar getToolBar() {
    // Built once with only the import and new-workflow actions; it shares Action objects with the
    // menus, so enabled states follow validateActions.
    if (toolBar == null) {
      toolBar = UIUtils.createToolBar();
      toolBar.add(createToolBarButton(action_importWorkflow));
      toolBar.add(createToolBarButton(action_newWorkflow));
    }
    return toolBar;
  }
  
  public javax.swing.JPopupMenu getPopupMenu() {
    // The system property is read only on the first call; later changes to it do not alter the
    // cached menu.
    if (popupMenu == null) {
      popupMenu = UIUtils.getContextualMenu();
      
    popupMenu.add(UIUtils.getMenuItem(action_addWorkflowCategory, null));
    popupMenu.add(UIUtils.getMenuItem(action_moveWorkflowCategory, null));
    popupMenu.add(UIUtils.getMenuSeparator());
    popupMenu.add(UIUtils.getMenuItem(action_newWorkflow, null));
    popupMenu.add(UIUtils.getMenuItem(action_importWorkflow, null));
    popupMenu.add(UIUtils.getMenuSeparator());
    popupMenu.add(UIUtils.getMenuItem(action_validateWorkflow, null));
    popupMenu.add(UIUtils.getMenuSeparator());
    popupMenu.add(UIUtils.getMenuItem(action_deleteThis, null)); 
    popupMenu.add(UIUtils.getMenuSeparator());  
    popupMenu.add(UIUtils.getMenuItem(action_synchronize, null));     
    popupMenu.add(UIUtils.getMenuSeparator());
    // Boolean.getBoolean returns true only when the named JVM system property equals "true",
    // ignoring case; it is false when the property is unset.
    if (Boolean.getBoolean("com.vmware.vmo.islocallymodified")) {
      popupMenu.add(UIUtils.getMenuItem(action_showLocallyModified, null));   
      popupMenu.add(UIUtils.getMenuSeparator());
    }
    popupMenu.add(UIUtils.getMenuItem(action_editAccessRights, null));
    popupMenu.add(UIUtils.getMenuItem(getEditAction(), null));

    }
    return popupMenu;
  }
  
  public void refresh() {
    updateFields();
  }  
  
  @Override
  public JComponent[] getSelectionMenuItems() {
    // Builds the same entries, in the same order, as getPopupMenu; each "sep" marker stands where
    // the popup menu has a separator. It is cached after the first call in the same way.
    if (menuItems == null) {
      if (Boolean.getBoolean("com.vmware.vmo.islocallymodified")) {
        menuItems = MenuHelper.createMenuItems(new Object[]{ action_addWorkflowCategory, action_moveWorkflowCategory, "sep", 
            action_newWorkflow, action_importWorkflow, "sep", action_validateWorkflow, "sep", 
            action_deleteThis, "sep", action_synchronize, "sep", 
            action_showLocallyModified, "sep", action_editAccessRights, getEditAction() });        
      }
      else {
        menuItems = MenuHelper.createMenuItems(new Object[]{ action_addWorkflowCategory, action_moveWorkflowCategory, "sep", 
            action_newWorkflow, action_importWorkflow, "sep", action_validateWorkflow, "sep", 
            action_deleteThis, "sep", action_synchronize, "sep", 
            action_editAccessRights, getEditAction() });  
      }
    }
    return menuItems;
  }
}
