/*
 * Paints a coloured panel in which bubble images rise, drift sideways and push apart when they
 * collide. A Swing Timer moves every bubble each 30 ms and repaints its old and new bounds. A
 * hierarchy listener links the timer to the enclosing window, so the animation runs only while
 * that window is active. A bubble that floats off the top is placed again below the bottom edge.
 */
package ch.dunes.vso.app.util;

import ch.dunes.gui.UIUtils;
import ch.dunes.vso.plaf.VSOUIUtils;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.awt.geom.Area;
import java.awt.geom.Ellipse2D;
import java.util.Random;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.Timer;

public class VSOPanel extends JPanel {

	/**
	 * When true, bubbles stop at y 0 instead of leaving and being reset; defaults to false.
	 */
	private boolean stopOnTop;

	/**
	 * When true, horizontal speed is pulled toward the panel's centre instead of jittering at
	 * random.
	 */
	private boolean fixToCenter = false;	

	private static long FPS = 10;

	private static long DELTA = 1000 / FPS;

	private static Image s_bubbleImage;

	/**
	 * Loaded on first use and shared by all panels; its width and height size every bubble's
	 * ellipse.
	 */
	public static Image getBubbleImage() {
		if(s_bubbleImage==null) {
			s_bubbleImage = UIUtils.getIconImage(VSOPanel.class,
					"/ch/dunes/vso/app/resources/images/Bubble-25x25.png").getImage();
		}
		return s_bubbleImage;
	}

	@Override
	protected void finalize() throws Throwable {

		stop();

		super.finalize();
	}

	/**
	 * Fixed-size array made in the constructor; hasCollided returns indices into it.
	 */
	private Bubble[] bubbles;

	private Random random = new Random(System.currentTimeMillis());

	private class Bubble {

		private double x;

		private double y;

		private long lastmove;

		private double weigth;

		private double vy;

		/**
		 * A single ellipse is reused, and getShape moves it to the current x and y before each
		 * use, so a returned shape goes stale after the next move.
		 */
		private Ellipse2D shape = new Ellipse2D.Double(0, 0,
				getBubbleImage().getWidth(VSOPanel.this),
				getBubbleImage().getHeight(VSOPanel.this));

		public Bubble() {
			lastmove = -1;

			weigth = random.nextDouble() * 3 + 1;
		}

		public boolean intersects(Bubble bubble) {

			return intersects(bubble.getShape());
		}

		/**
		 * Tests exact elliptical overlap through Area, so bubbles whose bounding boxes touch but
		 * whose ellipses don't are not counted as a collision.
		 */
		public boolean intersects(Ellipse2D shape) {
			Area a2 = new Area(shape);

			Area a = new Area(getShape());

			a.intersect(a2);

			return !a.isEmpty();
		}

		public boolean intersectsClip(Graphics g) {
			return getShape().intersects(g.getClipBounds());
		}

		public Ellipse2D getShape() {

			shape.setFrame(x, y, shape.getWidth(), shape.getHeight());

			return shape;
		}

		/**
		 * Rises one pixel, undoing the step if it overlaps another bubble. Then it steps sideways,
		 * adjusts vy, bounces off the walls, and reverts the sideways step on overlap.
		 */
		public void moveBubble() {

			// rise by one pixel unless blocked by another bubble
			y -= 1;
			

			if (hasCollided(this) != -1)
				y += 1;

			double ox = x;

			x += vy;

			// Example: width 200 and a 25 px image put the centre at 87.5, so a bubble at x 100
			// loses 0.02 of vy each tick.
			if (fixToCenter)
				vy += x > (getWidth() - shape.getWidth()) / 2 ? -0.02 : 0.02;

			else
				vy += random.nextDouble() * .1 - 0.05;

			// Caps sideways speed at ±0.5 px per tick.
			if (vy > 0.5)
				vy = 0.5;

			if (vy < -0.5)
				vy = -.5;

			// Hitting a wall reverses and halves vy, so 0.4 becomes -0.2.
			if (x < 0) {
				x = 0;
				vy = -(vy / 2);
			}

			int w = (int) getSize().getWidth()
					- getBubbleImage().getWidth(VSOPanel.this);

			if (x > w) {
				x = w;
				vy = -(vy / 2);
			}

			int i = hasCollided(this);

			// The two bubbles get opposite nudges: if the other lies to the right, this one gains
			// -0.05 and the other gains +0.05, so they drift apart.
			if (i != -1) {
				x = ox;
				vy += bubbles[i].x > x ? -0.05 : 0.05;
				bubbles[i].vy += bubbles[i].x > x ? 0.05 : -0.05;
			}

			if (stopOnTop && y <= 0)
				y = 0;

			// Resets only once the bubble is fully above the top, that is, when y is below minus
			// the image height.
			if (y < 0 - getBubbleImage().getHeight(VSOPanel.this))
				resetBubble(false);
		}

		/**
		 * Keeps placing at random until the bubble overlaps no other.
		 */
		private void resetBubble(boolean initialPlacement) {
			placeRandom(initialPlacement);

			while (getWidth() > 0 && getHeight() > 0 && hasCollided(this) != -1) {
				placeRandom(initialPlacement);
			}
		}

		/**
		 * First placement spreads y over 0 to 1.25 × height; later placements land between height
		 * and 1.25 × height, below view. Example: height 200 gives 0–250 at first and 200–250 on
		 * reset.
		 */
		private void placeRandom(boolean init) {
			x = random.nextDouble() * getWidth();

			if (init)
				y = random.nextDouble() * (int) (getHeight() * 1.25);
			else
				y = getHeight()
						+ random.nextDouble() * (int) (getHeight() * 0.25);
		}
	}

	private Timer moverTimer;

	public VSOPanel(int size) {
		super();

		setBackground(VSOUIUtils.vsoColor);

		setOpaque(true);

		setVisible(true);

		bubbles = new Bubble[size];

		for (int i = 0; i < bubbles.length; i++)
			bubbles[i] = new Bubble();

		// Adds the window listener once, on an event whose flags are exactly 2
		// (HierarchyEvent.DISPLAYABILITY_CHANGED) while a window ancestor exists; a non-null
		// parentWindow prevents a second registration.
		addHierarchyListener(new HierarchyListener() {
			@Override
			public void hierarchyChanged(HierarchyEvent e) {

				if (parentWindow == null && e.getChangeFlags() == 2L) {
					Window w = UIUtils.getParentWindow(VSOPanel.this);

					if (w != null) {

						parentWindow = w;

						parentWindow.addWindowListener(winListener);
					}
				}

			}

		});

		// Each bubble's bounds are repainted both before and after its move, so the area it
		// vacates is cleared as well as the new area drawn.
		moverTimer = new Timer(30, new ActionListener() {
			public void actionPerformed(ActionEvent e) {

				for (int i = 0; i < bubbles.length; i++) {
					repaint(bubbles[i].getShape().getBounds());
					bubbles[i].moveBubble();
					repaint(bubbles[i].getShape().getBounds());
				}
			}
		});
	}

	private Window parentWindow = null;

	/**
	 * Activating the window starts the animation and deactivating it pauses the animation.
	 */
	private final WindowListener winListener = new WindowAdapter() {

		public void windowActivated(WindowEvent event) {
			start();
		}

		public void windowDeactivated(WindowEvent event) {
			stop();
		}

	};

	private void initBubbles() {

		for (int i = 0; i < bubbles.length; i++)
			bubbles[i].resetBubble(true);

	}

	/**
	 * Calls initBubbles first, so every activation re-scatters the bubbles instead of resuming
	 * from where they stopped.
	 */
	public synchronized void start() {

		initBubbles();

		moverTimer.start();

	}

	public synchronized void stop() {

		moverTimer.stop();
	}

	/**
	 * Linear scan that returns the first other bubble overlapping the given one, or -1; the
	 * identity test skips the bubble itself.
	 */
	private int hasCollided(Bubble bubble) {

		for (int i = 0; i < bubbles.length; i++) {

			if (bubbles[i] != bubble && bubble.intersects(bubbles[i])) {
				return i;
			}
		}

		return -1;
	}

	@Override
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		drawBubbles(g);
	}

	private void drawBubbles(Graphics g) {

		for (int i = 0; i < bubbles.length; i++) {

			if (bubbles[i].intersectsClip(g))
				drawBubbleAt(g, i);
		}
	}

	/**
	 * Draws the image with its top-left corner at the truncated position, matching the ellipse's
	 * frame.
	 */
	private void drawBubbleAt(Graphics g, int index) {

		Bubble bubble = bubbles[index];

		((Graphics2D) g).drawImage(getBubbleImage(), (int) bubble.x,
				(int) bubble.y, null, this);
	}

	public Dimension getBubbleSize() {
		return new Dimension(getBubbleImage().getWidth(this), getBubbleImage()
				.getHeight(this));
	}

	/**
	 * Preview of 20 bubbles in a 200×200 frame; the bubbles start moving once the frame is
	 * activated.
	 */
	public static void main(String[] args) {
		JFrame frame = new JFrame("TEST");

		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

		frame.getContentPane().setLayout(new BorderLayout());

		VSOPanel pan = new VSOPanel(20);

		frame.getContentPane().add(pan);

		frame.setSize(200, 200);

		frame.show();
	}

}
