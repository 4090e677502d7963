/*
 * Non-finder list of policy templates in five columns (name, version, policy type, category and
 * rights), filtered locally by name through matchInputString. It runs no query of its own. The
 * rights column displays an icon but sorts on a separate text value.
 */
package ch.dunes.vso.list;

import ch.dunes.model.OperationsUtilities;
import ch.dunes.model.dunes.PolicyTemplate;
import ch.dunes.model.dunes.PolicyTemplateCategory;
import ch.dunes.model.dunes.VersionableHelper;
import ch.dunes.vso.app.util.OperationsDisplayHelper;
import ch.dunes.vso.gui.VMATableCell;
import ch.dunes.vso.state.PolicyTemplateStateHelper;

import javax.swing.SwingConstants;

public class PolicyTemplateListPanel extends GenericListPanel
{
	protected void initialize()
	{
		super.initialize();
		VMATableCell tableCell = createTableCell();
		tableCell.setHorizontalAlignment(SwingConstants.LEFT);
		// Must follow super.initialize, which sets up the table; only column 1, the version, is
		// left-aligned.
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
		String[] columns = new String[5];
		columns[0] = _localizator.getResourceString("NAME_COLUMN");
		columns[1] = _localizator.getResourceString("VERSION_COLUMN");
		columns[2] = _localizator.getResourceString("POLICY_TYPE_COLUMN");
		columns[3] = _localizator.getResourceString("CATEGORY_COLUMN");
		columns[4] = _localizator.getResourceString("RIGHTS_COLUMN");
		return columns;
	}

	protected String getTypeForTemplate(PolicyTemplate pt)
	{
		// Only type 0 is labelled; other types show an empty string.
		switch (pt.getType())
		{
		case PolicyTemplate.TYPE_ANY:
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
			// A locally modified template gets " *" after its name, for example "Backup *", paired
			// with its state icon.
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
		case 4:
			return OperationsDisplayHelper.getDisplayableIcon(pt);

		}
		return "";
	}

	private String getCategoryDisplay(PolicyTemplate pt)
	{
		// Builds the path from the root category down; a template with no category yields "".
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
			return pt.getName();
		case 1:
			return pt.getVersion();
		case 2:
			return getTypeForTemplate(pt);
		case 3:
			return getCategoryDisplay(pt);
		case 4:
			// Sorting on the rights column uses a text value, since the displayed cell is an icon.
			return OperationsUtilities.getDisplayableRgihts(pt);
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
}
