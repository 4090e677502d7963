/*
 * Paints a round LED as a Swing Icon. paintIcon draws, in order, a darker rim, a gradient body, an
 * optional icon centred inside, a white sheen and a small glass spot. The setters only store state
 * and never repaint, so callers must repaint the host component after a change. Blinking
 * alternates only while repaints keep arriving, as the 500 ms loop in main provides.
 */
package ch.dunes.gui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.RenderingHints;
import java.util.Date;

import javax.swing.Icon;
import javax.swing.JFrame;
import javax.swing.JLabel;

public class LEDIcon implements Icon {
	/**
	 * A null colour is allowed: paintIcon then uses the host component's background, which main
	 * uses as the "off" state.
	 */
	private Color ledColor = UIUtils.dunesGray50;
	private Icon insideIcon = null;
	private Dimension size = new Dimension(12,12);
	/**
	 * Scales the body gradient's brightness offsets (±0.2 × highlight) and the sheen's opacity;
	 * there is no upper bound, but the sheen alpha is capped at 255.
	 */
	private float highlight = 1.0f;
	private boolean blinking = false;

	/**
	 * Create a LED
	 * @param color the inner aspect of the LED
	 * @param insideIcon the icon to be painted inside the LED
	 */
	public LEDIcon(Color color, Icon insideIcon) {
		setColor(color);
		setInsideIcon(insideIcon);
	}

	public LEDIcon(Color color) {
		this(color, null);
	}

	/**
	 * Set the size of the LED
	 *
	 * @param size size to be set.
	 */
	public void setSize(Dimension size) {
		this.size = size;
	}

	public void setSize(int w, int h) {
		this.size = new Dimension(w,h);
	}

	/**
	 * Set the inside icon of the LED
	 */
	public void setInsideIcon(Icon icon) {
		this.insideIcon = icon;
	}

	/**
	 * Set the inner color of the LED
	 */
	public void setColor(Color color) {
		this.ledColor = color;
	}

	/**
	 * Enhance or dim the color. Negative values are clamped to 0.
	 */
	public void setHighlight(float h) {
		this.highlight = h;
		if (highlight<0)
			highlight = 0f;
	}

	/**
	 * Specify if the LED must blink
	 */
	public void setBlinking(boolean b) {
		this.blinking = b;
	}

	/**
	 * Paint the LED fill
	 */
	public void paintIcon(java.awt.Component c, java.awt.Graphics graphics, int x, int y) {
		Color color = ledColor;
		if (color==null)
			color = c.getBackground();

		int xx = x;
		int yy = y;
		int width = size.width;
		int height = size.height;

		// Boolean.getBoolean is true only when the system property equals "true", ignoring case.
		if (Boolean.getBoolean("ch.dunes.gui.antialiasing"))
			((Graphics2D) graphics).setRenderingHint(
			        RenderingHints.KEY_ANTIALIASING,
			        RenderingHints.VALUE_ANTIALIAS_ON);

		((Graphics2D) graphics).setRenderingHint(
		        RenderingHints.KEY_RENDERING,
		        RenderingHints.VALUE_RENDER_QUALITY);

		// The rim takes the darker LED colour before the blink substitution below, so it keeps the
		// real colour while blinking.
		graphics.setColor(color.darker());
		graphics.fillArc(xx,yy, width, height, 0, 360);


		// Splits wall-clock time into 500 ms slots; in even slots the body switches to the
		// control-border colour, giving a 1 s blink period.
		if (((new Date().getTime()/500)%2==0) && blinking)
			color = UIUtils.dunesControlBorder;

		GradientPaint gp = new GradientPaint(
		    xx + 3, yy + 3,
		    ColorHelper.colorAddingBrightness(color,-0.2f*highlight),
		    xx + width - 6, yy + height - 6,
		    ColorHelper.colorAddingBrightness(color,0.2f*highlight));

		((Graphics2D)graphics).setPaint(gp);
		// The body disk is inset 2 px on every side, leaving the rim as a 2 px ring.
		graphics.fillArc(xx+2,yy+2, width-4, height-4, 0, 360);

		if (insideIcon!=null) {
			// Centres the inner icon: a 16×16 LED with a 12×12 icon gives an offset of 8 - 6 = 2
			// px.
			int iconX = xx + (width/2) - (insideIcon.getIconWidth()/2);
			int iconY = yy + (height/2) - (insideIcon.getIconHeight()/2);
			insideIcon.paintIcon(c,graphics, iconX,iconY);
		}

		//paint vertical gradient
		int bright = (int)(255*highlight);
		// Keeps the alpha within 0..255; highlight 0.5 gives 127, and the glass spot below gets
		// 63.
		bright = bright > 255 ? 255 : bright;
		bright = bright < 0 ? 0 : bright;
		// Fades from white at the top-left to a fully transparent copy of the body colour, laid
		// over the inner icon.
		gp = new GradientPaint(xx+3,yy+3, new Color(255,255,255,bright), xx + width - 7, yy + height - 7, new Color(color.getRed(), color.getGreen(), color.getBlue(),0));
		((Graphics2D) graphics).setPaint(gp);
		graphics.fillArc(xx + 2, yy + 2, width - 4, height - 4, 0, 360);

		//paint glass effect in center of arc
		((Graphics2D)graphics).setPaint(null);
		graphics.setColor(new Color(255, 255, 255, bright / 2));
		// The spot's size and offset are the square root of the size: 16×16 gives a 4×4 spot at
		// (x+4, y+4).
		int spotWidth = (int) (Math.sqrt(width));
		int spotHeight = (int) (Math.sqrt(height));
		graphics.fillArc(xx + spotWidth, yy + spotHeight, spotWidth, spotHeight, 0, 360);


		// Hints go back to the defaults, not to their earlier values, so later painting with this
		// Graphics does not keep quality rendering.
		if (Boolean.getBoolean("ch.dunes.gui.antialiasing"))
			((Graphics2D) graphics).setRenderingHint(
			        RenderingHints.KEY_ANTIALIASING,
			        RenderingHints.VALUE_ANTIALIAS_DEFAULT);

		((Graphics2D) graphics).setRenderingHint(
		        RenderingHints.KEY_RENDERING,
		        RenderingHints.VALUE_RENDER_DEFAULT);

	}

	public int getIconWidth() {
		return size.width;
	}

	public int getIconHeight(){
		return size.height;
	}

	/**
	 * main test method
	 */
	public static void main(String args[]) {
		JFrame frame = new JFrame();
		frame.getContentPane().setLayout(new GridLayout(1,1));

		JLabel ledTest = new JLabel("test");

		LEDIcon ledIcon = new LEDIcon(Color.green);
		ledIcon.setInsideIcon(UIUtils.getIconImage(ledIcon, "/ch/dunes/gui/resources/images/TypeCpu_12.gif"));
		ledIcon.setSize(16,16);
		ledTest.setIcon(ledIcon);
		frame.getContentPane().add(ledTest);
		frame.setBounds(100,100,100,100);
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.show();
		boolean t = true;

		// Swaps between yellow and the null background colour every 500 ms and repaints the label;
		// this loop never ends.
		while (true) {
			t = t ? false : true;
			if (t) {
				ledIcon.setColor(Color.yellow);
			}
			else
				ledIcon.setColor(null);
			ledTest.repaint();
			try {
				Thread.sleep(500);
			}catch (Exception e) {
			}
		}

	}
}
