/*
 * Shows one WebViewItem inside a single scroll pane, picking the viewer by the item's runtime
 * type. Images go to a reusable scrollable picture label. XML, HTML, plain text and CSS go to one
 * shared read-only text area. Binary items get a placeholder panel, and anything else gets an
 * empty panel. setWebViewItem records the item and compares its concrete class with the previous
 * one. setupScrollableComponent then always reloads the content of the chosen component, but only
 * swaps the scroll pane's view when that class changed.
 */
package ch.dunes.vso.app.util;

import ch.dunes.gui.UIUtils;
import ch.dunes.gui.graphics.VCOColors;
import ch.dunes.gui.graphics.VCOFonts;
import ch.dunes.gui.jedit.HTMLTokenMarker;
import ch.dunes.gui.jedit.JEditTextArea;
import ch.dunes.gui.jedit.XMLTokenMarker;
import ch.dunes.gui.plaf.VMOLabelUI;
import ch.dunes.model.webview.WebViewItem;
import ch.dunes.model.webview.WebViewItemBinary;
import ch.dunes.model.webview.WebViewItemCss;
import ch.dunes.model.webview.WebViewItemHtmlContent;
import ch.dunes.model.webview.WebViewItemImage;
import ch.dunes.model.webview.WebViewItemTextContent;
import ch.dunes.model.webview.WebViewItemXmlContent;
import ch.dunes.util.ObjectCompare;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.Scrollable;
import javax.swing.SwingConstants;

public class WebViewItemInspector extends JPanel {

	/**
	 * Last item passed to setWebViewItem; its class decides whether the viewport view must be
	 * replaced on the next call.
	 */
	private WebViewItem inspectedItem;
	private JEditTextArea textArea;
	private ScrollablePicture scrollableLabel;
	private JScrollPane scrollPane;
	
	public WebViewItemInspector() {
		super(new BorderLayout());
		initialize();
	}

	private void initialize() {
		scrollPane = new JScrollPane();
		add(scrollPane);
		textArea = new JEditTextArea();
		textArea.setEditable(false);
		// Starts with no icon, so it is in the "No picture found." state, and scrolls in steps
		// snapped to multiples of 10 pixels.
		scrollableLabel = new ScrollablePicture(null,10);
	}
	

	/**
	 * Passing the same reference again returns at once, so nothing is refreshed even if that
	 * item's content changed.
	 */
	public void setWebViewItem(WebViewItem item) {
		if (item == inspectedItem)
			return;

		Class oldItemClass = null;
		if (inspectedItem != null)
			oldItemClass = inspectedItem.getClass();

		Class newItemClass = null;
		if (item != null)
			newItemClass = item.getClass();

		// Two image items in a row compare equal here, so the same label stays in the viewport and
		// only its image is replaced.
		boolean changeInspctor = !ObjectCompare.equals(oldItemClass,
				newItemClass);

		inspectedItem = item;
		setupScrollableComponent(item, changeInspctor);
	}

	private void setupScrollableComponent(WebViewItem item,
			boolean changeInspector) {
		JComponent cmp = null;
		// The first matching instanceof branch wins, so this order decides the viewer for a class
		// that extends several of these types.
		if (item instanceof WebViewItemImage) {
			cmp = scrollableLabel;
			scrollableLabel.setImage(((WebViewItemImage) item).getImage());
			
		} else if (item instanceof WebViewItemXmlContent) {
			cmp = textArea;
			textArea.setTokenMarker(new XMLTokenMarker());
			textArea.setText(((WebViewItemXmlContent) item).getStringValue(),
					false);
			// The text area is reused across items, so the caret and scroll position are reset to
			// the top of the new text.
			textArea.setCaretPosition(0);
			textArea.scrollTo(0, 0);
		} else if (item instanceof WebViewItemHtmlContent) {
			cmp = textArea;
			textArea.setTokenMarker(new HTMLTokenMarker());
			textArea.setText(
					((WebViewItemHtmlContent) item).getStringValue(), false);
			textArea.setCaretPosition(0);
			textArea.scrollTo(0, 0);
		} else if (item instanceof WebViewItemTextContent) {
			cmp = textArea;
			// A null token marker shows the text without highlighting.
			textArea.setTokenMarker(null);
			textArea.setText(
					((WebViewItemTextContent) item).getStringValue(), false);
			textArea.setCaretPosition(0);
			textArea.scrollTo(0, 0);
		} else if (item instanceof WebViewItemCss) {
			cmp = textArea;
			// CSS content is highlighted with the XML token marker.
			textArea.setTokenMarker(new XMLTokenMarker());
			textArea.setText(((WebViewItemCss) item).getStringValue(), false);
			textArea.setCaretPosition(0);
			textArea.scrollTo(0, 0);
		} else if (item instanceof WebViewItemBinary) {
			JLabel label = new JLabel("Cannot display this kind of element",
					UIUtils
							.getIconImage(
									this,
									"/ch/dunes/gui/graphics/images/emptyIcon_80x80.png"),
					JLabel.CENTER);
			label.setUI(new VMOLabelUI());
			label.setVerticalTextPosition(JLabel.BOTTOM);
			label.setHorizontalTextPosition(JLabel.CENTER);
			label.setFont(VCOFonts.EMPTYLABEL_SMALL);
			label.setForeground(VCOColors.EMPTYLABEL_SMALL);

			cmp = new JPanel(new BorderLayout());
			cmp.add(label, BorderLayout.CENTER);
		}
		else{
			// Covers null and any unlisted item type.
			cmp= new JPanel();
		}
		// cmp is assigned in every branch; the view is installed only when the item class changed.
		if (cmp != null && changeInspector) {
			scrollPane.setViewportView(cmp);
		}
	}
	public class ScrollablePicture extends JLabel
    implements Scrollable, MouseMotionListener {

		/**
		 * Pixel grid that unit scrolling snaps to; getScrollableUnitIncrement divides by it, so it
		 * must not be zero.
		 */
		private int maxUnitIncrement = 1;
	    /**
	     * While true, getPreferredSize returns a fixed 320x480 instead of the label's natural
	     * size.
	     */
	    private boolean missingPicture = false;

	    public ScrollablePicture(ImageIcon i, int m) {
	        super(i);
			if (i == null) {
				missingPicture = true;
				setText("No picture found.");
				setHorizontalAlignment(CENTER);
				setOpaque(true);
				setBackground(Color.white);
			}
	        maxUnitIncrement = m;
	        //Let the user scroll by dragging to outside the window.
	        setAutoscrolls(true); //enable synthetic drag events
	        addMouseMotionListener(this); //handle mouse drags
	    }

	    //Methods required by the MouseMotionListener interface:
	    public void mouseMoved(MouseEvent e) { }
	    public void mouseDragged(MouseEvent e) {
	        //The user is dragging us, so scroll!
	        Rectangle r = new Rectangle(e.getX(), e.getY(), 1, 1);
	        // Asks the enclosing viewport to scroll just enough to show the 1x1 rectangle under
	        // the pointer.
	        scrollRectToVisible(r);
	    }
		
		/**
		 * A null image switches to the text placeholder; a non-null image replaces the icon and
		 * clears the text.
		 */
		public void setImage(Image image){
			if (image == null) {
				missingPicture = true;
				setIcon(null);
				setText("No picture found.");
				setHorizontalAlignment(CENTER);
				setOpaque(true);
				setBackground(Color.white);
			}
			else{
				missingPicture =false;
				setIcon(new ImageIcon(image));
				setText(null);
			}
		}

	    public Dimension getPreferredSize() {
			if (missingPicture) {
				return new Dimension(320,480);
			}
			else{
			return super.getPreferredSize();
			}
	    }

	    public Dimension getPreferredScrollableViewportSize() {
	        return getPreferredSize();
	    }

	    /**
	     * Snaps scrolling to multiples of maxUnitIncrement: with 10 and position 23, scrolling
	     * back returns 3 (to 20) and forward returns 7 (to 30); at exactly 20, back would compute
	     * 0, so a full 10 is returned instead.
	     */
	    public int getScrollableUnitIncrement(Rectangle visibleRect,
	                                          int orientation,
	                                          int direction) {
	        //Get the current position.
	        int currentPosition = 0;
	        if (orientation == SwingConstants.HORIZONTAL) {
	            currentPosition = visibleRect.x;
	        } else {
	            currentPosition = visibleRect.y;
	        }

	        //Return the number of pixels between currentPosition
	        //and the nearest tick mark in the indicated direction.
	        if (direction < 0) {
	            int newPosition = currentPosition -
	                             (currentPosition / maxUnitIncrement)
	                              * maxUnitIncrement;
	            return (newPosition == 0) ? maxUnitIncrement : newPosition;
	        } else {
	            return ((currentPosition / maxUnitIncrement) + 1)
	                   * maxUnitIncrement
	                   - currentPosition;
	        }
	    }

	    public int getScrollableBlockIncrement(Rectangle visibleRect,
	                                           int orientation,
	                                           int direction) {
	        if (orientation == SwingConstants.HORIZONTAL) {
	            // One visible extent minus one unit, keeping one unit of overlap: a 300-pixel-high
	            // view with unit 10 scrolls 290.
	            return visibleRect.width - maxUnitIncrement;
	        } else {
	            return visibleRect.height - maxUnitIncrement;
	        }
	    }

	    /**
	     * Not tracking the viewport keeps the label at its preferred size, so scrollbars appear
	     * when the image is larger than the view.
	     */
	    public boolean getScrollableTracksViewportWidth() {
	        return false;
	    }

	    public boolean getScrollableTracksViewportHeight() {
	        return false;
	    }

	    public void setMaxUnitIncrement(int pixels) {
	        maxUnitIncrement = pixels;
	    }
	}
}
