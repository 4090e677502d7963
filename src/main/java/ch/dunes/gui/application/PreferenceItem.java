/*
 * Describes one preference: its key, type, default value and, for the enum type, the list of
 * allowed values. On demand it creates a Swing editor that shows the value and returns it as a
 * string. The constructor fixes the type from a name matched without regard to case, and
 * getDisplayComponent builds the matching inner editor: a text field, check box, combo box, path
 * field with browse button, or color field, each implementing PreferenceItemEditor. Values cross
 * the editor as text: numbers and booleans are parsed and formatted, and an enum value is stored
 * as its position in the enum list. The title and tooltip are resource strings looked up by the
 * preference key.
 */
package ch.dunes.gui.application;

import ch.dunes.gui.ColorField;
import ch.dunes.gui.ControllerHelper;
import ch.dunes.gui.NumberDocument;
import ch.dunes.gui.UIUtils;
import ch.dunes.gui.graphics.VCOColors;
import ch.dunes.gui.graphics.VCOFonts;
import ch.dunes.gui.plaf.VMOTextFieldUI;
import ch.dunes.io.Preferences;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;

public class PreferenceItem {
  /**
   * TYPE_SEPARATOR items get no editor; every other type code maps to one editor class in
   * createComponent.
   */
  public static final int TYPE_SEPARATOR = -1;
  public static final int TYPE_STRING = 0;
  public static final int TYPE_BOOLEAN = 1;
  public static final int TYPE_ENUM = 2;
  public static final int TYPE_PATH = 3;
  public static final int TYPE_LONG = 4;
  public static final int TYPE_DOUBLE = 5;
  public static final int TYPE_COLOR = 6;
  private String key = null;
  private String defaultValue = null;
  private int type = TYPE_STRING;
  /**
   * Raw enum values by position; the stored preference holds the position, not the value.
   */
  private Vector enums = new Vector();
  /**
   * Null until getDisplayComponent first runs; the value getters read through it, so they need the
   * component to exist first.
   */
  private PreferenceItemEditor editor = null;

  public PreferenceItem(String typeName) {
    // Matching ignores case, so "long" and "LONG" both give TYPE_LONG; any name outside the eight
    // listed throws IllegalArgumentException.
    if (typeName.equalsIgnoreCase("STRING")) type = TYPE_STRING;
    else if (typeName.equalsIgnoreCase("ENUM")) type = TYPE_ENUM;
    else if (typeName.equalsIgnoreCase("BOOLEAN")) type = TYPE_BOOLEAN;
    else if (typeName.equalsIgnoreCase("PATH")) type = TYPE_PATH;
    else if (typeName.equalsIgnoreCase("LONG")) type = TYPE_LONG;
    else if (typeName.equalsIgnoreCase("DOUBLE")) type = TYPE_DOUBLE;
    else if (typeName.equalsIgnoreCase("SEPARATOR")) type = TYPE_SEPARATOR;
    else if (typeName.equalsIgnoreCase("COLOR")) type = TYPE_COLOR;
    else throw new IllegalArgumentException("Unknown preference editor : " + typeName);
  }

  public void setKey(String key) {
    this.key = key;
  }

  public String getDisplayTitle() {
    return Application.getDefaultApplication().getResourceString(getKey());
  }

  public String getToolTip() {
    String val = Application.getDefaultApplication()
            .getResourceString(getKey() + "_" + "TIP");
    // A resource result starting with "[" counts as no tooltip, and null is returned.
    if (val.startsWith("[")) return null;
    else return val;
  }

  public String getKey() {
    return key;
  }

  public void setEnumValue(int index, String value) {
    // Setting past the end grows the list and leaves the gaps null; for example, index 2 on an
    // empty list gives size 3 with entries 0 and 1 null.
    if (index >= enums.size()) enums.setSize(index + 1);
    enums.setElementAt(value, index);
  }

  public void setDefaultValue(String value) {
    this.defaultValue = value;
  }

  public String getDefaultValue() {
    return defaultValue;
  }

  public void setStringValue(String s) {
    // Without an editor, such as on a separator or before getDisplayComponent, the value is
    // dropped.
    if (editor != null) editor.setStringValue(s);
  }

  public String getStringValue() {
    // Requires the editor created by getDisplayComponent; before that this call fails on null.
    String value = editor.getStringValue();
    if (type == TYPE_ENUM) {
      // The selection maps back to its position; with values [low, high] and high selected, "1" is
      // returned. A selection missing from the list gives null.
      int index = enums.indexOf(value);
      if (index != -1) return index + "";
      return null;
    } else return value;
  }

  public boolean getBooleanValue() {
    // parseBoolean is true only for "true" ignoring case, and null gives false.
    return Boolean.parseBoolean(getStringValue());
  }

  public void setBooleanValue(boolean b) {
    setStringValue((b) ? "true" : "false");
  }

  public double getDoubleValue() {
    // A double or long editor already returns parsed text such as "0.0" or "0", so these parses
    // succeed there; on other types, non-numeric text throws NumberFormatException.
    return Double.parseDouble(getStringValue());
  }

  public void setDoubleValue(double v) {
    setStringValue(v + "");
  }

  public long getLongValue() {
    return Long.parseLong(getStringValue());
  }

  public void setLongValue(long l) {
    setStringValue(l + "");
  }

  public JComponent getDisplayComponent() {
    // For a separator, or when the path editor failed to build, editor stays null and null is
    // returned.
    if (editor == null) createComponent();
    return (JComponent) editor;
  }

  public boolean isSeparator() {
    return (type == TYPE_SEPARATOR);
  }

  public void applyDefaultValue() {
    // A non-null default goes into both the editor and the application preferences; without one
    // the editor is blanked and the preferences are left untouched.
    if (getDefaultValue() != null) {
      setStringValue(getDefaultValue());
      Application.getDefaultApplication()
              .setPreference(getKey(), getDefaultValue());
    } else setStringValue("");
  }

  private void createComponent() {
    if (type == TYPE_ENUM) {
      String[] items = new String[enums.size()];
      for (int i = 0; i < items.length; i++) {
        Application app = Application.getDefaultApplication();
        String val = app.getResourceString((String) enums.get(i));
        items[i] = val;
      }
      // the combo shows the raw enum values, which getStringValue maps back to an index
      enums.toArray(items);
      editor = new EditorEnum(items);
    } else if (type == TYPE_STRING) {
      editor = new EditorString();
    } else if (type == TYPE_BOOLEAN) {
      editor = new EditorBoolean();
    } else if (type == TYPE_DOUBLE) {
      editor = new EditorDouble();
    } else if (type == TYPE_LONG) {
      editor = new EditorLong();
    } else if (type == TYPE_COLOR) {
      editor = new EditorColor();
    } else if (type == TYPE_PATH) {
      // A failure building the path editor is only printed, and editor stays null.
      try {
        editor = new EditorPath();
      } catch (Exception ex) {
        ex.printStackTrace();
      }
    }
  }

  private class EditorString extends JTextField implements PreferenceItemEditor {

    public EditorString() {
      Border inBorder = new LineBorder(UIUtils.dunesControlBorder, 1);
      Border outBorder = new EmptyBorder(1, 0, 1, 0);
      Border full = new CompoundBorder(outBorder, inBorder);
      setBorder(full);
      setFont(VCOFonts.FIELD);
      setForeground(VCOColors.FIELDTEXT_EDITABLE);
      setUI(new VMOTextFieldUI());
    }

    public void setEditable(boolean f) {
      super.setEditable(f);
      // Background follows editability: white when editable, the grey tone otherwise.
      if (f) setBackground(Color.white);
      else setBackground(UIUtils.dunesGray50);
    }

    public void setStringValue(String s) {
      // Null shows as an empty field, and getStringValue returns the text unchanged.
      if (s == null) {
        setText("");
      } else {
        setText(s);
      }
    }

    public String getStringValue() {
      return getText();
    }
  }

  private class EditorDouble extends JTextField implements PreferenceItemEditor {

    public EditorDouble() {
      Border inBorder = new LineBorder(UIUtils.dunesControlBorder, 1);
      Border outBorder = new EmptyBorder(1, 0, 1, 0);
      Border full = new CompoundBorder(outBorder, inBorder);
      setBorder(full);
      setDocument(new NumberDocument(false));
      setFont(VCOFonts.FIELD);
      setForeground(VCOColors.FIELDTEXT_EDITABLE);
      setUI(new VMOTextFieldUI());
    }

    public void setEditable(boolean f) {
      super.setEditable(f);
      if (f) setBackground(Color.white);
      else setBackground(UIUtils.dunesGray50);
    }

    public void setStringValue(String s) {
      // Input is normalised by parsing; for example, "3" shows as "3.0", and "abc" or null show as
      // "0.0".
      if (s == null) {
        setText("0.0");
      } else {
        double d = 0;
        try {
          d = Double.parseDouble(s);
        } catch (NumberFormatException e) {
          d = 0;
        }
        setText(d + "");
      }
    }

    public String getStringValue() {
      double d = 0;
      try {
        // Text that does not parse, including an empty field, is returned as "0.0", so callers
        // always get a parseable double.
        d = Double.parseDouble(getText());
      } catch (NumberFormatException e) {
        d = 0;
      }
      return d + "";
    }
  }

  private class EditorLong extends JTextField implements PreferenceItemEditor {

    public EditorLong() {
      Border inBorder = new LineBorder(UIUtils.dunesControlBorder, 1);
      Border outBorder = new EmptyBorder(1, 0, 1, 0);
      Border full = new CompoundBorder(outBorder, inBorder);
      setBorder(full);
      setDocument(new NumberDocument(false));
      setFont(VCOFonts.FIELD);
      setForeground(VCOColors.FIELDTEXT_EDITABLE);
      setUI(new VMOTextFieldUI());
    }

    public void setEditable(boolean f) {
      super.setEditable(f);
      if (f) setBackground(Color.white);
      else setBackground(UIUtils.dunesGray50);
    }

    public void setStringValue(String s) {
      if (s == null) {
        setText("0");
      } else {
        long l = 0;
        try {
          // Only whole numbers survive; for example, "12.5" fails Long.parseLong and shows as "0".
          l = Long.parseLong(s);
        } catch (NumberFormatException e) {
          l = 0;
        }
        setText(l + "");
      }
    }

    public String getStringValue() {
      long l = 0;
      try {
        // As with the double editor, unparseable text comes back as "0", so getLongValue does not
        // throw for this type.
        l = Long.parseLong(getText());
      } catch (NumberFormatException e) {
        l = 0;
      }
      return l + "";
    }
  }

  private class EditorBoolean extends JCheckBox implements PreferenceItemEditor {

    public EditorBoolean() {
      super("");
      Border outBorder = new EmptyBorder(2, 1, 2, 1);
      setBorder(outBorder);
      setOpaque(false);
    }

    public void setEditable(boolean f) {
      // A check box has no editable state, so enabling stands in for it.
      super.setEnabled(f);
      if (f) setBackground(Color.white);
      else setBackground(UIUtils.dunesGray50);
    }

    public void setStringValue(String s) {
      if (s == null) {
        setSelected(false);
      } else {
        // Boolean.valueOf is true only for "true" ignoring case; any other text unchecks the box.
        boolean b = Boolean.valueOf(s);
        setSelected(b);
      }
    }

    public String getStringValue() {
      return isSelected() ? "true" : "false";
    }

  }

  private class EditorPath extends JPanel implements PreferenceItemEditor, ActionListener {
    JTextField pathField = null;
    JButton browseButton = null;

    public EditorPath() {
      super(new BorderLayout());
      pathField = new JTextField();
      pathField.setFont(UIUtils.getFieldTextFont());
      pathField.setBorder(ControllerHelper.getFieldBorder());
      add(pathField, BorderLayout.CENTER);
      // The browse button reports to this panel's actionPerformed.
      browseButton = UIUtils.getActionButton(PreferenceDialog._local.getResourceString("BROWSE"), "browse", null, this);
      browseButton.setBorder(new EmptyBorder(2, 6, 2, 0));
      add(browseButton, BorderLayout.EAST);
      Border outBorder = new EmptyBorder(2, 1, 2, 1);
      setBorder(outBorder);
      setOpaque(false);
    }

    public void setEditable(boolean f) {
      super.setEnabled(f);
      if (f) setBackground(Color.white);
      else setBackground(UIUtils.dunesGray50);
    }

    public void setStringValue(String s) {
      if (s == null) {
        pathField.setText("");
      } else {
        pathField.setText(s);
      }
    }

    public String getStringValue() {
      return pathField.getText();
    }

    public void actionPerformed(ActionEvent e) {
      String v = getStringValue();
      // The chooser opens at the current field text; an approved choice replaces the text with the
      // file's absolute path, and cancelling keeps the old text.
      JFileChooser chooser = new JFileChooser(v);
      Application app = Application.getDefaultApplication();
      int ret = chooser.showOpenDialog(app.getFocusFrame());
      if (ret == JFileChooser.APPROVE_OPTION) {
        File f = chooser.getSelectedFile();
        String path = f.getAbsolutePath();
        setStringValue(path);
      }
    }
  }

  private class EditorEnum extends JComboBox implements PreferenceItemEditor {

    public EditorEnum(String[] vals) {
      super(vals);
      Border inBorder = new LineBorder(UIUtils.dunesControlBorder, 1);
      Border outBorder = new EmptyBorder(1, 0, 1, 0);
      Border full = new CompoundBorder(outBorder, inBorder);
      setBorder(full);
    }

    public String getStringValue() {
      // Returns the raw enum value shown, which PreferenceItem.getStringValue turns into its
      // position.
      return getSelectedItem().toString();
    }

    public void setEditable(boolean flag) {
      super.setEditable(flag);
      // Editability and enabled state are switched together, so a read-only combo cannot be opened
      // either.
      super.setEnabled(flag);
      if (!flag) {
        setBackground(SystemColor.control);
        setForeground(Color.black);
      } else {
        setBackground(SystemColor.text);
        setForeground(Color.black);
      }
    }

    public void setStringValue(String val) {
      // Null selects the first entry; otherwise the text must be a position, so "1" selects the
      // second entry. A non-number or out-of-range position is printed and leaves the selection
      // unchanged.
      if (val == null) setSelectedIndex(0);
      else {
        try {
          int i = Integer.parseInt(val);
          if (i != -1) setSelectedIndex(i);
        } catch (Exception ex) {
          ex.printStackTrace();
        }
      }
    }
  }

  private class EditorColor extends ColorField implements PreferenceItemEditor {
    public EditorColor() {
      super("");
      Border outBorder = new EmptyBorder(2, 1, 2, 1);
      setBorder(outBorder);
      setOpaque(false);
    }

    public void setEditable(boolean f) {
      super.setEnabled(f);
    }

    public void setStringValue(String s) {
      // Null clears the color, an empty string keeps the current color, and any other text is
      // parsed by Preferences.extractColorPreferences.
      if (s == null) {
        setColor(null);
      } else if(!s.equals("")) {
        setColor(Preferences.extractColorPreferences(s));
      }
    }

    public String getStringValue() {
      // The chosen color, possibly null, is turned into preference text by
      // Preferences.computeColorPreferences.
      return Preferences.computeColorPreferences(getColor());
    }
  }

}
