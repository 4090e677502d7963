/*
 * A horizontal bar panel that draws an outline spanning m_maxScale units, fills it up to m_value,
 * prints the value as text, and lets the user drag the edge of the fill to change the value. Pixel
 * positions come from m_scaleFactor, which is recomputed on every resize and every paint, so
 * painting, hit-testing and dragging all convert between units and pixels with one scale. A mouse
 * press near the fill edge sets m_isResizing. Drags then clamp the value to [0, m_maxValue] and
 * snap it to the grid. Each setValue repaints and notifies registered AdjustmentListeners.
 */
package ch.dunes.gui;

import java.awt.Adjustable;
import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JPanel;

/**
* Very simple visual object that emulates a progress bar  
*/          
public class SolidBar extends JPanel implements 
Adjustable,
ComponentListener,
MouseListener,
MouseMotionListener { 
   protected static final BasicStroke s_stroke = new BasicStroke(1f);
   /**
    * Horizontal margin in pixels on each side of the bar; together with 2 pixels for the outline
    * it is subtracted from the width when the scale is derived.
    */
   protected static final int s_borderX = 7; 
   protected static final int s_borderY = 0; 
   protected static final int s_roundRect = 1;
   /**
    * Half-width in pixels of the grab zone around the fill edge used by mousePressed and
    * mouseMoved; a hit spans 2*2+1 = 5 pixels.
    */
   protected static final int s_knobsWidth = 2;  
   
   protected ImageIcon takeKnobs;

   /**
    * Number of units the full outline represents; paint and the mouse handlers expect setMaxScale
    * to have been called with a positive value, since it divides the drawable width.
    */
   protected int     m_maxScale;  
   /**
    * Upper limit applied to dragged values only, since setValue itself does not clamp; it may be
    * smaller than m_maxScale, leaving the rest of the outline out of drag reach.
    */
   protected int     m_maxValue;  
   protected int     m_value;
   /**
    * Step that dragged values are rounded down to; the one-argument constructor passes 1, so
    * values are not snapped.
    */
   protected int     m_grid; 
   protected Color   m_colorBar;
   
   /**
    * Pixels per unit, set by computeScaleFactor.
    */
   protected double m_scaleFactor;   
   
   /**
    * True between a press on the fill edge and the next release; only then do drags change the
    * value.
    */
   protected boolean m_isResizing = false;
   /**
    * Controls whether the knob image is drawn at the fill edge; setSelected does not repaint, so
    * the change shows on the next paint.
    */
   protected boolean m_isSelected = false;
   
   /**
    * Registers the bar as its own component and mouse listener, so resizing recomputes the scale
    * and pointer events drive dragging.
    */
   public SolidBar(int grid, Color colorBar) {
       super();
       
       takeKnobs = UIUtils.getIconImage(this, "/ch/dunes/gui/resources/images/knobs.gif");
       
       m_grid       = grid; 
       m_colorBar   = colorBar;
       
       addComponentListener(this);
       addMouseListener(this);      
       addMouseMotionListener(this);
   }
   
   public SolidBar(Color colorBar) {
       this(1, colorBar);
   }
   
   protected void computeScaleFactor() {
      // Example: a width of 300 with m_maxScale 512 gives (300 - 14 - 2) / 512 ≈ 0.555 pixels per
      // unit.
      m_scaleFactor = (double)(this.getSize().width -  2 * s_borderX - 2) / m_maxScale;
   }
   
   public void paint(Graphics g) {
      Graphics2D g2 = (Graphics2D) g;
      // Antialiasing is turned on only when this system property is true, and it is reset to the
      // default at the end of paint so later drawing with the same Graphics is not affected.
      if(Boolean.getBoolean("ch.dunes.gui.antialiasing")) { 
         ((Graphics2D) g).setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);   
      }
      // Paints the panel background first so the bar is drawn over it.
      super.paint(g2);
     
      // Recomputed here as well as on resize so that each paint uses the current width.
      computeScaleFactor();
      
      Dimension size = this.getSize(); 
      final int renderWidth = (int) (size.getWidth() - 2 * s_borderX - 2);
      // Height inside the vertical margins, minus 2 pixels for the outline.
      final int renderHeight = (int) (size.getHeight() - 2 * s_borderY - 2);
      
      g2.setStroke(s_stroke);
      
      g2.setColor(m_colorBar);

      // The outline spans the whole scale: it starts at the left margin and is 1 + maxScale *
      // factor pixels wide.
      g2.draw(new RoundRectangle2D.Double(s_borderX, s_borderY, 1 + getMaxScale() * m_scaleFactor, 1 + renderHeight, 1.0, 1.0));
      
      g2.setColor(m_colorBar);
      // The fill starts one pixel inside the outline and is value * factor wide, so it reaches the
      // outline's right edge when the value equals m_maxScale.
      g2.fill(new RoundRectangle2D.Double(s_borderX + 1, s_borderY + 1, getValue() * m_scaleFactor, renderHeight, 1.0, 1.0));

      g2.setFont(UIUtils.getNormalTextFont());
      g2.setColor(UIUtils.dunesBlackColor);
      String szValue = String.valueOf(getValue()); 
      Rectangle2D r2d = g2.getFontMetrics().getStringBounds(szValue, g2);
      // The baseline is placed 4 pixels below the vertical middle of the bar.
      int _iShowX = (int) (size.height / 2.0 + 4);
      int _shifted=4; 
      // The label is right-aligned 4 pixels left of the fill edge. Example: value 128 with factor
      // 0.555 puts the edge at ≈ 71, so a 20-pixel-wide label starts at ≈ 47.
      float _moved = (float)( (getValue() * m_scaleFactor) - r2d.getWidth()-_shifted );	
      // When the fill is too short to hold the label, the label is pinned at the left margin plus
      // 4 pixels instead of running off the left side.
      if(_moved < s_borderX+_shifted)  { _moved = s_borderX+_shifted; }
      g2.drawString(szValue,_moved, _iShowX );
      
      if( isSelected()) {
         // The knob image is centred horizontally on the fill edge and vertically on the bar.
         g2.drawImage(takeKnobs.getImage(), (int) (s_borderX + s_roundRect + getValue() * m_scaleFactor - takeKnobs.getIconWidth()/2 -  1), (int)(size.height / 2.0 - takeKnobs.getIconHeight()/2.0), this);
      }

      if(Boolean.getBoolean("ch.dunes.gui.antialiasing")) { 
         ((Graphics2D) g).setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_DEFAULT);  
      }
   } 
   
   public int getMaxScale() {
      return m_maxScale;
   }
   
   public void setMaxScale(int maxScale) {
      m_maxScale = maxScale;
   }
   
   public int getMaxValue() {
      return m_maxValue;
   }
   
   public void setMaxValue(int maxValue) {
      m_maxValue = maxValue;      
   }
   
   public int getValue() {
      return m_value;
   }
   
   public void setValue(int value) {
      // Stores the value without clamping, then repaints and notifies listeners, so programmatic
      // changes fire events just as drags do.
      m_value = value;
      repaint(); 
      fireAdjustmentEvent(m_value);    
   }
   
   public boolean isSelected() {
      return m_isSelected;
   }
   
   public void setSelected(boolean isSelected) {
      m_isSelected = isSelected;   
   }

   public int getBlockIncrement() {
      return 0;
   }
   
   public int getMaximum() {
      return 0;
   }
   
   public int getMinimum() {
      return 0;    
   }
   
   public int getOrientation() {
      return 0;    
   }
   
   public int getUnitIncrement() {
      return 0;
   }
   
   public int getVisibleAmount() {
      return 0;
   }
   
   public void setBlockIncrement(int blockIncrement) {
   
   } 
   
   public void setMaximum(int maximum) {
   
   }
   
   public void setMinimum(int minimum) {
      
   }
   
   public void setUnitIncrement(int unitIncrement) {
      
   }
   
   public void setVisibleAmount(int visibleAmount) {
      
   }
   
   public void componentHidden(ComponentEvent e) {
   
   }
	  
   public void componentMoved(ComponentEvent e) {
   
   }
   
   public void componentResized(ComponentEvent e) {
      // Keeps the scale current so that mouse hit tests made between paints use the new width.
      computeScaleFactor();      
   }	   
   
   public void componentShown(ComponentEvent e) {
   
   }
   
   public void mouseClicked(MouseEvent e) {
   
   }

   public void mouseEntered(MouseEvent e) {
   
   }
   
   public void mouseExited(MouseEvent e) {
   
   }
   
   public void mousePressed(MouseEvent e) {
       Point p = e.getPoint();
       // Pixel x of the fill edge. A press must land within s_knobsWidth pixels of it, and inside
       // the vertical margins, to start dragging.
       int arrivedX = (int) (s_borderX + getValue() * m_scaleFactor);
       if ((p.y >=  s_borderY) && (p.y <= this.getSize().height - s_borderY) && 
          (p.x >= arrivedX - s_knobsWidth) && (p.x <= arrivedX + s_knobsWidth) ) { 
          m_isResizing = true;
       } 
   }
   
   public void mouseReleased(MouseEvent e) {  
      // Ends any drag and restores the pointer that mouseMoved may have changed to the resize
      // cursor.
      m_isResizing = false;
      this.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));      
   }

   public void mouseDragged(MouseEvent e) {
      Point p = e.getPoint();
      if( m_isResizing) { 
         // Converts the pointer x back into units. Example: x 200 with factor 0.555 gives (200 -
         // 7) / 0.555 ≈ 347.
         int theNew = (int) ((e.getX() - s_borderX)/ m_scaleFactor); 
         if( theNew < 0) {
             setValue(0);
         } else if (theNew > getMaxValue()) {   
             setValue( getMaxValue() );
         } else {   
             // Rounds down to a multiple of m_grid by integer division, so with grid 4, 347
             // becomes 344. The clamped branches skip rounding, so m_maxValue is reachable even
             // when it is not a multiple of the grid.
             setValue( (theNew / m_grid) * m_grid );
         }
      }  
   }
   
   public void mouseMoved(MouseEvent e) {
      Point p = e.getPoint();   
      // Uses the same hit test as mousePressed, so the resize cursor shows exactly where a press
      // would start a drag.
      int arrivedX = (int) (s_borderX + getValue() * m_scaleFactor);
      if ((p.y >=  s_borderY) && (p.y <= getSize().height - s_borderY) && 
          (p.x >= arrivedX - s_knobsWidth) && (p.x <= arrivedX + s_knobsWidth) ) { 
          setCursor(Cursor.getPredefinedCursor(Cursor.E_RESIZE_CURSOR));
      } else {
          setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
      } 
   }
   /**
    * Notify the registered AdjustmentListeners of a new value
    *
    * @param   value  the new value
    */
   protected void fireAdjustmentEvent( int value) {
		// Guaranteed to return a non-null array
		Object[] listeners = listenerList.getListenerList();
		
		// Process the listeners last to first, notifying
		// those that are interested in this event
		for (int i = listeners.length-2; i>=0; i-=2) {			
			// listenerList stores pairs: each even index holds a listener class and the next slot
			// holds the listener itself.
			if (listeners[i]==AdjustmentListener.class) {
			   // The event carries the new value and has this bar as its source.
			   AdjustmentEvent adjustmentEvent = new AdjustmentEvent(this, AdjustmentEvent.ADJUSTMENT_VALUE_CHANGED, AdjustmentEvent.TRACK, value);
				((AdjustmentListener)listeners[i+1]).adjustmentValueChanged(adjustmentEvent);
			} 				
		}
	} 

   /**
    * Add listener to get AdjustmentEvent
    *
    * @param   l   Listener
    */
   public void addAdjustmentListener(AdjustmentListener l) {
		// Listeners are kept in the panel's inherited listenerList, the same list that
		// fireAdjustmentEvent reads.
		listenerList.add(AdjustmentListener.class,l);
	}
	
   /**
    * Remove specified listener
    *
    * @param   l   Listener to remove
    */
   public void removeAdjustmentListener(AdjustmentListener l) {
		listenerList.remove(AdjustmentListener.class,l);
	}

   /**
    * Demo showing a bar of 512 units with grid 4, starting at 128.
    */
   public static void main (String[] args) {
      UIUtils.setDunesLookAndFeel(); 
      JFrame f = new JFrame();
      f.setBounds(100, 100, 300, 50);
      f.setDefaultCloseOperation(javax.swing.JFrame.EXIT_ON_CLOSE);
      f.getContentPane().setLayout(new BorderLayout());      
      SolidBar solidBar = new SolidBar(4, UIUtils.dunesGrayBorder);
      solidBar.setMaxScale(512);
      // setValue runs before setMaxValue; this order works because setValue does not clamp.
      solidBar.setValue(128);
      solidBar.setMaxValue(512);
      f.getContentPane().add(solidBar, BorderLayout.CENTER);
      f.show(); 
   }
}
