/*
 * Renders JTable cells with one reused JLabel, rebuilding icon, text, tooltip, font, border and
 * colours from each value and selection state before returning the same label. Values are read as
 * in VMATableCell, with one addition: an Object[] of length three whose third element equals
 * "locally modified" gets the disabled font and text colour, and a local flag then stops the
 * selection logic from overwriting that colour. Other array values and all non-array values reset
 * the font to defaultFont, since a disabled font would otherwise carry over to later cells.
 */
package ch.dunes.vso.gui;

import ch.dunes.gui.UIUtils;
import ch.dunes.gui.graphics.VCOColors;
import ch.dunes.gui.graphics.VCOFonts;
import ch.dunes.gui.graphics.VCOIcons;
import ch.dunes.gui.plaf.VMOLabelUI;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.table.TableCellRenderer;

public class VMATableCell2 extends JLabel implements TableCellRenderer {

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

 /**
  * Reapplied per cell, not only in the constructor, because the locally-modified case swaps in a
  * different font on the shared label.
  */
 public static final Font defaultFont = VCOFonts.TABLECELL;

 public final Icon icon_check = UIUtils.getIconImage(this,	VCOIcons.CHECKED);
 public final Icon icon_uncheck = UIUtils.getIconImage(this,	VCOIcons.UNCHECKED);

 
 static { 
  // (0,1,0,1) from DoubleLineBorder plus (1,2,1,2) from the inner EmptyBorder equals (1,3,1,3),
  // the same total as here, so text stays put when selection changes.
  noSelectionBorder = new EmptyBorder(1, 3, 1, 3); 

  Border out = new DoubleLineBorder(focusSelectionBorderColor); 
  Border in = new EmptyBorder(1, 2, 1, 2); 
  focusSelectionBorder = new CompoundBorder(out, in); 

  out = new DoubleLineBorder(nonFocusSelectionBorderColor); 
  in = new EmptyBorder(1, 2, 1, 2); 
  nonFocusSelectionBorder = new CompoundBorder(out, in); 
 } 

 public VMATableCell2() { 
 
	 setFont(defaultFont);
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
	 
	// Reset to true on every call; only the locally-modified case clears it, and the cleared value
	// holds for this call alone.
	Boolean allowChangeForeground = true;
	setToolTipText(null);
 	  
  if (value instanceof Object[]){ 
   try{ 

    Object o1 = ((Object[]) value)[0]; 
    Object o2 = ((Object[]) value)[1];
    
    // an optional third element marks locally modified objects, shown disabled
    if (((Object[]) value).length == 3){
    	Object o3 = ((Object[]) value)[2];
    	// A null third element throws here and is handled by the catch below, which shows the
    	// exception message.
    	if (o3.equals("locally modified")){
    	    // Font and foreground are set before the content branches, and clearing the flag keeps
    	    // the selection code from replacing this colour.
    	    setFont(VCOFonts.FIELD_DISABLED);
    	    setForeground(VCOColors.FIELDTEXT_DISABLED);
    	    allowChangeForeground = false;
    	}else 
    		setFont(defaultFont);
    }else
    	setFont(defaultFont);
    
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
    // Unlike VMATableCell, the error message also becomes the tooltip.
    setToolTipText(e.getMessage());
   } 
  }else{
	  // Non-array values never carry the locally-modified mark, so they always use the default
	  // font.
	  setFont(defaultFont);
	  if (value instanceof Icon){ 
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
  }
  setBorder(noSelectionBorder); 

  if (isSelected) { 

   setOpaque(true); 

   // Focus is read from the table, not the hasFocus argument, so all selected cells look alike.
   if (table.hasFocus()) { 
	   if (allowChangeForeground) 
		   setForeground(focusSelectionTextColor);
	   setBackground(focusSelectionColor); 
	   setBorder(focusSelectionBorder); 
   }else{ 
	   if (allowChangeForeground) 
		   setForeground(nonFocusSelectionTextColor); 
	   setBackground(nonFocusSelectionColor); 
	   setBorder(nonFocusSelectionBorder); 
   } 
  }else{ 
   setOpaque(false); 
   // When the flag is true every branch resets the foreground, so a disabled colour left by an
   // earlier cell is cleared.
   if (allowChangeForeground) 
	   setForeground(nonFocusTextColor); 
   setBackground(nonFocusColor); 
  } 

  return this; 
 } 
 

 /**
  * Same border as in VMATableCell: top and bottom lines only, drawn over the inner EmptyBorder's
  * 1-pixel vertical padding.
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
   
   g.drawLine(x, y, x + width - 1, y);
   g.drawLine(x, y + height - 1, x + width - 1, y + height - 1);
  }

  public Insets getBorderInsets(Component c)       { return new Insets(0,1,0,1); }
 }




}
