/*
 * Previews a resource element inside this panel, choosing the display from its MIME type. Images
 * go into a draggable scroll pane, text into a read-only editor with syntax colouring for XML,
 * HTML and CSS, zip archives into a list of their entries, and other application types into a
 * placeholder label. The editor, picture label and zip list are created once and reused, and each
 * new element replaces the panel's single child.
 */
package ch.dunes.vso.app.util;

import ch.dunes.gui.UIUtils;
import ch.dunes.gui.graphics.VCOColors;
import ch.dunes.gui.graphics.VCOFonts;
import ch.dunes.gui.jedit.HTMLTokenMarker;
import ch.dunes.gui.jedit.JEditTextArea;
import ch.dunes.gui.jedit.XMLTokenMarker;
import ch.dunes.gui.plaf.VMOLabelUI;
import ch.dunes.gui.plaf.VMOLightPanelUI;
import ch.dunes.model.resource.ResourceElement;
import ch.dunes.model.resource.ResourceElementHelper;
import ch.dunes.vso.list.ZipEntryListPanel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.io.ByteArrayInputStream;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.Scrollable;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

public class ResourceElementInspector extends JPanel
{
    private ResourceElement inspectedItem;
    private JEditTextArea textArea;
    private ScrollablePicture scrollableLabel;
    private ZipEntryListPanel zipListPanel;

    public ResourceElementInspector()
    {
        super(new BorderLayout());
        initialize();
    }

    private void initialize()
    {
        // Created once and reused for every text type; only its token marker and text change
        // between elements.
        textArea = new JEditTextArea();
        textArea.setEditable(false);
        textArea.setOpaque(false);

        // Starts with no image, so it shows the missing-picture text until setImage is called; 10
        // is its scroll step in pixels.
        scrollableLabel = new ScrollablePicture(null, 10);

        zipListPanel = new ZipEntryListPanel();

        setUI(new VMOLightPanelUI());
    }

    /**
     * Apart from the identity check, any element triggers a rebuild; its MIME type must not be
     * null, because it is dereferenced while the view is chosen.
     */
    public void setResourceElement(ResourceElement item)
    {
        if (item == inspectedItem)
        {
            return;
        }

        setupScrollableComponent(item, true);
    }

    /**
     * Removes the current child first, then adds one component for the element. The branches are
     * tested in order, so the exact text types must come before the general text/ prefix and the
     * archive suffixes before the application/ prefix; for example, application/zip reaches the
     * zip list, not the placeholder.
     */
    private void setupScrollableComponent(ResourceElement item, boolean changeit)
    {
        JComponent cmp = null;

        removeAll();
        if (item.getMimeType().startsWith("image/"))
        {
            Image img = ResourceElementHelper.getImageContent(item);
            scrollableLabel.setImage(img);
            scrollableLabel.setOpaque(false);
            // A new scroll pane wraps the shared label each time, and every layer is made
            // transparent so the panel's background shows through.
            JScrollPane scrollPane = new JScrollPane(scrollableLabel);
            scrollPane.setBorder(new EmptyBorder(0,0,0,0));
            scrollPane.getViewport().setOpaque(false);
            scrollPane.setOpaque(false);
            cmp = scrollPane;
        } else if (item.getMimeType().equals("text/xml"))
        {
            cmp = textArea;
            textArea.setTokenMarker(new XMLTokenMarker());
            textArea.setText(ResourceElementHelper.getStringContent(item), true);
            // Caret and view go back to the start, so a new document is not shown at the previous
            // scroll position.
            textArea.setCaretPosition(0);
            textArea.scrollTo(0, 0);
            textArea.setOpaque(false);
        } else if (item.getMimeType().equals("text/html"))
        {
            cmp = textArea;
            textArea.setTokenMarker(new HTMLTokenMarker());
            textArea.setText(ResourceElementHelper.getStringContent(item), true);
            textArea.setCaretPosition(0);
            textArea.scrollTo(0, 0);
            textArea.setOpaque(false);
        } else if (item.getMimeType().equals("text/css"))
        {
            cmp = textArea;
            textArea.setTokenMarker(new XMLTokenMarker());
            textArea.setText(ResourceElementHelper.getStringContent(item), true);
            textArea.setCaretPosition(0);
            textArea.scrollTo(0, 0);
            textArea.setOpaque(false);
        } else if (item.getMimeType().startsWith("text/"))
        {
            cmp = textArea;
            textArea.setTokenMarker(null);
            textArea.setText(ResourceElementHelper.getStringContent(item), true);
            textArea.setCaretPosition(0);
            textArea.scrollTo(0, 0);
            textArea.setOpaque(false);
        } else if (item.getMimeType().endsWith("/zip") || item.getMimeType().endsWith("/vso-webview-template"))
        {
            cmp = zipListPanel;
            // Only entry headers are read from the raw bytes; null content gives an empty list.
            byte[]datas = item.getResourceElementContent().getContent();
            Vector<ZipEntry> entries = new Vector<ZipEntry>();
            try
            {
                if (datas != null)
                {
                    ZipInputStream zin = new ZipInputStream(new ByteArrayInputStream(datas));
                    ZipEntry entry = zin.getNextEntry();
                    while (entry != null)
                    {
                        entries.add(entry);
                        entry = zin.getNextEntry();
                    }
                    zin.close();
                }
            } catch (Exception ex)
            {
                // A read error is printed, and the entries collected up to that point are still
                // shown.
                ex.printStackTrace();
            }
            zipListPanel.setElements(entries);
        } else if (item.getMimeType().startsWith("application/"))
        {
            JLabel label = new JLabel("Cannot display this kind of element",
                    UIUtils.getIconImage(this, "/ch/dunes/gui/graphics/images/emptyIcon_80x80.png"), SwingConstants.CENTER);
            label.setUI(new VMOLabelUI());
            label.setVerticalTextPosition(SwingConstants.BOTTOM);
            label.setHorizontalTextPosition(SwingConstants.CENTER);

            label.setFont(VCOFonts.EMPTYLABEL_SMALL);
            label.setForeground(VCOColors.EMPTYLABEL_SMALL);

            // Wrapping the label in a transparent BorderLayout panel centres it in the whole area.
            cmp = new JPanel(new BorderLayout());
            cmp.setOpaque(false);
            cmp.add(label, BorderLayout.CENTER);
        } else
        {
            // Any other MIME type gets an empty panel, which clears what was shown before.
            cmp = new JPanel();
        }

        if (cmp != null)
        {
            add(cmp);
        }
        // Needed after changing children at runtime, otherwise the new component would not be laid
        // out or painted.
        revalidate();
        repaint();
    }

    /**
     * Image label that implements Scrollable, so a scroll pane moves it in steps of
     * maxUnitIncrement. It also listens to its own mouse motion, so dragging inside the picture
     * scrolls it.
     */
    public class ScrollablePicture extends JLabel implements Scrollable,
                                                             MouseMotionListener
    {
        private int maxUnitIncrement = 1;
        private boolean missingPicture = false;

        public ScrollablePicture(ImageIcon i, int m)
        {
            super(i);
            if (i == null)
            {
                missingPicture = true;
                setText("No picture found.");
                setHorizontalAlignment(SwingConstants.CENTER);
                setOpaque(true);
                setBackground(Color.white);
            }
            maxUnitIncrement = m;
            setAutoscrolls(true);
            addMouseMotionListener(this);
        }

        /**
         * A null image shows the placeholder text on white; a real image replaces the icon and
         * clears the text.
         */
        public void setImage(Image i)
        {
            if (i == null)
            {
                missingPicture = true;
                setText("No picture found.");
                setHorizontalAlignment(SwingConstants.CENTER);
                setOpaque(true);
                setBackground(Color.white);
            } else
            {
                missingPicture = false;
                setIcon(new ImageIcon(i));
                setText(null);
            }
        }

        // Methods required by the MouseMotionListener interface:
        public void mouseMoved(MouseEvent e)
        {
        }

        /**
         * Works with setAutoscrolls(true): asking to show the 1x1 rectangle under the pointer
         * makes the enclosing viewport scroll toward it when the drag leaves the visible area.
         */
        public void mouseDragged(MouseEvent e)
        {
            // The user is dragging us, so scroll!
            Rectangle r = new Rectangle(e.getX(), e.getY(), 1, 1);
            scrollRectToVisible(r);
        }

        /**
         * Gives the placeholder a fixed 320x480 area so it does not shrink to the size of its
         * text.
         */
        public Dimension getPreferredSize()
        {
            if (missingPicture)
            {
                return new Dimension(320, 480);
            }

            return super.getPreferredSize();
        }

        public Dimension getPreferredScrollableViewportSize()
        {
            return getPreferredSize();
        }

        /**
         * Returns the distance to the next multiple of maxUnitIncrement in the scroll direction,
         * or one whole step when going back from a position already on a multiple. With a step of
         * 10: at 25, up gives 5 and down gives 5; at 20, up gives 10 and down gives 10.
         */
        public int getScrollableUnitIncrement(Rectangle visibleRect,
                                              int orientation, int direction)
        {
            // Get the current position.
            int currentPosition = 0;
            if (orientation == SwingConstants.HORIZONTAL)
            {
                currentPosition = visibleRect.x;
            } else
            {
                currentPosition = visibleRect.y;
            }

            // Return the number of pixels between currentPosition
            // and the nearest tick mark in the indicated direction.
            if (direction < 0)
            {
                int newPosition = currentPosition - (currentPosition / maxUnitIncrement)
                    * maxUnitIncrement;
                return (newPosition == 0) ? maxUnitIncrement : newPosition;
            } else
            {
                return ((currentPosition / maxUnitIncrement) + 1)
                    * maxUnitIncrement - currentPosition;
            }
        }

        /**
         * Scrolls one page minus one step, so the edge of the previous view stays visible; a
         * 300-pixel-high view with step 10 scrolls 290.
         */
        public int getScrollableBlockIncrement(Rectangle visibleRect,
                                               int orientation, int direction)
        {
            if (orientation == SwingConstants.HORIZONTAL)
            {
                return visibleRect.width - maxUnitIncrement;
            } else
            {
                return visibleRect.height - maxUnitIncrement;
            }
        }

        /**
         * Both methods return false, so an image larger than the viewport gets scroll bars instead
         * of being squeezed.
         */
        public boolean getScrollableTracksViewportWidth()
        {
            return false;
        }

        public boolean getScrollableTracksViewportHeight()
        {
            return false;
        }

        public void setMaxUnitIncrement(int pixels)
        {
            maxUnitIncrement = pixels;
        }
    }
}
