/*
 * Renders JTable cells with one reused JLabel: each call to getTableCellRendererComponent resets
 * icon, text, tooltip, border and colours from the value and selection state, then returns the
 * same label. A two-element Object[] pairs an Icon with a String in either order, a lone Icon
 * shows no text, a Boolean becomes a check or uncheck icon, and other values show their toString.
 * The three borders are shared static instances built once in the static block. All nine colour
 * constants resolve to the same three VCOColors values, so focused and unfocused selection look
 * alike.
 */
package ch.dunes.vso.gui;

import ch.dunes.gui.UIUtils;
import ch.dunes.gui.graphics.VCOColors;
import ch.dunes.gui.graphics.VCOFonts;
import ch.dunes.gui.graphics.VCOIcons;
import ch.dunes.gui.plaf.VCOPasswordLabelUI;
import ch.dunes.gui.plaf.VMOLabelUI;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.table.TableCellRenderer;

public class VMATableCell extends JLabel implements TableCellRenderer {

	private static final long serialVersionUID = 1L;

 public static Border focusSelectionBorder; 
 public static Border nonFocusSelectionBorder; 
 public static Border noSelectionBorder; 

 public static final Color nonFocusColor = VCOColors.TABLECELLBACKGROUND_SELECTED; 
 public static final Color nonFocusBorderColor = VCOColors.TABLECELLBORDER_SELECTED; 
 public static final Color nonFocusTextColor = VCOColors.TABLECELLTEXT_SELECTED; 

 public static final Color focusSelectionColor = VCOColors.TABLECELLBACKGROUND_SELECTED; 
 public static final Color focusSelectionBorderColor = VCOColors.TABLECELLBORDER_SELECTED; 
 public static final Color focusSelectionTextColor = VCOColors.TABLECELLTEXT_SELECTED; 

 public static final Color nonFocusSelectionColor = VCOColors.TABLECELLBACKGROUND_SELECTED; 
 public static final Color nonFocusSelectionBorderColor = VCOColors.TABLECELLBORDER_SELECTED; 
 public static final Color nonFocusSelectionTextColor = VCOColors.TABLECELLTEXT_SELECTED; 

public final Icon icon_check = UIUtils.getIconImage(this,	VCOIcons.CHECKED);
public final Icon icon_uncheck = UIUtils.getIconImage(this,	VCOIcons.UNCHECKED);


 static { 
  // The insets match the selected borders' total so text does not shift on selection:
  // DoubleLineBorder's (0,1,0,1) plus the inner EmptyBorder's (1,2,1,2) gives (1,3,1,3).
  noSelectionBorder = new EmptyBorder(1, 3, 1, 3); 

  Border out = new DoubleLineBorder(focusSelectionBorderColor); 
  Border in = new EmptyBorder(1, 2, 1, 2); 
  focusSelectionBorder = new CompoundBorder(out, in); 

  out = new DoubleLineBorder(nonFocusSelectionBorderColor); 
  in = new EmptyBorder(1, 2, 1, 2); 
  nonFocusSelectionBorder = new CompoundBorder(out, in); 
 } 

 public VMATableCell() { 
	 this(false);
 } 
 
 /**
  * The crypted flag picks VCOPasswordLabelUI instead of VMOLabelUI; the UI and the font are both
  * set once here and kept for every cell this renderer draws.
  */
 public VMATableCell(boolean crypted) { 
  setFont(VCOFonts.TABLECELL); 
  if (crypted)
	  setUI(new VCOPasswordLabelUI()); 
  else 
	  setUI(new VMOLabelUI()); 
 } 

 /** 
  * @see javax.swing.table.TableCellRenderer#getTableCellRendererComponent( 
  *      JTable, Object, boolean, boolean, int, int) 
  */ 
 public Component getTableCellRendererComponent( 
  JTable table, 
  Object value, 
  boolean isSelected, 
  boolean hasFocus, 
  int row, 
  int column) { 
	  
  // Cleared first because the label is shared across cells; the Icon, Boolean, null and exception
  // paths never set a tooltip, so without this they would show the previous cell's tooltip.
  setToolTipText(null);

  if (value instanceof Object[]){ 
   try{ 

    // An array shorter than two elements, or a non-String beside the Icon, throws here or in a
    // cast below; the catch then shows the exception message as the cell text.
    Object o1 = ((Object[]) value)[0]; 
    Object o2 = ((Object[]) value)[1];
    
    if (o1 instanceof Icon){ 
     setHorizontalTextPosition(JLabel.RIGHT); 
     setIcon((Icon) o1); 
     setText((String) o2); 
     setToolTipText((String) o2); 
    }else if (o2 instanceof Icon){ 
     setHorizontalTextPosition(JLabel.LEFT); 
     setIcon((Icon) o2); 
     setText((String) o1); 
     setToolTipText((String) o1); 
    }else{ 
     setIcon(null); 
     if (o1 instanceof String){ 
      setText((String) o1); 
      setToolTipText((String) o1); 
     }else if (o2 instanceof String){ 
      setText((String) o2); 
      setToolTipText((String) o2); 
     }else{ 
      setText(""); 
     } 
    } 
   }catch (Exception e){ 
    setIcon(null); 
    setText(e.getMessage()); 
   } 
  }else if (value instanceof Icon){ 
   setIcon((Icon) value); 
   setText(""); 
  }else if (value instanceof Boolean) { 
   boolean b = (Boolean) value; 
   setIcon(b ? icon_check : icon_uncheck);
   setText(null); 
  }else if (value != null) { 
   setIcon(null); 
   setText(value.toString()); 
   setToolTipText(value.toString()); 
  }else{ 
   setIcon(null); 
   setText(""); 
  } 

  setBorder(noSelectionBorder); 

  if (isSelected) { 

   setOpaque(true); 

   // Uses the table's own focus, not the hasFocus argument, so every selected cell gets the same
   // look whether or not it is the focused cell.
   if (table.hasFocus()) { 
    setForeground(focusSelectionTextColor); 
    setBackground(focusSelectionColor); 
    setBorder(focusSelectionBorder); 
   }else{ 
    setForeground(nonFocusSelectionTextColor); 
    setBackground(nonFocusSelectionColor); 
    setBorder(nonFocusSelectionBorder); 
   } 
  }else{ 
   setOpaque(false); 
   setForeground(nonFocusTextColor); 
   setBackground(nonFocusColor); 
  } 

  return this; 
 } 
 

 /**
  * Draws only a top and a bottom line; with no vertical inset of its own, those lines land on the
  * 1-pixel top and bottom padding of the inner EmptyBorder, so cell content never covers them.
  */
 public static class DoubleLineBorder implements Border {
  
  private Color color = UIUtils.dunesControlBorder;
  
  public DoubleLineBorder(Color c){
   super();
   color = c;
  }
  
  public boolean isBorderOpaque() { return true; }

  public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
   
   g.setColor(color);
   
   // Endpoints are inclusive, so width - 1 ends on the last column: for x = 0 and width 80 the
   // line spans pixels 0 to 79.
   g.drawLine(x, y, x + width - 1, y);
   g.drawLine(x, y + height - 1, x + width - 1, y + height - 1);
  }

  public Insets getBorderInsets(Component c)       { return new Insets(0,1,0,1); }
 }




}
