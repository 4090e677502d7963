/*
 * Single-column list that shows, sorts and filters every row by the shared TypeConverter's display
 * string, serving as the fallback panel the factory returns for unregistered types.
 */
package ch.dunes.vso.list;

import ch.dunes.model.type.TypeConverter;

/**
 * This class define a simple list panel for object and string that are already convert with TypeConverter
 */
public class ObjectListPanel extends GenericListPanel
{

	protected String[] getColumnsTitle()
	{
		// One column with an empty title.
		return new String[] { "" };
	}

	/**
	 * {@inheritDoc}
	 */

	protected Comparable getComparisonValue(int column, Object object)
	{
		return TypeConverter.getSharedConverter().toDisplayValue(object);
	}

	/**
	 * {@inheritDoc}
	 */

	protected String[] getInformationKeys(Object object)
	{
		// No information entries are shown for a selected object.
		return null;
	}

	/**
	 * {@inheritDoc}
	 */

	protected String[] getInformationValues(Object object)
	{
		return null;
	}

	/**
	 * {@inheritDoc}
	 */

	protected Object getObjectValue(Object object, int column)
	{
		return TypeConverter.getSharedConverter().toDisplayValue(object);
	}

	/**
	 * {@inheritDoc}
	 */

	protected boolean matchSearch(Object object, String search)
	{
		// Filtering uses the same converted text that is displayed, so what the user sees is what
		// gets matched.
		String displayValue = TypeConverter.getSharedConverter().toDisplayValue(object);
		return matchInputString(displayValue, search);
	}

}
