/*
 * Draws a small command symbol of a set size for use as a Swing icon. paintIcon prepares the
 * Graphics2D with a two-pixel round stroke and optional antialiasing, picks the color, and
 * dispatches on the type code to one of the paint methods. Each of those fills a shape, then adds
 * translucent dark edges on the upper left and light edges on the lower right. Afterwards the
 * caller's stroke is restored and antialiasing is set back to default.
 */
package ch.dunes.gui;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.geom.Arc2D;
import java.awt.geom.RectangularShape;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;

/**
 * An icon drawing a command symbol (play, pause, stop, reset, resume).
 */
public class CommandIcon implements Icon {
	/**
	 * Area size
	 */
	private int m_width = 12;
	private int m_height = 12;
	/**
	 * main color
	 */
	private Color m_color = null;
	/**
	 * Type of Icon
	 */
	private int m_type = 0;
	/**
	 * Command types
	 */
	public static final int COMMAND_PLAY			= 0x01;
	public static final int COMMAND_PAUSE 		= 0x02;
	public static final int COMMAND_STOP			= 0x03;
	public static final int COMMAND_RESET			= 0x04;
	public static final int COMMAND_INTERACTIVE 	= 0x05;
	/**
	 * Same code as COMMAND_INTERACTIVE, so both draw the resume symbol.
	 */
	public static final int COMMAND_RESUME		= 0x05;
	/**
	 * No paint case handles this code, so an icon of this type draws nothing; the same holds for
	 * any other unlisted value.
	 */
	public static final int COMMAND_CONSOLE		= 0x0a;
	
	
	/**
	 * @param iconType Type of the "icon"
	 * @param width Icon width
	 * @param height Icon height
	 */
	public CommandIcon(int iconType, int width, int height) {
		m_width = width;
		m_height = height;
		m_type = iconType;
	}
	/**
	 * @see javax.swing.Icon#getIconHeight()
	 */
	public int getIconHeight() {
		return m_height;
	}

	/**
	 * @see javax.swing.Icon#getIconWidth()
	 */
	public int getIconWidth() {
		return m_width;
	}

	
	/**
	 * Set color for this icon.
	 * If no color was set, the forground color of the component
	 * is taken.
	 * 
	 * @param color The color to use.
	 */
	public void setColor(Color color) {
		m_color = color;
	}

	/**
	 * @see javax.swing.Icon#paintIcon(java.awt.Component, java.awt.Graphics, int, int)
	 */
	public void paintIcon(Component cmp, Graphics g, int x, int y) {
            ((Graphics2D) g).setComposite(AlphaComposite.SrcOver);
            ((Graphics2D) g).setRenderingHint(
                    RenderingHints.KEY_ALPHA_INTERPOLATION,
                    RenderingHints.VALUE_ALPHA_INTERPOLATION_SPEED);

            if (Boolean.getBoolean("ch.dunes.gui.antialiasing")) {
                // Antialiasing
                ((Graphics2D) g).setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            }
            // Saved so the two-pixel stroke set next does not leak into the component's later
            // painting.
            Stroke originalStroke = ((Graphics2D) g).getStroke();
            ((Graphics2D) g).setStroke(new BasicStroke( 2.0f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND ));
		
		Color currentColor = m_color;
		// With no color set, the foreground of the component being painted is used, so the symbol
		// follows that component's color.
		if (currentColor == null)
			currentColor = cmp.getForeground();
		switch (m_type) {
			case COMMAND_PLAY :
				paintStart((Graphics2D)g, currentColor, x, y);
				break;
			case COMMAND_PAUSE :
				paintPause((Graphics2D)g, currentColor, x, y);
				break;
			case COMMAND_STOP :
				paintStop((Graphics2D)g, currentColor, x, y);
				break;
			case COMMAND_RESET :
				paintReset((Graphics2D)g, currentColor, x, y);
				break;
			case COMMAND_RESUME :
				paintResume((Graphics2D)g, currentColor, x, y);
				break;
		}
            ((Graphics2D) g).setStroke(originalStroke);
            
            if (Boolean.getBoolean("ch.dunes.gui.antialiasing")) {
                // Antialiasing off
                ((Graphics2D) g).setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_DEFAULT);
            }
	}

	/**
	 * Draws the play icon
	 */
	public void paintStart(Graphics2D g, Color c, int x, int y) {
		Polygon p = new Polygon();
		p.addPoint(x,y);
		// Triangle pointing right: the tip sits at the middle of the right edge, e.g. (12, 6) from
		// the origin for a 12 by 12 icon.
		p.addPoint(x + m_width, y + m_height/2);
		p.addPoint(x,y + m_height);
		
		g.setColor(c);
		g.fill(p);
		// add shadows
		g.setColor(new Color(0,0,0,50));
		g.drawLine(x, y, x + m_width, y + m_height / 2);
		g.drawLine(x, y, x, y + m_height);
		// add highlights
		g.setColor(new Color(255,255,255,100));
		g.drawLine(x, y + m_height, x + m_width, y + m_height / 2);
	}
	
	/**
	 * Draws the stop icon
	 */
	public void paintStop(Graphics2D g, Color c, int x, int y) {
		RectangularShape r = new Rectangle();
		r.setFrame(x,y, m_width, m_height);
		
		g.setColor(c);
		g.fill(r);
		// add shadows
		g.setColor(new Color(0,0,0,50));
		g.drawLine(x, y, x+m_width - 2, y);
		g.drawLine(x, y, x , y + m_height - 2);
		// add highlights
		g.setColor(new Color(255,255,255,100));
		g.drawLine(x, y+m_height - 1, x+m_width - 1, y + m_height - 1);
		g.drawLine(x +m_width - 1, y, x+m_width - 1, y + m_height - 1);
	}
	
	/**
	 * Draws the pause icon (two bars)
	 */
	public void paintPause(Graphics2D g, Color c,int x, int y) {
		RectangularShape r = new Rectangle();
		r.setFrame(x, y, m_width/3,m_height);
		// Each bar is a third of the width; with width 12 the bars are 4 pixels wide and the
		// second is shifted by 7, leaving a 3 pixel gap.
		int step = m_width / 3;
		
		for (int i = 0;i < 2;i++) {
			if (i == 1) {
				// Shifts the Graphics rather than the rectangle, so the same shape and line
				// coordinates draw the second bar; the shift is undone after the loop.
				g.translate(step*2-1,0.0);
			}
			g.setColor(c);
			g.fill(r);
			// add shadows
			g.setColor(new Color(0,0,0,50));
			g.drawLine(x, y, x + step - 1, y);
			g.drawLine(x, y, x , y + m_height - 2);
			// add highlights
			g.setColor(new Color(255,255,255,100));
			g.drawLine(x, y+m_height - 1, x + step -1 , y + m_height - 1);
			g.drawLine(x + step - 1, y, x + step - 1, y + m_height - 1);
		}
		
		g.translate(-(step*2-1),0.0);
	}

	/**
	 * Draws the resume icon
	 */
	public void paintResume(Graphics2D g, Color c, int x, int y) {
		RectangularShape r = new Rectangle();
		r.setFrame(x, y, m_width/3,m_height);
		// A quarter of the width sets the triangle's offset and width; for width 12 the bar spans
		// 0 to 4, and the triangle starts at 6 and reaches 12.
		int step = m_width / 4;
		
		g.setColor(c);
			g.fill(r);
			// add shadows
			g.setColor(new Color(0,0,0,50));
			g.drawLine(x, y, x + m_width/3 - 1, y);
			g.drawLine(x, y, x , y + m_height - 2);
			// add highlights
			g.setColor(new Color(255,255,255,100));
			g.drawLine(x, y+m_height - 1, x + m_width/3 -1 , y + m_height - 1);
			g.drawLine(x + m_width/3 - 1, y, x + m_width/3 - 1, y + m_height - 1);
		
		g.translate(2*step,0.0);
		Polygon p = new Polygon();
		p.addPoint(x,y);
		p.addPoint(x + 2*step , y + m_height/2);
		p.addPoint(x,y + m_height);
		
		g.setColor(c);
		g.fill(p);
		// add shadows
		g.setColor(new Color(0,0,0,50));
		g.drawLine(x, y, x + 2*step, y + m_height / 2);
		g.drawLine(x, y, x, y + m_height);
		// add highlights
		g.setColor(new Color(255,255,255,100));
		g.drawLine(x, y + m_height, x + 2*step, y + m_height / 2);
		
		// Undoes the translation so the caller's Graphics keeps its origin.
		g.translate(-(2*step),0.0);
	}
	
	/**
	 * Draws the reset icon
	 */
	public void paintReset(Graphics2D g, Color c, int x, int y) {
		// The thirds are integer divisions done before widening, so width 13 gives 4.0, not 4.33.
		double // make always a circle
			w = m_width / 3,
			h = m_height / 3;
		// Uses the larger of the two thirds for both, so a 12 by 9 icon gets a 4 by 4 circle.
		if (w < h) 
			w = h;
		else 
			h = w;
		
		// Centers the circle: for a 12 by 12 icon at the origin it spans 4 to 8 on both axes.
		double 
			rX = x +  m_width/2 - w/2.0d,
			rY = y +  m_height/2 - h/2.0d; 
		Arc2D a = new Arc2D.Double(rX,rY,w,h,0,360,Arc2D.CHORD);
		
		g.setColor(c);
		g.fill(a);
		// add shadows
		g.setColor(new Color(0,0,0,75));
		// The dark half-circle runs from 45 to 225 degrees, the upper left; the light half covers
		// the rest.
		g.draw(new Arc2D.Double(rX,rY,w,h, 45, 180,Arc2D.OPEN));
		// add highlights
		g.setColor(new Color(255,255,255,100));
		g.draw(new Arc2D.Double(rX,rY,w,h, 225, 180,Arc2D.OPEN));
	}

	public static void main(String[] args) {
		UIUtils.setDunesLookAndFeel();
		JFrame f = new JFrame("test");
		f.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		f.setBounds(100,100,200,200);
		JPanel panel = new JPanel(new FlowLayout());
		// Tries type codes 0 to 9; only those matching a paint case show a symbol.
		for (int i = 0; i < 10;i++) {
			CommandIcon icon = new CommandIcon(i,12,12);
			icon.setColor(UIUtils.dunesControlBackground);
			JButton b = new JButton(icon);
			b.setFocusPainted(false);
			b.setMinimumSize(new Dimension(32,32));
			panel.add(b);
		}
		f.getContentPane().setLayout(new BorderLayout());
		f.getContentPane().add(panel,BorderLayout.NORTH);
		f.show();
	}

}
