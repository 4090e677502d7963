/*
 * Fills the generic list columns for AuthorizationElement rows: the first column pairs a shared
 * icon with the name, the second holds the LDAP DN, and the detail area shows the description.
 */
package ch.dunes.vso.list;

import ch.dunes.gui.UIUtils;
import ch.dunes.gui.graphics.VCOIcons;
import ch.dunes.model.authorization.AuthorizationElement;

import javax.swing.Icon;

/**
 * List of authorization elements: name and LDAP group, filtered locally by name.
 */
public class AuthorizationElementListPanel extends GenericListPanel {

	/**
	 * Static, so the icon is loaded once and shared by every panel of this class.
	 */
	private static Icon authorizationIcon = UIUtils.getIconImage(AuthorizationElementListPanel.class, VCOIcons.AUTHORIZATIONS.AUTHORIZATION);

	protected String[] getInformationKeys(Object value) {
		return new String[] { _localizator.getResourceString("DESCRIPTION") };
	}

	protected String[] getInformationValues(Object value) {
		String desc = ((AuthorizationElement) value).getDescription();
		// A null description is shown as empty text.
		return new String[] { desc != null ? desc : "" };
	}

	protected String[] getColumnsTitle() {
		return new String[] { _localizator.getResourceString("NAME_COLUMN"), _localizator.getResourceString("LDAP_GROUP_COLUMN") };
	}

	protected Object getObjectValue(Object value, int column) {
		AuthorizationElement element = (AuthorizationElement) value;
		switch (column) {
		case 0:
			return new Object[] { authorizationIcon, element.getName() };
		case 1:
			return element.getLdapDn();
		}
		// Any column beyond the two titled ones gives an empty string.
		return "";
	}

	/**
	 * Sort keys are the raw name and DN, not the icon pair shown in column 0.
	 */
	protected Comparable getComparisonValue(int column, Object value) {
		AuthorizationElement element = (AuthorizationElement) value;
		switch (column) {
		case 0:
			return element.getName();
		case 1:
			return element.getLdapDn();
		}
		return "";
	}

	protected boolean matchSearch(Object value, String search) {
		return matchInputString(((AuthorizationElement) value).getName(), search);
	}
}
