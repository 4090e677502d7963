/*
 * Edits a MAC address as six two-character hex fields separated by ":" labels. Each field gets a
 * MacAddressDocument, which upper-cases and length-limits input. It also gets a MacVerifier, which
 * holds focus until the field has exactly two characters. This panel listens to every field,
 * selecting the text on focus and moving on when ":" is typed. The unchange array holds positions
 * locked by setUnchangeable; setMacAddress and setEditable consult it, so locks must be set before
 * those calls.
 */
package ch.dunes.gui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.StringTokenizer;

import javax.swing.FocusManager;
import javax.swing.InputVerifier;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.LineBorder;
import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

public class MacAddressTextField extends JPanel implements FocusListener, KeyListener {

    private String ipAddress = null;
    /**
     * Indexed 0..5 from left to right; getMacAddress and setMacAddress rely on this order.
     */
    private JTextField[] tfs = new JTextField[6];
    /**
     * A non-null entry locks that position to its value; null means the position is freely
     * editable.
     */
    private Integer[] unchange = new Integer[6];

    /**
     * Create the UI of this class
     */
    private void createUI() {
        GridBagConstraints gbc = new GridBagConstraints();
        GridBagLayout gbl = new GridBagLayout();
        setLayout(gbl);
        setOpaque(false);
        gbc.fill = GridBagConstraints.HORIZONTAL;

        JLabel jlabel;
        int i = 0;
        for (; i < 6; i++) {
            gbc.insets = new Insets(4, 2, 4, 2);
            gbc.weighty = 0.0;
            gbc.weightx = 0.0;
            // Fields sit in the even grid columns 0 to 10, with the ":" labels in the odd columns
            // 1 to 9 between them.
            gbc.gridx = i * 2;
            gbc.gridy = 0;

            tfs[i] = getTextField();

            gbl.setConstraints(tfs[i], gbc);
            add(tfs[i]);
            if (i < 5) {
                gbc.weightx = 0.0;
                gbc.gridx = i * 2 + 1;
                jlabel = new JLabel(":");
                jlabel.setHorizontalAlignment(JLabel.CENTER);
                jlabel.setVerticalAlignment(JLabel.BOTTOM);
                jlabel.setFont(new Font("Courier", Font.BOLD, 12));
                jlabel.setMinimumSize(new Dimension(10, 0));
                gbl.setConstraints(jlabel, gbc);
                add(jlabel);
            }
        }

        gbc.weighty = 0;
        gbc.weightx = 1;
        // After the loop i is 6, so the filler panel lands in column 12. Its weightx of 1 takes
        // all extra width, keeping the fields at their 20 px preferred width and packed to the
        // left.
        gbc.gridx = i * 2;
        gbc.gridy = 0;

        JPanel jp = new JPanel();
        jp.setOpaque(false);
        gbl.setConstraints(jp, gbc);
        add(jp);
        validate();
    }

    /**
     * Returns a component to be integrated in the Mac adress text filed.
     */
    private JTextField getTextField() {
        JTextField tField = new JTextField();
        tField.setFont(new Font("Courier", Font.PLAIN, 12));
        tField.setInputVerifier(new MacVerifier());
        tField.addFocusListener(this);
        tField.addKeyListener(this);
        tField.setDocument(new MacAddressDocument());
        tField.setBorder(new LineBorder(Color.darkGray, 1));
        tField.setMinimumSize(new Dimension(20, 17));
        tField.setPreferredSize(new Dimension(20, 17));
        tField.setHorizontalAlignment(JTextField.CENTER);
        return tField;
    }

    /**
     * Set a component in the assigned text as unchangeable. The number represents the mac address.
     *
     * @param ipNumber
     */
    public void setUnchangeable(int[] ipNumber) {
        int i;
        int ip;
        // Entries map by position onto fields 0..n-1, and the text is written as unpadded hex: 5
        // shows as "5" and 171 as "ab", which the document stores upper-cased.
        for (i = 0; i < ipNumber.length; i++) {
            ip = ipNumber[i];
            unchange[i] = new Integer(ip);
            tfs[i].setText(Integer.toString(ip, 16));
        }
    }

    /**
     * Set a component unchangeable of the assigned text.
     */
    public void setUnchangeable(String[] macAddressText) {
        int i;
        String macA;
        for (i = 0; i < macAddressText.length; i++) {
            macA = macAddressText[i];
            // A value that is not hex throws NumberFormatException, and positions earlier in the
            // array stay locked.
            unchange[i] = new Integer(Integer.parseInt(macA, 16));
            tfs[i].setText(macA);
        }
        return;
    }

    /**
     * Constructor
     */
    public MacAddressTextField() {
        createUI();
    }

    /**
     * Set the Font of the text fields.
     */
    public void setFont(Font newFont) {
        // The superclass constructor can call setFont before this class's field initializers run,
        // while tfs is still null; the check avoids a NullPointerException then. The panel's own
        // font is never changed here.
        if (tfs == null) {
            return;
        }
        int i = 0;
        for (; i < 6; i++) {
            if (tfs[i] != null) {
                tfs[i].setFont(newFont);
            }
        }
    }

    /**
     * Returns the MAC address of this component.
     *
     * @return the MAC address.
     */
    public String getMacAddress() {
        // Empty fields still add their separators, so a blank component returns ":::::".
        return tfs[0].getText() + ":" + tfs[1].getText() + ":" + tfs[2].getText() + ":" + tfs[3].getText() + ":" + tfs[4].getText() + ":" + tfs[5].getText();
    }

    /**
     * Set the MAC address of this component.
     * The address has to be of the following form: "00:11:22:33:44:55".
     * Unchangeable parts keep their value.
     *
     * @param newMac  the MAC address to be set.
     */
    public void setMacAddress(String newMac) {
        int i = 0;

        // Editable fields are cleared first, so a null or malformed address leaves them empty.
        for (; i < 6; i++) {
            if (unchange[i] == null) {
                tfs[i].setText("");
            }
        }
        if (newMac == null) {
            return;
        }

        StringTokenizer st = new StringTokenizer(newMac, ":");
        // StringTokenizer skips empty tokens, so "00::22:33:44:55" yields only five tokens and the
        // whole address is ignored.
        if (st.countTokens() == 6) {
            i = 0;
            while (st.hasMoreTokens()) {
                String token = st.nextToken();
                if (unchange[i] == null) {
                    tfs[i].setText(token);
                }
                else {
                    // Locked positions show their stored value instead of the token, zero-padded
                    // to two hex digits: 10 becomes "a", then "0a", which the document stores as
                    // "0A".
                    String value = Integer.toString(unchange[i].intValue(), 16).toString();
                    if (value.length() < 2) {
                        value = "0" + value;
                    }
                    tfs[i].setText(value);
                }
                i++;
            }
        }
    }

    public static void main(String args[]) {
        JFrame frame = new JFrame("test");
        frame.setBounds(100, 100, 200, 100);
        final MacAddressTextField tf = new MacAddressTextField();
        tf.setBounds(0, 0, 100, 20);
        frame.getContentPane().add(tf);
        frame.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                System.exit(0);
            }
        });
        frame.show();
        tf.setMacAddress("00:11:22:33:44:55");
        tf.setEditable(true);
    }

    /**
     * Set the text of this component editable or no not editable. The colors tof the background and foreground are set in
     * accordance whith the optio.
     *
     * @param option  false making this component not editable, true makeing it editable.
     */
    public void setEditable(boolean option) {
        int i;
        for (i = 0; i < 6; i++) {
            Color background = null;
            Color foreground = null;

            // Locked fields stay read-only even when option is true, but they still take the
            // colours chosen for option.
            boolean optionEd = ((unchange[i] == null) ? option : false);

            tfs[i].setEditable(optionEd);
            if (option) {
                background = Color.white;
                foreground = UIUtils.dunesControlBorder;
            }
            else {
                background = UIUtils.dunesDisabledBackground;
                foreground = UIUtils.dunesControlBorder;
            }
            tfs[i].setBackground(background);
            tfs[i].setForeground(foreground);
        }
    }


    public void focusGained(FocusEvent fe) {
        JTextField tf = (JTextField) fe.getSource();
        // Selecting everything on focus lets a typed character replace both existing ones instead
        // of being refused by the two-character limit.
        tf.selectAll();
    }

    public void focusLost(FocusEvent fe) {
    }

    public class MacAddressDocument extends PlainDocument {
        /**
         * Constructs the PlainDocument
         */
        public MacAddressDocument() {
        }

        /**
         * Constructs the PlainDocument specifying the content object to
         * be used when irrequired by methods insertString or remove.
         */
        protected MacAddressDocument(AbstractDocument.Content theContent) {
            super(theContent);
        }

        public void insertString(int offset, String str, AttributeSet attr) throws BadLocationException {
            int macLength = 2;
            if (str == null) {
                return;
            }

            // Upper-casing comes before the range check, so lower-case a-f are accepted.
            str = str.toUpperCase();
            int len = str.length();
            if (len == 0) {
                super.insertString(offset, str, attr);
                return;
            }

            // Every character must be 0-9 or A-F. The ":" test below
            // refuses any string containing a colon, so typing ":" never enters the text and only
            // triggers the focus move in keyTyped.
            for (int j = 0; j < len; j++) {
                char ch = str.charAt(j);
                if (!((ch >= '0' && ch <= '9') || (ch >= 'A' && ch <= 'F'))) {
                    return;
                }
            }
            if (str.indexOf(":") != -1) {
                return;
            }
            // The content always holds an implicit trailing newline, so getContent().length() is
            // the text length plus one, and allowed comes to 2 minus the text length. An empty
            // field accepts two characters, "A" accepts one more, and "AB" none. Pasting "ABC"
            // into an empty field keeps "AB".
            int allowed = macLength + 1 - getContent().length();
            if (allowed > str.length()) {

                super.insertString(offset, str, attr);
            } else if (allowed > 0) {
                super.insertString(offset, str.substring(0, allowed), attr);
            }
        }
    }

    /**
     * Swing calls this when focus tries to leave a field. Anything but exactly two characters,
     * including an empty field, is replaced by "00", and returning false keeps focus there, so the
     * next attempt to leave succeeds.
     */
    class MacVerifier extends InputVerifier {
        public boolean verify(JComponent input) {
            JTextField tf = (JTextField) input;
            if (tf.getText().length() == 2) {
                return true;
            }
            tf.setText("00");
            tf.repaint();
            return false;
        }
    }

    /**
     * Listeners added to the panel are attached to each of the six fields, where key events
     * actually occur; the panel itself does not register them.
     */
    public void addKeyListener(KeyListener kl) {
        int i = 0;
        for (; i < 6; i++) {
            tfs[i].addKeyListener(kl);
        }
    }


    public void removeKeyListener(KeyListener kl) {
        int i = 0;
        for (; i < 6; i++) {
            tfs[i].removeKeyListener(kl);
        }
    }


    public void keyTyped(KeyEvent ke) {
        char c = ke.getKeyChar();
        // The ":" is refused by MacAddressDocument, so typing it only moves focus onward, letting
        // an address be typed straight through as "00:11:...".
        if (c == ':') {
            JTextField tf = (JTextField) ke.getSource();
            FocusManager.getCurrentManager().focusNextComponent(tf);
        }
    }

    public void keyPressed(KeyEvent ke) {
    }

    public void keyReleased(KeyEvent ke) {
    }
}
