/*
 * Pairs a check box with a text field inside one bordered panel; the field is usable only while
 * the box is both enabled and checked. Every toggle of the box and every setEnabled call reruns
 * validateTextField. That method passes the resulting on or off state to
 * UIUtils.setComponentState. getString returns the text only while the box is checked and null
 * otherwise.
 */
package ch.dunes.gui;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;

public class CheckedStringComponent extends JPanel {

    private JCheckBox checkBox;
    private JTextField textField;

    public CheckedStringComponent() {
        super(new BorderLayout());
        initialize();
    }

    private void initialize() {
        String checkBoxPosition = BorderLayout.WEST;
        checkBox = new JCheckBox("");
        checkBox.setHorizontalTextPosition(SwingConstants.RIGHT);
        checkBox.setHorizontalAlignment(SwingConstants.RIGHT);
        checkBox.setFont(UIUtils.getNormalTextFont());
        checkBox.setForeground(UIUtils.dunesGrayBorder);
        checkBox.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                validateTextField();
            }
        });
        add(checkBox, checkBoxPosition);
        textField = new JTextField();
        // The field has no border of its own; the line-and-padding border set below frames the box
        // and the field together.
        textField.setBorder(null);
        textField.setFont(UIUtils.getFieldTextFont());
        add(textField);
        EmptyBorder emptyBorder = new EmptyBorder(2, 2, 2, 2);
        LineBorder lineBorder = new LineBorder(UIUtils.dunesGrayBorder);
        setBorder(new CompoundBorder(lineBorder, emptyBorder));
        // Sets the starting state: the box starts unchecked, so the field starts off.
        validateTextField();
    }

    @Override
    public void setEnabled(boolean newEnabled) {
        super.setEnabled(newEnabled);
        checkBox.setEnabled(newEnabled);
        validateTextField();
    }

    /**
     * Disabling the component switches the field off even when the box is checked; re-enabling it
     * restores the field to match the box.
     */
    private void validateTextField() {
        boolean isEnable;
        if (checkBox.isEnabled()) {
            isEnable = checkBox.isSelected();
        }
        else {
            isEnable = false;
        }
        UIUtils.setComponentState(textField, isEnable);
    }

    public String getString() {
        // Only the selection is tested, not the enabled state, so a disabled component whose box
        // is checked still returns its text. Returning null lets callers tell an unchecked box
        // from an empty text.
        if (checkBox.isSelected()) {
        return textField.getText();
        }
        return null;
    }

    /**
     * Manual test that shows the component at the top of a frame.
     */
    static public void main(String[] args) {
        JFrame jFrame = new JFrame("test");
        jFrame.setBounds(100, 100, 640, 480);
        jFrame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        CheckedStringComponent checkedStringComponent = new CheckedStringComponent();
        jFrame.getContentPane().setLayout(new BorderLayout());
        jFrame.getContentPane().add(checkedStringComponent, BorderLayout.NORTH);
        jFrame.show();
    }

 }
