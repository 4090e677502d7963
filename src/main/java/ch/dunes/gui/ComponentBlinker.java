/*
 * Flashes a component by stepping one of its colors toward an alert color and back three times on
 * a background thread, optionally showing a sticker window with a reason beneath it. The
 * constructor records the original color, opacity, border and border-painted flag and precomputes
 * the blend steps. blink calls before, which schedules the window on the event thread, then starts
 * run. run animates according to the mode, puts back what it saved, closes the window after a
 * second and sets the flag that isFinished reports.
 */
package ch.dunes.gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.border.LineBorder;

/**
 * Puts a component in a "red flash".
 */
public class ComponentBlinker implements Runnable {

	private JComponent m_component = null;
	/**
	 * The background for MODE_BACKGROUND and MODE_SURROUND, the foreground otherwise; every blend
	 * starts from it and run restores it.
	 */
	private Color m_originalColor = null;
	private Border m_originalBorder = null;
	private boolean
	wasOpaque = false,
	wasBorderPainted = false;
	
	private StickerWindow m_infoWindow = null;
	private String m_reason = null;
	private int m_mode = 0;
	
	private Color[] m_colorSteps = null;
	private Color m_alertColor = null;
	/**
	 * Number of blend steps per fade; at 50 ms per step one fade takes 250 ms.
	 */
	private static final int STEP_COUNT = 5;
	
	public static final int MODE_BACKGROUND = 0;
	public static final int MODE_FOREGROUND	= 1;
	public static final int MODE_SURROUND 	= 2;
	
	/**
	 * Starts true, so a blinker that was never started reports finished; blink clears it before
	 * the thread starts.
	 */
	private boolean m_finished = true;
	
	/**
	 * Does the whole Blinker on component with reason.
	 * Creates a new ComponentBlinker and starts the blinking in a
	 * background thread; returns without waiting for it to end.
	 */
	public static void doBlinking(final JComponent component, final String reason) {
	    new ComponentBlinker(component, reason).blink();
	}
	/**
	 * Does the "before", starts the "run" and returns.
	 * 
	 */
	public void blink() {
	    m_finished = false;
        before();
        synchronized (this) {
            Thread th = new Thread(this, "Blinking Thread");
            th.start();
        }
	}
	
	public ComponentBlinker(JComponent component, String reason) {
        this(MODE_BACKGROUND, component, reason, Color.red);
				
	}
	
	/**
	 * Any mode other than background or surround is treated as foreground.
	 */
	public ComponentBlinker(int mode, JComponent component, String reason, Color color) {
        m_component = component;
        m_reason = reason;
        m_alertColor = color;
        m_mode = mode;

        // set original color
        if (m_mode == MODE_BACKGROUND) {
            m_originalColor = m_component.getBackground();
        } else if (m_mode == MODE_SURROUND) {
            m_originalColor = m_component.getBackground();
        } else {
            m_originalColor = m_component.getForeground();
        }

        // Find out if the component was opaque
        wasOpaque = m_component.isOpaque();
        m_originalBorder = m_component.getBorder();
        if (m_component instanceof AbstractButton) {
            wasBorderPainted = ((AbstractButton) m_component).isBorderPainted();
        }

        // compute color steps for blinking
        computeColorSteps();
				
	}
	
	/**
	 * Compute the different color steps between original and the
	 * alert color (for linear color progression).
	 */
	private void computeColorSteps() {
		m_colorSteps = new Color[STEP_COUNT];
		
		for (int i = 0; i < STEP_COUNT; i++) {
			// Ratios run 0.0, 0.2, 0.4, 0.6, 0.8, so the steps never reach a 1.0 blend.
			m_colorSteps[i] = ColorHelper.blendColor(m_alertColor, m_originalColor, (double)i / (double)STEP_COUNT);
		}
	}
	/**
	 * Do the prelimiary work necessary to blink
	 * <br>
	 * Especially, open the info-window
	 */
	public void before() {
		// Without a reason no window opens, and run skips the final one-second wait.
		if (m_reason != null) {
			// open the warning window
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					Rectangle bounds = m_component.getBounds();
					Point loc = bounds.getLocation();
					// Convert to screen coordinates in order to place
					// the panel below the component.
					SwingUtilities.convertPointToScreen(loc,m_component);
					
					m_infoWindow = new StickerWindow(m_component, false);
					m_infoWindow.show(loc.x,loc.y + bounds.height,"Error",m_reason);
				}
			});
		}
	}
	/**
	 * Utility method: sets the border painted flag only if the component
	 * supports it (abstractbuttons)
	 */
	private void setBorderPainted(boolean ip) {
		if (m_component instanceof AbstractButton) {
			((AbstractButton)m_component).setBorderPainted(ip);
		}
	}
	/**
	 * @see java.lang.Runnable#run()
	 */
	public void run() {
		int timeToClose = 0;
		// Start 'alert':
		for (int i = 0; i < 3; i++) {
			if (m_component != null) {
				try {
                                    // Fade in
                                    for (int k = 0;k < STEP_COUNT; k++) {
                                        final int j = k;
                                        SwingUtilities.invokeAndWait(new Runnable() { public void run() {
                                        if (m_mode == MODE_BACKGROUND) {
                                            // The component is forced opaque during fade in so the
                                            // background change shows; fade out already goes back
                                            // to the saved opacity.
                                            m_component.setOpaque(true);
                                            m_component.setBackground(m_colorSteps[j]);
                                        } else if (m_mode == MODE_SURROUND) {
                                        	setBorderPainted(true);
                                        	// Surround mode swaps in a fresh zero-inset border for
                                        	// each step, so the colored frame appears without
                                        	// shifting the component's content.
                                        	m_component.setBorder(new SurroundBorder(m_colorSteps[j]));
                                        } else {
                                            m_component.setForeground(m_colorSteps[j]);
                                        }
                                        } });
                                        Thread.sleep(50);
                                    }

                                    // fade out
                                    for (int k = STEP_COUNT - 1;k >= 0; k--) {
                                        final int j = k;
                                        SwingUtilities.invokeAndWait(new Runnable() { public void run() {
                                        if (m_mode == MODE_BACKGROUND) {
                                            m_component.setOpaque(wasOpaque);
                                            m_component.setBackground(m_colorSteps[j]);
                                        } else if (m_mode == MODE_SURROUND) {
                                        	m_component.setBorder(new SurroundBorder(m_colorSteps[j]));
                                        } else {
                                            m_component.setForeground(m_colorSteps[j]);
                                        }
                                        } });
                                        Thread.sleep(50);
                                    }
                                    Thread.sleep(150);
				} catch (Exception e) {
					// An interrupt or any other failure stops the remaining cycles but still falls
					// through to the restore step below.
					break;
				}
			}
		}
		// reset color to original and opaque
		try {
		SwingUtilities.invokeAndWait(new Runnable() { public void run() {
                if (m_mode == MODE_BACKGROUND) {
		m_component.setOpaque(wasOpaque);
		m_component.setBackground(m_originalColor);
                } else if (m_mode == MODE_SURROUND) {
                	m_component.setBorder(m_originalBorder);
                	setBorderPainted(wasBorderPainted);
                } else { // foreground
                    m_component.setForeground(m_originalColor);
                }
		} });
		} catch (Exception e) {
			// an interruption only ends the wait; the restore stays queued
		}

		// wait for the window to finish
		if (m_reason != null) {
            try {
                // Keeps the window up one more second after the flash; an interruption just ends
                // the wait early.
                Thread.sleep(1000);
            } catch (Exception e) {
                // no matter if we're interruped
            }
            SwingUtilities.invokeLater(new Runnable() { public void run() {
                if (m_infoWindow != null) {
                    m_infoWindow.dispose();
                }
            } });
			
		}
        synchronized (this) {
            m_finished = true;
        }
	}
	
	/**
	 * Paints the component, then fills its area with the given color.
	 */
	private void paintSurround(Color color) {
		UIUtils.getParentFrame(m_component);
		Graphics g = m_component.getGraphics();
		m_component.paint(g);
		g.setColor(color);
		m_component.getBounds();
		g.fillRect(0,0,500,500);
	}
	
	public static void main(String[] args) {
		JFrame f = new JFrame("test");
		f.setBounds(100,100,100,100);
		f.getContentPane().setLayout(new BorderLayout());
		final JTextField tf = new JTextField("test files");
		tf.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				new ComponentBlinker(MODE_SURROUND, tf, "test", Color.red).blink();
			}
		});
		f.getContentPane().add(tf,BorderLayout.SOUTH);
		f.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		f.show();
	}

	/**
	 * Border used for the surround mode; reports no insets.
	 */
	private class SurroundBorder extends LineBorder {
		/**
		 * Two-pixel line border in the given color.
		 */
		public SurroundBorder(Color color) {
			super(color, 2);
		}
		/**
		 * @see javax.swing.border.AbstractBorder#getBorderInsets(java.awt.Component)
		 */
		public Insets getBorderInsets(Component c) {
			// Zero insets mean the border takes no layout space and is drawn over the component's
			// own edge.
			return new Insets(0,0,0,0);
		}
		/**
		 * @see javax.swing.border.AbstractBorder#getBorderInsets(java.awt.Component, java.awt.Insets)
		 */
		public Insets getBorderInsets(Component c, Insets insets) {
			insets.bottom = 0;
			insets.right = 0;
			insets.top = 0;
			insets.left = 0;
			return insets;
		}

	}
    /**
     * Synchronized read of the flag that run sets at its very end, letting a caller poll for
     * completion.
     */
    public synchronized boolean isFinished() {
        return m_finished;
    }

}
