/*
 * Draws a horizontal bar meter. The bar length is the current value scaled to the panel's inner
 * width. Its color switches once the value passes an alert share of the scale, and a thin gray
 * mark shows a stored maximum beyond the bar. Setters only store numbers and never repaint, so
 * callers must call repaint() themselves. Each paint first calls computeValue(), which reads the
 * current size and insets into the bar fields and derives the pixels-per-unit factor that the
 * drawing then uses.
 */
package ch.dunes.gui;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.RoundRectangle2D;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.WindowConstants;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;

public class VUMeter extends JPanel {

	protected static final BasicStroke s_stroke = new BasicStroke(1.5f);

	protected static final int s_borderX = 7;
	protected static final int s_borderY = 0;
	protected static final int s_roundRect = 1; // in Pixel

	/**
	 * Units that fill the whole bar; -1 makes the scale follow getMaxValue() instead.
	 */
	protected int m_maxScale = 100;
	protected double m_currentValue;
	protected double m_averageValue;
	protected double m_maxValue;
	protected double m_scaleFactor;
	protected Insets m_insets;
	protected int m_barWidth;
	protected int m_barHeight;
	protected Color m_barStartColor;
	protected Color m_barEndColor;

	/**
	 * Compared with the value divided by the max scale, so 0.8 means the bar takes the end color
	 * above 80% of the scale.
	 */
	protected double m_alertPercent = 0.8;

	public VUMeter(Color barStartColor, Color barEndColor) {
		super();
		setOpaque(false);
		LineBorder lineBorder = new LineBorder(UIUtils.dunesGrayBorder, 1);
		EmptyBorder emptyBorder = new EmptyBorder(1, 1, 1, 1);
		setBorder(new CompoundBorder(emptyBorder, lineBorder));
		m_barStartColor = barStartColor;
		m_barEndColor = barEndColor;
	}

	public int getMaxScale() {
		return m_maxScale;
	}

	public void setMaxScale(int maxScale) {
		m_maxScale = maxScale;
	}

	public double getValue() {
		return m_currentValue;
	}

	public void setValue(double value) {
		m_currentValue = value;
	}

	public double getAverageValue() {
		return m_averageValue;
	}

	public void setAverageValue(double averageValue) {
		m_averageValue = averageValue;
	}

	public double getMaxValue() {
		return m_maxValue;
	}

	public void setMaxValue(double maxValue) {
		m_maxValue = maxValue;
	}

	protected void computeValue() {
		Dimension size = getSize();
		m_insets = getInsets();
		m_barWidth = (int) size.getWidth() - m_insets.left - m_insets.right;
		m_barHeight = (int) size.getHeight() - m_insets.top - m_insets.bottom;

		// Example: an inner width of 200 and a scale of 100 give 2 pixels per unit. With a scale
		// of -1 and a max value of 0 the factor becomes infinite or NaN, which paint() checks
		// before drawing the bar.
		if(m_maxScale != -1) {
			m_scaleFactor = m_barWidth / (double) m_maxScale;
		} else {
			m_scaleFactor = m_barWidth / getMaxValue();
		}
	}

	public void paint(Graphics graphics) {
		Graphics2D g2 = (Graphics2D) graphics;

		if(Boolean.getBoolean("ch.dunes.gui.antialiasing")) {
			((Graphics2D) graphics).setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		}

		// super.paint draws the compound border. computeValue must run before any of the drawing
		// below because it fills m_insets and the bar size that every fill uses.
		super.paint(g2);
		computeValue();
		if(isEnabled()) {

			// The gray fill marks the empty track that the bar is drawn over.
			Color background = new Color(220, 220, 220);

			g2.setColor(background);
			g2.fillRect(m_insets.left, m_insets.top, m_barWidth, m_barHeight);
	
			g2.setStroke(s_stroke);

			// Skips the bar and the marker when the factor came from a zero divisor.
			if(!Double.isNaN(m_scaleFactor) && !Double.isInfinite(m_scaleFactor)) {
				g2.setColor(m_barStartColor);
				if(getValue()/(getMaxScale() != -1 ? getMaxScale() : getMaxValue()) > m_alertPercent) {
					g2.setColor(m_barEndColor);
				}
	
				// The bar width is the value times the factor, e.g. 81 × 2 = 162 pixels; since
				// 81/100 = 0.81 is above 0.8, it is drawn in the end color.
				Shape shape = new RoundRectangle2D.Double(
					m_insets.left, m_insets.top, getValue() * m_scaleFactor, m_barHeight, s_roundRect, s_roundRect
				);
				g2.fill(shape);
	
				// The marker is two pixels wide at max value times factor, e.g. a max of 90 gives
				// x = left + 180 and left + 181. It is drawn only for a fixed scale and a max
				// above the current value.
				if(getMaxScale() != -1 && getMaxValue() > getValue()) {
					g2.setColor(new Color(120, 120, 120));
					g2.drawLine(
						m_insets.left + (int) (getMaxValue() * m_scaleFactor), m_insets.top, 
						m_insets.left + (int) (getMaxValue() * m_scaleFactor), m_insets.top + m_barHeight - 1
					);
					g2.drawLine(
						m_insets.left + (int) (getMaxValue() * m_scaleFactor) + 1, m_insets.top, 
						m_insets.left + (int) (getMaxValue() * m_scaleFactor) + 1, m_insets.top + m_barHeight - 1
					);
				}
	                }
		} else {
			g2.setColor(UIUtils.dunesDisabledBackground);
			g2.fillRect(m_insets.left, m_insets.top, m_barWidth, m_barHeight);
		}

		// Resets the hint so it does not stay on the Graphics after this paint.
		if(Boolean.getBoolean("ch.dunes.gui.antialiasing")) {
			((Graphics2D) graphics).setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_DEFAULT);
		}
	}

	/**
	 * Shows the meter in a 300 × 50 frame with value 81 on a scale of 100, which is above the 0.8
	 * alert share, so the bar uses the second color.
	 */
	public static void main(String[] args) {
		UIUtils.setDunesLookAndFeel();
		JFrame frame = new JFrame();
		frame.setBounds(100, 100, 300, 50);
		frame.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
		frame.getContentPane().setLayout(new BorderLayout());

		VUMeter meter = new VUMeter(new Color(107, 107, 204), new Color(204, 75, 75));
		meter.setValue(81.0);
		meter.setAverageValue(70.0);
		meter.setMaxValue(100);
		meter.setMaxScale(100);
		meter.repaint();
		frame.getContentPane().add(meter, BorderLayout.CENTER);
		frame.show();
	}

	public double getAlertPercent() {
		return m_alertPercent;
	}

	public void setAlertPercent(double alertPercent) {
		m_alertPercent = alertPercent;
	}

}
