/*
 * Maps each kind of scripting API description to an icon for the API browser. The icons are loaded
 * once, when the class is first initialised, from image resources under a fixed classpath folder,
 * relative to this class. getDescriptionIcon then only compares the description against the kinds
 * in a fixed order.
 */
package ch.dunes.vso.api.view;

import ch.dunes.gui.UIUtils;
import ch.dunes.scripting.api.AttributeDescription;
import ch.dunes.scripting.api.ConstructorDescription;
import ch.dunes.scripting.api.EnumerationDescription;
import ch.dunes.scripting.api.EventDescription;
import ch.dunes.scripting.api.MethodDescription;
import ch.dunes.scripting.api.ObjectDescription;
import ch.dunes.scripting.api.SDKModule;
import ch.dunes.scripting.api.TypeDescription;

import javax.swing.Icon;

/**
 * Icons of the scripting API browser, one per kind of description.
 */
public class ApiIcons {

	/**
	 * Classpath folder that every icon name below is appended to.
	 */
	private static final String path = "/ch/dunes/vso/api/view/images/";

	/**
	 * Loaded during class initialisation, so each icon is read once and then shared by every
	 * caller.
	 */
	public static final Icon MODULE = UIUtils.getIconImage(ApiIcons.class, path + "module_16x16.png");
	public static final Icon OBJECT = UIUtils.getIconImage(ApiIcons.class, path + "object_16x16.png");
	public static final Icon TYPE = UIUtils.getIconImage(ApiIcons.class, path + "type_16x16.png");
	public static final Icon ENUMERATION = UIUtils.getIconImage(ApiIcons.class, path + "enumeration_16x16.png");
	public static final Icon CONSTRUCTOR = UIUtils.getIconImage(ApiIcons.class, path + "constructor_16x16.png");
	public static final Icon METHOD = UIUtils.getIconImage(ApiIcons.class, path + "method_16x16.png");
	public static final Icon ATTRIBUTE = UIUtils.getIconImage(ApiIcons.class, path + "attribute_16x16.png");
	public static final Icon EVENT = UIUtils.getIconImage(ApiIcons.class, path + "event_16x16.png");

	/**
	 * The icon of a description's kind; null for anything else, null included.
	 */
	public static Icon getDescriptionIcon(Object description) {
		// The checks run in this order and the first match wins. A description that is of more
		// than one kind gets the icon of the earliest kind tested.
		if (description instanceof SDKModule)
			return MODULE;
		if (description instanceof ObjectDescription)
			return OBJECT;
		if (description instanceof TypeDescription)
			return TYPE;
		if (description instanceof EnumerationDescription)
			return ENUMERATION;
		if (description instanceof ConstructorDescription)
			return CONSTRUCTOR;
		if (description instanceof MethodDescription)
			return METHOD;
		if (description instanceof AttributeDescription)
			return ATTRIBUTE;
		if (description instanceof EventDescription)
			return EVENT;
		// Also reached for null, since instanceof is false for null.
		return null;
	}
}
