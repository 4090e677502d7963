/*
 * Fallback editor that shows a fixed label and titles its tree node from the object's toString. It
 * returns the edited object unchanged and ignores field refreshes and title changes.
 */
package ch.dunes.gui.policy.editor;

import java.awt.BorderLayout;

import javax.swing.Icon;
import javax.swing.JLabel;

public class ECDefault extends EditorComponent {
  protected void initizlize() {
    super.initizlize();
    add(new JLabel("Default Editor"), BorderLayout.CENTER);
  }

  public Icon getTreeIcon() {
    return null;
  }

  public String getTreeTitle() {
    return "OBJECT : " + getEditedObject().toString();
  }

  public void updateField() {
  }

  public Object updateObject() {
    return getEditedObject();
  }

  public void setTreeTitle(String s) {
  }
}
