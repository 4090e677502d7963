/*
 * Shows a modal Swing dialog that lets the user pick one FinderEvent from a collection and returns
 * the pick. chooseTrigger builds the dialog, whose constructor lays out the table, description
 * area and buttons once. show then installs a one-column read-only model over the events and
 * blocks in setVisible until the dialog is disposed or closed. The Select button, a double-click
 * and Cancel all go through actionPerformed, which writes the shared result field before
 * disposing, so show returns that field. Each selection change fills the side area with the chosen
 * event's description.
 */
package ch.dunes.gui.policy.triggers;

import ch.dunes.gui.ControllerHelper;
import ch.dunes.gui.HyperTextArea;
import ch.dunes.gui.SoloLineBorder;
import ch.dunes.gui.UIUtils;
import ch.dunes.model.sdk.FinderEvent;
import ch.dunes.util.Localizator;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Collection;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableModel;

/**
 * This is the trigger chooser dialog box.It is used to choose a trigger
 * between the available ones.
 * 
 */
public class TriggerChooser extends JDialog implements ActionListener,
    ListSelectionListener {

  private JTable stringListTable;

  private HyperTextArea infoArea;

  private JLabel titleLabel;

  private JButton okButton, cancelButton;

  /**
   * Written by actionPerformed while the modal dialog is open and read by show once setVisible
   * returns; show resets it first, so closing from the window frame yields null.
   */
  private FinderEvent result = null;

  private static Localizator _localizator = new Localizator(TriggerChooser.class
      .getClassLoader(), "ch/dunes/gui/policy/triggers/Triggers");

  public TriggerChooser(Frame owner) {
    // The true flag makes the dialog modal, which is what lets show block until a choice is made.
    super(owner, true);
    // View
    createUI();
    addWindowListener(new WindowAdapter() {
      @Override
      public void windowOpened(WindowEvent e) {
        stringListTable.requestFocus();
        // Preselecting the first row on open fires valueChanged, so the description area is filled
        // as soon as the dialog appears; an empty list leaves both blank.
        if (stringListTable.getRowCount() > 0) {
          stringListTable.getSelectionModel().setSelectionInterval(0, 0);
        }
      }
    });
  }

  public FinderEvent show(Collection<FinderEvent> events) {
    // Returns the chosen event, or null on Cancel, on window close, or when Select is pressed with
    // no row selected.
    result = null;
    setTitle(_localizator.getResourceString("TITLE"));
    // Table model
    TableModel model = new LocalTableModel(events);
    stringListTable.setModel(model);
    // From here on valueChanged runs on every selection change, keeping the description in step
    // with the highlighted row.
    stringListTable.getSelectionModel().addListSelectionListener(this);
    // Labels
    titleLabel.setText(_localizator.getResourceString("TRIGGER_LABEL") + " : ");
    // Center
    int h = 285;
    int w = 600;
    setSize(w, h);
    // The window is a fixed 600 by 285 pixels and cannot be resized.
    setResizable(false);
    UIUtils.centerWindow(this);
    // Modality handled internally (modal dialog).
    setVisible(true);
    return result;
  }

  private void createUI() {
    JPanel mainPanel = new JPanel(new BorderLayout());
    mainPanel.setOpaque(false);
    mainPanel.setBorder(new EmptyBorder(8, 8, 8, 8));
    // Main panel

    getContentPane().setLayout(new BorderLayout());

    // Table
    getContentPane().setBackground(UIUtils.dunesGray50);

    stringListTable = new JTable();
    stringListTable.setSelectionBackground(UIUtils.dunesBlueSelection);
    stringListTable.setSelectionForeground(UIUtils.dunesControlBorder);
    stringListTable.setBackground(UIUtils.dunesControlBackground);
    stringListTable.setForeground(UIUtils.dunesControlBorder);
    stringListTable.setRowHeight(16);
    stringListTable.setShowGrid(false);
    stringListTable.setFont(UIUtils.getListTextFont());
    stringListTable.addMouseListener(new MouseAdapter() {
      @Override
      public void mouseClicked(MouseEvent e) {
        // A double-click is turned into a synthetic "cmd.ok" action, so it behaves exactly like
        // pressing Select on the clicked row.
        if (e.getClickCount() > 1) {
          ActionEvent ae = new ActionEvent(e.getSource(), e.getID() + 1,
              "cmd.ok");
          TriggerChooser.this.actionPerformed(ae);
        }
      }
    });
    // Custom renderer
    TableCellRenderer renderer = new LocalCellRenderer();
    // Registering for Object.class covers the single column, since DefaultTableModel reports
    // Object as every column's class.
    stringListTable.setDefaultRenderer(Object.class, renderer);

    // Table scrollpane
    JScrollPane scroll = new JScrollPane(stringListTable);
    scroll.getViewport().setBackground(UIUtils.dunesControlBackground);
    scroll.getViewport().setOpaque(true);
    scroll.setBorder(new LineBorder(UIUtils.dunesGrayBorder));
    scroll.setPreferredSize(new Dimension(140, 0));
    // Hide table hearder
    stringListTable.setTableHeader(null);

    // West panel
    titleLabel = ControllerHelper.getCommonLabel("");
    titleLabel.setVerticalAlignment(SwingConstants.TOP);
    mainPanel.add(titleLabel, BorderLayout.WEST);
    // Detail panel creation
    // south panel
    getContentPane().add(createActionPanel(), BorderLayout.SOUTH);
    // center panel
    getContentPane().add(mainPanel, BorderLayout.CENTER);
    infoArea = new HyperTextArea();
    JScrollPane scroll2 = new JScrollPane(infoArea);
    scroll2.setBorder(new EmptyBorder(0, 8, 0, 0));
    // SplitPane
    JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
    // In a horizontal split the top component sits on the left, so the list is on the left and the
    // description on the right.
    split.setTopComponent(scroll);
    split.setBottomComponent(scroll2);
    split.setBorder(null);
    split.setDividerLocation(.3);

    Border out = new EmptyBorder(8, 8, 8, 8);
    Border in = new EmptyBorder(0, 0, 0, 0);
    // Replaces the border set earlier; the zero inner border adds nothing, leaving an 8 pixel
    // margin on every side.
    mainPanel.setBorder(new CompoundBorder(in, out));

    mainPanel.add(split, BorderLayout.CENTER);
  }

  // ////////////////////////////////////////////////////////////////
  // The button panel
  // ////////////////////////////////////////////////////////////////
  private JPanel createActionPanel() {
    JPanel fullPanel = new JPanel(new BorderLayout());
    JPanel buttonPanel = new JPanel();
    // A 1 by 2 grid gives both buttons equal width, with Cancel on the left and Select on the
    // right.
    GridLayout layout = new GridLayout(1, 2);
    buttonPanel.setLayout(layout);
    buttonPanel.setOpaque(false);

    cancelButton = getCommonButton(_localizator.getResourceString("CANCEL"),
        "cmd.cancel", SwingConstants.CENTER);
    cancelButton.setPreferredSize(new Dimension(80, 24));
    // Neither button can become the root pane's default button.
    cancelButton.setDefaultCapable(false);
    buttonPanel.add(cancelButton);

    okButton = getCommonButton(_localizator.getResourceString("SELECT"),
        "cmd.ok", SwingConstants.CENTER);
    okButton.setDefaultCapable(false);
    buttonPanel.add(okButton);

    buttonPanel.setBorder(new EmptyBorder(8, 0, 0, 8));
    fullPanel.setOpaque(true);
    fullPanel.setBackground(UIUtils.dunesGray50);
    fullPanel.add(buttonPanel, BorderLayout.EAST);
    fullPanel.doLayout();
    return fullPanel;
  }

  private JButton getCommonButton(String name, String cmd, int pos) {
    // The mnemonic is the label's first character, so the localized label must not be empty or
    // charAt(0) throws.
    JButton result = UIUtils.getActionButton(name, cmd, null, this);
    result.setMnemonic(name.charAt(0));
    result.setToolTipText("");
    result.setHorizontalAlignment(SwingConstants.LEFT);
    result.setBorderPainted(true);

    Border outB = null;
    outB = new SoloLineBorder(7, UIUtils.dunesGrayText, 1);

    Border intB = BorderFactory.createEmptyBorder(0, 4, 4, 4);
    Border fullBorder = BorderFactory.createCompoundBorder(outB, intB);

    result.setBorder(fullBorder);
    result.addActionListener(this);
    return result;
  }

  /**
   * Returns the event in the selected row, or null when no row is selected.
   */
  public FinderEvent getSelectedFinderEvent() {
    FinderEvent ret = null;
    int row = stringListTable.getSelectedRow();
    if (row != -1) {
      ret = ((FinderEvent) stringListTable.getModel().getValueAt(row, 0));
    }
    return ret;
  }

  public void actionPerformed(ActionEvent event) {
    String action = event.getActionCommand();
    // Commands other than "cmd.ok" and "cmd.cancel" are ignored and leave the dialog open.
    if (action.equals("cmd.ok")) {
      result = getSelectedFinderEvent();
      dispose();
    } else if (action.equals("cmd.cancel")) {
      result = null;
      // Close button
      dispose();
    }
  }

  /**
   * The collection must hold FinderEvent instances: the renderer falls back to toString for other
   * values, but getSelectedFinderEvent casts the selected value.
   */
  public static FinderEvent chooseTrigger(Frame owner, Collection available) {
    TriggerChooser chooser = new TriggerChooser(owner);
    return chooser.show(available);
  }

  private class LocalTableModel extends DefaultTableModel {

    /**
     * Copied into a Vector at construction, so later changes to the caller's collection do not
     * reach the table.
     */
    Vector<FinderEvent> elements;

    LocalTableModel(Collection<FinderEvent> elms) {
      elements = new Vector<FinderEvent>(elms);
    }

    @Override
    public boolean isCellEditable(int row, int column) {
      return false;
    }

    @Override
    public int getColumnCount() {
      return 1;
    }

    @Override
    public int getRowCount() {
      // elements is still null while the DefaultTableModel constructor runs, so a call made then
      // reports zero rows instead of failing.
      if (elements != null) {
        return elements.size();
      }
      return 0;
    }

    @Override
    public Object getValueAt(int row, int column) {
      // The column index is ignored; each row's only cell is the event object itself, which the
      // renderer and getSelectedFinderEvent rely on.
      return elements.get(row);
    }

  }

  public class LocalCellRenderer extends DefaultTableCellRenderer {

    private LineBorder selBorder = new LineBorder(UIUtils.dunesBlueColor);

    public Component getTableCellRendererComponent(JTable table, Object value,
        boolean isSelected, boolean hasFocus, int row, int column) {

      // Colors come from the table, so the selection colors set in createUI apply to rendered
      // cells.
      if (isSelected) {
        super.setForeground(table.getSelectionForeground());
        super.setBackground(table.getSelectionBackground());
      } else {
        super.setForeground(table.getForeground());
        super.setBackground(table.getBackground());
      }

      this.setFont(table.getFont());
      // Selected rows get a blue line border and other rows the inherited noFocusBorder, whatever
      // the focus state.
      if (isSelected) {
        this.setBorder(selBorder);
      } else {
        this.setBorder(noFocusBorder);
      }
      // Events are shown by their event name rather than by toString.
      if (value instanceof FinderEvent) {
        setValue(((FinderEvent) value).getEventName());
      } else {
        setValue(value.toString());
      }
      return this;
    }

  }

  /**
   * Opens the chooser over a blank frame with an empty list; with no rows nothing can be selected,
   * so either button prints a null result before exiting.
   */
  public static void main(String args[]) {
    // The SAX driver property is set only when it is not already defined, so a value given on the
    // command line is kept.
    if (System.getProperty("org.xml.sax.driver") == null) {
      String className = "org.apache.xerces.parsers.SAXParser";
      System.out.println("Default XML parser not set, use : " + className);
      System.setProperty("org.xml.sax.driver", className);
    }
    // ////////////////////////////////////////////////////////////////
    // Activate Dunes look and feel
    // ////////////////////////////////////////////////////////////////
    UIUtils.setDunesLookAndFeel();
    JFrame mainF = new JFrame();
    mainF.setBounds(100, 100, 300, 300);
    mainF.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
    mainF.setVisible(true);
    Collection triggers = new Vector();
    FinderEvent result = chooseTrigger(mainF, triggers);
    System.out.println("Result : " + result);
    System.exit(0);
  }

  public void valueChanged(ListSelectionEvent e) {
    FinderEvent td = getSelectedFinderEvent();
    if (td != null) {
      // Shows a bold localized heading, a blank line, then the event's description; the area is
      // cleared when the selection becomes empty.
      infoArea.setText("<b>" + _localizator.getResourceString("DESCRIPTION")
          + "</b>\n\n" + td.getDescription());
    } else {
      infoArea.setText("");
    }
  }

}
