/*
 * Checks that a field whose range starts at zero shows "0" once set to that value and disables its
 * minus button at the minimum; the find helper comes from another test class.
 */
package ch.dunes.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static ch.dunes.vso.app.controller.ClientJobsAgainstServerTest.find;

import javax.swing.JButton;
import javax.swing.JTextField;

import org.junit.jupiter.api.Test;

class SpinFieldTest {

  @Test
  void settingZeroOnANewFieldShowsItAndDisablesMinusAtTheMinimum() {
    SpinField field = new SpinField();
    field.setMinimum(0);
    field.setMaximum(59);
    field.setValue(0);
    assertEquals("0", find(field, JTextField.class).getText());
    // the minus button is added first
    assertFalse(find(field, JButton.class).isEnabled());
  }
}
