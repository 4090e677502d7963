package ch.dunes.gui.tooltip;

import javax.swing.JToolTip;

/**
 * Tooltip whose text is HyperTextArea markup, painted by HyperTextToolTipUI. The width of the tip
 * may be fixed in pixels, or given as a number of columns.
 */
public class HyperTextToolTip extends JToolTip {
	private static final long serialVersionUID = 1L;

	private int fixedWidth = 0;
	private int columns = 0;

	public HyperTextToolTip() {
		super();
		setUI(HyperTextToolTipUI.createUI(this));
	}

	public void updateUI() {
		setUI(HyperTextToolTipUI.createUI(this));
	}

	/**
	 * @return the width of the tip in pixels, 0 when it follows the text
	 */
	public int getFixedWidth() {
		return fixedWidth;
	}

	public void setFixedWidth(int width) {
		this.fixedWidth = width;
	}

	/**
	 * @return the width of the tip in columns, 0 when not set
	 */
	public int getColumns() {
		return columns;
	}

	public void setColumns(int columns) {
		this.columns = columns;
	}
}
