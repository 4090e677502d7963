/*
 * Adapts Policy objects to the two-column list of GenericListPanel. Each hook casts the element to
 * Policy and answers for column 0 (icon and name) or column 1 (state). The description is the only
 * information entry, and the name is the only field the search looks at.
 */
package ch.dunes.vso.list;

import ch.dunes.model.dunes.Policy;
import ch.dunes.vso.state.PolicyStateHelper;

/**
 * List of policies in two columns, name (with the policy's icon) and state, filtered locally by
 * name.
 */
public class PolicyListPanel extends GenericListPanel
{
	protected String[] getInformationKeys(Object object)
	{
		return new String[] { _localizator.getResourceString("DESCRIPTION") };
	}

	protected String[] getInformationValues(Object object)
	{
		String desc = ((Policy) object).getDescription();
		return new String[] { desc != null ? desc : "" };
	}

	protected String[] getColumnsTitle()
	{
		return new String[] { _localizator.getResourceString("NAME_COLUMN"), _localizator.getResourceString("STATE_COLUMN") };
	}

	/**
	 * Column 0 gives a two-element array, icon then name. Any column other than 0 or 1 yields an
	 * empty string.
	 */
	protected Object getObjectValue(Object object, int column)
	{
		Policy policy = (Policy) object;
		switch (column)
		{
		case 0:
			return new Object[] { PolicyStateHelper.getPolicyIcon(policy, false), policy.getName() };
		case 1:
			return PolicyStateHelper.getPolicyCellState(policy);
		}
		return "";
	}

	/**
	 * Sorting uses the raw name and state rather than the displayed cells.
	 */
	protected Comparable getComparisonValue(int column, Object object)
	{
		Policy policy = (Policy) object;
		switch (column)
		{
		case 0:
			return policy.getName();
		case 1:
			return policy.getState();
		}
		return "";
	}

	protected boolean matchSearch(Object object, String search)
	{
		return matchInputString(((Policy) object).getName(), search);
	}
}
