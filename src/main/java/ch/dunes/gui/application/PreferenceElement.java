/*
 * Groups preference items into one titled page with an icon, builds a Swing panel for them on
 * first request, and moves their values to and from the application preferences. Items are
 * collected with addPreferenceItem. The panel then gets one grid row per item: a label, spacer,
 * editor and filler for a value item, or a separator line for a separator item. loadPreferences
 * and applyPreferences walk the same list in insertion order. applyPreferences reads each item
 * through its editor, and the editors are created while the panel is built, so the panel must
 * exist before preferences are applied.
 */
package ch.dunes.gui.application;

import ch.dunes.gui.ControllerHelper;
import ch.dunes.gui.UIUtils;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;

/**
 * A preference panel. That is a group of preference items, each shown as a
 * labelled field, which can be loaded from and applied to the application
 * preferences.
 */
public class PreferenceElement {
  /**
   * Insertion order here fixes both the grid rows and the order in which preferences are loaded
   * and applied.
   */
  private Vector items = new Vector();
  private String name;
  /**
   * Built on the first getPreferencePanel call and reused afterwards, so items added after that
   * call never appear on the panel.
   */
  private JComponent panel;
  private Icon icon;

  public PreferenceElement(String name, Icon icon) {
    this.name = name;
    this.icon = icon;
  }

  public synchronized void addPreferenceItem(PreferenceItem item) {
    items.add(item);
  }

  public JComponent getPreferencePanel() {
    if (panel == null) createPanel();
    return panel;
  }

  public String getTitle() {
    return name;
  }

  private synchronized void createPanel() {
    panel = new JPanel(new BorderLayout());
    JPanel centerPanel = new JPanel();
    GridBagConstraints c = new GridBagConstraints();
    GridBagLayout layout = new GridBagLayout();
    centerPanel.setLayout(layout);
    centerPanel.setOpaque(false);
    c.fill = GridBagConstraints.HORIZONTAL;

    // Next free grid row; every item, whether a value or a separator, uses exactly one row.
    int pos = 0;
    c.insets = new Insets(4, 2, 4, 2);
    c.weighty = 0;
    Enumeration loop = items.elements();
    while (loop.hasMoreElements()) {
      PreferenceItem item = (PreferenceItem) loop.nextElement();
      if (item.isSeparator()) {
        ControllerHelper.createSeparation(centerPanel, pos++, layout, c);
        continue;
      }
      String name = item.getDisplayTitle();
      JComponent component = item.getDisplayComponent();
      String tt = item.getToolTip();
      // Each value item gets label, spacer, editor and filler cells on row pos;
      // getDisplayComponent here is what creates the item's editor.
      placeSpecialComponentCentered(centerPanel,pos++, name, layout, c,
                                      component, tt);
    }

    // A closing row spans columns 0 to 3 with weighty 1, so spare vertical space inside the grid
    // goes to this row and not to the item rows.
    JSeparator lower = new JSeparator();
    c.weightx = 1.0;
    c.gridx = 0;
    c.gridwidth = 4;
    c.fill = GridBagConstraints.NONE;
    c.weighty = 1;
    c.gridy = pos++;
    layout.setConstraints(lower, c);
    centerPanel.add(lower);

    // The grid sits at the top and the empty, non-opaque back panel takes the remaining height, so
    // rows keep their preferred height when the page is taller.
    panel.add(centerPanel, BorderLayout.NORTH);
    JPanel back = new JPanel();
    back.setOpaque(false);
    panel.add(back, BorderLayout.CENTER);
  }

  public synchronized void applyPreferences(Application app) {
    Enumeration loop = items.elements();
    while (loop.hasMoreElements()) {
      PreferenceItem item = (PreferenceItem) loop.nextElement();
      // Separators have no editor and carry no value, with or without a key, so they are skipped.
      if (item.isSeparator()) continue;
      String key = item.getKey();
      String value = item.getStringValue();
      app.setPreference(key, value);
    }
  }

  public synchronized void loadPreferences(Application app) {
    Enumeration loop = items.elements();
    while (loop.hasMoreElements()) {
      PreferenceItem item = (PreferenceItem) loop.nextElement();
      // Unlike applyPreferences, a separator is skipped only when it has no key; with a key,
      // setStringValue does nothing because separators get no editor, but applyDefaultValue can
      // still store the default.
      if (item.isSeparator()&&item.getKey()==null) continue;
      String key = item.getKey();
      String value = app.getPreference(key);
      // A preference with no stored value falls back to the item's default, which
      // applyDefaultValue also writes back into the application preferences.
      if (value==null) item.applyDefaultValue();
      else item.setStringValue(value);
    }
  }

  /**
   * Place the label and a component in a contaioner with a grid bag layout at a given row. The
   * comoponet is centered and take all the available width.
   */
  public static void placeSpecialComponentCentered(Container container, int line,
                                                   String name, GridBagLayout layout,
                                                   GridBagConstraints c, Component cmp,
                                                   String toolTip) {
    JLabel label = ControllerHelper.getCommonLabel(name);
    label.setHorizontalAlignment(JLabel.RIGHT);
    label.setVerticalAlignment(JLabel.CENTER);
    label.setVerticalTextPosition(JLabel.TOP);
    label.setToolTipText(toolTip);
    // Columns used: label 0, spacer 1, field 2 and 3 (width 2), filler 4.
    int width = 2;

    // do the left label
    c.weightx = ControllerHelper.LABEL_X;
    c.fill = GridBagConstraints.BOTH;
    c.gridx = 0;
    c.gridy = line;
    layout.setConstraints(label, c);
    container.add(label);

    // small spacer between label and field
    c.gridx = 1;
    c.weightx = 0;
    JPanel sep = new JPanel();
    // A 5-pixel wide grey strip separates the label column from the field column.
    sep.setBackground(UIUtils.dunesGray50);
    sep.setPreferredSize(new Dimension(5,2));
    sep.setMinimumSize(new Dimension(5,2));
    sep.setMaximumSize(new Dimension(5,0));
    layout.setConstraints(sep, c);
    container.add(sep);

    // the field value
    c.gridx = 2;
    c.gridwidth = width;
    c.weightx = 1;
    // weighty is raised only for the field and then restored, so rows the caller adds later keep
    // the caller's own weighty.
    double oldWeighty = c.weighty;
    c.weighty = 1;
    layout.setConstraints(cmp, c);
    container.add(cmp);
    c.weighty = oldWeighty;

    // space between fill the remaining
    c.gridwidth = 1;
    // With width 2 the filler sits in column 4 and gets weightx .01, so nearly all extra width
    // goes to the field.
    c.gridx = 2 + width;
    if(width > 1){
        c.weightx = .01;
    }else{
        c.weightx = .3;
    }
    JLabel sep2 = new JLabel(" ");
    layout.setConstraints(sep2, c);
    container.add(sep2);
    // The shared constraints are left with fill HORIZONTAL and gridwidth 1 for the caller's next
    // row; gridx and weightx keep the filler's values.
    c.fill = GridBagConstraints.HORIZONTAL;
  }

  public Icon getIcon() {
    // Without its own icon the page shows the default application's large icon.
    if (icon == null) return Application.getDefaultApplication().getLargeIcon();
    return icon;
  }
}
