/*
 * Shows a light panel with a centered icon and the EMPTY_SELECTION resource text below it. It
 * edits nothing: updating fields does nothing and updateObject returns the edited object
 * unchanged.
 */
package ch.dunes.gui.workflow.editor;

import ch.dunes.gui.UIUtils;
import ch.dunes.gui.graphics.VCOColors;
import ch.dunes.gui.graphics.VCOFonts;
import ch.dunes.gui.plaf.VMOLabelUI;
import ch.dunes.gui.plaf.VMOLightPanelUI;

import java.awt.BorderLayout;

import javax.swing.JLabel;
import javax.swing.SwingConstants;

public class EIEmpty extends EditorItem {

	private JLabel label;
	private JLabel icon;

	@Override
	protected void initizlize() {
		super.initizlize();

		this.setUI(new VMOLightPanelUI());
		this.setOpaque(true);

		label = new JLabel(getResourceString("EMPTY_SELECTION"));
		label.setUI(new VMOLabelUI());
		label.setIcon(UIUtils.getIconImage(
				this, "/ch/dunes/gui/graphics/images/emptyIcon_80x80.png"));
		// Text sits centered under the icon, and both are centered in the panel.
		label.setHorizontalTextPosition(SwingConstants.CENTER);
		label.setVerticalTextPosition(SwingConstants.BOTTOM);
		label.setFont(VCOFonts.EMPTYLABEL_SMALL);
		label.setForeground(VCOColors.EMPTYLABEL_SMALL);
		label.setHorizontalAlignment(SwingConstants.CENTER);
		label.setVerticalAlignment(SwingConstants.CENTER);

		add(label, BorderLayout.CENTER);
	}

	@Override
	public void updateField() {
	}

	@Override
	public Object updateObject() {
		return this.getEditedObject();
	}

	/**
	 * There are no tabs, so every name returns false.
	 */
	public boolean selectViewer(String tabName) {
		// no tab to select
		return false;
	}

}
