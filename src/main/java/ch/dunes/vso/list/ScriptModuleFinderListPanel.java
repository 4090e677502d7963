/*
 * Finder panel for script modules that turns the typed pattern into a name "like" query and runs
 * it through the factory client set with setVSOFactory. Results show in four columns: name,
 * version, result type and category name. Local filtering matches the name or the category name.
 * The signature is shown in the information area.
 */
package ch.dunes.vso.list;

import ch.dunes.model.client.IVSOFactoryClient;
import ch.dunes.model.dunes.ScriptModule;
import ch.dunes.model.dunes.VersionableHelper;
import ch.dunes.query.DunesQuery;
import ch.dunes.query.DunesQueryResult;
import ch.dunes.query.QueryExpressionLike;
import ch.dunes.vso.gui.VMATableCell;
import ch.dunes.vso.state.ScriptModuleStateHelper;

import javax.swing.Icon;
import javax.swing.SwingConstants;

/**
 * This class define a finder list panel for ScriptModule
 */
public class ScriptModuleFinderListPanel extends FinderGenericListPanel implements ListPanelWithFactory
{
	protected IVSOFactoryClient factory;

	protected void initialize()
	{
		super.initialize();
		VMATableCell tableCell = createTableCell();
		tableCell.setHorizontalAlignment(SwingConstants.LEFT);
		// Must follow super.initialize so the table exists; only column 1, the version, is
		// left-aligned.
		getTable().getColumnModel().getColumn(1).setCellRenderer(tableCell);
	}

	protected String[] getInformationKeys(Object object)
	{
		String[] result = new String[1];
		result[0] = _localizator.getResourceString("SIGNATURE");
		return result;
	}

	protected String[] getInformationValues(Object object)
	{
		ScriptModule his = (ScriptModule) object;
		String[] result = new String[1];
		result[0] = his.getSignature();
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
		columns[2] = _localizator.getResourceString("RESULT_TYPE_COLUMN");
		columns[3] = _localizator.getResourceString("MODULE_COLUMN");
		return columns;
	}

	/**
	 * {@inheritDoc}
	 */
	protected Object getObjectValue(Object object, int column)
	{
		ScriptModule sm = (ScriptModule) object;
		switch (column)
		{
		case 0:
		{
			String name = sm.getName();
			// A locally modified module shows " *" after its name, paired with its state icon;
			// sorting uses the bare name.
			if (VersionableHelper.isLocallyModified(sm))
				name = name + " *";
			Icon icon = ScriptModuleStateHelper.getIcon(sm, false);
			return (new Object[] { icon, name });
		}
		case 1:
			return sm.getVersion();
		case 2:
			return sm.getResultType();
		case 3:
			// Assumes every module has a category; a null category throws here, and also in
			// sorting and matchSearch.
			return sm.getScriptModuleCategory().getName();
		}
		return "";
	}

	/**
	 * {@inheritDoc}
	 */

	protected Comparable getComparisonValue(int column, Object object)
	{
		ScriptModule sm = (ScriptModule) object;
		switch (column)
		{
		case 0:
			return sm.getName();
		case 1:
			return sm.getVersion();
		case 2:
			return sm.getResultType();
		case 3:
			return sm.getScriptModuleCategory().getName();
		}
		return "";
	}

	/**
	 * {@inheritDoc}
	 */
	protected boolean matchSearch(Object object, String search)
	{
		ScriptModule sm = (ScriptModule) object;
		// Matches on the name first, then on the category name, so typing a category shows all of
		// its modules.
		if (matchInputString(sm.getName(), search))
			return true;
		if (matchInputString(sm.getScriptModuleCategory().getName(), search))
			return true;
		return false;
	}

	protected DunesQueryResult findElements(DunesQuery dunesQuery) throws InterruptedException, FinderGenericException
	{
		try
		{
			return getVSOFactory().findForQuery("ScriptModule", dunesQuery);
		}
		catch (Exception e)
		{
			// Wraps any failure, including an unset factory, keeping the original cause.
			throw new FinderGenericException("Cannot fetch objects, reason : " + e.getMessage(), e);
		}
	}

	protected DunesQuery computeQuery(String aPattern)
	{
		// Null or empty matches all names; "abc" becomes "*abc*", with the result size from
		// getApplcationDefaultFetchSize.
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
