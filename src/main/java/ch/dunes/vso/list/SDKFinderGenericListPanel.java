/*
 * Generic finder panel for a type served by an SDK module factory, with columns and description
 * rows taken from the FinderAttribute descriptors passed in. Each row is a FinderResult whose
 * values are read by attribute name. The typed pattern is passed unchanged to the factory's find
 * call with the remote context. setSdkFactory must be called before a search runs.
 */
package ch.dunes.vso.list;

import ch.dunes.model.sdk.FinderAttribute;
import ch.dunes.model.sdk.FinderResult;
import ch.dunes.model.sdk.ISDKModuleFactory;
import ch.dunes.model.type.ConvertorContext;
import ch.dunes.query.DunesQuery;
import ch.dunes.query.DunesQueryResult;
import ch.dunes.query.QueryExpression;

import java.util.Vector;

import javax.swing.Icon;

public class SDKFinderGenericListPanel extends FinderGenericListPanel
{

	protected ISDKModuleFactory sdkFactory;
	private FinderAttribute[] m_finderAttributesForTable;
	private FinderAttribute[] m_finderAttributesForDescription;
	private String m_type;
	private Icon m_icon;

	public SDKFinderGenericListPanel(String modelObjectType, FinderAttribute[] attributes, Icon icon)
	{
		super();
		m_type = modelObjectType;
		// Splits the attributes before reloadStructure, which needs the table attribute list to
		// build its columns.
		computeFinderAttributes(attributes);
		m_icon = icon;
		reloadStructure();
	}

	protected DunesQueryResult findElements(DunesQuery dunesQuery) throws InterruptedException, FinderGenericException
	{
		// The cast holds only for queries built by computeQuery; failures are rethrown with the
		// message but without the cause.
		SDKQueryExpression queryElement = (SDKQueryExpression) dunesQuery.getQueryElement();
		try
		{
			return getSdkFactory().find(m_type, queryElement.getQueryString(), ConvertorContext.REMOTE_CONTEXT);
		}
		catch (Exception e)
		{
			throw new FinderGenericException("Unable to fetch, reason : " + e.getMessage());
		}
	}

	/**
	 * {@inheritDoc}
	 */

	protected DunesQuery computeQuery(String aPattern)
	{
		// The pattern goes through verbatim, with no wildcards added, unlike the name-like
		// finders.
		return new DunesQuery(new SDKQueryExpression(aPattern));
	}

	private void computeFinderAttributes(FinderAttribute[] attributes)
	{
		Vector vector = new Vector();
		Vector descriptionVector = new Vector();
		for (int i = 0; i < attributes.length; i++)
		{
			FinderAttribute attribute = attributes[i];
			if (attribute.isShowInTable())
				vector.add(attribute);
			// A description entry needs the description flag and attribute type 0; an attribute
			// can appear in both arrays.
			if (attribute.isShowInDescription() && (attribute.getType() == FinderAttribute.TYPE_ATTRIBUTE))
			{
				descriptionVector.add(attribute);
			}
		}
		m_finderAttributesForTable = new FinderAttribute[vector.size()];
		vector.toArray(m_finderAttributesForTable);

		m_finderAttributesForDescription = new FinderAttribute[descriptionVector.size()];
		descriptionVector.toArray(m_finderAttributesForDescription);

	}

	/**
	 * {@inheritDoc}
	 */

	protected String[] getInformationKeys(Object object)
	{
		// Slot 0 is always the ID label, followed by the description attributes;
		// getInformationValues fills its values in the same order.
		String[] result = new String[m_finderAttributesForDescription.length + 1];
		result[0] = _localizator.getResourceString("ID");
		for (int i = 0; i < m_finderAttributesForDescription.length; i++)
		{
			result[i + 1] = m_finderAttributesForDescription[i].getDisplayName();
		}
		return result;
	}

	/**
	 * {@inheritDoc}
	 */

	protected String[] getInformationValues(Object object)
	{
		String[] result = new String[m_finderAttributesForDescription.length + 1];
		result[0] = ((FinderResult) object).getId();
		for (int i = 0; i < m_finderAttributesForDescription.length; i++)
		{
			FinderAttribute finderAttribute = m_finderAttributesForDescription[i];
			result[i + 1] = ((FinderResult) object).get(finderAttribute.getName());
		}
		return result;
	}

	/**
	 * {@inheritDoc}
	 */

	protected Comparable getComparisonValue(int column, Object object)
	{
		// The column index addresses the table attribute array directly, so it must be below its
		// length.
		String name = m_finderAttributesForTable[column].getName();
		return ((FinderResult) object).get(name);
	}

	/**
	 * {@inheritDoc}
	 */

	protected String[] getColumnsTitle()
	{

		// Returns no columns while the table attributes have not been computed yet.
		if (m_finderAttributesForTable != null)
		{
			String[] columns = new String[m_finderAttributesForTable.length];
			for (int i = 0; i < m_finderAttributesForTable.length; i++)
			{
				columns[i] = m_finderAttributesForTable[i].getDisplayName();
			}
			return columns;
		}
		return new String[0];

	}

	/**
	 * {@inheritDoc}
	 */

	protected Object getObjectValue(Object object, int column)
	{
		String name = m_finderAttributesForTable[column].getName();
		// Only the first column is paired with the icon, and only when one was given.
		if (m_icon != null && column == 0)
		{
			return new Object[] { m_icon, ((FinderResult) object).get(name) };
		}
		return ((FinderResult) object).get(name);
	}

	/**
	 * {@inheritDoc}
	 */

	protected boolean matchSearch(Object object, String search)
	{
		for (int i = 0; i < m_finderAttributesForTable.length; i++)
		{
			String name = m_finderAttributesForTable[i].getName();
			String value = ((FinderResult) object).get(name);
			// Case-insensitive substring test over every table attribute, skipping null values;
			// "ab" matches "xABy".
			if (value != null && value.toUpperCase().indexOf(search.toUpperCase()) != -1)
				return true;

		}
		return false;
	}

	/**
	 * {@inheritDoc}
	 */

	protected boolean isSameObject(Object first, Object second)
	{
		if ((first instanceof FinderResult) && (second instanceof FinderResult))
		{
			FinderResult r1 = (FinderResult) first;
			FinderResult r2 = (FinderResult) second;
			// Two results are the same row when their ids are equal, even if they are different
			// objects.
			return r1.getId().equals(r2.getId());
		}
		return super.isSameObject(first, second);
	}

	public ISDKModuleFactory getSdkFactory()
	{
		return sdkFactory;
	}

	public void setSdkFactory(ISDKModuleFactory sdkFactory)
	{
		this.sdkFactory = sdkFactory;
	}

	/**
	 * Query element that keeps the raw user string so findElements can hand it to the SDK factory;
	 * the operand is always "==".
	 */
	private class SDKQueryExpression extends QueryExpression
	{

		private String q;

		public SDKQueryExpression(String aQueryString)
		{
			super("name", aQueryString);
			q = aQueryString;
		}

		public String getOperand()
		{
			return "==";
		}

		public String getQueryString()
		{

			return q;
		}

	}
}
