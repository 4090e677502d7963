/*
 * Edits an IPv4 address as four text fields of up to three characters, separated by dot labels.
 * Each field's document accepts only digits forming a value up to 255, its verifier resets bad
 * input to "0" when focus tries to leave, and typing '.' moves focus to the next field. nMask
 * counts trailing octets that are locked out of editing: setIPAddress writes "0" into them, getIp
 * reports them as -1, and setEditable keeps them gray and read-only.
 */
package ch.dunes.gui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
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
import javax.swing.SwingConstants;
import javax.swing.border.LineBorder;
import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

import layout.TableLayout;

/**
 * {@link IpAddressTextField} represents an IP address.
 */
public class IpAddressTextField extends JPanel implements FocusListener,
    KeyListener {

  //////////////////////////////////////////////////////////////////////////////
  // Attributes

  /**
   * Store the ip address.
   */
  protected String ipAddress = null;

  /**
   * Our text fields.
   */
  protected JTextField tfs[] = new JTextField[4];

  /**
   * Storage the binary mask for IP editor.
   */
  protected int nMask = 0;

  /**
   * Return the IP address in 4 int.
   */
  public int[] getIp() {
    // An unparsable field, such as an empty one, gives -1, and so does every field among the last
    // nMask whatever it shows. With nMask 1 and fields 10, 0, 0, 7, the result is {10, 0, 0, -1}.
    int ip[] = new int[4];
    for (int i = 0; i < 4; i++) {
      int value = -1;

      try {
        value = Integer.parseInt(tfs[i].getText());
      } catch (NumberFormatException e) {
      }

      if (i < 4 - nMask) {
        ip[i] = value;
      } else {
        ip[i] = -1;
      }
    }

    return ip;
  }

  /**
   * Create the graphic interface of the text field.
   */
  protected void createUI() {
    double tableZone[][] = {
        { TableLayout.FILL, TableLayout.PREFERRED },
        { TableLayout.PREFERRED } };
    setLayout(new TableLayout(tableZone));
    // A color with alpha 0 makes the panel background fully transparent, so whatever is behind it
    // shows between the fields.
    setBackground(new Color(0, 0, 0, 0));

    // Build the format of panel
    double formatZone[][] = {
        { TableLayout.FILL, TableLayout.PREFERRED, TableLayout.FILL,
            TableLayout.PREFERRED, TableLayout.FILL,
            TableLayout.PREFERRED, TableLayout.FILL },
        { TableLayout.PREFERRED } };

    JPanel panel = new JPanel(new TableLayout(formatZone));
    panel.setBackground(new Color(0, 0, 0, 0));
    panel.setPreferredSize(new Dimension(200, 15));
    add(panel, "0,0,l,f");

    // Field i goes into column i * 2 and the dot after it into column i * 2 + 1, matching the
    // seven-column format with fields at columns 0, 2, 4 and 6.
    for (int i = 0; i < 4; i++) {
      // Create the text field
      tfs[i] = getTextField();
      panel.add(tfs[i], "" + (i * 2) + ",0,f,f");

      // Show the points
      if (i < 3) {
        JLabel label = new JLabel(".");
        label.setHorizontalAlignment(SwingConstants.CENTER);
        label.setVerticalAlignment(SwingConstants.BOTTOM);
        label.setFont(new Font("Courier", Font.BOLD, 12));
        label.setPreferredSize(new Dimension(10, 15));
        panel.add(label, "" + ((i * 2) + 1) + ",0,f,f");
      }
    }

    doLayout();
  }

  protected JTextField getTextField() {
    // Every field uses this panel as its focus and key listener, so focusGained and keyTyped find
    // the field through the event source.
    JTextField tf = new JTextField();
    tf.setFont(new Font("Courier", Font.PLAIN, 12));
    tf.setHorizontalAlignment(SwingConstants.CENTER);

    IpVerifier iv = new IpVerifier();
    javax.swing.text.Document doc = new IpAddressDocument();
    tf.setInputVerifier(iv);
    tf.setDocument(doc);
    tf.addFocusListener(this);
    tf.addKeyListener(this);
    tf.setBorder(new LineBorder(UIUtils.dunesControlBorder, 1));
    // A preferred width of 0 leaves the field widths to the FILL columns.
    tf.setPreferredSize(new Dimension(0, 15));

    return tf;
  }

  /**
   * Setthe mask network for formate the panel.
   */
  public void setNetMask(int n) {
    // Setting a mask also makes the whole control read-only, so setEditable(true) must be called
    // afterwards to edit the unmasked fields, as main does. The mask must not be negative, or
    // setEditable would index past the four fields.
    nMask = n;

    setEditable(false);
  }

  /**
   * Demo with the last octet masked: the first three fields show 127.0.0 and are editable, and the
   * fourth is forced to "0".
   */
  public static void main(String args[]) {
    JFrame f = new JFrame("test");
    f.setBounds(100, 100, 200, 100);
    IpAddressTextField ip = new IpAddressTextField();
    ip.setNetMask(1);
    ip.setBounds(0, 0, 100, 20);
    ip.setEditable(true);
    f.getContentPane().add(ip);

    f.addWindowListener(new WindowAdapter() {
      public void windowClosing(WindowEvent e) {
        System.exit(0);
      };
    });
    f.show();
    ip.setIPAddress("127.0.0.1");
  }

  public IpAddressTextField() {
    createUI();
  }

  public String getIPAddress() {
    // Joins the raw field texts, so empty fields appear as they are, for example "10..0.0".
    return tfs[0].getText() + "." + tfs[1].getText() + "." + tfs[2].getText()
        + "." + tfs[3].getText();
  }

  /**
   * To change the font for the IpAddressTextField.
   */
  public void setFont(Font f) {
    // Swing may call setFont from the JPanel constructor before the tfs array exists, hence the
    // null checks. The font goes only to the fields; the panel's own font is left unchanged.
    if (tfs == null)
      return;

    for (int i = 0; i < 4; i++)
      if (tfs[i] != null)
        tfs[i].setFont(f);
  }

  public void setIPAddress(String ip) {
    if (ip == null)
      ip = "0.0.0.0";
    StringTokenizer st = new StringTokenizer(ip, ".");
    if (st.countTokens() == 4) {
      int i = 0;
      while (st.hasMoreTokens()) {
        if (i < 4 - nMask) {
          tfs[i].setText(st.nextToken());
        } else {
          // Only count
          st.nextToken();
          // Masked octets are consumed from the input but always shown as "0".
          tfs[i].setText("0");
        }
        i++;
      }
    }
  }

  //////////////////////////////////////////////////////////////////////////////
  // Public - Overrides

  /**
   * To set the editable mode on the component.
   */
  public void setEditable(boolean bEdit) {
    // Disable all the text field
    for (int i = 0; i < 4; i++) {
      // Every field is first locked, with its foreground color equal to its background so its text
      // is hidden. Only the first 4 - nMask fields are then restored according to bEdit.
      tfs[i].setEditable(false);
      tfs[i].setBackground(UIUtils.dunesGray50);
      tfs[i].setForeground(UIUtils.dunesGray50);
    }

    // Edit only the good range
    int nMaskN = 0;
    for (int i = 0; i < 4 - nMask; i++) {
      Color bc = null;
      Color fc = null;

      tfs[i].setEditable(bEdit);

      if (bEdit) {
        bc = Color.white;
        fc = UIUtils.dunesControlBorder;
      } else {
        bc = UIUtils.dunesDisabledBackground;
        fc = UIUtils.dunesControlBorder;
      }

      tfs[i].setBackground(bc);
      tfs[i].setForeground(fc);
    }
  }

  /**
   * Sets whether the text fields can take the focus.
   */
  public void setFocusable(boolean bIsFocus) {
    for (int i = 0; i < 4; i++)
      tfs[i].setFocusable(bIsFocus);
  }

  /**
   * This container has got the focus.
   */
  public void focusGained(FocusEvent e) {
    // Selecting the whole octet on focus lets the next keystroke replace it, which matters because
    // the document's 255 check counts the text already present.
    JTextField tf = (JTextField) e.getSource();
    tf.selectAll();
  }

  /**
   * This container lost the focus.
   */
  public void focusLost(FocusEvent e) {
  }

  public void keyTyped(KeyEvent e) {
    // '.' only moves focus; the document rejects the dot itself, so it never appears in a field.
    if (e.getKeyChar() == '.') {
      JTextField tf = (JTextField) e.getSource();
      FocusManager fm = FocusManager.getCurrentManager();
      fm.focusNextComponent(tf);
    }
  }

  public void keyPressed(KeyEvent e) {
  }

  public void keyReleased(KeyEvent e) {
  }

  public class IpAddressDocument extends PlainDocument {

    public IpAddressDocument() {
      super();
    }

    protected IpAddressDocument(AbstractDocument.Content c) {
      super(c);
    }

    /**
     * Filters every insertion and drops rejected text without any signal. The 0 to 255 check reads
     * the new characters as if appended to the end of the current text, whatever offs is.
     */
    public void insertString(int offs, String str, AttributeSet a)
        throws BadLocationException {
      if (str == null) {
        return;
      }

      int nMaxLenght = 3;
      if (str == null || str.length() < 1) {
        return;
      }

      if (str.charAt(0) < '0' || str.charAt(0) > '9') {
        return;
      }

      if (str.indexOf(".") != -1) {
        return;
      }

      // Check the value
      boolean bCorrect = true;
      try {
        // The content always ends with the document's implicit newline, so length() - 1 is the
        // text length. For example, "25" plus "5" parses as 255 and passes, while "25" plus "6"
        // parses as 256 and is dropped.
        int val = Integer.parseInt(getContent().getString(0, getContent().
            length() - 1) + str);
        if (val < 0 || val > 255) {
          bCorrect = false;
        }
      } catch (NumberFormatException e) {
        bCorrect = false;
      }
      if (!bCorrect) {
        return;
      }

      // nEndSpace is the room left under three characters. With "25" the content length is 3 (two
      // digits plus the newline), so one character fits. A longer string is cut to fit, and a full
      // field accepts nothing.
      int nEndSpace = nMaxLenght + 1 - getContent().length();

      if (nEndSpace > str.length()) {
        super.insertString(offs, str, a);
      } else if (nEndSpace > 0) {
        super.insertString(offs, str.substring(0, nEndSpace), a);
      }
    }
  }

  class IpVerifier extends InputVerifier {
    public IpVerifier() {
    }

    /**
     * Runs when focus tries to leave the field. A value from 0 to 255 in fewer than four
     * characters passes. Anything else, including empty text, is replaced by "0" and keeps focus
     * once; the next attempt then passes.
     */
    public boolean verify(JComponent input) {
      JTextField control = (JTextField) input;
      String value = control.getText();
      boolean bCorrect = true;

      try {
        int val = Integer.parseInt(value);
        if (val < 0 || val > 255) {
          bCorrect = false;
        }

        // No 0.0.0.00
        if (val == 0) {
          // "00" or "000" is rewritten as "0" and still passes.
          control.setText("0");
        }

      } catch (NumberFormatException e) {
        bCorrect = false;
        control.setText("0");
      }

      if (value.length() < 4 && bCorrect) {
        return true;
      }

      control.setText("0");
      control.repaint();

      return false;
    }
  }

}
