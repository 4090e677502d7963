/*
 * Finder panel for policy templates: the typed pattern becomes a name "like" query, which is run
 * through the factory client given to setVSOFactory. Results are shown in four columns. If no
 * factory was set, the null dereference in findElements is caught and rethrown as a
 * FinderGenericException.
 */
package ch.dunes.vso.list;

import ch.dunes.model.client.IVSOFactoryClient;
import ch.dunes.model.dunes.PolicyTemplate;
import ch.dunes.model.dunes.PolicyTemplateCategory;
import ch.dunes.model.dunes.VersionableHelper;
import ch.dunes.query.DunesQuery;
import ch.dunes.query.DunesQueryResult;
import ch.dunes.query.QueryExpressionLike;
import ch.dunes.vso.gui.VMATableCell;
import ch.dunes.vso.state.PolicyTemplateStateHelper;

import javax.swing.SwingConstants;

public class PolicyTemplateFinderListPanel extends FinderGenericListPanel implements ListPanelWithFactory
{
	protected IVSOFactoryClient factory;

	protected void initialize()
	{
		super.initialize();
		VMATableCell tableCell = createTableCell();
		tableCell.setHorizontalAlignment(SwingConstants.LEFT);
		// Runs after super.initialize so the table exists; only the version column gets the
		// left-aligned renderer.
		getTable().getColumnModel().getColumn(1).setCellRenderer(tableCell);
	}

	protected String[] getInformationKeys(Object object)
	{
		String[] result = new String[1];
		result[0] = _localizator.getResourceString("DESCRIPTION");
		return result;
	}

	protected String[] getInformationValues(Object object)
	{
		PolicyTemplate his = (PolicyTemplate) object;
		String[] result = new String[1];
		result[0] = his.getDescription();
		return result;
	}

	/**
	 * {@inheritDoc}
	 */
	protected String[] getColumnsTitle()
	{
		String[] columns = new String[4];
		columns[0] = _localizator.getResourceString("NAME_COLUMN");
		columns[1] = _localizator.getResourceString("VERSION_COLUMN");
		columns[2] = _localizator.getResourceString("POLICY_TYPE_COLUMN");
		columns[3] = _localizator.getResourceString("CATEGORY_COLUMN");
		return columns;
	}

	protected String getTypeForTemplate(PolicyTemplate pt)
	{
		// Only type 0 has a label; every other type value displays and sorts as an empty string.
		switch (pt.getType())
		{
		case 0:
			return _localizator.getResourceString("ANY_TYPE");
		}
		return "";
	}

	/**
	 * {@inheritDoc}
	 */

	protected Object getObjectValue(Object object, int column)
	{
		PolicyTemplate pt = (PolicyTemplate) object;
		switch (column)
		{
		case 0:
		{
			String name = pt.getName();
			// The name column returns an icon and text pair, and a locally modified template
			// "Backup" is shown as "Backup *".
			if (VersionableHelper.isLocallyModified(pt))
				name = name + " *";
			return (new Object[] { PolicyTemplateStateHelper.getIcon(pt, false), name });
		}
		case 1:
			return pt.getVersion();
		case 2:
			return getTypeForTemplate(pt);
		case 3:
			return getCategoryDisplay(pt);
		}
		return "";
	}

	private String getCategoryDisplay(PolicyTemplate pt)
	{
		// Walks from the template's category up through its parents, prepending each name and
		// adding a separator only when a parent exists; category "Child" under "Root" gives "Root
		// / Child", no category gives "".
		StringBuffer stringBuffer = new StringBuffer("");
		PolicyTemplateCategory policyTemplateCategory = pt.getPolicyTemplateCategory();
		while (policyTemplateCategory != null)
		{
			stringBuffer.insert(0, policyTemplateCategory.getName());

			policyTemplateCategory = policyTemplateCategory.getParentPolicyTemplateCategory();
			if (policyTemplateCategory != null)
				stringBuffer.insert(0, " / ");
		}
		return stringBuffer.toString();
	}

	/**
	 * {@inheritDoc}
	 */
	protected Comparable getComparisonValue(int column, Object object)
	{
		PolicyTemplate pt = (PolicyTemplate) object;
		switch (column)
		{
		case 0:
			// Sorting uses the bare name, so the " *" marker never affects order.
			return pt.getName();
		case 1:
			return pt.getVersion();
		case 2:
			return getTypeForTemplate(pt);
		case 3:
			return getCategoryDisplay(pt);
		}
		return "";
	}

	/**
	 * {@inheritDoc}
	 */
	protected boolean matchSearch(Object object, String search)
	{
		PolicyTemplate pt = (PolicyTemplate) object;
		return matchInputString(pt.getName(), search);
	}

	protected DunesQueryResult findElements(DunesQuery dunesQuery) throws InterruptedException, FinderGenericException
	{
		try
		{
			// Any failure, including an unset factory, is wrapped with its message and cause kept.
			return getVSOFactory().findForQuery("PolicyTemplate", dunesQuery);
		}
		catch (Exception e)
		{
			throw new FinderGenericException("Cannot fetch objects, reason : " + e.getMessage(), e);
		}
	}

	protected DunesQuery computeQuery(String aPattern)
	{
		// Null or empty matches every name with "*"; "abc" becomes "*abc*", a contains-match, and
		// the result size comes from getApplcationDefaultFetchSize.
		if ((aPattern == null || aPattern.length() == 0))
		{
			aPattern = "*";
		}
		else
		{
			aPattern = "*" + aPattern + "*";
		}
		QueryExpressionLike q = new QueryExpressionLike("name", aPattern);
		return new DunesQuery(q, getApplcationDefaultFetchSize());
	}

	public void setVSOFactory(IVSOFactoryClient aFactory)
	{
		factory = aFactory;
	}

	public IVSOFactoryClient getVSOFactory()
	{
		return factory;
	}

}
