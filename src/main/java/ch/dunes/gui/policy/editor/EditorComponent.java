package ch.dunes.gui.policy.editor;

import ch.dunes.gui.UIUtils;
import ch.dunes.gui.graphics.VCOButtons;
import ch.dunes.model.dunes.PolicyEventDescriptor;
import ch.dunes.model.dunes.PolicyGeneric;
import ch.dunes.model.dunes.PolicyItem;
import ch.dunes.util.Localizator;
import ch.dunes.vso.script.editor.ScriptEditorView;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTabbedPane;
import javax.swing.JToolBar;

/**
 * Editor of one kind of element of a policy tree (the policy, its items, their events), shown by a
 * {@link PolicyGenericEditionPanel} for the selected tree node. One instance serves every element
 * of its kind: setEditedTreeNode points it at the element, updateField shows the element and
 * updateObject writes the fields back. Subclasses build their fields in initizlize, which the
 * {@link EditorComponentFactory} calls once.
 */
public abstract class EditorComponent extends JPanel implements ActionListener {

  private static Localizator localizator = new Localizator(EditorComponent.class.getClassLoader(),
      "ch/dunes/gui/policy/editor/Editor");

  private EditorTreeNode editedTreeNode;
  private PolicyGenericEditionPanel editionPanel;
  private boolean editable;

  private JToolBar toolBar;
  private JTabbedPane tabbedPane;
  private JPopupMenu popupMenu;

  /**
   * Components whose enabled state follows setEditable.
   */
  private final List<JComponent> editionComponents = new ArrayList<JComponent>();

  /**
   * Removes the edited element from the element holding it.
   */
  protected Action action_DeleteElement = new AbstractAction(getResourceString("DELETE_ELEMENT"),
      UIUtils.getIconImage(EditorComponent.class, VCOButtons.MAIN.DELETE)) {
    public void actionPerformed(ActionEvent e) {
      deleteElement();
    }
  };

  protected String getResourceString(String key) {
    return localizator.getResourceString(key);
  }

  /**
   * Builds the tool bar, the tabs and the contextual menu, which subclasses then fill.
   */
  protected void initizlize() {
    setLayout(new BorderLayout());
    toolBar = UIUtils.createToolBar();
    toolBar.setFloatable(false);
    tabbedPane = new JTabbedPane();
    popupMenu = UIUtils.getContextualMenu();
    add(toolBar, BorderLayout.NORTH);
    add(tabbedPane, BorderLayout.CENTER);
    addToolButton(action_DeleteElement, null);
    addToolBarSeparator();
  }

  // ------------------------------------------------------------------ building

  protected void addMenuItem(Action action, Icon icon) {
    popupMenu.add(UIUtils.getMenuItem(action, icon));
  }

  protected void addMenuSeparation() {
    popupMenu.add(UIUtils.getMenuSeparator());
  }

  protected void addToolButton(Action action, Icon icon) {
    toolBar.add(UIUtils.getActionButton(action));
  }

  protected void addToolBarSeparator() {
    toolBar.addSeparator();
  }

  protected void addTab(String title, Component component) {
    tabbedPane.addTab(title, component);
  }

  /**
   * Registers a field whose enabled state follows {@link #setEditable(boolean)}.
   */
  protected void registerComponentEdition(JComponent component) {
    editionComponents.add(component);
  }

  public JPopupMenu getPopupMenu() {
    return popupMenu;
  }

  // ------------------------------------------------------------------ edited element

  public EditorTreeNode getEditedTreeNode() {
    return editedTreeNode;
  }

  public void setEditedTreeNode(EditorTreeNode node) {
    editedTreeNode = node;
  }

  public Object getEditedObject() {
    return editedTreeNode == null ? null : editedTreeNode.getUserObject();
  }

  public PolicyGenericEditionPanel getEditionPanel() {
    return editionPanel;
  }

  public void setEditionPanel(PolicyGenericEditionPanel panel) {
    editionPanel = panel;
  }

  public boolean isEditable() {
    return editable;
  }

  public void setEditable(boolean b) {
    editable = b;
    for (JComponent c : editionComponents) {
      if (c instanceof ScriptEditorView) {
        ((ScriptEditorView) c).setEditable(b);
      }
      else {
        UIUtils.setComponentState(c, b);
      }
    }
    action_DeleteElement.setEnabled(b);
  }

  // ------------------------------------------------------------------ tree

  public abstract Icon getTreeIcon();

  public abstract String getTreeTitle();

  public abstract void setTreeTitle(String value);

  public boolean isTreeCellEditable() {
    return isEditable();
  }

  /**
   * A disabled node is painted greyed out in the tree.
   */
  protected boolean isNodeEnable() {
    return true;
  }

  // ------------------------------------------------------------------ edition

  /**
   * Shows the edited element in the fields.
   */
  public abstract void updateField();

  /**
   * Writes the fields into the edited element.
   *
   * @return the edited element
   */
  public abstract Object updateObject();

  /**
   * Writes the fields back while the editor is editable.
   */
  public void saveObject() {
    if (editable && getEditedObject() != null) {
      updateObject();
    }
  }

  public void actionPerformed(ActionEvent e) {
    if ("cmd.delete".equals(e.getActionCommand())) {
      deleteElement();
    }
  }

  /**
   * Removes the edited item or event from the policy or item holding it, and its node from the
   * tree; the holder's node is selected afterwards.
   */
  protected void deleteElement() {
    EditorTreeNode node = getEditedTreeNode();
    if (node == null || !(node.getParent() instanceof EditorTreeNode)) {
      return;
    }
    EditorTreeNode parentNode = (EditorTreeNode) node.getParent();
    Object holder = parentNode.getUserObject();
    Object element = node.getUserObject();
    if (element instanceof PolicyItem && holder instanceof PolicyGeneric) {
      ((PolicyGeneric) holder).removePolicyItem((PolicyItem) element);
    }
    else if (element instanceof PolicyEventDescriptor && holder instanceof PolicyGeneric) {
      ((PolicyGeneric) holder).removeEvent((PolicyEventDescriptor) element);
    }
    else if (element instanceof PolicyEventDescriptor && holder instanceof PolicyItem) {
      ((PolicyItem) holder).removeEvent((PolicyEventDescriptor) element);
    }
    else {
      return;
    }
    parentNode.remove(parentNode.getIndex(node));
    if (getEditionPanel() != null) {
      getEditionPanel().selectElement(parentNode);
    }
  }
}
