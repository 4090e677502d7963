/*
 * Shows a centered gray label naming the kind of the selected link, read from the edited ItemLink
 * figure; nothing can be edited, so updateObject returns the edited object unchanged.
 */
package ch.dunes.gui.workflow.editor;

import ch.dunes.gui.UIUtils;
import ch.dunes.gui.workflow.ItemLink;

import java.awt.BorderLayout;

import javax.swing.JLabel;
import javax.swing.JPopupMenu;

public class EIItemLink extends EditorItem
{
	private JLabel label;


	@Override
	protected void initizlize() {
		super.initizlize();
		
		label = new JLabel("");
		label.setHorizontalAlignment(JLabel.CENTER);
		label.setForeground(UIUtils.dunesGrayBorder);

		this.add(label, BorderLayout.CENTER);
	}


	public void updateField() 
	{
		ItemLink il = (ItemLink) this.getEditedFigure();
		
		// Types other than normal, true, false and catch leave the label's previous text.
		if(il.getType() == ItemLink.TYPE_NORMAL)
			label.setText(getResourceString("LINK_SELECTION_NORMAL"));
		else if(il.getType() == ItemLink.TYPE_TRUE)
			label.setText(getResourceString("LINK_SELECTION_TRUE"));
		else if(il.getType() == ItemLink.TYPE_FALSE)
			label.setText(getResourceString("LINK_SELECTION_FALSE"));
		else if(il.getType() == ItemLink.TYPE_CATCH)
			label.setText(getResourceString("LINK_SELECTION_CATCH"));
	}


	public Object updateObject() 
	{
		return this.getEditedObject();
	}

	public boolean selectViewer(String tabName) 
	{
		// There are no tabs, so no viewer name is ever selected.
		return false;
	}


	public void fillPopupMenu(JPopupMenu menu) 
	{
		super.fillPopupMenu(menu);
	}
}
