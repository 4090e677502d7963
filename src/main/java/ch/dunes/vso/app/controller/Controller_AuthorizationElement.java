/*
 * Edits one authorization element in a three-tab Swing inspector: general fields (name, LDAP
 * group, description), a list of authorization references, and an access-rights editor. initialize
 * must run first, because it builds every widget the other methods use. updateFields copies the
 * element into the widgets, and updateObject copies name and description back after a uniqueness
 * check. doSave then sends the element, reconciles the reference list with the server, and saves
 * access rights. New references come from a chooser dialog and stay in the list panel with id
 * "new" until saved. The editable flag set by setEditable is shared with validateActions, which
 * gates the add, remove and change-group actions.
 */
package ch.dunes.vso.app.controller;

import ch.dunes.gui.ComponentBlinker;
import ch.dunes.gui.ControllerHelper;
import ch.dunes.gui.UIUtils;
import ch.dunes.gui.plaf.VMOLightPanelUI;
import ch.dunes.gui.policy.editor.PolicyGenericEditionPanel;
import ch.dunes.gui.viewer.MenuHelper;
import ch.dunes.gui.viewer.VetoableEditionException;
import ch.dunes.gui.viewer.ViewerControllerContext;
import ch.dunes.gui.viewer.ViewerView;
import ch.dunes.gui.viewer.chooser.ViewerViewChooser;
import ch.dunes.gui.viewer.chooser.ViewerViewChooserAdaptor;
import ch.dunes.login.ldap.LdapGroup;
import ch.dunes.model.IVSOFactory;
import ch.dunes.model.StringRepresentation;
import ch.dunes.model.ar.AccessRightsHelper;
import ch.dunes.model.authorization.AuthorizationElement;
import ch.dunes.model.authorization.AuthorizationElementHelper;
import ch.dunes.model.authorization.AuthorizationReference;
import ch.dunes.model.client.IVSOFactoryClient;
import ch.dunes.model.client.VSOFactoryClient;
import ch.dunes.model.dunes.PolicyItemObject;
import ch.dunes.model.sdk.FinderResult;
import ch.dunes.model.sdk.ModuleInfo;
import ch.dunes.model.sdk.SDKTypeDescription;
import ch.dunes.model.sdk.SDKTypeRelation;
import ch.dunes.util.DunesServerException;
import ch.dunes.util.Localizator;
import ch.dunes.vso.app.DialogHelper;
import ch.dunes.vso.app.views.AuthorizationChooserViewerView;
import ch.dunes.vso.app.views.VSOViewerHelper;
import ch.dunes.vso.chooser.GenericChooser;
import ch.dunes.vso.list.AuthorizationElementListPanel;
import ch.dunes.vso.list.AuthorizationReferenceListPanel;
import ch.dunes.vso.list.GenericListPanel;
import ch.dunes.vso.list.LdapGroupListPanel;
import ch.dunes.vso.list.ListPanelEvent;
import ch.dunes.vso.list.ListPanelListener;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.rmi.RemoteException;
import java.util.Collection;
import java.util.Iterator;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.BoxLayout;
import javax.swing.FocusManager;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSeparator;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;

/**
 * A controller for a security element
 */
public class Controller_AuthorizationElement extends AccessRightsOwnerController implements ListPanelListener {
  /**
   * Loaded once for all instances and set on the group button after it is built from
   * action_changeGroup.
   */
  private static Icon groupIcon = UIUtils.getIconImage(AuthorizationElementListPanel.class, "/ch/dunes/gui/graphics/buttons/changeGroup_16x16.png");

  private javax.swing.JTabbedPane tabInspector;
  private JTextField tfName;
  private JTextArea taDescription;
  private JLabel lStatus;
  /**
   * A button rather than a label: it shows the LDAP group's common name, and clicking it runs
   * changeGroup.
   */
  private JButton lGroup;
  /**
   * Working copy of the element's references; entries added here carry the id "new" and reach the
   * server only in synchronizeReferences.
   */
  private AuthorizationReferenceListPanel referenceView;

  private JPopupMenu popupMenu;
  private JToolBar toolBar;
  private JComponent[] menuItems;
  
  /**
   * Mirrors the last setEditable flag so validateActions can combine edit mode with access rights.
   */
  private boolean editable;

  // -- Actions

  protected Action action_deleteThis = new AbstractAction(getResourceString("DELETE_MENU"),
      UIUtils.getIconImage(this, "/ch/dunes/gui/graphics/buttons/deleteSelected_16x16.png")) {
    // Enabled whenever the user has edit rights, even outside edit mode, because validateActions
    // does not check the editable flag for this action.
    public void actionPerformed(ActionEvent e) {
      deleteThis();
    }
  };


  /**
   * Enabled only in edit mode and with edit rights; it opens the reference chooser.
   */
  private Action action_addReference = new AbstractAction(getResourceString("INSERT_AUTHORIZATION_REFERENCE"),
      UIUtils.getIconImage(this, "/ch/dunes/gui/graphics/buttons/addReference_16x16.png")) {
    public void actionPerformed(ActionEvent e) {
      addReference();
    }
  };

  /**
   * Only takes entries out of the list panel; server-side deletion waits until doSave calls
   * synchronizeReferences.
   */
  private Action action_removeReference = new AbstractAction(getResourceString("REMOVE_AUTHORIZATION_REFERENCE"),
      UIUtils.getIconImage(this, "/ch/dunes/gui/graphics/buttons/deleteSelected_16x16.png")) {
    public void actionPerformed(ActionEvent e) {
      removeSelectedReference();
    }
  };

  /**
   * Has no name because the button's text is the current group name, set by updateFields and
   * changeGroup.
   */
  private Action action_changeGroup = new AbstractAction(
      null,
      UIUtils.getIconImage(this, "/ch/dunes/gui/graphics/buttons/changeGroup_16x16.png")) {
    public void actionPerformed(ActionEvent e) {
      changeGroup();
    }
  };


  /**
   * Only forwards to the superclass; no widgets exist until initialize is called.
   */
  public Controller_AuthorizationElement(Localizator local, ActionMap map) {
    super(local, map);
  }

  /**
   * Tab order fixes the indices that selectViewer and getSelectionContext rely on: general is 0,
   * references 1, access rights 2.
   */
  public void initialize() {
    /*--- Initialize the main panel frame */
    tabInspector = UIUtils.getTabbedPane();
    tabInspector.setBackground(UIManager.getColor("title-background"));
    tabInspector.setOpaque(false);
    tabInspector.setBorder(null);

    JPanel general = createGeneralPanel();
    tabInspector.add(getResourceString("GENERAL_TAB"), general);

    referenceView = new AuthorizationReferenceListPanel();
    // The accessory panel holds the add and remove buttons, so their enabled state follows the
    // shared actions.
    referenceView.setAccesoryComponent(getReferenceAccessoryComponent());
    referenceView.addListPanelListener(this);
    tabInspector.add(getResourceString("REFERENCE_TAB"), referenceView);

    tabInspector.add(getResourceString("ACCESS_RIGHTS_TAB"), getAccessRightsEditor());
  }

  /**
   * Lays out rows on a GridBagLayout using the pos counter: name is row 0, group row 1,
   * description row 2, and a filler separator row 3.
   */
  private JPanel createGeneralPanel() {
    /*--- Build the layout */
    JPanel generalPanel = new JPanel(new BorderLayout());
    generalPanel.setUI(new VMOLightPanelUI());
    generalPanel.setOpaque(true);

    /*--- Create the general panel */
    JPanel centerPanel = new JPanel();
    GridBagConstraints c = new GridBagConstraints();
    GridBagLayout layout = new GridBagLayout();
    centerPanel.setLayout(layout);
    centerPanel.setOpaque(false);

    // constant for all components
    c.fill = GridBagConstraints.HORIZONTAL;

    // layout vars
    int pos = 0;
    c.insets = new java.awt.Insets(4, 2, 4, 2);
    c.weighty = 0.0;

    /*--- Name panel */
    tfName = ControllerHelper.createTextField(centerPanel, pos++, getResourceString("NAME_FIELD"), layout, c, null);

    /*--- Group panel */
    lGroup = UIUtils.getActionButton(action_changeGroup);
    ControllerHelper.placeButton(centerPanel, pos++, getResourceString("GROUP_FIELD"), layout, c, lGroup, null);
    lGroup.setIcon(groupIcon);

    /* --- Description */
    taDescription = ControllerHelper.createTextArea(centerPanel, pos++, getResourceString("DESCRIPTION"), layout, c, null);

    /* --- Add a filler on last line */
    JSeparator lower = new JSeparator();
    // The separator gets all the vertical weight and spans four columns, so extra height collects
    // below the fields and keeps them at the top.
    c.weightx = 1.0;
    c.gridx = 0;
    c.gridwidth = 4;
    c.fill = GridBagConstraints.NONE;
    c.weighty = 1.0;
    c.gridy = pos++;
    layout.setConstraints(lower, c);
    centerPanel.add(lower);
    generalPanel.add(centerPanel, BorderLayout.CENTER);

    return generalPanel;
  }

  /**
   * Toggles tab index 1, the references tab as built by initialize; when disabling it while it is
   * selected, the selection moves to tab 0 so a disabled tab is not left showing.
   */
  private void setSriptingTabEnabled(boolean flag) {
    int scriptingIndex = 1;
    tabInspector.setEnabledAt(1, flag);
    if (!flag && tabInspector.getSelectedIndex() == 1) {
      tabInspector.setSelectedIndex(0);
    }
  }

  /**
   * Casts the superclass's data object; a data object of another type gives a ClassCastException.
   */
  public AuthorizationElement getAuthorizationElement() {
    return (AuthorizationElement) getDataObject();
  }

  public JComponent getEditorComponent() {
    return tabInspector;
  }

  public JComponent getInspector() {
    JComponent result = null;
    if (!isEditionAllowed()) {
      result = tabInspector;
    } else {
      result = tabInspector;
    }

    return result;
  }

  /**
   * Entering edit mode only switches widgets and actions; nothing is vetoed here.
   */
  public void startEdition() throws VetoableEditionException {
    setEditable(true);
  }

  /**
   * Always accepts; the one real check, name uniqueness, runs in updateObject.
   */
  public boolean validateContent() {
    return true;
  }

  /**
   * Order matters: the element update goes first, then references, then access rights. Any
   * exception skips the remaining steps, so a failing reference sync leaves access rights unsaved
   * although the element update was already sent.
   */
  public void doSave() {
    AuthorizationElement element = getAuthorizationElement();
    try {
      ((IVSOFactory) element.getFactory()).updateAuthorizationElement(element);
      synchronizeReferences();
      saveAccessRights();
    }
    catch (Exception e) {
      getViewerPane().errorHandler(e);
    }
  }

  /**
   * Permission comes solely from AccessRightsHelper.canEdit on the current element.
   */
  public boolean isEditionAllowed() {
    VSOFactoryClient factory = null;
    if (getAuthorizationElement() != null)
      factory = (VSOFactoryClient) getAuthorizationElement().getFactory();

    if (!AccessRightsHelper.canEdit(getAuthorizationElement())) {
      return false;
    }


    /*--- Ok we can edit */
    return true;
  }

  /**
   * Discards edits by invalidating the element and reverting the access-rights editor.
   */
  public void cancelEdition() {
    AuthorizationElement element = getAuthorizationElement();
    element.invalidate();
    revertAccessRights();
  }

  /**
   * Does nothing when there is no element. The group text becomes empty when no LDAP element is
   * set, and the reference list gets its factory before its elements.
   */
  public void updateFields() {
    AuthorizationElement element = getAuthorizationElement();
    if (element != null) {
      tfName.setText(element.getName());
      if (element.getLdapElement() != null) {
        lGroup.setText(element.getLdapElement().getCommonName());
      } else {
        lGroup.setText("");
      }

      taDescription.setText(element.getDescription());
      referenceView.setFactory((IVSOFactoryClient) element.getFactory());
      referenceView.setElements(element.getAuthorizationReferences());
    }
  }

  /**
   * Returns null on success, "NAME_ALREADY_EXISTS" after blinking the name field when the name is
   * taken, or the exception text if the check fails. In both failure cases the element keeps its
   * old name and description.
   */
  public String updateObject(Object modelObject) {
    AuthorizationElement element = getAuthorizationElement();

    /*--- First check for uniqueness */
    String newName = tfName.getText();
    try {
      if (AuthorizationElementHelper.nameAlreadyExists(newName, (IVSOFactory) element.getFactory(), element)) {
        ComponentBlinker.doBlinking(tfName, getResourceString("NAME_ALREADY_EXISTS"));
        return "NAME_ALREADY_EXISTS";
      }
    }
    catch (Exception e) {
      getViewerPane().errorHandler(e);
      return e.toString();
    }

    // Name and description are written only after the uniqueness check passed.
    element.setName(tfName.getText());
    element.setDescription(taDescription.getText());
    return null;
  }

  public JComponent getInitialFocusOwner() {
    return tfName;
  }


  /**
   * Only the name and description fields are toggled directly; the group button and reference
   * buttons follow through validateActions.
   */
  public void setEditable(boolean flag) {
    super.setEditable(flag);
    editable = flag;
    UIUtils.setComponentState(tfName, flag);
    UIUtils.setComponentState(taDescription, flag);
    validateActions();
  }

  /**
   * Any dialog result other than -1 proceeds. The steps are delete on the server, tell the server
   * object, drop the viewer selection, then notify all list panels; an exception stops the later
   * steps.
   */
  private void deleteThis() {
    AuthorizationElement element = getAuthorizationElement();

    Frame f = UIUtils.getParentFrame(tabInspector);
    int ret = DialogHelper.confirmeDelete(f, getResourceString("AUTHORIZATION_ELEMENT"));
    if (ret != -1) {
      VSOFactoryClient factory = (VSOFactoryClient) element.getFactory();

      try {
        factory.deleteAuthorizationElement(element);
        factory.getServerObject().objectDeleted(element);
        getViewerPane().deleteCurrentSelection();
        /*--- Finally send the message to all element */
        GenericListPanel.notifyObjectDeleted(element);
      }
      catch (Exception e) {
        getViewerPane().errorHandler(e);
      }
    }
  }

  private void exportAuthorizationElement(String fileName, String format) {
  }

  /**
   * Delete needs only edit rights, while the other three actions also need edit mode. For example,
   * with rights but editable false, only delete is enabled.
   */
  public void validateActions() {
    action_deleteThis.setEnabled(AccessRightsHelper.canEdit(getAuthorizationElement()));
    action_addReference.setEnabled(AccessRightsHelper.canEdit(getAuthorizationElement()) && (editable));
    action_removeReference.setEnabled(AccessRightsHelper.canEdit(getAuthorizationElement()) && (editable));
    action_changeGroup.setEnabled(AccessRightsHelper.canEdit(getAuthorizationElement()) && (editable));
  }

  /**
   * Delegates selection of another object in the viewer pane.
   */
  public void navigateElement(Object element) {
    VSOViewerHelper.setSelectedObject(getViewerPane(), element);
  }

  public Object resetPolicyItem(PolicyGenericEditionPanel editionPanel, PolicyItemObject pi) {
    return null;
  }

  // ----------------------------------------------------
  // TabPane interface
  // ----------------------------------------------------


  private JComponent getReferenceAccessoryComponent() {
    // Vertical stack of small-bordered buttons built from the shared actions, so enabling the
    // actions enables the buttons.
    JPanel panel = new JPanel();
    panel.setOpaque(false);
    BoxLayout layout = new BoxLayout(panel, BoxLayout.PAGE_AXIS);
    panel.setLayout(layout);
    panel.setBorder(new EmptyBorder(4, 4, 4, 4));

    /*--- Add Reference button */
    JButton butAddPolicy = UIUtils.getActionButton(action_addReference);
    butAddPolicy.setBorder(new EmptyBorder(1, 1, 1, 1));
    panel.add(butAddPolicy);

    /*--- Delete reference button */
    JButton butAddPolicyTree = UIUtils.getActionButton(action_removeReference);
    butAddPolicyTree.setBorder(new EmptyBorder(1, 1, 1, 1));
    panel.add(butAddPolicyTree);

    return panel;
  }

  /**
   * Maps context names to tab indices; an unknown name leaves the selection unchanged, and a null
   * name throws a NullPointerException from name.equals.
   */
  public void selectViewer(String name) {
    int result = 0;
    if (name.equals("reference")) {
      tabInspector.setSelectedIndex(1);
    } else if (name.equals("general")) {
      tabInspector.setSelectedIndex(0);
    } else if (name.equals("permission")) {
      tabInspector.setSelectedIndex(2);
    }
  }

  public void selectSubElement(String context, Object toSelect) {
    selectViewer(context);
  }

  /**
   * Inverse of selectViewer; any index outside 0 to 2, such as -1 when no tab is selected, falls
   * back to "general".
   */
  public ViewerControllerContext getSelectionContext() {
    int index = tabInspector.getSelectedIndex();
    String tabName = "general";
    switch (index) {
      case 0:
        tabName = "general";
        break;
      case 1:
        tabName = "reference";
        break;
      case 2:
        tabName = "permission";
        break;
    }

    return new ViewerControllerContext("tab", tabName);
  }

  /**
   * Guards against a missing "tab" value, which selectViewer itself would not tolerate.
   */
  public void setSelectedContext(ViewerControllerContext context) {
    String tabName = context.getStringValue("tab");
    if (tabName != null) {
      selectViewer(tabName);
    }
  }

  /*--- ViewerController interface ---*/

  public JToolBar getToolBar() {
    // The toolbar is built once and then reused by later calls.
    if (toolBar == null) {
      toolBar = UIUtils.createToolBar();
      toolBar.add(createToolBarButton(action_addReference));
    }
    return (null);
  }

  /**
   * Built once and cached, so later changes to the edit action object are not picked up.
   */
  public JPopupMenu getPopupMenu() {
    if (popupMenu == null) {
      /*-- Context menu */
      popupMenu = UIUtils.getContextualMenu();
      popupMenu.add(UIUtils.getMenuItem(action_deleteThis, null));
      popupMenu.add(UIUtils.getMenuSeparator());
      popupMenu.add(UIUtils.getMenuItem(getEditAction(), null));
    }
    return popupMenu;
  }


  public JComponent[] getSelectionMenuItems() {
    // Cached after the first call, like the popup menu.
    if (menuItems == null) {
      menuItems = MenuHelper.createMenuItems(new Object[]{
          action_deleteThis, "sep",
          this.getEditAction()
      });
    }
    return menuItems;
  }

  // ----------------------------------------------------
  // reference management
  // ----------------------------------------------------


  protected void addReference() {
    // The currently focused window becomes the owner of the chooser dialog.
    Window win = FocusManager.getCurrentManager().getFocusedWindow();
    IVSOFactoryClient factory = (VSOFactoryClient) getAuthorizationElement().getFactory();
    try {
      ViewerView view = AuthorizationChooserViewerView.createChooserView(factory.getServerObject());
      // Only finder results, type relations with a parent, type descriptions and modules can be
      // picked; every other node in the chooser is not selectable.
      ViewerViewChooserAdaptor adaptor = new ViewerViewChooserAdaptor() {
        public boolean isSelectable(ViewerViewChooser chooser, Object object) {
          if (object instanceof FinderResult)
            return true;
          if (object instanceof AuthorizationChooserViewerView.SDKTypeRelationWithParent)
            return true;
          if (object instanceof SDKTypeDescription)
            return true;
          if (object instanceof ModuleInfo)
            return true;
          return false;
        }
      };

      // Dispatches on the picked object: a finder result adds an object reference with no
      // relation, and a relation adds a reference on its parent object with the relation name. A
      // type description adds a type-wide reference and a module a module-wide one. Any other
      // result, including none, adds nothing.
      Object result = ViewerViewChooser.showChooser(win, view, adaptor, null);
      if (result instanceof FinderResult) {
        FinderResult fr = (FinderResult) result;
        String relationName = null;
        addReference(fr, relationName);
      } else {
        if (result instanceof AuthorizationChooserViewerView.SDKTypeRelationWithParent) {
          AuthorizationChooserViewerView.SDKTypeRelationWithParent element = (AuthorizationChooserViewerView.SDKTypeRelationWithParent) result;
          String relationName = element.getRelationName();
          addReference(element.getParent(), relationName);
        } else {
          if (result instanceof SDKTypeDescription) {
            addReference((SDKTypeDescription) result);
          } else if (result instanceof ModuleInfo) {
            addReference((ModuleInfo)result);
          }
        }
      }
    }
    catch (Exception e) {
      getViewerPane().errorHandler(e);
    }
  }

  protected void addReference(FinderResult fr, String relationName) {
    try {
      // The id "new" marks the reference as unsaved; synchronizeReferences inserts exactly the
      // entries with this id.
      AuthorizationReference reference = new AuthorizationReference("new");
      reference.setAuthorizationElement(getAuthorizationElement());

      // Object type and string value come from StringRepresentation of the finder result,
      // identifying that single object.
      StringRepresentation rep = new StringRepresentation(fr);
      reference.setObjType(rep.getType());
      reference.setObjStringRep(rep.getStringValue());

      // With a relation, the return type is the relation's target type, looked up by name among
      // the source type's relations. If no relation matches, it stays null.
      if (relationName != null) {
        String retType = null;
        // get the relation return object type
        IVSOFactoryClient factory = (VSOFactoryClient) getAuthorizationElement().getFactory();
        SDKTypeDescription sdkTypeDesc = factory.getSDKTypeDescription(fr.getType());
        SDKTypeRelation[] relations = sdkTypeDesc.getTypeRelation();
        for (SDKTypeRelation relation : relations) {
          if (relationName.equals(relation.getRelationName())) {
            retType = relation.getType();
            // A leading "[" is stripped, so "[Foo" is stored as "Foo".
            if (retType.startsWith("[")) {
              retType = retType.substring(1);
            }
            break;
          }
        }
        reference.setReturnType(retType);
        reference.setRelationName(relationName);
      } else {
        // Without a relation, the reference returns the object's own type.
        reference.setReturnType(fr.getType());
      }
      referenceView.addElement(reference);
    }
    catch (Exception e) {
      getViewerPane().errorHandler(e);
    }
  }

  /**
   * Covers a whole type: the string value is empty and the return type equals the object type.
   */
  protected void addReference(SDKTypeDescription typeDescription) {
    try {
      AuthorizationReference reference = new AuthorizationReference("new");
      reference.setAuthorizationElement(getAuthorizationElement());

      reference.setObjType(typeDescription.getType());
      reference.setReturnType(typeDescription.getType());
      reference.setObjStringRep("");

      referenceView.addElement(reference);
    }
    catch (Exception e) {
      getViewerPane().errorHandler(e);
    }
  }

  /**
   * Covers a whole module: type and return type are the module name plus a colon, so module "abc"
   * gives "abc:".
   */
  protected void addReference(ModuleInfo moduleInfo) {
    try {
      AuthorizationReference reference = new AuthorizationReference("new");
      reference.setAuthorizationElement(getAuthorizationElement());

      reference.setObjType(moduleInfo.getModuleName() + ":");
      reference.setReturnType(moduleInfo.getModuleName() + ":");
      reference.setObjStringRep("");

      referenceView.addElement(reference);
    }
    catch (Exception e) {
      getViewerPane().errorHandler(e);
    }

  }

  /**
   * Removes each selected entry from the list panel only; stored references are deleted later by
   * synchronizeReferences.
   */
  protected void removeSelectedReference() {
    Collection selection = referenceView.getSelectedElements();
    Iterator iter = selection.iterator();
    while (iter.hasNext()) {
      AuthorizationReference element = (AuthorizationReference) iter.next();
      referenceView.removeElement(element);
    }
  }

  /**
   * Reconciles by id. Phase 1 deletes each stored reference whose id is no longer in the list;
   * phase 2 inserts each list entry with id "new" and adds the returned copy to the element.
   * Example: stored ids {1, 2}, list {1, new}, so 2 is deleted and one reference inserted.
   */
  private void synchronizeReferences() throws RemoteException, DunesServerException {
    IVSOFactoryClient factory = (VSOFactoryClient) getAuthorizationElement().getFactory();

    // 1. Execute deletion
    Iterator<AuthorizationReference> iterAlready = getAuthorizationElement().getAuthorizationReferences().iterator();
    while (iterAlready.hasNext()) {
      boolean needDeletion = true;
      AuthorizationReference refAlready = iterAlready.next();
      Iterator iter = referenceView.getElements().iterator();
      while (iter.hasNext()) {
        AuthorizationReference ref = (AuthorizationReference) iter.next();
        if (refAlready.getId().equals(ref.getId())) {
          needDeletion = false;
          break;
        }
      }
      if (needDeletion) {
        factory.deleteAuthorizationReference(refAlready);
        // Removing through the iterator keeps the ongoing iteration valid while the element's
        // collection shrinks.
        iterAlready.remove();
      }
    }

    // 2. Execute the insertion
    Iterator iter = referenceView.getElements().iterator();
    while (iter.hasNext()) {
      AuthorizationReference ref = (AuthorizationReference) iter.next();
      // Calling equals on the constant also works for entries whose id is null.
      if ("new".equals(ref.getId())) {
        AuthorizationReference newRef = factory.insertAuthorizationReference(ref);
        getAuthorizationElement().getAuthorizationReferences().add(newRef);
      }
    }
  }


  // ----------------------------------------------------
  // ListPanelListener
  // ----------------------------------------------------


  public void listPanelDidSelect(ListPanelEvent e) {
  }

  public void listPanelSelectionChanged(ListPanelEvent e) {
  }


  // ----------------------------------------------------
  // Group management
  // ----------------------------------------------------


  protected void changeGroup() {
    // Only the first chosen group is used. Cancel or an empty choice leaves the current group as
    // it was; otherwise the group is set on the element, which doSave later sends to the factory,
    // and the button text is updated at once.
    Window win = FocusManager.getCurrentManager().getFocusedWindow();
    LdapGroupListPanel list = new LdapGroupListPanel();
    list.setVSOFactory((IVSOFactoryClient) getAuthorizationElement().getFactory());
    GenericChooser chooser = new GenericChooser(list, false, getResourceString("CHOOSE_LDAP_ELEMENT"));
    Collection result = chooser.show(win);

    LdapGroup group = null;
    if (result != null && result.size() > 0) {
      group = (LdapGroup) result.iterator().next();
    }
    if (group != null) {
      getAuthorizationElement().setLdapElement(group);
      lGroup.setText(group.getCommonName());
    }
  }
}
