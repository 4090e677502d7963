/*
 * Supplies the columns of a finder result list: column 0 shows icon and name, column 1 the type,
 * and sorting and search use the same strings. ApiFound entries give their own name, type, icon
 * and info. A CustomProperty is shown through its owner, falling back to the owner's id or type
 * when no owner object is set. Other elements go through the shared ModelObjectInfo and
 * TypeConverter.
 */
package ch.dunes.vso.app.finder;

import ch.dunes.model.CustomProperty;
import ch.dunes.model.ModelObjectInfo;
import ch.dunes.model.type.TypeConverter;
import ch.dunes.vso.list.GenericListPanel;
import ch.dunes.vso.list.VSOListPanel;

import javax.swing.Icon;

/**
 * List of the elements a FinderDialog search found: name with icon and type. API entries and
 * custom properties are shown through what they describe.
 */
public class FinderListPanel extends GenericListPanel {

	private static final long serialVersionUID = 1L;

	/**
	 * Null until setFinderDialog is called. This class only stores and returns it.
	 */
	private FinderDialog finderDialog;

	public FinderListPanel() {
		super();
	}

	public void setFinderDialog(FinderDialog dialog) {
		this.finderDialog = dialog;
	}

	public FinderDialog getFinderDialog() {
		return finderDialog;
	}

	/**
	 * The type shown for an element: the API entry's own type, "CustomProperty" followed by the
	 * owner's type for a custom property, else the best matching type name of the element.
	 */
	public static String getObjectType(Object value) {
		if (value instanceof ApiFound) {
			return ((ApiFound) value).getType();
		}
		if (value instanceof CustomProperty) {
			Object owner = ((CustomProperty) value).getOwner();
			// Recurses into the owner, so a property whose owner's type resolves to "Workflow" is
			// shown as "CustomProperty (Workflow)".
			String ownerType = owner != null ? getObjectType(owner) : ((CustomProperty) value).getOwnerType();
			return "CustomProperty (" + ownerType + ")";
		}
		if (value == null) {
			return "";
		}
		String type = TypeConverter.getSharedConverter().getBestMatchingTypeForObject(value);
		// Falls back to the Java simple class name when the converter knows no type for the
		// element.
		return type != null ? type : value.getClass().getSimpleName();
	}

	public static Icon getStaticObjectIcon(Object value) {
		if (value instanceof ApiFound) {
			return ((ApiFound) value).getIcon();
		}
		if (value instanceof CustomProperty) {
			// A custom property shows its owner's icon. A null owner is passed on to getIconValue
			// as is.
			return VSOListPanel.getIconValue(((CustomProperty) value).getOwner());
		}
		return VSOListPanel.getIconValue(value);
	}

	public static String getObjectName(Object value) {
		if (value instanceof ApiFound) {
			return ((ApiFound) value).getName();
		}
		if (value instanceof CustomProperty) {
			CustomProperty prop = (CustomProperty) value;
			Object owner = prop.getOwner();
			// For example, owner name "Backup" and key "size" give "Backup : size".
			String ownerName = owner != null ? getObjectName(owner) : prop.getOwnerId();
			return ownerName + " : " + prop.getKey();
		}
		if (value == null) {
			return "";
		}
		String name = ModelObjectInfo.getSharedInfo().getDisplayableName(value);
		return name != null ? name : value.toString();
	}

	protected String[] getColumnsTitle() {
		return new String[] { _localizator.getResourceString("NAME_COLUMN"), _localizator.getResourceString("TYPE_COLUMN") };
	}

	protected Object getObjectValue(Object value, int column) {
		switch (column) {
		case 0:
			// Column 0 carries icon and name together in one Object array. Any column other than 0
			// or 1 yields an empty string.
			return new Object[] { getStaticObjectIcon(value), getObjectName(value) };
		case 1:
			return getObjectType(value);
		}
		return "";
	}

	/**
	 * Sorting compares only the name or type strings, never the icon half of column 0's value.
	 */
	protected Comparable getComparisonValue(int column, Object value) {
		switch (column) {
		case 0:
			return getObjectName(value);
		case 1:
			return getObjectType(value);
		}
		return "";
	}

	/**
	 * Keys and getInformationValues stay parallel arrays of equal length: one entry for ApiFound
	 * or CustomProperty, none for anything else.
	 */
	protected String[] getInformationKeys(Object value) {
		if (value instanceof ApiFound) {
			return new String[] { _localizator.getResourceString("DESCRIPTION") };
		}
		if (value instanceof CustomProperty) {
			return new String[] { _localizator.getResourceString("VALUE") };
		}
		return new String[0];
	}

	protected String[] getInformationValues(Object value) {
		if (value instanceof ApiFound) {
			String info = ((ApiFound) value).getInfo();
			// A null info or content is shown as an empty string.
			return new String[] { info != null ? info : "" };
		}
		if (value instanceof CustomProperty) {
			String content = ((CustomProperty) value).getContentString();
			return new String[] { content != null ? content : "" };
		}
		return new String[0];
	}

	protected boolean matchSearch(Object value, String search) {
		// Only the displayed name is searched, not the type or the information values.
		return matchInputString(getObjectName(value), search);
	}
}
