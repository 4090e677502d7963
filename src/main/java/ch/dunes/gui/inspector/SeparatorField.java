/*
 * Marks a separator row in an inspector descriptor, optionally titled by a resource key. In a
 * GridBag layout it draws a plain separation when untitled and a labeled one otherwise, using the
 * localized title, and it carries no value.
 */
package ch.dunes.gui.inspector;

import ch.dunes.gui.ControllerHelper;
import ch.dunes.util.Localizator;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JPanel;

public class SeparatorField extends ObjectInspectorField {

	public SeparatorField(String titleCall) {
		this.title = titleCall;
	}
	
	public void placeInPanel(JPanel panel, int y, GridBagLayout layout, GridBagConstraints constraints, Localizator localizator) {
		if (title == null) {
			ControllerHelper.createSeparation(panel, y, layout, constraints);
		} else {
			ControllerHelper.createSeparationLabel(panel, y, localizator.getResourceString(title), layout, constraints);
		}
	}

	public void setFieldValue(Object value) {
		
	}
}
