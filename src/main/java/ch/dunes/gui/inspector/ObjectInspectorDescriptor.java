/*
 * Holds one inspector layout read from XML: the class it applies to, the ordered fields to show
 * and the background settings.
 */
package ch.dunes.gui.inspector;

import ch.dunes.gui.ColorHelper;
import ch.dunes.gui.UIUtils;

import java.awt.Color;
import java.util.List;
import java.util.Vector;

public class ObjectInspectorDescriptor {
	private String titleCall;
	private Class classType;
	private boolean opaque;
	private String bgColor;
	
	private List<ObjectInspectorField> fields = new Vector<ObjectInspectorField> ();
	
	public void setClassType(Class classType) {
		this.classType = classType;
	}
	
	/**
	 * Matches the configured class and any subclass or implementation of it. classType must be set
	 * first, or this throws NullPointerException.
	 */
	protected boolean match(Class otherClazz) {
		return classType.isAssignableFrom(otherClazz);
	}
	
	public void addField(ObjectInspectorField field) {
		fields.add(field);
	}

	public List<ObjectInspectorField> getFields() {
		return fields;
	}
	
	public boolean isOpaque() {
		return opaque;
	}

	public void setBgColor(String bgColor) {
		this.bgColor = bgColor;
	}

	public void setOpaque(boolean opaque) {
		this.opaque = opaque;
	}

	/**
	 * Falls back to the standard control background when no color text is set or when ColorHelper
	 * cannot convert the text.
	 */
	public Color getBackgroundColor() {
		if (bgColor != null) {
			Color c = ColorHelper.toColor(bgColor);
			if (c == null) {
				c = UIUtils.dunesControlBackground;
			}
			return c;
		} else {
			return UIUtils.dunesControlBackground;
		}
	}
}
