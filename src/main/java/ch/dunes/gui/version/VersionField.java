/*
 * A Swing panel that shows a dotted three-part version as three buttons (major, minor, subminor),
 * joined by dot labels and followed by a label for a locally modified version. setVersion splits a
 * version string across the buttons, and getVersion joins their trimmed texts back together.
 * Clicking a part opens a VersionComment dialog. Unless the dialog is canceled, that part goes up
 * by one, the lower parts reset to 0, and versionHistory is replaced by the result of
 * VersionHistoryHelper.incrementVersion. setVersionHistory must be called before any click,
 * because the dialog reads the history's items.
 */
package ch.dunes.gui.version;

import ch.dunes.gui.UIUtils;
import ch.dunes.gui.graphics.VCOFonts;
import ch.dunes.gui.plaf.VMOGradientButtonUI;
import ch.dunes.gui.plaf.VMOLabelUI;
import ch.dunes.model.client.IVSOFactoryClient;
import ch.dunes.model.dunes.IVersionable;
import ch.dunes.model.dunes.VersionHistory;
import ch.dunes.model.dunes.VersionHistoryHelper;

import java.awt.Color;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.StringTokenizer;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

public class VersionField extends JPanel {
  private JButton m_buttonMajor;
  private JButton m_buttonMinor;
  private JButton m_buttonSubminor;
  private JLabel m_fullString;
  private JLabel m_locallyModified;
  private IVSOFactoryClient factory;
  private VersionHistory versionHistory;
  private IVersionable element;

  public VersionHistory getVersionHistory() {
    return versionHistory;
  }

  public void setVersionHistory(VersionHistory versionHistory) {
    // Keeps a new history named "local", filled from the given history's XML content, instead of
    // holding on to the caller's object.
    this.versionHistory = new VersionHistory("local");
    this.versionHistory.setXmlContent(versionHistory.getXmlContent());
  }

  public void setElement(IVersionable element) {
    this.element = element;
  }

  public VersionField() {
    initiallize();
  }

  private void initiallize() {

    // The layout has zero gaps, so all spacing between parts comes from the empty borders of the
    // dot labels.
    FlowLayout layout = new FlowLayout(FlowLayout.LEFT, 0, 0);
    setLayout(layout);
    setOpaque(false);
    setName("versionFieldName");

    //
    // Symbol major
    //
    m_buttonMajor = getPlusButton();
    m_buttonMajor.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        // The second argument tells the dialog which part is bumped: 0 major, 1 minor, 2 subminor.
        // The button changes only if the comment dialog was not canceled. Raising major resets
        // both lower parts, so 1.4.7 becomes 2.0.0.
        if (isVersionCommentEntered(m_buttonMajor.getLocationOnScreen(), 0)) {
          incrementButton(m_buttonMajor);
          resetButton(m_buttonMinor);
          resetButton(m_buttonSubminor);
        }
      }
    });
    add(m_buttonMajor);
    add(getPointLabel());
    //
    // Symbol minor
    //
    m_buttonMinor = getPlusButton();
    m_buttonMinor.setName("m_buttonMinor");
    m_buttonMinor.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        if (isVersionCommentEntered(m_buttonMinor.getLocationOnScreen(), 1)) {
          incrementButton(m_buttonMinor);
          resetButton(m_buttonSubminor);
        }
      }
    });
    add(m_buttonMinor);
    add(getPointLabel());
    //
    // Symbol sub minor
    //
    m_buttonSubminor = getPlusButton();
    m_buttonSubminor.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        if (isVersionCommentEntered(m_buttonSubminor.getLocationOnScreen(), 2)) {
          incrementButton(m_buttonSubminor);
        }
      }
    });
    add(m_buttonSubminor);
    //
    // String of symbols
    //
    m_fullString = getCommonLabel();
    m_fullString.setForeground(UIUtils.dunesGrayText);
    m_fullString.setOpaque(false);
    // A single-space label separates the dotted version from the locally-modified label.
    add(new JLabel(" "));
    //
    // Label
    //
    m_locallyModified = new JLabel();
    m_locallyModified.setUI(new VMOLabelUI());
    m_locallyModified.setName("m_locallyModifiedVersionField");
    m_locallyModified.setFont(VCOFonts.GLOBALBOLD);
    add(m_locallyModified);
  }

  private void incrementButton(JButton button) {
    int val = 0;
    try {
      // Button texts are padded with spaces, so they are trimmed before parsing. Text that is not
      // a number counts as 0, so it becomes 1. For example, " 4 " parses to 4 and is written back
      // as " 5 ".
      val = Integer.parseInt(button.getText().trim());
    } catch (NumberFormatException ex) {
      val = 0;
    }
    val++;
    button.setText(" " + val + " ");
    updateFullString();
  }

  private void resetButton(JButton button) {
    button.setText(" 0 ");
    updateFullString();
  }

  private void updateFullString() {
    m_fullString.setText(getVersion());
  }

  /**
   * Enabling or disabling the panel is passed on to the three buttons, which are the only controls
   * that act.
   */
  public void setEnabled(boolean enabled) {
    super.setEnabled(enabled);
    m_buttonMajor.setEnabled(enabled);
    m_buttonMinor.setEnabled(enabled);
    m_buttonSubminor.setEnabled(enabled);
  }

  public void setFactory(IVSOFactoryClient factory) {
    this.factory = factory;
  }

  public void setVersion(String value, boolean isLocallyModified) {
    if (value == null) {
      value = "0.0.0";
    }
    StringTokenizer token = new StringTokenizer(value, ".");
    for (int pos = 0; pos < 3; pos++) {
      String val = "0";
      if (token.hasMoreTokens()) {
        val = token.nextToken();
      }
      switch (pos) {
        case 0:
                m_buttonMajor.setText(" " + val + " ");
                break;
        case 1:
                m_buttonMinor.setText(" " + val + " ");
                break;
        case 2:
                m_buttonSubminor.setText(" " + val + " ");
                break;
        default:
                break;
      }
    }
    updateFullString();
    // The flag only switches the warning text on or off. It does not change the digits.
    if (isLocallyModified) {
      m_locallyModified.setText("Version not incremented");
    } else {
      m_locallyModified.setText("");
    }
  }

  /**
   * Strips the padding from each button, so " 1 ", " 2 ", " 0 " yield "1.2.0".
   */
  public String getVersion() {
    return m_buttonMajor.getText().trim() + "." + m_buttonMinor.getText().trim() + "." + m_buttonSubminor.getText().trim();
  }

  //
  // Inner Method
  //
  private JLabel getPointLabel() {
    JLabel label = new JLabel(".");
    label.setFont(VCOFonts.FIELD);
    label.setBorder(new EmptyBorder(0, 2, 0, 2));
    label.setVerticalAlignment(SwingConstants.BOTTOM);
    return label;
  }

  private JLabel getCommonLabel() {
    JLabel label = new JLabel();
    label.setBorder(new EmptyBorder(0, 4, 0, 4));
    label.setVerticalAlignment(SwingConstants.BOTTOM);
    label.setOpaque(false);
    label.setBackground(Color.RED);
    return label;
  }

  private JButton getPlusButton() {
    JButton button = new JButton("");
    button.setUI(new VMOGradientButtonUI());
    button.setFocusPainted(false);
    button.setBorder(UIUtils.getBevelButtonBorder());
    button.setFocusable(false);
    return button;
  }

  /**
   * The dialog is built with the owner type of the parent window, Frame or Dialog, and is given
   * the clicked button's screen location, the current version and the history items. Its result is
   * read right after construction. If fetching the user's display name fails, the error is printed
   * and an empty name is used. Returns true only when the dialog was not canceled, and only then
   * is versionHistory replaced.
   */
  private boolean isVersionCommentEntered(Point point, int versionType) {
    VersionComment dialog = null;
    Window w = UIUtils.getParentWindow(this);
    if (w instanceof Frame) {
      dialog = new VersionComment((Frame) w, point, getVersion(), versionType, getVersionHistory().getVersionHistoryItems());
    } else if (w instanceof Dialog) {
      dialog = new VersionComment((Dialog) w, point, getVersion(), versionType, getVersionHistory().getVersionHistoryItems());
    }
    if (dialog.isCanceled == false) {
      String item[] = dialog.versionHistoryItem;
      String username = "";
      try {
        username = factory.getVSOUser().getDisplayName();
      } catch (Exception e) {
        System.err.println("Error : " + e.getMessage());
        e.printStackTrace();
      }
      versionHistory = VersionHistoryHelper.incrementVersion(element, item[0], item[1], username);
    }
    return dialog.isCanceled == false;
  }
}
