/*
 * Tooltip delegate that paints the panel held by a PanelToolTip through a CellRendererPane, using
 * the standard tooltip background colour. Each tooltip is given its own delegate.
 * installUI records the tooltip and adds the renderer pane, and paint and getPreferredSize read
 * the panel from that recorded tooltip.
 */
package ch.dunes.gui.tooltip;

import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.CellRendererPane;
import javax.swing.JComponent;
import javax.swing.UIManager;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicToolTipUI;

public class PanelToolTipUI extends BasicToolTipUI
{
    protected PanelToolTip toolTip;
    protected CellRendererPane rendererPane;

    protected static PanelToolTipUI sharedInstance = new PanelToolTipUI();

    public static ComponentUI createUI(JComponent c)
    {
	return new PanelToolTipUI();
    }

    public void installUI(JComponent comp)
    {
        super.installUI(comp);
	toolTip = (PanelToolTip)comp;
	rendererPane = new CellRendererPane();

	comp.add(rendererPane);
	
    }

    public void uninstallUI(JComponent comp)
    {
        super.uninstallUI(comp);

	comp.remove(rendererPane);
        rendererPane = null;
    }

    public void paint(Graphics graphics, JComponent component)
    {
	Dimension size = component.getSize();
	toolTip.getPanel().setBackground(
            UIManager.getColor("ToolTip.background"));
	// The panel is drawn one pixel in from the top-left corner and one pixel smaller than the
	// tooltip, which matches the extra pixel getPreferredSize adds.
	rendererPane.paintComponent(
            graphics, toolTip.getPanel(), component, 1, 1,
	    size.width - 1, size.height - 1, true); 
    }

    public Dimension getPreferredSize(JComponent c)
    {
	Dimension dim = toolTip.getPanel().getPreferredSize();
	// For a panel that prefers 100x50, the tooltip asks for 101x51, and paint then draws the panel
	// at (1, 1) as 100x50.
	dim.width++;
	dim.height++;
	return dim;
    }
    
}
