/*
 * A Swing button that draws a raised border while the pointer is over it, a lowered border while
 * it is pressed or selected, and no border otherwise. The border is chosen in paintBorder from the
 * button model's rollover, armed and selected flags, and opacity is switched in the same step.
 * Each instance has its own up and down borders, which the setters can replace, while the empty
 * border is shared by all instances.
 */
package ch.dunes.gui;

import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;

public class RolloverButton extends JButton {
  
  // ---------------------------------------------------------------------------
  // Fields
  // ---------------------------------------------------------------------------
  
  private Border upBorder = new DunesBevelBorder(DunesBevelBorder.RAISED);
  private Border downBorder = new DunesBevelBorder(DunesBevelBorder.LOWERED);
  private static Border noBorder = new EmptyBorder(0, 0, 0, 0);
  static {
    if (!UIUtils.isMacOs()) {
      
    } 
  }
  
  // ---------------------------------------------------------------------------
  // Constructors
  // ---------------------------------------------------------------------------
  
  public RolloverButton() {
    // Delegates to the (String, Icon) constructor, so rollover is enabled on every platform and
    // the margin and cursor keep their defaults.
    this(null, null);
  }
  
  public RolloverButton(Icon icon) {
    this(null, icon);
  }
  
  public RolloverButton(String text) {
    this(text, null);
  }
  
  public RolloverButton(Action a) {
    super(a);
    // Only this constructor checks the platform: on macOS rollover stays off and the default
    // margin is kept.
    if (!UIUtils.isMacOs()) {
      initRollover();
      setMargin(new Insets(1, 1, 1, 1));
    }
    
    // The hand cursor is set for Action buttons on every platform.
    setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
  }
  
  private void initRollover() {
    setRolloverEnabled(true);
    setOpaque(false);
    // Clears opacity when focus leaves, so a fill switched on by the pressed state does not stay.
    addFocusListener(new FocusAdapter() {
      public void focusLost(FocusEvent fe) {
        setOpaque(false);
      }
    });
  }
  
  /**
   * Rollover is enabled here without a platform check, and neither the margin nor the cursor is
   * changed.
   */
  public RolloverButton(String text, Icon icon) {
    super(text, icon);
    initRollover();
  }
  
  // ---------------------------------------------------------------------------
  // Overrides
  // ---------------------------------------------------------------------------
  
  protected void paintBorder(Graphics g) {
    if (UIUtils.isMacOs()) {
    }
    
    // Opacity set in this method is read by the next paint, because Swing paints the content
    // before the border.
    if (model.isRollover()) {

      // Hovered but neither pressed nor selected, so the raised border is drawn over a transparent
      // background.
      if (!isSelected() && !model.isArmed()) {
        setOpaque(false);
        upBorder.paintBorder(this, g, 0, 0, getWidth(), getHeight());
      } 
      
      else {
        // Pressed or selected, so the background is filled behind the lowered border.
        setOpaque(true);

        downBorder.paintBorder(this, g, 0, 0, getWidth(), getHeight());
        
      }
      
    } // If - Rollover
      
    else {
      setOpaque(false);
      // The empty border draws nothing, so an idle button looks flat.
      noBorder.paintBorder(this, g, 0, 0, getWidth(), getHeight());
    }
    
  } // paintBorder()
  
  // ---------------------------------------------------------------------------
  // Getters / Setters
  // ---------------------------------------------------------------------------
  
  public Border getDownBorder() {
    return downBorder;
  }
  
  public void setDownBorder(Border downBorder) {
    // No repaint is requested, so the new border appears at the next paint.
    this.downBorder = downBorder;
  }
  
  public Border getUpBorder() {
    return upBorder;
  }
  
  public void setUpBorder(Border upBorder) {
    this.upBorder = upBorder;
  }
  
} // class RolloverButton
