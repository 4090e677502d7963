/*
 * Fallback editor item that shows a fixed "Default Editor" label, loads nothing into fields,
 * writes nothing back and has no tabs.
 */
package ch.dunes.gui.workflow.editor;

import java.awt.BorderLayout;

import javax.swing.JLabel;

public class EIDefault extends EditorItem {

	@Override
	protected void initizlize() {
		super.initizlize();
		JLabel l = new JLabel("Default Editor");
		add(l, BorderLayout.CENTER);
	}

	@Override
	public void updateField() {

	}

	@Override
	public Object updateObject() {
		return getEditedObject();
	}

	public boolean selectViewer(String tabName) {
		// no tab to select
		return false;
	}

}
