/*
 * Shows two texts side by side in read-only, scroll-linked text areas and marks each difference
 * with a translucent band that runs across the gap between them. synchronize loads both texts,
 * runs TextDiff, stores the result in changes and updates the count label. OverPainter sits above
 * both areas and paints one shape per change, built by getPathForElement from the areas' line
 * positions. Scroll and caret events repaint it, and mouse clicks on the view or either text area
 * select the change whose shape holds the point.
 */
package ch.dunes.vso.script.editor;

import ch.dunes.gui.UIUtils;
import ch.dunes.gui.jedit.JEditTextArea;
import ch.dunes.gui.jedit.TextAreaDefaults;
import ch.dunes.gui.jedit.TokenMarker;
import ch.dunes.io.ByteArrayHelper;
import ch.dunes.util.Localizator;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.LayoutManager2;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.CubicCurve2D;
import java.awt.geom.GeneralPath;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Vector;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;

public class ScriptDiffView extends JPanel {

	private Localizator _localizator = new Localizator(this.getClass().getClassLoader(), "ch/dunes/vso/script/editor/ScriptEditor");
	/**
	 * Half the gap between the two text areas; it is also the horizontal reach of the curve
	 * control points.
	 */
	private static int MIDDLE_SIZE = 20;
	private JEditTextArea leftArea;
	private JEditTextArea rightArea;
	private OverPainter overPainter;
	/**
	 * Shared by synchronize, hit testing and painting; bands are drawn and hit-tested in this
	 * order.
	 */
	private Vector<TextDiff.Element> changes = new Vector<TextDiff.Element>();
	/**
	 * Compared by identity with elements of changes; null means nothing is highlighted.
	 */
	private TextDiff.Element selectedChange;
	private JLabel textLabel;

	/**
	 * Default constructor
	 */
	public ScriptDiffView() {
		super();
		initialize();
	}

	/**
	 * This method initializes this
	 */
	private void initialize() {
		setLayout(new Layouter());

		textLabel = new JLabel();
		textLabel.setText("No info");
		textLabel.setBorder(new EmptyBorder(2, 4, 2, 4));

		TextAreaDefaults oTADLeft = TextAreaDefaults.getDefaults();
		oTADLeft.lineHighlight = false;
		leftArea = new JEditTextArea(oTADLeft);

		TextAreaDefaults oTADRight = TextAreaDefaults.getDefaults();
		oTADRight.lineHighlight = false;
		rightArea = new JEditTextArea(oTADRight);

		// Each area is tied to the other's vertical scroller, so scrolling either one moves both
		// and the bands stay aligned.
		leftArea.synchronizeVerticalScroller(rightArea.getVerticalScroller());
		leftArea.setEditable(false);
		leftArea.setEnabled(false);
		leftArea.setVerticalScrollerPosition("lm");
		rightArea.synchronizeVerticalScroller(leftArea.getVerticalScroller());
		rightArea.setEditable(false);
		rightArea.setEnabled(false);

		overPainter = new OverPainter();

		add(leftArea);
		add(rightArea);
		add(overPainter);
		add(textLabel);

		// Band positions come from lineToBaseY, which moves with scrolling, so any scroll change
		// must repaint the overlay.
		AdjustmentListener adjListener = new AdjustmentListener() {
			public void adjustmentValueChanged(AdjustmentEvent e) {
				overPainter.repaint();
			}
		};
		CaretListener caretListener = new CaretListener() {
			public void caretUpdate(CaretEvent e) {
				overPainter.setEnabled(true);
				overPainter.repaint();
			}
		};

		leftArea.getVerticalScroller().addAdjustmentListener(adjListener);
		rightArea.getVerticalScroller().addAdjustmentListener(adjListener);
		leftArea.getHorizontalScroller().addAdjustmentListener(adjListener);
		rightArea.getHorizontalScroller().addAdjustmentListener(adjListener);
		rightArea.addCaretListener(caretListener);
		leftArea.addCaretListener(caretListener);
		MouseAdapter ma = new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				final Point point = e.getPoint();
				if (e.getSource() instanceof Component) {
					// Click points arrive in the source component's coordinates and are converted
					// to the overlay's, the space in which getPathForElement builds its shapes.
					Point pointConv = SwingUtilities.convertPoint((Component)e.getSource(), point, overPainter);
					TextDiff.Element element = getSelementAtPoint(pointConv);
					// A click outside every band yields null and so clears the selection.
					if (selectedChange != element) {
						selectedChange = element;
						overPainter.repaint();
					}
				}
			}
		};
		addMouseListener(ma);
		rightArea.getPainter().addMouseListener(ma);
		leftArea.getPainter().addMouseListener(ma);
	}

	public void setTokenMarker(TokenMarker tokenMarker) {
		leftArea.setTokenMarker(tokenMarker);
		rightArea.setTokenMarker(tokenMarker);
	}

	/**
	 * Example with width 800: midWidth 400, leftEdge 380, rightEdge 420. The shape runs from x 0
	 * to 380 at the old start, curves to 420 at the new start, goes on to 800, drops to the new
	 * end, and curves back to 380 at the old end. A negative line means the change has no lines on
	 * that side, so that edge is placed one past that area's last line.
	 */
	private GeneralPath getPathForElement(TextDiff.Element element) {
		int midWidth = getWidth() / 2;
		int leftEdge = midWidth - MIDDLE_SIZE;
		int rightEdge = midWidth + MIDDLE_SIZE;
		int oldStart = element.oldLine >= 0 ? element.oldLine : leftArea.getLineCount() + 1;
		int newStart = element.newLine >= 0 ? element.newLine : rightArea.getLineCount() + 1;
		int startY = leftArea.lineToBaseY(oldStart);
		int endY = leftArea.lineToBaseY(oldStart + element.oldLenght);
		int startYRight = rightArea.lineToBaseY(newStart);
		int endYRight = rightArea.lineToBaseY(newStart + element.newLength);
		GeneralPath poly = new GeneralPath(GeneralPath.WIND_EVEN_ODD);
		poly.moveTo(0, startY);
		poly.lineTo(leftEdge, startY);
		poly.append(new CubicCurve2D.Double(leftEdge, startY, leftEdge + MIDDLE_SIZE, startY, rightEdge - MIDDLE_SIZE, startYRight,
				rightEdge, startYRight), true);
		poly.lineTo(getWidth(), startYRight);
		poly.lineTo(getWidth(), endYRight);
		poly.lineTo(rightEdge, endYRight);
		poly.append(new CubicCurve2D.Double(rightEdge, endYRight, rightEdge - MIDDLE_SIZE, endYRight, leftEdge + MIDDLE_SIZE, endY, leftEdge,
				endY), true);
		poly.lineTo(0, endY);
		poly.closePath();
		return poly;
	}

	/**
	 * Returns the first change in list order whose shape contains the point, or null.
	 */
	protected TextDiff.Element getSelementAtPoint(Point point) {
		if (changes.size() > 0) {
			for (TextDiff.Element element : changes) {
				GeneralPath poly = getPathForElement(element);
				if (poly.contains(point)) { return element; }
			}
		}
		return null;
	}

	/**
	 * Texts are set before the diff runs; changes and the label are replaced only when the diff
	 * succeeds.
	 */
	public synchronized void synchronize(String left, String right) {
		leftArea.setText(left, false);
		rightArea.setText(right, false);
		try {
			List<TextDiff.Element> diffs = new TextDiff().doDiffString(left, right);
			changes.clear();
			changes.addAll(diffs);
			String text = null;
			if (diffs.size() > 0) {
				// The resource string receives the number of differences as its argument.
				text = _localizator.getResourceString("DIFFERENCES_TEXT", new Object[] { diffs.size() }); 
			} else {
				text = _localizator.getResourceString("DIFFERENCES_TEXT_NO", new Object[] { diffs.size() });
			}
			textLabel.setText(text);
			repaint();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	/**
	 *
	 * Testing
	 *
	 */
	public static void main(String[] args) {
		JFrame frame = new JFrame();
		// Closing this test window ends the program.
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.setBounds(100, 100, 800, 600);
		ScriptDiffView diff = new ScriptDiffView();
		frame.getContentPane().setLayout(new GridLayout(1, 1));
		frame.getContentPane().add(diff);
		try {
			// Test harness: loads a.txt and b.txt from beside this class, prints each diff
			// element, then shows them.
			String a = read(diff.getClass().getResourceAsStream("a.txt"));
			String b = read(diff.getClass().getResourceAsStream("b.txt"));
			List<TextDiff.Element> changes = new TextDiff().doDiffString(a, b);
			for (TextDiff.Element element : changes) {
				System.out.println(element);
			}
			diff.synchronize(a, b);
			frame.setVisible(true);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private static String read(InputStream stream) throws IOException {
		ByteArrayOutputStream bis = new ByteArrayOutputStream();
		ByteArrayHelper.fillOutputStream(stream, bis, 128);
		// Bytes are decoded with the platform default charset.
		return new String(bis.toByteArray());
	}

	private class Layouter implements LayoutManager2 {

		/*
		 * (non-Javadoc)
		 *
		 * @see java.awt.LayoutManager2#addLayoutComponent(java.awt.Component,
		 * java.lang.Object)
		 */
		public void addLayoutComponent(Component comp, Object constraints) {}

		/*
		 * (non-Javadoc)
		 *
		 * @see java.awt.LayoutManager2#getLayoutAlignmentX(java.awt.Container)
		 */
		public float getLayoutAlignmentX(Container target) { return 0; }

		/*
		 * (non-Javadoc)
		 *
		 * @see java.awt.LayoutManager2#getLayoutAlignmentY(java.awt.Container)
		 */
		public float getLayoutAlignmentY(Container target) { return 0; }

		/*
		 * (non-Javadoc)
		 *
		 * @see java.awt.LayoutManager2#invalidateLayout(java.awt.Container)
		 */
		public void invalidateLayout(Container target) {}

		/*
		 * (non-Javadoc)
		 *
		 * @see java.awt.LayoutManager2#maximumLayoutSize(java.awt.Container)
		 */
		public Dimension maximumLayoutSize(Container target) { return null; }

		/*
		 * (non-Javadoc)
		 *
		 * @see java.awt.LayoutManager#addLayoutComponent(java.lang.String,
		 * java.awt.Component)
		 */
		public void addLayoutComponent(String name, Component comp) {}

		/*
		 * (non-Javadoc)
		 *
		 * @see java.awt.LayoutManager#layoutContainer(java.awt.Container)
		 */
		public void layoutContainer(Container parent) {
			// The label takes its preferred height at the top and the areas share the rest,
			// leaving a 2 * MIDDLE_SIZE gap between them. Example: width 800 gives each area 380
			// pixels, with the right one starting at x 420.
			int addY = textLabel.getPreferredSize().height;
			int halfWidth = parent.getWidth() / 2 - MIDDLE_SIZE;
			textLabel.setBounds(0, 0, parent.getWidth(), addY);
			leftArea.setBounds(0, addY, halfWidth, parent.getHeight() - addY);
			rightArea.setBounds(halfWidth + MIDDLE_SIZE * 2, addY, halfWidth, parent.getHeight() - addY);
			overPainter.setBounds(0, addY, parent.getWidth(), parent.getHeight() - addY);
			// Z-order 0 puts the overlay in front of the text areas, so the bands paint over them.
			parent.setComponentZOrder(overPainter, 0);
		}

		/*
		 * (non-Javadoc)
		 *
		 * @see
		 * java.awt.LayoutManager#minimumLayoutSize(java.awt.Container)
		 */
		public Dimension minimumLayoutSize(Container parent) { return null; }

		/*
		 * (non-Javadoc)
		 *
		 * @see
		 * java.awt.LayoutManager#preferredLayoutSize(java.awt.Container)
		 */
		public Dimension preferredLayoutSize(Container parent) { return null; }

		/*
		 * (non-Javadoc)
		 *
		 * @see java.awt.LayoutManager#removeLayoutComponent(java.awt.Component)
		 */
		public void removeLayoutComponent(Component comp) {}

	}
	public String getLeftScript() {
		return leftArea.getText();
	}
	public String getRightScript() {
		return rightArea.getText();
	}
	private class OverPainter extends Component {

		/*
		 * (non-Javadoc)
		 *
		 * @see java.awt.Component#paint(java.awt.Graphics)
		 */
		@Override
		public void paint(Graphics g) {
			if (changes.size() > 0) {
				// The clip is the union of the two areas' visible text regions, so bands do not
				// paint over the scrollbars or the label.
				Rectangle leftRect = leftArea.getPainter().getVisibleRect();
				Rectangle rightRect = rightArea.getPainter().getVisibleRect();
				Rectangle rect = SwingUtilities.convertRectangle(leftArea.getPainter(), leftRect, this);
				rect = rect.union(SwingUtilities.convertRectangle(rightArea.getPainter(), rightRect, this));
				((Graphics2D) g).clip(rect);
				for (TextDiff.Element element : changes) {
					GeneralPath poly = getPathForElement(element);

					if (element == selectedChange) {
						// An alpha of 50 keeps the fill translucent so the text shows through; the
						// selected band is a deeper blue.
						g.setColor(new Color(50, 50, 255, 50));
					} else {
						g.setColor(new Color(180, 180, 255, 50));
					}
					((Graphics2D) g).setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
					((Graphics2D) g).fill(poly);
					if (element == selectedChange) {
						g.setColor(UIUtils.dunesSelectionColor);
						((Graphics2D) g).setStroke(new BasicStroke(2.0f));
					} else {
						// Unselected outlines use a darker shade of the fill colour set just
						// above.
						g.setColor(g.getColor().darker());
						((Graphics2D) g).setStroke(new BasicStroke(1.0f));
					}
					((Graphics2D) g).draw(poly);
				}
			}
		}

	}

}
