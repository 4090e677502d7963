/*
 * Table cell renderer that is itself a label, reused for every cell: each call resets icon and
 * text from the value, then restyles colors and borders for selection and returns itself. A value
 * may be an Object[] pair of icon and text, an Icon, a Boolean shown as a text check box, any
 * other object shown through toString, or null shown empty. The static block builds two selection
 * borders from the nested DoubleLineBorder, which draws one-pixel lines along the top and bottom
 * of a cell.
 */
package ch.dunes.gui.viewer.table;

import ch.dunes.gui.UIUtils;
import ch.dunes.gui.graphics.VCOBorders;
import ch.dunes.gui.graphics.VCOColors;
import ch.dunes.gui.graphics.VCOFonts;
import ch.dunes.gui.plaf.VMOLabelUI;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.table.TableCellRenderer;

/**
 * Table cell used in ViewerViewTable to display left and right elements.
 * This cell can display either text and icon, or simply icon or text.
 */
public class ViewerViewTabelCell extends JLabel implements TableCellRenderer {

  public static Border focusSelectionBorder;
  public static Border nonFocusSelectionBorder;
  /**
   * One pixel of padding above and below, three on each side.
   */
  public static Border noSelectionBorder = new EmptyBorder(1, 3, 1, 3);
  public static final Color nonFocusSelectionColor = UIUtils.nonFocusSelectionColor;
  public static final Color nonFocusSelectionBorderColor = UIUtils.nonFocusSelectionBorderColor;


  static {
    // A double-line outer border wrapped around one pixel of padding above and below and two on
    // each side.
    Border out = new DoubleLineBorder(UIUtils.dunesBlueSelectionBorder);
    Border in = new EmptyBorder(1, 2, 1, 2);
    focusSelectionBorder = new CompoundBorder(out, in);

    out = new DoubleLineBorder(nonFocusSelectionBorderColor);
    in = new EmptyBorder(1, 2, 1, 2);
    nonFocusSelectionBorder = new CompoundBorder(out, in);
  }

  public ViewerViewTabelCell() {


    setFont(VCOFonts.LEFTTABLECELL);
    // Each renderer instance gets its own label UI.
    setUI(new VMOLabelUI());
  }


  /* (non-Javadoc)
   * @see javax.swing.table.TableCellRenderer#getTableCellRendererComponent(javax.swing.JTable, java.lang.Object, boolean, boolean, int, int)
   */
  public Component getTableCellRendererComponent(
    JTable table,
    Object value,
    boolean isSelected,
    boolean hasFocus,
    int row,
    int column) {


    // Only elements 0 and 1 are read; a shorter array throws, and the catch below shows the
    // exception message in the cell.
    if (value instanceof Object[]) {

      try {
        Object v1 = ((Object[]) value)[0];
        Object v2 = ((Object[]) value)[1];

        // An icon and a text: the icon's position in the pair
        // decides on which side of the text it is shown
        if ((v1 instanceof Icon)) {
          setHorizontalTextPosition(SwingConstants.RIGHT);
          setIcon((Icon) v1);
          setText((String) v2);
        } else if ((v2 instanceof Icon)) {
          setHorizontalTextPosition(SwingConstants.LEFT);
          setIcon((Icon) v2);
          setText((String) v1);

        } else {
          // Neither element is an icon: the first String wins, so {1, "x"} shows "x" and {1, 2}
          // shows an empty cell.
          setIcon(null);
          if (v1 instanceof String) {
            setText((String) v1);
          } else if (v2 instanceof String) {
            setText((String) v2);
          } else {
            setText("");
          }
        }
      } catch (Exception ex) {
        // Reached when the array is too short or the partner of an icon is not a String.
        setIcon(null);
        setText(ex.getMessage());
      }

    } else if (value instanceof Icon) {

      setIcon((Icon) value);
      // Text is cleared because the same label still holds the previous cell's text.
      setText("");

    } else if (value instanceof Boolean) {

      boolean selectedValue = ((Boolean) value).booleanValue();
      setIcon(null);
      // true shows "[X]", false shows "[ ]".
      setText(selectedValue ? "[X]" : "[ ]");

    } else if (value != null) {

      setIcon(null);
      setText(value.toString());

    } else {
      // Both icon and text are cleared so nothing from the previous cell remains.
      setIcon(null);
      setText("");
    }

    // Border of the cells
    // add some padding
    Border padding = new EmptyBorder(5, 5, 5, 5);

    // Selected cells are opaque so their background fills; unselected ones stay transparent and
    // let the table's background show, so no background color has to be reset.
    if (isSelected) {

      setOpaque(true);
      setBackground(VCOColors.LEFTTABLEROWBACKGROUND_SELECTED);
      setForeground(VCOColors.LEFTTABLEROWTEXT_SELECTED);
      // Five pixels of padding sit inside the row border on every side.
      setBorder(new CompoundBorder(VCOBorders.VIEWERVIEWTABLEROW_SELECTED,padding));

    } else {

      setOpaque(false);
      setForeground(VCOColors.LEFTTABLEROWTEXT_UNSELECTED);
      setBorder(new CompoundBorder(VCOBorders.VIEWERVIEWTABLEROW_UNSELECTED,padding));
    }

    return this;
  }


  /**
   * Double line border. Used to focus the table cell when the element is selected.
   */
  public static class DoubleLineBorder implements Border {
    private final Insets _insets = new Insets(1, 0, 1, 0);
    private Color color = UIUtils.dunesControlBorder;

    public DoubleLineBorder(Color c) {
      color = c;
    }

    public boolean isBorderOpaque() {
      return true;
    }

    public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
      g.setColor(color);
      // Two horizontal, 1 pixel lines to draw a border
      g.drawLine(x, y, x + width - 1, y);
      g.drawLine(x, y + height - 1, x + width - 1, y + height - 1);
    }

    public Insets getBorderInsets(Component c) {
      return new Insets(0, 1, 0, 1);
    }
  }

}
