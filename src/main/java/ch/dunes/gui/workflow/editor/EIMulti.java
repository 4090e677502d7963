/*
 * Shows a fixed, centered gray label for a multiple selection, with nothing to edit or select.
 */
package ch.dunes.gui.workflow.editor;

import ch.dunes.gui.UIUtils;

import java.awt.BorderLayout;

import javax.swing.JLabel;

public class EIMulti extends EditorItem
{
	private JLabel label;
	
	protected void initizlize()
	{
		super.initizlize();
		
		label = new JLabel(getResourceString("MULTI_SELECTION"));
		label.setHorizontalAlignment(JLabel.CENTER);
		label.setForeground(UIUtils.dunesGrayBorder);
		
		this.add(label, BorderLayout.CENTER);
	}

	/**
	 * The label text is set once in initizlize, so there is nothing to refresh.
	 */
	public void updateField()
	{
	}

	public Object updateObject()
	{
		return this.getEditedObject();
	}

	public boolean selectViewer(String tabName)
	{
		return false;
	}
}
