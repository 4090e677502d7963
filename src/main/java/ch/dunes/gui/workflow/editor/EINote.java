/*
 * Edits a workflow note through one general tab that holds a color field and a description text
 * area. updateField copies the note's color and text into the widgets, and updateObject writes
 * them back, keeping a null color as a null item color. A color change is written to the note and
 * redrawn at once by its listener. Text edits reach the note only through updateObject.
 */
package ch.dunes.gui.workflow.editor;

import ch.dunes.gui.ColorField;
import ch.dunes.gui.ColorFieldEvent;
import ch.dunes.gui.ColorFieldListener;
import ch.dunes.gui.ColorHelper;
import ch.dunes.gui.ControllerHelper;
import ch.dunes.gui.UIUtils;
import ch.dunes.gui.plaf.VMOLightPanelUI;
import ch.dunes.model.workflow.WorkflowNote;
import ch.dunes.vso.plaf.VSOUIUtils;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;

public class EINote extends EditorItem
{
	private JTabbedPane tabbedPane;
	
	private ColorField cfColor;
	private JTextArea taDescription;
	
	protected void initizlize()
	{
		super.initizlize();
		
		tabbedPane = VSOUIUtils.getTabbedPane();
		tabbedPane.add(getResourceString("TASK_GENERAL_TAB"), createGeneralTab());
		
		this.add(tabbedPane);
	}
	
	/**
	 * @see javax.swing.JComponent#getMinimumSize()
	 */
	public Dimension getMinimumSize()
	{
		super.getMinimumSize();
		
		int tc = tabbedPane.getTabCount();
		return tabbedPane.getLayout().minimumLayoutSize(tabbedPane);
	}
	
	/**
	 * Update field from linked element
	 */
	public void updateField()
	{
		WorkflowNote note = (WorkflowNote) this.getEditedObject();
		
		// With no note, the widgets keep whatever the previous item left in them.
		if(note != null)
		{
			// A stored color string is turned into a color by ColorHelper; a null string clears
			// the field.
			if(note.getItemColor() != null)
				cfColor.setColor(ColorHelper.toColor(note.getItemColor()));
			else
				cfColor.setColor(null);
			
			taDescription.setText(note.getText());
		}
	}
	
	/**
	 * Create the tab panel as a Note panel
	 */
	private JComponent createGeneralTab()
	{
		JPanel centerPanel = new JPanel();
		centerPanel.setOpaque(true);
		centerPanel.setUI(new VMOLightPanelUI());

		GridBagConstraints c = new GridBagConstraints();
		GridBagLayout layout = new GridBagLayout();
		
		centerPanel.setLayout(layout);
		
		c.fill = GridBagConstraints.HORIZONTAL;
		int pos = 0;
		
		c.insets = new Insets(4, 2, 4, 2);
		c.weighty = 0;
		
		// Rows are numbered by pos: color at 0, description at 1, and the filler separator at 2.
		cfColor = ControllerHelper.createColorField(centerPanel, pos++, getResourceString("COLOR_FIELD"), layout, c, null);
		cfColor.addColorFieldListener(new ColorFieldListener() {
			public void colorChanged(ColorFieldEvent event) {
				// Assumes a note is being edited; the new color is stored as a ColorHelper string
				// and the figure is refreshed right away, without waiting for updateObject.
				WorkflowNote note = (WorkflowNote) EINote.this.getEditedObject();
				String c = ColorHelper.toString(event.getNewColor());
				note.setItemColor(c);
				EINote.this.refreshFigure();
			}
		});
		
		taDescription = ControllerHelper.createTextArea(centerPanel, pos++, getResourceString("DESCRIPTION"), layout, c, null);
		registerComponentEdition(taDescription);
		
		// Filler taking the remaining vertical space
		JSeparator lower = new JSeparator();
		c.weightx = 1.0;
		c.gridx = 0;
		c.gridwidth = 4;
		c.fill = GridBagConstraints.NONE;
		// Only the filler row has vertical weight, so spare height goes below the two fields and
		// they stay at the top.
		c.weighty = 1;
		c.gridy = pos++;
		layout.setConstraints(lower, c);
		centerPanel.add(lower);
		
		return centerPanel;
	}
	
	
	public Object updateObject()
	{
		WorkflowNote note = (WorkflowNote) this.getEditedObject();
		
		if(note != null)
		{
			note.setText(taDescription.getText());
			
			// An empty color field is stored as a null item color, the same case updateField reads
			// back as null.
			if(cfColor.getColor() != null)
				note.setItemColor(ColorHelper.toString(cfColor.getColor()));
			else
				note.setItemColor(null);
		}
		return this.getEditedObject();
	}
	
	/**
	 * Give the ability to select a specific viewer in the edited object
	 */
	public boolean selectViewer(String tabName)
	{
		// The note has a single tab, so no viewer name is ever selected.
		return false;
	}
	
	/**
	 * Manage edition state of the component
	 */
	public void setEditable(boolean editable)
	{
		super.setEditable(editable);
		
		// The color field is toggled with setEnabled, while the text area goes through UIUtils.
		cfColor.setEnabled(editable);
		UIUtils.setComponentState(taDescription, editable);
	}
}
