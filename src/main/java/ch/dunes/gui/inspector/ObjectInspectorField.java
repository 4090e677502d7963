/*
 * Binds a localized title and an expression to an inspector that displays the expression's value
 * for a given object. The inspector comes from EditorFactory for the field's type on first use, so
 * setType must come before that unless setInsepctor supplied one.
 */
package ch.dunes.gui.inspector;

import ch.dunes.gui.ControllerHelper;
import ch.dunes.gui.editor.EditorFactory;
import ch.dunes.gui.editor.Inspector;
import ch.dunes.reflection.Reflector;
import ch.dunes.reflection.ReflectorException;
import ch.dunes.util.Localizator;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JComponent;
import javax.swing.JPanel;

public class ObjectInspectorField {
	private String type;
	protected String title;
	private String call;
	private Inspector inspector;
	
	protected ObjectInspectorField() {
	}
	
	public ObjectInspectorField(String name, String call) {
		title = name;
		this.call = call;
	}
	
	public String getCall() {
		return call;
	}
	
	public String getTitle() {
		return title;
	}
	
	public String getType() {
		return type;
	}
	
	public void setType(String type) {
		this.type = type;
	}
	
	protected void setInsepctor(Inspector inspector) {
		this.inspector = inspector;
	}
	
	protected Inspector getInspector() {
		if (inspector == null) {
			inspector = EditorFactory.getSharedFactory().createEditorForType(getType());
		}
		return inspector;
	}
	
	public void placeInPanel(JPanel centerPanel, int pos, GridBagLayout layout, GridBagConstraints c, Localizator localizator) {
		JComponent cmp = getInspector().getComponent(false, false);
		ControllerHelper.placeSpecialComponent(centerPanel, pos, localizator.getResourceString(title), layout, c, cmp);
	}
	
	public JComponent getComponent() {
		return getInspector().getComponent(false, false);
	}
	
	public void setFieldValue(Object testObject) {
		Object value = null;
		// A null call, or "this" in any case, shows the target itself; any other text is evaluated
		// on the target by Reflector.
		if (call != null && !call.equalsIgnoreCase("this")) {
			try {
				value = Reflector.invokeExpressionOnTarget(call, testObject);
			} catch (ReflectorException e) {
				// A failed evaluation is printed, and the inspector shows null instead.
				value = null;
				e.printStackTrace();
			}
		} else {
			value = testObject;
		}
		getInspector().setEditorValue(value);
	}
}
