/*
 * Tooltip delegate that renders the tip text through a HyperTextArea painted by a
 * CellRendererPane, with one shared delegate serving every tooltip. getPreferredSize builds a
 * fresh HyperTextArea from the current tip text. It sizes the area from the HyperTextToolTip's
 * column count or fixed width. paint then draws that stored area, so layout must ask for the size
 * before paint runs. The minimum and maximum sizes both equal the preferred size.
 */
package ch.dunes.gui.tooltip;

import ch.dunes.gui.HyperTextArea;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.GridLayout;

import javax.swing.CellRendererPane;
import javax.swing.JComponent;
import javax.swing.JToolTip;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicToolTipUI;

public class HyperTextToolTipUI extends BasicToolTipUI
{
    /**
     * Static, and replaced on every getPreferredSize call with non-null text; paint uses whichever
     * area was built last.
     */
    private static HyperTextArea hyperTextArea;

    /**
     * The horizontal inset; two of these are added to the preferred width. borderY is 0, so the
     * height gets no padding.
     */
    protected static final int borderX = 1;
    protected static final int borderY = 0;
    
    static HyperTextToolTipUI sharedInstance = new HyperTextToolTipUI();
    static JToolTip tip;
    protected CellRendererPane rendererPane;

    public static ComponentUI createUI(JComponent c)
    {
	return sharedInstance;
    }

    public void installUI(JComponent c)
    {
	super.installUI(c);
	tip = (JToolTip)c;
	rendererPane = new CellRendererPane();
	rendererPane.setLayout(new GridLayout(1, 1));

	// --- add the renderer pane, which is only used for painting
	c.add(rendererPane);
    }

    public void uninstallUI(JComponent c)
    {
        super.uninstallUI(c);

        c.remove(rendererPane);
    }

    public void paint(Graphics g, JComponent c)
    {
	Dimension size = c.getSize();
	hyperTextArea.setBackground(c.getBackground());
	// The area is painted starting at (1, 0). With shouldValidate set to true, the renderer pane
	// validates the area before painting it at the given size.
	rendererPane.paintComponent(
            g, hyperTextArea, c, borderX, borderY,
	    size.width - 2 * borderX, size.height - 2 * borderY, true);
	// added x2 for the border width
    }

    public Dimension getPreferredSize(JComponent c)
    {
	String tipText = ((JToolTip)c).getTipText();
	// A null tip text gives a 0x0 size and leaves the previously built area in place.
	if(tipText == null)
        {
	    return new Dimension(0, 0);
        }
        else
        {
	    // A new area is built on each call and becomes the renderer pane's only child.
	    hyperTextArea = new HyperTextArea();
	    hyperTextArea.setText(tipText);
	    rendererPane.removeAll();
	    rendererPane.add(hyperTextArea);

	    int w = ((HyperTextToolTip)c).getFixedWidth();
	    int columns = ((HyperTextToolTip)c).getColumns();
	    // A positive column count takes precedence over a fixed width. With neither, the area is
	    // not resized and only its preferred size is used.
	    if(columns > 0)
            {
		hyperTextArea.setSize(0, 0);
		hyperTextArea.setSize(hyperTextArea.getPreferredSize());
            }
	    else
            {
		if(w > 0)
                {
		    Dimension d = hyperTextArea.getPreferredSize();
		    d.width = w;
		    d.height++; // ++ needed to avoid line wrapping in some cases
		    hyperTextArea.setSize(d);
                }
            }
	    
	    // For example, a preferred size of 200x40 yields 202x40 for the tooltip.
	    Dimension dim = hyperTextArea.getPreferredSize();
	    dim.width += borderX * 2;
	    return dim;
        }
    }
    
    public Dimension getMinimumSize(JComponent c)
    {
        // The minimum and maximum sizes both rebuild the area through getPreferredSize, so the
        // tooltip is held at its preferred size.
        return getPreferredSize(c);
    }
    
    public Dimension getMaximumSize(JComponent c)
    {
        return getPreferredSize(c);
    }
}
