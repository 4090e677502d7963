/*
 * Shows a given set of LDAP elements in a sortable list with name, description and type columns,
 * with no server search of its own. Each data callback first checks for a NotFoundObject
 * placeholder and hands it to the parent's not-found helpers; everything else is cast to
 * LdapElement.
 */
package ch.dunes.vso.list;

import ch.dunes.gui.UIUtils;
import ch.dunes.gui.graphics.VCOIcons;
import ch.dunes.login.ldap.LdapDomain;
import ch.dunes.login.ldap.LdapElement;
import ch.dunes.login.ldap.LdapGroup;
import ch.dunes.login.ldap.LdapOrganizationalUnit;
import ch.dunes.login.ldap.LdapUser;
import ch.dunes.model.type.NotFoundObject;

import javax.swing.Icon;

/**
 * This List panel displays ldap elements; only users and groups get an icon.
 * 
 */
public class LdapElementSimpleListPanel extends GenericListPanel {

	private Icon userIcon;

	private Icon groupIcon;

	protected void initialize() {
		super.initialize();
		userIcon = UIUtils.getIconImage(this, VCOIcons.ACCESSRIGHT.USER);
		groupIcon = UIUtils.getIconImage(this, VCOIcons.ACCESSRIGHT.GROUP);
	}

	/**
	 * Placeholders sort by the parent's not-found value; column 2 sorts by the localized type.
	 */
	protected Comparable getComparisonValue(int column, Object object) {
		if (object instanceof NotFoundObject) {
			return getNotFoundComparison();
		} else {
			LdapElement elm = (LdapElement) object;
			switch (column) {
			case 0:
				return elm.getCommonName();
			case 1:
				return elm.getDisplayInfo();
			case 2:
				return getElementType(elm);
			default:
				return "";
			}
		}
	}

	private String getElementType(LdapElement elm) {
		if (elm instanceof LdapUser)
			return _localizator.getResourceString("USER");
		else if (elm instanceof LdapGroup)
			return _localizator.getResourceString("GROUP");
		else if ((Object) elm instanceof LdapDomain)
			return _localizator.getResourceString("DOMAIN");
		else if ((Object) elm instanceof LdapOrganizationalUnit)
			return _localizator.getResourceString("ORGANIZATIONAL_UNIT");
		return "";
	}

	protected String[] getColumnsTitle() {
		String[] values = { _localizator.getResourceString("NAME_COLUMN"),
				_localizator.getResourceString("DESCRIPTION") };
		return values;
	}

	/**
	 * Domains and units keep their common name here, with no suffix and no icon.
	 */
	private Object[] getElementNameCell(LdapElement elm) {
		Icon i = null;
		String text = elm.getCommonName();
		if (elm instanceof LdapUser) {
			i = userIcon;
		} else if (elm instanceof LdapGroup) {
			i = groupIcon;
		}
		return new Object[] { i, text };
	}

	/**
	 * A placeholder fills only the name column and leaves the others blank.
	 */
	protected Object getObjectValue(Object value, int column) {
		if (value instanceof NotFoundObject) {
			if (column == 0) {
				return getNotFoundObjectValue();
			} else {
				return "";
			}
		} else {
			LdapElement elm = (LdapElement) value;
			switch (column) {
			case 0:
				return getElementNameCell(elm);
			case 1:
				return elm.getDisplayInfo();
			case 2:
				return getElementType(elm);
			default:
				return "";
			}
		}
	}

	protected String[] getInformationKeys(Object value) {
		if (value instanceof NotFoundObject) {
			return getNotFoundInformationKeys();
		} else {
			String[] keys = { "DN" };
			return keys;
		}
	}

	protected String[] getInformationValues(Object value) {
		if (value instanceof NotFoundObject) {
			return getNotFoundInformationValues((NotFoundObject) value);
		} else {
			LdapElement elm = (LdapElement) value;
			String[] values = { elm.getDistinguishedName() };
			return values;
		}
	}

	/**
	 * Placeholders always match, so they stay visible under any filter; real elements are matched
	 * on the distinguished name only.
	 */
	protected boolean matchSearch(Object value, String string) {
		if (value instanceof NotFoundObject) {
			return true;
		}
		LdapElement elm = (LdapElement) value;
		if (matchInputString(elm.getDistinguishedName(), string))
			return true;
		return false;
	}
}
