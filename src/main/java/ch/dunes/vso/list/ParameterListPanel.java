/*
 * Three-column table of IParameter rows showing name, type and description, with the description
 * repeated in the information area and filtering done on the name alone. Every method casts the
 * row object to IParameter.
 */
package ch.dunes.vso.list;

import ch.dunes.model.IParameter;

public class ParameterListPanel extends GenericListPanel
{

	/**
	 * {@inheritDoc}
	 */

	protected String[] getInformationKeys(Object object)
	{
		String[] result = new String[1];
		result[0] = _localizator.getResourceString("DESCRIPTION");
		return result;
	}

	/**
	 * {@inheritDoc}
	 */

	protected String[] getInformationValues(Object object)
	{
		IParameter p = (IParameter) object;
		String[] result = new String[1];
		result[0] = p.getDescription();
		return result;
	}

	/**
	 * {@inheritDoc}
	 */

	protected Comparable getComparisonValue(int column, Object object)
	{
		IParameter p = (IParameter) object;
		// Cases must follow the column order of getColumnsTitle; any other index sorts as the
		// empty string.
		switch (column)
		{
		case 0:
			return p.getName();
		case 1:
			return p.getType();
		case 2:
			return p.getDescription();
		}
		return "";
	}

	/**
	 * {@inheritDoc}
	 */

	protected String[] getColumnsTitle()
	{
		String[] columns = new String[3];
		columns[0] = _localizator.getResourceString("NAME_COLUMN");
		columns[1] = _localizator.getResourceString("RESULT_TYPE_COLUMN");
		columns[2] = _localizator.getResourceString("DESCRIPTION");
		return columns;
	}

	/**
	 * {@inheritDoc}
	 */

	protected Object getObjectValue(Object object, int column)
	{
		IParameter p = (IParameter) object;
		switch (column)
		{
		case 0:
			return p.getName();
		case 1:
			return p.getType();
		case 2:
			return p.getDescription();
		}
		return "";
	}

	/**
	 * {@inheritDoc}
	 */

	protected boolean matchSearch(Object object, String search)
	{
		IParameter p = (IParameter) object;
		// Case-sensitive substring test on the name, unlike the matchInputString used by the other
		// panels; an empty search matches every row because indexOf("") is 0.
		return (p.getName().indexOf(search) != -1);
	}

}
