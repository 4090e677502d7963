/*
 * Shows a list of key/value pairs, one pair per row. Keys are right-aligned in a column as wide as
 * the widest key, and values go into read-only text areas that wrap. Every mutator changes the
 * rows vector and then calls reloadData, which throws away and rebuilds all child components. The
 * rebuilt list sits in a scroll pane whose height is capped at a third of the preferred height of
 * the nearest enclosing window. InnerPanel follows the viewport width, so long values wrap instead
 * of scrolling sideways.
 */
package ch.dunes.gui;

import ch.dunes.gui.graphics.VCOColors;
import ch.dunes.gui.graphics.VCOFonts;
import ch.dunes.gui.plaf.VMOLabelUI;
import ch.dunes.gui.plaf.VMOTextAreaUI;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Rectangle;
import java.awt.Window;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.ScrollPaneConstants;
import javax.swing.Scrollable;
import javax.swing.SwingConstants;
import javax.swing.WindowConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.text.JTextComponent;

public class SimpleAttributeView extends JPanel {
  
  /**
   * Holds Row objects in insertion order; the array setters and addAttribute lock it while
   * changing it.
   */
  private Vector rows = new Vector();
  
  /**
   * The component placed in the centre of this panel; reloadData replaces everything it contains.
   */
  private JPanel inPanel;
  
  /**
   * reloadData changes only the preferred height of this scroll pane.
   */
  private JScrollPane scroll;
  
  public SimpleAttributeView() {
    super(new BorderLayout());
    initialize();
  }
  
  private void initialize() {
    setOpaque(true);
    setBackground(VCOColors.INFOBACKGROUND);
    
    inPanel = new InnerPanel(new BorderLayout());
    inPanel.setOpaque(false);
    
    scroll = new JScrollPane(inPanel);
    // getWidth() is 0 on a component that has not been laid out, so the preferred width starts at
    // 0.
    scroll.setPreferredSize(new Dimension(scroll.getWidth(), 15));
    scroll.setOpaque(false);
    scroll.getViewport().setOpaque(false);
    scroll.setBorder(new EmptyBorder(0, 0, 0, 0));
    scroll.setWheelScrollingEnabled(true);
    scroll.getVerticalScrollBar().setUnitIncrement(10);
    
    add(inPanel, BorderLayout.CENTER);
  }
  
  /**
   * Rebuilds the whole display from rows. It measures the key column, creates one sub-panel per
   * row, stacks them in a grid inside a new scroll pane, sizes that pane, and then revalidates.
   */
  public void reloadData() {
    inPanel.removeAll();
    
    GridBagLayout layout = new GridBagLayout();
    GridBagConstraints constraint = new GridBagConstraints();
    constraint.fill = GridBagConstraints.BOTH;
    constraint.weightx = 1.0d;
    constraint.weighty = 0.0d;
    constraint.anchor = GridBagConstraints.NORTHWEST;
    
    inPanel.setLayout(layout);
    
    int maxW = 0;
    // The keys are measured with the same font that getKeyLabel uses, so the computed column width
    // matches the rendered labels.
    FontMetrics metrics = getFontMetrics(VCOFonts.INFOBARKEY);
    
    // Width of the widest key label
    Iterator iter = rows.iterator();
    while (iter.hasNext()) {
      Row r = (Row) iter.next();
      String txt = r.key + " : ";
      // Measured with the key font and with the " : " suffix, plus 10 pixels of slack.
      // Example: a 40-pixel key gives a 50-pixel column. A null key throws here.
      int strW = metrics.charsWidth(txt.toCharArray(), 0, txt.length());
      strW = strW + 10;
      maxW = strW > maxW ? strW : maxW;
    }
    
    // Create the scrollPane
    JScrollPane scrollPanel = new JScrollPane();
    scrollPanel.setOpaque(false);
    scrollPanel.getVerticalScrollBar().setUnitIncrement(10);
    scrollPanel.setBorder(null);
    scrollPanel.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
    
    JPanel linePanel = new JPanel();
    linePanel.setOpaque(false);
    
    GridBagConstraints c = new GridBagConstraints();
    c.fill = GridBagConstraints.BOTH;
    c.weightx = 1.0d;
    c.weighty = 0.0d;
    c.anchor = GridBagConstraints.NORTHWEST;
    
    linePanel.setLayout(layout);
    
    // The grid row index for the next pair, starting at 0 and going up by one per Row.
    int posY = 0;
    
    // Display the rows - one per line
    iter = rows.iterator();
    while (iter.hasNext()) {
      JPanel subPanel = new JPanel(new BorderLayout());
      subPanel.setOpaque(false);
      Row r = (Row) iter.next();
      // A null key is shown as "null : ", because string concatenation turns null into that text.
      JLabel kl = getKeyLabel(r.key + " : ");
      // Every key label gets the same fixed width, so the values line up. Its height of 0 is
      // stretched by BorderLayout to the height of the row.
      kl.setMinimumSize(new Dimension(maxW, 0));
      kl.setPreferredSize(new Dimension(maxW, 0));
      subPanel.add(kl, BorderLayout.WEST);
      // The value area fills the CENTER, which is the width left after the key column.
      JComponent vl = getValueLabel(r.value);
      subPanel.add(vl);
      
      // Each pair gets its own grid row. fill BOTH with weightx 1 stretches it to the full width,
      // and weighty 0 keeps each row at its preferred height.
      c.gridy = posY;
      layout.setConstraints(subPanel, c);
      linePanel.add(subPanel);
      
      posY++;
    }
    
    scrollPanel.setViewportView(linePanel);
    layout.setConstraints(scrollPanel, constraint);
    
    scrollPanel.getViewport().setOpaque(false);
    
    // find out how big we may be: limit the height to a third of the
    // top-most window, if there is one
    
    Dimension topWindowDimension = getTopMostWindowSize();
    int scrollHeight = 0;
    int linePanelPreferredHeight = (int) linePanel.getPreferredSize().getHeight();
    // Example: with a window whose preferred height is 600 the cap is 200, so content 500 high
    // becomes 200, content 50 high stays 50, and content 10 high is raised to the 16-pixel floor.
    // With no window the full preferred height is used.
    if (topWindowDimension.getHeight() > 0d) {
      // smallest one
      scrollHeight = Math.min(linePanelPreferredHeight, (int) topWindowDimension.getHeight() / 3);
      scrollHeight = Math.max(scrollHeight, 16);
    } else {
      scrollHeight = linePanelPreferredHeight;
    }
    scrollPanel.setPreferredSize(new Dimension(scrollPanel.getWidth(), scrollHeight));
    
    // update ScrollPane if possible
    if (rows.size() > 1) {
      scroll.setPreferredSize(new Dimension(scroll.getWidth(), rows.size() * 16));
    }
    
    inPanel.add(scrollPanel);
    
    // Revalidation is needed because children were removed and added after the panel may already
    // have been laid out.
    revalidate();
  }
  
  /**
   * Walks up the parent chain to the first Window ancestor and returns its preferred size. If
   * there is none, it returns 0x0, which reloadData treats as "no limit".
   */
  private Dimension getTopMostWindowSize() {
    Component comp = this;
    while (comp != null && !(comp instanceof java.awt.Window)) {
      comp = comp.getParent();
    }
    if (comp != null && comp instanceof java.awt.Window) {
      return comp.getPreferredSize();
    }
    return new Dimension(0, 0);
  }
  
  /**
   * A new label is created for each row on every rebuild.
   */
  public JLabel getKeyLabel(String value) {
    JLabel l = new JLabel(value);
    l.setHorizontalAlignment(SwingConstants.RIGHT);
    l.setVerticalAlignment(SwingConstants.TOP);
    l.setFont(VCOFonts.INFOBARKEY);
    l.setUI(new VMOLabelUI());
    l.setForeground(VCOColors.INFOTEXT);
    return l;
  }
  
  /**
   * Word wrapping lets long values grow taller instead of wider. The minimum size of 80x16 keeps a
   * value visible even in a narrow panel.
   */
  public JTextComponent getValueLabel(String value) {
    JTextArea ta = new JTextArea(value);
    ta.setUI(new VMOTextAreaUI());
    ta.setLineWrap(true);
    ta.setWrapStyleWord(true);
    ta.setFont(VCOFonts.INFOBARVALUE);
    ta.setForeground(VCOColors.INFOTEXT);
    ta.setBorder(new EmptyBorder(0, 0, 0, 0));
    ta.setEditable(false);
    ta.setMinimumSize(new Dimension(80, 16));
    ta.setOpaque(false);
    return ta;
  }
  
  /**
   * Duplicate keys are kept as separate rows. Each call rebuilds the whole display, so adding n
   * pairs one at a time rebuilds it n times.
   */
  public void addAttribute(String key, String value) {
    synchronized (rows) {
      Row r = new Row(key, value);
      rows.add(r);
    }
    reloadData();
  }
  
  /**
   * Set values using an array
   * 
   * @param keys
   * @param values
   */
  public void setAttributes(String[] keys, String[] values) {
    // Rows exist only for indices present in both arrays, and extra values are ignored. A null
    // keys array clears the rows and the display. A null
    // values array with keys throws.
    synchronized (rows) {
      rows.clear();
      if (keys == null) {
        reloadData();
        return;
      }
      for (int i = 0; i < keys.length; i++) {
        String k = keys[i];
        if (values.length > i) {
          String v = values[i];
          Row r = new Row(k, v);
          rows.add(r);
        }
      }
    }
    reloadData();
  }
  
  /**
   * Set values using an array (n x 2)
   * 
   * @param keyVals
   */
  public void setAttributes(String[][] keyVals) {
    // Each inner array must have at least two entries, and entries after the second are ignored. A
    // null outer array throws when its length is read.
    synchronized (rows) {
      rows.clear();
      for (int i = 0; i < keyVals.length; i++) {
        String k = keyVals[i][0];
        String v = keyVals[i][1];
        Row r = new Row(k, v);
        rows.add(r);
      }
    }
    
    reloadData();
  }
  
  /**
   * The display is emptied as well, because reloadData rebuilds it with no rows.
   */
  public void clearAttributes() {
    rows.clear();
    
    reloadData();
  }
  
  private class Row {
    String key;
    
    String value;
    
    Row(String key, String value) {
      this.key = key;
      this.value = value;
    }
  }
  
  /**
   * Tracks the viewport width but not its height, so content wraps to the visible width and
   * scrolls vertically.
   */
  private class InnerPanel extends JPanel implements Scrollable {
    
    public InnerPanel(BorderLayout layout) {
      super(layout);
      setOpaque(true);
      setBackground(UIUtils.dunesControlBackground);
    }
    
    public Dimension getPreferredScrollableViewportSize() {
      return getPreferredSize();
    }
    
    /**
     * Both the unit and block scroll steps are a fixed 10 pixels, whatever the orientation or
     * direction.
     */
    public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction) {
      return 10;
    }
    
    public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction) {
      return 10;
    }
    
    public boolean getScrollableTracksViewportWidth() {
      return true;
    }
    
    public boolean getScrollableTracksViewportHeight() {
      return false;
    }
  }
  
  //Test the class
  public static void main(String[] args) {
    JFrame mainFrame = new JFrame();
    mainFrame.setBounds(100, 100, 300, 50);
    mainFrame.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
    mainFrame.getContentPane().setLayout(new BorderLayout());
    SimpleAttributeView view = new SimpleAttributeView();
    mainFrame.getContentPane().add(view, BorderLayout.CENTER);
    String[] ks = {"First", "Second"};
    String[] vs = {"this is a simple value", "another one"};
    view.setAttributes(ks, vs);
    
    view.setBackground(UIUtils.dunesControlBackground);
    
    mainFrame.show();
    
    
  }

}
