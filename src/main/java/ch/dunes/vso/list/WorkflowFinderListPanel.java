/*
 * Shows workflows found by a server-side query in a three-column table of name, version and
 * category path. computeQuery turns the user's search token into a wildcard LIKE query on the
 * name. findElements runs that query through the IVSOFactoryClient set via setVSOFactory and wraps
 * any failure in FinderGenericException. The rows then go through the usual display, sort and
 * local search callbacks, which read each element as a Workflow. The factory must be set before a
 * search runs, because findElements reaches it through getVSOFactory.
 */
package ch.dunes.vso.list;

import ch.dunes.model.client.IVSOFactoryClient;
import ch.dunes.model.dunes.VersionableHelper;
import ch.dunes.model.workflow.Workflow;
import ch.dunes.model.workflow.WorkflowCategory;
import ch.dunes.query.DunesQuery;
import ch.dunes.query.DunesQueryResult;
import ch.dunes.query.QueryExpressionLike;
import ch.dunes.vso.gui.VMATableCell;
import ch.dunes.vso.state.WorkflowStateHelper;

import javax.swing.SwingConstants;

/**
 * An Query-able WorkflowListPanel
 */
public class WorkflowFinderListPanel extends FinderGenericListPanel implements ListPanelWithFactory {

	/**
	 * Holds the client used for the server query; it is set from outside through setVSOFactory and
	 * read by findElements.
	 */
	protected IVSOFactoryClient factory;

	@Override
	protected void initialize() {
		super.initialize();
		VMATableCell cell = createTableCell();
		cell.setHorizontalAlignment(SwingConstants.LEFT);
		getTable().getColumnModel().getColumn(1).setCellRenderer(cell);
	}

	@Override
	protected String[] getInformationKeys(Object element) {
		return new String[] { _localizator.getResourceString("DESCRIPTION") };
	}

	@Override
	protected String[] getInformationValues(Object element) {
		Workflow workflow = (Workflow) element;
		return new String[] { workflow.getDescription() };
	}

	@Override
	protected String[] getColumnsTitle() {
		return new String[] { _localizator.getResourceString("NAME_COLUMN"),
				_localizator.getResourceString("VERSION_COLUMN"),
				_localizator.getResourceString("CATEGORY_COLUMN") };
	}

	@Override
	protected Object getObjectValue(Object element, int columnIndex) {
		// A null row element shows "?" in every column.
		if (element == null)
			return "?";
		Workflow q = (Workflow) element;
		switch (columnIndex) {
		case 0:
			// The name cell is an {icon, text} pair, with " *" appended when the workflow is
			// locally modified.
			String value = q.getName();
			if (VersionableHelper.isLocallyModified(q))
				value += " *";
			return new Object[] { WorkflowStateHelper.getIcon(q,false), value };
		case 1:
			return q.getVersion();
		case 2:
			return getCategoryDisplay(q);
		}
		return "";
	}

	/**
	 * gets a displayable string for the WorkflowCategory including parents :
	 * <code> Level1Cat. / Level2Cat. / WorkflowCategory</code>
	 * 
	 * @param workflow
	 * @return the full displayable category name
	 */
	private String getCategoryDisplay(Workflow workflow) {
		// Walks from the workflow's own category up through its parents, prepending each name, and
		// prepends " / " only when another parent follows. For example, Root > Net > Wf gives
		// "Root / Net / Wf", and a workflow with no category gives an empty string.
		StringBuffer categoryPathName = new StringBuffer("");
		WorkflowCategory wfc = workflow
				.getWorkflowCategory();
		while (wfc != null) {
			categoryPathName.insert(0, wfc.getName());
			wfc = wfc.getParentWorkflowCategory();
			if (wfc != null)
				categoryPathName.insert(0, " / ");
		}
		return categoryPathName.toString();
	}

	@Override
	protected Comparable getComparisonValue(int columnIndex, Object element) {
		Workflow q = (Workflow) element;
		switch (columnIndex) {
		case 0:
			return q.getName();
		case 1:
			return q.getVersion();
		case 2:
			// Sorting by category uses the full path, so workflows group by their top-level
			// category first.
			return getCategoryDisplay(q);
		}
		return "";
	}

	@Override
	protected boolean matchSearch(Object element, String upperCaseSearchText) {
		Workflow workflow = (Workflow) element;
		// Local filtering checks only the name, not the category path.
		if (matchInputString(workflow.getName(), upperCaseSearchText))
			return true;

		return false;
	}

	/**
	 * do the actual search on server-side.
	 * 
	 * @param query
	 *            DunesQuery
	 * @throws FinderGenericException
	 *             : if any error occurs
	 */
	@Override
	protected DunesQueryResult findElements(DunesQuery query)
			throws InterruptedException, FinderGenericException {
		try {
			return getVSOFactory().findForQuery("Workflow", query);
		} catch (Exception e) {
			// Every exception from the factory call, including an InterruptedException, is wrapped
			// here with its message and cause.
			throw new FinderGenericException("Cannot fetch objects, reason : "
					+ e.getMessage(), e);
		}
	}

	@Override
	protected DunesQuery computeQuery(String searchToken) {
		// A null or empty token becomes "*", which matches every name. Any other token is wrapped,
		// so "back" gives "*back*" and matches anywhere in the name.
		String token = ((searchToken != null) && (searchToken.length() > 0)) ? "*"
				+ searchToken + "*"
				: "*";
		QueryExpressionLike expr = new QueryExpressionLike("name",
				token);
		// The application default fetch size is passed along with the LIKE expression.
		return new DunesQuery(expr, getApplcationDefaultFetchSize());
	}

	public void setVSOFactory(IVSOFactoryClient factory) {
		this.factory = factory;
	}

	public IVSOFactoryClient getVSOFactory() {
		return factory;
	}
}
