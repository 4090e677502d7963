/*
 * Edits one policy item that is bound to an object of a given SDK type. A general tab holds a
 * target button, a name field, a type button and a description area, and menu and toolbar entries
 * add a gauge event or reset the object. The item's SDK type drives the tree icon and the gauge
 * events offered, and changing the type clears the bound object. updateField pushes the item's
 * state into the widgets, while setEditable decides which controls can be used.
 */
package ch.dunes.gui.policy.editor;

import ch.dunes.gui.ControllerHelper;
import ch.dunes.gui.StringListChooser;
import ch.dunes.gui.UIUtils;
import ch.dunes.gui.exception.ExceptionCenter;
import ch.dunes.gui.graphics.VCOButtons;
import ch.dunes.gui.policy.triggers.TriggerChooser;
import ch.dunes.model.ModelObjectInfo;
import ch.dunes.model.client.IVSOFactoryClient;
import ch.dunes.model.dunes.Policy;
import ch.dunes.model.dunes.PolicyGaugeEventDescriptor;
import ch.dunes.model.dunes.PolicyItemObject;
import ch.dunes.model.sdk.FinderEvent;
import ch.dunes.model.sdk.FinderResult;
import ch.dunes.vso.app.sdk.ModuleInfoHelper;

import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.io.UnsupportedEncodingException;
import java.util.Collection;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JSeparator;

public class ECPolicyItemObject extends ECPolicyItem {
  private Vector possibleTriggers;

  private JButton ownerLabel;
  private JButton bType;

  /**
   * This action serves only as a listener on bType, so its empty name never shows; the button text
   * comes from updateField.
   */
  private Action action_changeType = new AbstractAction("") {
    public void actionPerformed(ActionEvent evt) {
      changeType();
    }
  };

  /**
   * The menu item and the toolbar button share this one action, so enabling it in setEditable
   * affects both.
   */
  private Action action_addGauge = new AbstractAction(getResourceString("ADD_GAUGE_EVENT"),
      UIUtils.getIconImage(this, VCOButtons.MAIN.ADDGAUGE)) {
    public void actionPerformed(ActionEvent evt) {
      addGauge();
    }
  };

  private Action action_resetObject = new AbstractAction(getResourceString("RESET_OBJECT"),
      UIUtils.getIconImage(this, VCOButtons.MAIN.RESETOBJECT)) {
    public void actionPerformed(ActionEvent e) {
      resetObject();
    }
  };

  private PolicyItemObject getPolicyItemObject() {
    return (PolicyItemObject) getEditedObject();
  }

  protected void initizlize() {
    super.initizlize();

    addMenuItem(action_addGauge, UIUtils.getIconImage(this, VCOButtons.MAIN.ADDGAUGE));
    addMenuSeparation();
    addMenuItem(action_resetObject, null);
    addToolButton(action_addGauge, UIUtils.getIconImage(this, VCOButtons.MAIN.ADDGAUGE));
    addToolBarSeparator();
    addToolButton(action_resetObject, null);

    JPanel panel = new JPanel();
    GridBagConstraints myGbc = new GridBagConstraints();
    GridBagLayout gbl = new GridBagLayout();
    panel.setLayout(gbl);
    panel.setOpaque(true);
    panel.setBackground(UIUtils.dunesControlBackground);
    myGbc.fill = GridBagConstraints.HORIZONTAL;
    myGbc.insets = new Insets(4, 2, 4, 2);
    myGbc.weighty = 0;
    int n = 0;

    // n++ gives each control its own grid row: the target is row 0, the name 1, the type 2, the
    // description 3 and the separator 4.
    ownerLabel = ControllerHelper.createActionButton(panel, n++,
        getResourceString("TARGET_FIELD"), gbl, myGbc, null);
    // The target button is routed through this class's actionPerformed by its command string, so
    // navigation shares one dispatch with the reset and add-gauge commands.
    ownerLabel.addActionListener(this);
    ownerLabel.setActionCommand("cmd.navigate");

    tfTag = ControllerHelper.createTextField(panel, n++, getResourceString("NAME_FIELD"), gbl,
        myGbc, null);
    registerComponentEdition(tfTag);

    bType = ControllerHelper.createActionButton(panel, n++, getResourceString("TYPE"), gbl, myGbc,
        null);
    bType.addActionListener(action_changeType);

    taDescription = ControllerHelper.createTextArea(panel, n++,
        getResourceString("DESCRIPTION"), gbl, myGbc, null);
    registerComponentEdition(taDescription);

    // The trailing separator takes weighty 1 with fill NONE, so it absorbs the leftover vertical
    // space and keeps the rows above packed at the top.
    JSeparator space = new JSeparator();
    myGbc.weightx = 1;
    myGbc.gridx = 0;
    myGbc.gridwidth = 4;
    myGbc.fill = GridBagConstraints.NONE;
    myGbc.weighty = 1;
    myGbc.gridy = n++;
    gbl.setConstraints(space, myGbc);
    panel.add(space);

    addTab(getResourceString("GENERAL_TAB"), panel);
  }

  /**
   * A bound FinderResult supplies its own type. Otherwise, including when no object is set, the
   * item's declared SDK type is used. Both cases look the icon up through the factory of the
   * owning policy.
   */
  public Icon getTreeIcon() {
    Object o = getPolicyItemObject().getObject();
    if (o instanceof FinderResult) {
      String type = ((FinderResult) o).getType();
      return ModuleInfoHelper.getIconForType(
          (IVSOFactoryClient) getPolicyItemObject().getPolicyGeneric().getFactory(), type);
    }
    else {
      String type = getPolicyItemObject().getSdkType();
      return ModuleInfoHelper.getIconForType(
          (IVSOFactoryClient) getPolicyItemObject().getPolicyGeneric().getFactory(), type);
    }
  }

  /**
   * With no bound object the target button is disabled and shows a placeholder with no icon.
   * Re-enabling it is left to setEditable. The type button always shows the SDK type, and the
   * superclass refresh runs last.
   */
  public void updateField() {
    if (getPolicyItemObject().getObject() != null)
      updateTargetTitle();
    else {
      ownerLabel.setText(getResourceString("WILL_BE_SET_LATER"));
      ownerLabel.setEnabled(false);
      ownerLabel.setIcon(null);
    }

    bType.setText(getPolicyItemObject().getSdkType());

    super.updateField();
  }

  /**
   * The icon is set even when the object is null, so after changeType the placeholder text set by
   * updateField gets the new type's icon.
   */
  private void updateTargetTitle() {
    Object o = getPolicyItemObject().getObject();
    Icon icon = getTreeIcon();
    if (o != null) {
      String title = ModelObjectInfo.getSharedInfo().getDisplayableName(o);
      ownerLabel.setText(title);
    }
    ownerLabel.setIcon(icon);
  }

  public void setEditable(boolean state) {
    super.setEditable(state);
    // The target button acts as a navigation link, so it works only when editing is off and an
    // object is bound. The type button follows the opposite rule.
    ownerLabel.setEnabled(!state && getPolicyItemObject().getObject() != null);
    bType.setEnabled(state);
    // Resetting the object is offered only when the item's owning PolicyGeneric is a Policy.
    if (getPolicyItemObject().getPolicyGeneric() instanceof Policy) {
      action_resetObject.setEnabled(state);
    }
    else {
      action_resetObject.setEnabled(false);
    }
    // This queries the factory on every call. A type with no gauge events, or a failed lookup that
    // getPossibleGauges reports and turns into null, leaves adding gauges disabled.
    Collection<FinderEvent> gauges = getPossibleGauges();
    if (gauges != null && gauges.size() != 0)
      action_addGauge.setEnabled(state);
    else
      action_addGauge.setEnabled(false);
  }

  /**
   * The base class sees every command first. Only the add-gauge, navigate and reset-object
   * commands are handled here, and any other command is ignored.
   */
  public void actionPerformed(ActionEvent evt) {
    super.actionPerformed(evt);
    String action = evt.getActionCommand();
    if (action.equals("cmd.add.gauge"))
      addGauge();
    else {
      if (action.equals("cmd.navigate")) {
        getEditionPanel().askDelegateToNavigate(getPolicyItemObject().getObject());
      }
      else if (action.equals("cmd.reset-object")) {
        resetObject();
      }
    }
  }

  /**
   * The edition panel's delegate performs the reset, then updateField reloads the widgets from the
   * item.
   */
  protected void resetObject() {
    getEditionPanel().askDelegateToResetPolicyItem(getPolicyItemObject());
    updateField();
  }

  /**
   * Returns null when the lookup fails, because EventsHelper prints the error and gives null.
   * Returns an empty collection when the type has no trigger events.
   */
  protected Collection<FinderEvent> getPossibleTriggers() {
    String type = getPolicyItemObject().getSdkType();
    return EventsHelper.getPossibleTriggersForType((IVSOFactoryClient) getPolicyItemObject()
        .getPolicyGeneric().getFactory(), type);
  }

  /**
   * Returns null rather than an empty collection when the lookup throws, after reporting the error
   * through ExceptionCenter against the parent frame.
   */
  protected Collection<FinderEvent> getPossibleGauges() {
    Frame topLevelFrame = UIUtils.getParentFrame(this);

    String type = getPolicyItemObject().getSdkType();
    Collection<FinderEvent> gauges = null;
    IVSOFactoryClient factoryclient = (IVSOFactoryClient) getPolicyItemObject().getPolicyGeneric()
        .getFactory();
    try {
      gauges = EventsHelper.getPossibleGaugesForType(factoryclient, type);
    }
    catch (Exception ex) {
      ExceptionCenter.getDefaultCenter().raisesException(topLevelFrame, ex, false);
    }
    return gauges;
  }

  /**
   * Does nothing when the type has no gauge events or the chooser returns null. The chosen event's
   * name becomes a gauge descriptor that is added to the item and inserted as the first child of
   * this item's tree node. EditorTreeNode.insert gives the new node the tree model and notifies
   * it, and the node is then selected.
   */
  private void addGauge() {
    Frame topLevelFrame = UIUtils.getParentFrame(this);

    try {
      Collection<FinderEvent> v = getPossibleGauges();
      if (v == null || v.size() <= 0)
        return;
      FinderEvent obj = TriggerChooser.chooseTrigger(topLevelFrame, v);
      if (obj != null) {
        PolicyGaugeEventDescriptor desc = new PolicyGaugeEventDescriptor(obj.getEventName());
        getPolicyItemObject().addEvent(desc);
        EditorTreeNode node = new EditorTreeNode(desc);
        getEditedTreeNode().insert(node, 0);
        getEditionPanel().selectElement(node);
      }
    }
    catch (Exception ex) {
      ExceptionCenter.getDefaultCenter().raisesException(topLevelFrame, ex, false);
    }
  }

  /**
   * Under a Policy, an item without a bound object is shown disabled. Under any other owner the
   * base rule alone decides.
   */
  protected boolean isNodeEnable() {
    if (getPolicyItemObject().getPolicyGeneric() instanceof Policy) {
      if (getPolicyItemObject().getObject() == null)
        return false;
    }
    return super.isNodeEnable();
  }

  /**
   * A bound FinderResult gives a title such as "vm1 - (VM) : Web server". With no FinderResult but
   * a URI set, the title is "vm1 - (VM) : Not Set", and with neither it is just "vm1 - (VM)".
   */
  public String getTreeTitle() {
    String res = "";
    Object o = getPolicyItemObject().getObject();
    String tag = getPolicyItemObject().getTag();

    if (o instanceof FinderResult) {
      FinderResult obj = (FinderResult) o;
      res = tag + " - (" + obj.getType() + ") : " + obj.getDisplayName();
    }
    else {
      if (getPolicyItemObject().getUri() != null) {
        String sdkType = getPolicyItemObject().getSdkType();
        res = tag + " - (" + sdkType + ") : " + "Not Set" + "";
      }
      else {
        String sdkType = getPolicyItemObject().getSdkType();
        res = tag + " - (" + sdkType + ")";
      }
    }

    return res;
  }

  /**
   * Offers only types that generate at least one event. Picking one sets the SDK type and clears
   * the bound object, so a new object must be chosen for that type, while cancelling changes
   * nothing. An UnsupportedEncodingException from setSdkType is only printed.
   */
  protected void changeType() {
    Frame topLevelFrame = UIUtils.getParentFrame(this);
    IVSOFactoryClient factoryclient = (IVSOFactoryClient) getPolicyItemObject().getPolicyGeneric()
        .getFactory();
    String[] types = EventsHelper.getTypesGeneratingEvents(factoryclient);
    String choosed = StringListChooser.chooseString(topLevelFrame,
        getResourceString("ITEM_TYPE_CHOOSER"), getResourceString("ITEM_TYPE"), types);
    if (choosed != null) {
      try {
        getPolicyItemObject().setSdkType(choosed);
        getPolicyItemObject().setObject(null);
        updateField();
        updateTargetTitle();
      }
      catch (UnsupportedEncodingException e) {
        e.printStackTrace();
      }
    }
  }
}
