/*
 * Swing dialog that shows a header text area, an optional centre component and a right-aligned row
 * of buttons, and records in resultValue which one ended it. Each constructor checks the paired
 * names and values arrays, builds one button per name, then lays out the window. A button press
 * and the close box go through windowAction, and ESC goes through actionCancel; both set
 * resultValue, then hide and dispose the dialog. showChooser shows the dialog and returns
 * resultValue, which waits for the user only when the dialog is modal. The static run*Dialog
 * helpers and main drive DunesDialog2 the same way: show it, then read its resultValue.
 */
package ch.dunes.vso.chooser;

import ch.dunes.gui.ColorHelper;
import ch.dunes.gui.DunesDialog2;
import ch.dunes.gui.HyperTextArea;
import ch.dunes.gui.SoloLineBorder;
import ch.dunes.gui.UIUtils;
import ch.dunes.gui.graphics.VCOColors;
import ch.dunes.vso.plaf.VSOUIUtils;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.geom.Rectangle2D;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.EtchedBorder;

public class ChooserDialog extends JDialog
{

  /**
   * Outcome read after the dialog closes: the value paired with the pressed button, or -1 for the
   * close box, ESC or a button this dialog does not own.
   */
  public int resultValue = DEFAULT_RESULT_VALUE;

  private String imagePath = null;
  private Component initialFocusOwner = null;
  /**
   * buttons, names and returnValues are parallel arrays: button i was built from names[i] and
   * reports returnValues[i].
   */
  private JButton[] buttons = null;
  private String[] names = null;
  private int[] returnValues = null;
  private Component content;
  private HyperTextArea headerArea;

  /**
   * Action command that windowAction treats as cancel; the close-box handler sends it.
   */
  private static String DEFAULT_ACTION = "cmd.action.cancel";
  private static int DEFAULT_RESULT_VALUE = -1;

  /**
   * Bound to ESC on the first button with WHEN_IN_FOCUSED_WINDOW, so ESC anywhere in the window
   * sets -1 directly without going through windowAction.
   */
  private Action actionCancel = new AbstractAction("cancel", null)
  {
    public void actionPerformed(java.awt.event.ActionEvent e)
    {
      resultValue = DEFAULT_RESULT_VALUE;
      setVisible(false);
      dispose();
    }
  };

  /**
   * Constructor
   * @param parent
   * @param modal
   * @param names
   * @param values
   */
  public ChooserDialog(Frame parent, boolean modal, String[] names, int[] values)
  {

    super(parent, modal);

    // The arrays are paired by index, so both must exist, match in length and hold at least one
    // entry; initComponents binds ESC on buttons[0].
    if ((names == null) || (values == null))
    {
      throw new IllegalArgumentException("Names or values cannot be null !!!");
    }

    if (names.length != values.length)
    {
      throw new IllegalArgumentException("Names and values array must have the same length !!!");
    }

    if ((names.length == 0))
    {
      throw new IllegalArgumentException("Names or values length == 0");
    }

    // Buttons are built first because initComponents adds them to the layout; pack runs last so
    // the size reflects the finished layout.
    setButtonNames(names);
    setButtonValues(values);
    initComponents();
    pack();
  }

  /**
   * Constructor
   * @param parent
   * @param modal
   * @param names
   * @param values
   */
  public ChooserDialog(Dialog parent, boolean modal, String[] names, int[] values)
  {

    super(parent, modal);

    // Same checks and build order as the Frame constructor.
    if ((names == null) || (values == null))
    {
      throw new IllegalArgumentException("Names or values cannot be null !!!");
    }

    if (names.length != values.length)
    {
      throw new IllegalArgumentException("Names and values array must have the same length !!!");
    }

    if ((names.length == 0))
    {
      throw new IllegalArgumentException("Names or values length == 0");
    }

    setButtonNames(names);
    setButtonValues(values);
    initComponents();
    pack();
  }

  /**
   * (non-Javadoc)
   * @see java.awt.Window#pack()
   */
  public void pack()
  {
    super.pack();
    int w = getWidth();
    int h = getHeight();

    // Widens the packed size by 20 px: a packed 300x150 becomes 320x150, and the height stays as
    // packed.
    setSize(w + 20, h);
  }

  /**
   * Set button names
   * @param names
   */
  private void setButtonNames(String[] names)
  {
    this.names = names;
    this.buttons = new JButton[names.length];

    for (int index = 0; index < names.length; index++)
    {
      buttons[index] = getCommonButton(names[index], index);
    }
  }

  /**
    * Set button return values
    * @param values
    */
  private void setButtonValues(int[] values)
  {
    returnValues = values;
  }

  /**
    * Equalize button sizes to the biggest of them
    */
  private void equalizeButtonSizes()
  {
    String[] labels = names;
    Dimension maxSize = new Dimension(0, 0);
    Rectangle2D textBounds = null;
    Dimension textSize = null;
    FontMetrics metrics = buttons[0].getFontMetrics(buttons[0].getFont());
    Graphics g = getGraphics();

    // Keeps the widest and the tallest label text; labels measuring 50 and 70 px wide give 70.
    for (int i = 0; i < labels.length; i++)
    {
      textBounds = metrics.getStringBounds(labels[i], g);

      maxSize.width = Math.max(maxSize.width, (int) textBounds.getWidth());

      maxSize.height = Math.max(maxSize.height, (int) textBounds.getHeight());
    }

    Insets insets = buttons[0].getBorder().getBorderInsets(buttons[0]);

    // Adds the first button's border insets plus 24 px of side padding and 6 px of vertical
    // padding, and applies the result to every button.
    maxSize.width += (insets.left + insets.right + 24);

    maxSize.height += (insets.top + insets.bottom + 6);

    for (int index = 0; index < buttons.length; index++)
    {
      // Each button gets its own clone, so a later change to one Dimension does not reach the
      // others.
      buttons[index].setPreferredSize((Dimension) maxSize.clone());
      buttons[index].setMaximumSize((Dimension) maxSize.clone());
    }
  }

  /**
   * Get a button for the given name and position
   * @param name
   * @param pos
   * @return
   */
  private JButton getCommonButton(String name, int pos)
  {
    // The command string carries the index, but windowAction finds the button by object identity,
    // not by this string.
    String cmd = "cmd.pos." + pos;
    JButton result = UIUtils.getActionButton(name, cmd, null, this);
    // The mnemonic is the label's first character, so every name must be non-empty or charAt
    // throws.
    result.setMnemonic(name.charAt(0));
    result.setToolTipText("");
    result.setHorizontalAlignment(SwingConstants.LEFT);

    result.setBorderPainted(true);

    Border outB = null;

    // setButtonNames passes indexes from 0 upward, and these take the line border; -1 selects the
    // narrow empty border.
    if (pos != -1)
    {
      outB = new SoloLineBorder(7, VCOColors.POPUP.BORDER, 1);
    }
    else
    {
      outB = new EmptyBorder(0, 1, 0, 0);
    }

    // Inner padding of 4 px on the left and 12 px at the bottom and right, inside the outer
    // border.
    Border intB = BorderFactory.createEmptyBorder(0, 4, 12, 12);

    Border fullBorder = BorderFactory.createCompoundBorder(outB, intB);

    result.setBorder(fullBorder);

    // Every press goes to windowAction, which maps the source button to its return value.
    result.addActionListener(
      new ActionListener()
      {
        public void actionPerformed(ActionEvent event)
        {
          windowAction(event);
        }
      }
    );

    return result;
  }

  /**
  * Get button border
  * @return
  */
  private Border getButtonBorder()
  {
    //'in' Border
    Border bBorder = new EmptyBorder(2, 6, 2, 6);

    //'in' out Border
    Border inBorder01 = new EtchedBorder(EtchedBorder.LOWERED, ColorHelper.colorAddingBrightness(UIUtils.dunesGray50, 0.1F), ColorHelper.colorAddingBrightness(UIUtils.dunesGray50, -0.1F));

    //'in' Composite Border
    Border inBorder = new CompoundBorder(inBorder01, bBorder);

    //'out' Border
    Border outBorder = new EmptyBorder(0, 2, 0, 2);

    //Composite border
    return new CompoundBorder(outBorder, inBorder);
  }

  /**
  * Init GUI
  */
  private void initComponents()
  {

    // Fixed size by default; GenericChooser turns resizing back on.
    this.setResizable(false);

    Container mainC = getContentPane();
    mainC.setBackground(UIUtils.dunesGray50);
    mainC.setLayout(new BorderLayout());

    setTitle("Dunes");
    getAccessibleContext().setAccessibleDescription("Dunes dialog frame");

    // Close window action (equal to pushing cancel)
    addWindowListener(
      new WindowAdapter()
      {
        public void windowOpened(WindowEvent event)
        {
          // Focuses initialFocusOwner once when the window first opens, then clears it so it is
          // not applied again.
          if (initialFocusOwner != null)
          {
            initialFocusOwner.requestFocus();
            initialFocusOwner = null;
          }
        }

        public void windowClosing(WindowEvent event)
        {
          Window w = event.getWindow();
          // Builds an event with DEFAULT_ACTION so that closing the window gives -1, exactly like
          // cancel; windowAction reads only the command and the source, not the id.
          ActionEvent e = new ActionEvent(w, 10, DEFAULT_ACTION);
          windowAction(e);
        }
      }
    );

    headerArea = new HyperTextArea();
    headerArea.setOpaque(true);
    headerArea.setBackground(UIUtils.dunesControlBackground);
    headerArea.setEnabled(false);
    headerArea.setEditable(false);

    Border inBorder = new EmptyBorder(4, 4, 4, 4);
    Border outBorder = new SoloLineBorder(5, UIUtils.dunesGrayBorder);
    Border fullBorder = new CompoundBorder(outBorder, inBorder);
    headerArea.setBorder(fullBorder);
    // This later background replaces the control background set above.
    headerArea.setBackground(UIUtils.dunesGray50);
    mainC.add(headerArea, BorderLayout.NORTH);

    // Create a panel for buttons
    JPanel buttonPanel = new JPanel(new BorderLayout());
    buttonPanel.setOpaque(true);
    buttonPanel.setBackground(VSOUIUtils.dunesControlBackground);
    // A width of 0 is harmless because BorderLayout stretches the SOUTH component to the content
    // width; only the 30 px height matters.
    buttonPanel.setPreferredSize(new Dimension(0, 30));

    // The right-aligned flow keeps the buttons in array order at the right edge.
    JPanel layoutPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
    layoutPanel.setOpaque(false);

    for (int index = 0; index < buttons.length; index++)
    {
      layoutPanel.add(buttons[index]);

      if (index < (buttons.length - 1))
      {
      }
    }

    buttonPanel.add(layoutPanel, BorderLayout.EAST);
    mainC.add(buttonPanel, BorderLayout.SOUTH);

    // Associate ESCAPE with the cancel action
    (buttons[0]).getInputMap(JButton.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "cancel");
    (buttons[0]).getActionMap().put("cancel", actionCancel);
  }

  /**
  * Get index of the button
  * @param button
  */
  private int getIndexOfButton(JButton button)
  {
    // Matches by reference and returns -1 when the button is not one of this dialog's.
    for (int index = 0; index < buttons.length; index++)
    {
      if (buttons[index] == button)
      {
        return index;
      }
    }

    return -1;
  }

  /**
   * Action for button
   * @param event
   */
  private void windowAction(ActionEvent event)
  {
    String cmd = event.getActionCommand();
    Object src = event.getSource();

    // The close command gives -1. Otherwise a JButton source found at index i gives
    // returnValues[i]; with values {-1, 1}, the second button gives 1. A foreign button gives -1,
    // and any other source leaves resultValue unchanged.
    if (cmd.equals(DEFAULT_ACTION))
    {
      resultValue = DEFAULT_RESULT_VALUE;
    }
    else if (src instanceof JButton)
    {
      int index = getIndexOfButton((JButton) src);

      if (index != -1)
      {
        resultValue = returnValues[index];
      }
      else
      {
        resultValue = DEFAULT_RESULT_VALUE;
      }
    }

    // Hiding and disposing ends a modal show, so showChooser returns right after this.
    setVisible(false);
    dispose();
  }

  public void setHeaderText(String value)
  {
    headerArea.setText("<T>" + value + "<T>");
  }

  public int showChooser()
  {
    // For a modal dialog, show blocks until windowAction, actionCancel or disposeWithValue closes
    // it; for a non-modal one it returns at once with the current value, -1 unless it was set
    // earlier.
    show();
    return resultValue;
  }

  /**
  * Run a dialog
  * @param title
  * @param header
  * @param body
  * @return
  */
  public static int runSuccessDialog(Frame parent, String title, String header, String body, String iconPath, String[] bNames, int[] values)
  {
    DunesDialog2 dialog = new DunesDialog2(parent, true, bNames, values);
    dialog.setText(title, header, body);
    // The image is a fixed success resource; iconPath is not read here.
    dialog.setImage("/ch/dunes/gui/graphics/images/msgOk_104x104.png");

    dialog.pack();

    Dimension s = Toolkit.getDefaultToolkit().getScreenSize();
    Dimension d = dialog.getSize();

    // Centres on the screen: a 1920x1080 screen and a 400x200 dialog give x = 960 - 200 = 760 and
    // y = 540 - 100 = 440.
    int x = (int) (s.getWidth() / 2) - (int) (d.getWidth() / 2);
    int y = (int) (s.getHeight() / 2) - (int) (d.getHeight() / 2);
    dialog.setLocation(x, y);

    dialog.show();

    return dialog.resultValue;
  }

  /**
  * Run a dialog
  * @param title
  * @param header
  * @param body
  * @return
  */
  public static int runQuestionDialog(Frame parent, String title, String header, String body, String iconPath, String[] bNames, int[] values)
  {
    DunesDialog2 dialog = new DunesDialog2(parent, true, bNames, values);
    dialog.setText(title, header, body);
    dialog.setImage(iconPath);

    dialog.pack();

    Dimension s = Toolkit.getDefaultToolkit().getScreenSize();
    Dimension d = dialog.getSize();

    // Same centring arithmetic as runSuccessDialog.
    int x = (int) (s.getWidth() / 2) - (int) (d.getWidth() / 2);
    int y = (int) (s.getHeight() / 2) - (int) (d.getHeight() / 2);
    dialog.setLocation(x, y);

    dialog.show();

    return dialog.resultValue;
  }

  /**
  * Run a dialog
  * @param title
  * @param header
  * @param body
  * @return
  */
  public static int runErrorDialog(Frame parent, String title, String header, String body, String iconPath, String[] bNames, int[] values)
  {
    DunesDialog2 dialog = new DunesDialog2(parent, true, bNames, values);
    dialog.setText(title, header, body);
    // Same steps as runQuestionDialog; only the caller's texts and icon differ.
    dialog.setImage(iconPath);

    dialog.pack();

    Dimension s = Toolkit.getDefaultToolkit().getScreenSize();
    Dimension d = dialog.getSize();

    int x = (int) (s.getWidth() / 2) - (int) (d.getWidth() / 2);
    int y = (int) (s.getHeight() / 2) - (int) (d.getHeight() / 2);
    dialog.setLocation(x, y);

    dialog.show();

    return dialog.resultValue;
  }

  public static void main(String[] args)
  {
    // Manual test harness: shows a small frame, runs a two-button DunesDialog2 and prints its
    // result.
    JFrame frame = new JFrame()
    {
      public Dimension getPreferredSize()
      {
        return new Dimension(200, 100);
      }
    };

    frame.setTitle("Debugging frame");
    frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

    frame.pack();
    frame.show();

    String[] names = {"Cancel Panel", "Do it"};
    int[] values = {1, 2};
    DunesDialog2 dialog = new DunesDialog2(frame, true, names, values);
    dialog.setText("title test", "header test", "Simple text body with a lot of text to check pack method");

    dialog.setImage("/ch/dunes/gui/graphics/images/msgQuestion_104x104.png");

    dialog.setLocation(100, 100);
    dialog.pack();
    dialog.show();

    System.out.println("Finish");
    System.out.println("RESULT : " + dialog.resultValue);

    // Exits explicitly because the visible frame would otherwise keep the application running.
    System.exit(0);
  }

  public Component getContent()
  {
    return content;
  }

  public void setContent(Component component)
  {
    // Placed in the centre region, between the header in NORTH and the buttons in SOUTH;
    // getContent returns this same reference.
    content = component;
    getContentPane().add(component, BorderLayout.CENTER);
  }

  public void disposeWithValue(int value)
  {
    // Sets the value before dispose so that a blocked showChooser returns it; GenericChooser uses
    // this for accept and cancel.
    resultValue = value;

    dispose();
  }

  public void setActionEnabled(int index, boolean enabled)
  {
    // Only the upper bound is checked: an index at or past the button count is ignored, and a
    // negative index throws.
    if( index < buttons.length)
      buttons[index].setEnabled(enabled);
  }


}
