/*
 * Scroll bar delegate that paints coloured marker bars, taken from a KnobsScollBar, along the
 * track between the arrow buttons. It then paints a translucent thumb with a bevel border and a
 * centred grabber over them. Each knob's position is a fraction of the track length. Knobs are
 * drawn first so the thumb covers them, and the alpha of 170 lets the knobs show through.
 * paintThumb casts the component to KnobsScollBar and JScrollBar, so it only works on such bars.
 */
package ch.dunes.gui.plaf;

import ch.dunes.gui.KnobsScollBar;
import ch.dunes.gui.UIUtils;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;

import javax.swing.JComponent;
import javax.swing.JScrollBar;
import javax.swing.border.BevelBorder;

public class KnobsScrollBarUI extends VMOScrollBarUI {
    
	private static final int KNOB_HEIGHT = 3;
	private static final double KNOB_WIDTH_RATIO = 0.6;
	private static final int KNOB_OFFSET_Y = 3;
 
	private static final int ALPHA_CHANNEL = 170;
    
	private static final Color BLUE_KNOB_FILL = new Color(190, 200, 205);
	private static final Color BLUE_KNOB_LINE = new Color(106, 168, 227);
	private static final Color GREEN_KNOB_FILL = new Color(190, 200, 205);
	private static final Color GREEN_KNOB_LINE = new Color(59, 170, 115);
	
	/**
	 * Position 0 puts the knob 3 pixels below the decrease button, and position 1 puts it 3 pixels
	 * plus the knob height above the increase button. For example, with the decrease button ending
	 * at 15 and the increase button starting at 215, the track runs from 18 to 209, so 0.5 maps to
	 * 113. The knob is 60% of the bar width and centred, so a 15-pixel bar gives width 9 at x 3.
	 * drawRect outlines one pixel beyond the fill.
	 */
	protected void drawKnob(Graphics graphics, Component parentComponent, KnobsScollBar.Knob knob) {
        
		this.getThumbBounds();
       
		int startY = decrButton.getY() + decrButton.getHeight() + KNOB_OFFSET_Y;
		int endY = incrButton.getY() - KNOB_OFFSET_Y - KNOB_HEIGHT;
		
		int knobWidth = (int)(parentComponent.getWidth() * KNOB_WIDTH_RATIO);
		int x = (parentComponent.getWidth() - knobWidth) / 2;
		int y = (int)(startY + (endY - startY) * knob.position);
		
		Color fillColor;
		Color lineColor;
		
		// Code 2 selects green, and code 1 or any other value selects blue.
		switch (knob.color) {

		case KnobsScollBar.Knob.BLUE:
			
			fillColor = BLUE_KNOB_FILL;
			lineColor = BLUE_KNOB_LINE;
			break;

		case KnobsScollBar.Knob.GREEN:

			
			fillColor = GREEN_KNOB_FILL;
			lineColor = GREEN_KNOB_LINE;
			break;

		default:
			
			fillColor = BLUE_KNOB_FILL;
			lineColor = BLUE_KNOB_LINE;
			break;
		}

		graphics.setColor(fillColor);
		graphics.fillRect(x, y, knobWidth, KNOB_HEIGHT);
		graphics.setColor(lineColor);
		graphics.drawRect(x, y, knobWidth, KNOB_HEIGHT);
	}

    protected void paintThumb(Graphics g, JComponent c, Rectangle thumbBounds) {
        
    	// A disabled bar paints neither knobs nor thumb.
    	if (scrollbar.isEnabled()) {
        
        for (int i = 0; i < ((KnobsScollBar)c).getKnobs().length; i++) {
        	drawKnob(g, c, ((KnobsScollBar)c).getKnobs()[i]);
        }
       
        if (!thumbBounds.isEmpty()) {
            int w = thumbBounds.width;
            int h = thumbBounds.height;
        
            // Everything below draws relative to the thumb origin, and the translation is undone
            // after the grabber is drawn.
            g.translate(thumbBounds.x, thumbBounds.y );
            g.setColor(UIUtils.createTransparencyColor(UIUtils.dunesGray50,ALPHA_CHANNEL));
            g.fillRect(0, 0, w - 1 , h - 1);            
            UIUtils.getSoftBevelBorder(BevelBorder.RAISED, UIUtils.createTransparencyColor(UIUtils.dunesGray50,ALPHA_CHANNEL)).paintBorder(c,g,0,0, w - 1 , h - 1);
            g.setColor(UIUtils.createTransparencyColor(UIUtils.dunesGrayBorder,ALPHA_CHANNEL));
            g.drawRect(0, 0, w-1, h-1);              
                         
            // The grabber is centred on the thumb, with its side equal to the cross dimension
            // minus 8. For example, a vertical thumb 16 wide and 60 high has its centre at (8,30),
            // and the 8 by 8 grabber starts at (3,26). The last argument to drawGraber is 1 for
            // horizontal thumbs and 0 for vertical ones.
            g.setColor(UIUtils.createTransparencyColor(UIUtils.dunesGray50,255));
            Point point = new Point((int)(thumbBounds.getWidth()/2), (int)(thumbBounds.getHeight()/2));
            
            int iconWidth;
            int iconHeight;
            
            if (((JScrollBar)c).getOrientation() == JScrollBar.HORIZONTAL) {
            
                iconWidth = thumbBounds.height - 8;
                iconHeight = thumbBounds.height - 8;
             
                if ((thumbBounds.width - 2) < iconWidth){
                    iconWidth = thumbBounds.width - 2;
                }
                
                UIUtils.drawGraber(g, new Rectangle((point.x-(iconWidth / 2)),point.y-(((thumbBounds.height - 8) / 2)), iconWidth, iconHeight), 1);
  
            } 
            else {
            
                iconWidth = thumbBounds.width - 8;
                iconHeight = thumbBounds.width - 8;
                
                if ((thumbBounds.height -2) < iconHeight) {
                    iconHeight = thumbBounds.height - 2;
                }       
                
            	UIUtils.drawGraber(g, new Rectangle((point.x - (((thumbBounds.width - 8) / 2)) -1 ), point.y - (((thumbBounds.width - 8) / 2)), iconWidth, iconHeight), 0);
            }
            
            g.translate(-thumbBounds.x,-thumbBounds.y);
        }
    }
	}

}
