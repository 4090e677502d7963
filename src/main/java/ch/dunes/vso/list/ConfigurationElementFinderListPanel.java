/*
 * Lists configuration elements fetched by a name query in a three-column table: name with state
 * icon, version, and category path. computeQuery turns the search text into a wildcard
 * like-expression on name. findElements runs that query against the factory given to setVSOFactory
 * and wraps any failure in FinderGenericException. Without a factory, every search ends in that
 * exception. The remaining overrides give the inherited finder panel its cell values, sort keys,
 * description text and a name-only local match.
 */
package ch.dunes.vso.list;

import ch.dunes.model.client.IVSOFactoryClient;
import ch.dunes.model.configuration.ConfigurationElement;
import ch.dunes.model.configuration.ConfigurationElementCategory;
import ch.dunes.query.DunesQuery;
import ch.dunes.query.DunesQueryResult;
import ch.dunes.query.QueryExpressionLike;
import ch.dunes.vso.gui.VMATableCell;
import ch.dunes.vso.state.ConfigurationElementStateHelper;

import javax.swing.SwingConstants;

/**
 * UI component to handle a list of ConfigurationElements but using a finder
 * (which can be long).
 */
public class ConfigurationElementFinderListPanel extends
		FinderGenericListPanel implements ListPanelWithFactory {

	protected IVSOFactoryClient factory = null;

	/**
	 * Create an instance of ConfigurationElementFinderListPanel.
	 */
	public ConfigurationElementFinderListPanel() {
		super();
	}

	protected void initialize() {
		super.initialize();
		VMATableCell cell = this.createTableCell();
		cell.setHorizontalAlignment(SwingConstants.LEFT);
		// Column 1, the version, gets a left-aligned renderer cell.
		this.getTable().getColumnModel().getColumn(1).setCellRenderer(cell);
	}

	/**
	 * Return the keys present in the information panel.
	 */
	protected String[] getInformationKeys(Object target) {
		String[] keys = { _localizator.getResourceString("DESCRIPTION") };
		return keys;
	}

	/**
	 * Return the values presents in the information panel.
	 * 
	 * @param target
	 */
	protected String[] getInformationValues(Object target) {
		ConfigurationElement configurationElement = (ConfigurationElement) target;
		String[] values = { configurationElement.getDescription() };
		return values;
	}

	/**
	 * Return columns title for the table.
	 */
	protected String[] getColumnsTitle() {
		String[] values = { _localizator.getResourceString("NAME_COLUMN"),
				_localizator.getResourceString("VERSION_COLUMN"),
				_localizator.getResourceString("CATEGORY_COLUMN") };
		return values;
	}

	/**
	 * Return one cell value.
	 * 
	 * @param target
	 * @param column
	 */
	protected Object getObjectValue(Object target, int column) {
		// A null row shows "?" in every column.
		if (target == null) {
			return "?";
		}
		ConfigurationElement configurationElement = (ConfigurationElement) target;
		switch (column) {
		case 0:
			// Column 0 yields a two-element array holding the element's state icon and its name.
			Object[] values = {
					ConfigurationElementStateHelper.getIcon(
							configurationElement, true),
					configurationElement.getName() };
			return values;
		case 1:
			return configurationElement.getVersion();
		case 2:
			return this.getCategoryDisplay(configurationElement);
		}
		// Any column past 2 is shown as empty.
		return "";
	}

	/**
	 * Fill-up a buffer with all category names and return a string.
	 * 
	 * @param configurationElement
	 */
	private String getCategoryDisplay(ConfigurationElement configurationElement) {
		StringBuffer display = new StringBuffer("");
		ConfigurationElementCategory category = configurationElement
				.getConfigurationElementCategory();
		// Climbs from the element's own category through its parents, prepending each name so the
		// root comes first. For example, category B under parent A gives "A / B". An element with
		// no category gives "".
		while (category != null) {
			display.insert(0, category.getName());
			category = category.getParentConfigurationElementCategory();
			if (category != null) {
				display.insert(0, " / ");
			}
		}
		return display.toString();
	}

	/**
	 * The following methods are used to compute a value from one element. The
	 * method to compare is called from a Comparator used when ordering the
	 * table. The element can be compared using this value.
	 * 
	 * @param column
	 * @param target
	 */
	protected Comparable getComparisonValue(int column, Object target) {
		ConfigurationElement configurationElement = (ConfigurationElement) target;
		switch (column) {
		// Column 0 sorts by name alone, not by the icon and name array that the cell displays.
		case 0:
			return configurationElement.getName();
		case 1:
			return configurationElement.getVersion();
		case 2:
			return this.getCategoryDisplay(configurationElement);
		}
		return "";
	}

	/**
	 * Return true if the text match the target.
	 * 
	 * @param target
	 * @param text
	 */
	protected boolean matchSearch(Object target, String text) {
		ConfigurationElement configurationElement = (ConfigurationElement) target;
		// Only the name is tested, so version and category text never match the search.
		if (matchInputString(configurationElement.getName(), text)) {
			return true;
		}
		return false;
	}

	@Override
	protected DunesQueryResult findElements(DunesQuery query)
			throws InterruptedException, FinderGenericException {
		try {
			// Any failure, including a factory that was never set, becomes a
			// FinderGenericException that keeps the original cause.
			return this.getVSOFactory().findForQuery("ConfigurationElement",
					query);
		} catch (Exception e) {
			throw new FinderGenericException("Cannot fetch objects, reason : "
					+ e.getMessage(), e);
		}
	}

	@Override
	protected DunesQuery computeQuery(String inParam) {
		// Null or empty input becomes "*", which matches every name; the text "db" becomes "*db*",
		// a contains-match on name. The fetch size comes from the inherited application default.
		String param = (inParam == null || inParam.length() <= 0) ? "*"
				: "*" + inParam + "*";
		QueryExpressionLike expression = new QueryExpressionLike("name", param);
		return new DunesQuery(expression, this.getApplcationDefaultFetchSize());
	}

	/**
	 * Define the VSOFactoryClient to use to retrieve information for this list.
	 * 
	 * @param factoryClient
	 */
	public void setVSOFactory(IVSOFactoryClient factoryClient) {
		this.factory = factoryClient;
	}

	/**
	 * Return the the actual VSOFactory used by the list, or null.
	 */
	public IVSOFactoryClient getVSOFactory() {
		return this.factory;
	}

}
