/*
 * Fills the generic list columns for AuthorizationReference rows. A reference whose object is
 * resolved is named by the shared TypeConverter display value and gets that object's icon; an
 * unresolved one falls back to its stored string form and the error icon. That same name drives
 * column 0, sorting and search.
 */
package ch.dunes.vso.list;

import ch.dunes.model.authorization.AuthorizationReference;
import ch.dunes.model.client.IVSOFactoryClient;
import ch.dunes.model.type.TypeConverter;

/**
 * List of the objects an authorization element refers to: the object (with its icon), its type and
 * the relation name when the reference is a relation.
 */
public class AuthorizationReferenceListPanel extends GenericListPanel {

	private IVSOFactoryClient factory;

	public void setFactory(IVSOFactoryClient factory) {
		this.factory = factory;
	}

	public IVSOFactoryClient getFactory() {
		return factory;
	}

	protected String[] getInformationKeys(Object value) {
		return new String[] { _localizator.getResourceString("TYPE_COLUMN") };
	}

	protected String[] getInformationValues(Object value) {
		String type = ((AuthorizationReference) value).getObjType();
		// A null type is shown as empty text.
		return new String[] { type != null ? type : "" };
	}

	protected String[] getColumnsTitle() {
		return new String[] { _localizator.getResourceString("NAME_COLUMN"), _localizator.getResourceString("TYPE_COLUMN"),
				_localizator.getResourceString("RELATION_COLUMN") };
	}

	private String getReferenceName(AuthorizationReference reference) {
		Object object = reference.getReferenceObject();
		// Without a resolved object the stored string form is the only name available.
		if (object == null)
			return reference.getObjStringRep();
		return TypeConverter.getSharedConverter().toDisplayValue(object);
	}

	protected Object getObjectValue(Object value, int column) {
		AuthorizationReference reference = (AuthorizationReference) value;
		switch (column) {
		case 0:
			Object object = reference.getReferenceObject();
			// The icon comes from the object itself through VSOListPanel.getIconValue; _errorIcon
			// marks references whose object is null.
			return new Object[] { object != null ? VSOListPanel.getIconValue(object) : _errorIcon, getReferenceName(reference) };
		case 1:
			return reference.getObjType();
		case 2:
			return reference.getRelationName();
		}
		// Any column beyond the three titled ones gives an empty string.
		return "";
	}

	protected Comparable getComparisonValue(int column, Object value) {
		AuthorizationReference reference = (AuthorizationReference) value;
		switch (column) {
		case 0:
			// Sorts on the displayed name rather than the object, so the order matches what the
			// user reads.
			return getReferenceName(reference);
		case 1:
			return reference.getObjType();
		case 2:
			return reference.getRelationName();
		}
		return "";
	}

	protected boolean matchSearch(Object value, String search) {
		return matchInputString(getReferenceName((AuthorizationReference) value), search);
	}
}
