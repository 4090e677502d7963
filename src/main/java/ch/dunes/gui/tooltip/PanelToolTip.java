package ch.dunes.gui.tooltip;

import javax.swing.JComponent;
import javax.swing.JToolTip;

/**
 * Tooltip that shows a whole panel instead of a text, painted by PanelToolTipUI.
 */
public class PanelToolTip extends JToolTip {
	private static final long serialVersionUID = 1L;

	private JComponent panel;

	public PanelToolTip(JComponent panel) {
		super();
		this.panel = panel;
		setUI(PanelToolTipUI.createUI(this));
	}

	public void updateUI() {
		setUI(PanelToolTipUI.createUI(this));
	}

	public JComponent getPanel() {
		return panel;
	}

	public void setPanel(JComponent panel) {
		this.panel = panel;
		revalidate();
		repaint();
	}
}
