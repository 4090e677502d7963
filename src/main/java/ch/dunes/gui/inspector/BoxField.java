/*
 * Supplies a fixed-height vertical spacer for an inspector layout, sized from the height attribute
 * text. It holds no value, so setFieldValue does nothing.
 */
package ch.dunes.gui.inspector;

import ch.dunes.util.Localizator;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.Box;
import javax.swing.JComponent;
import javax.swing.JPanel;

public class BoxField extends ObjectInspectorField {

	private JComponent box;
	
	
	public BoxField(String height) {
		// Integer.parseInt throws NumberFormatException when the height text is null or not a
		// whole number.
		box = (JComponent) Box.createVerticalStrut(Integer.parseInt(height));
	}
	
	public void placeInPanel(JPanel panel, int y, GridBagLayout layout, GridBagConstraints constraints, Localizator localizator) {
        constraints.weightx = 0;  

        // third column
        constraints.gridx = 2;
        // The spacer spans two grid columns starting at the third. gridwidth is reset to 1
        // afterwards so later fields that share the constraints object get single cells.
        constraints.gridwidth = 2;
        constraints.gridy = y;
        layout.setConstraints(box, constraints);
		panel.add(box);
		constraints.gridwidth = 1;

	}

	public void setFieldValue(Object value) {
	}

	public JComponent getComponent() {
		return box;
	}

	
}
