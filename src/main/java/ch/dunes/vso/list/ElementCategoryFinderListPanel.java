package ch.dunes.vso.list;

import ch.dunes.gui.UIUtils;
import ch.dunes.model.client.IVSOFactoryClient;
import ch.dunes.model.dunes.DunesObject;
import ch.dunes.query.DunesQuery;
import ch.dunes.query.DunesQueryResult;
import ch.dunes.query.QueryExpression;
import ch.dunes.query.QueryExpressionLike;
import ch.dunes.vso.gui.VMATableCell;

import javax.swing.Icon;
import javax.swing.SwingConstants;

/**
 * Finder over the categories of one kind of element, showing the name, the ancestor path and the
 * number of elements; a subclass tells the category type, its icon, its parent and its elements.
 */
public abstract class ElementCategoryFinderListPanel extends FinderGenericListPanel
		implements ListPanelWithFactory {

	protected IVSOFactoryClient factory;

	private Icon templateCategoryIcon; 

	private final String categoryType;

	protected ElementCategoryFinderListPanel(String categoryType, String iconPath) {
		this.categoryType = categoryType;
		templateCategoryIcon = UIUtils.getIconImage(this, iconPath);
	}

	/** The category's parent, null at the top. */
	protected abstract DunesObject getParentCategory(DunesObject category);

	/** How many elements the category holds. */
	protected abstract int getElementCount(DunesObject category);

	@Override
	protected void initialize() {
		super.initialize();

		// The path column is left-aligned.
		VMATableCell resultTableCell = createTableCell();
		resultTableCell.setHorizontalAlignment(SwingConstants.LEFT);
		getTable().getColumnModel().getColumn(1)
				.setCellRenderer(resultTableCell);
	}

	@Override
	protected String[] getInformationKeys(Object value) {
		String[] keys = new String[] { _localizator
				.getResourceString("DESCRIPTION") };
		return keys;
	}

	@Override
	protected String[] getInformationValues(Object value) {
		DunesObject cat = (DunesObject) value;
		String desc = "";
		if (cat.getDescription() != null) {
			desc = cat.getDescription();
		}
		return new String[] { desc };
	}

	@Override
	protected String[] getColumnsTitle() {

		String[] values = new String[] {
				_localizator.getResourceString("NAME_COLUMN"),
				_localizator.getResourceString("PATH_COLUMN"),
				_localizator.getResourceString("COUNT_COLUMN") };

		return values;
	}

	@Override
	protected Object getObjectValue(Object value, int column) {
		DunesObject cat = (DunesObject) value;
		switch (column) {
		case 0:
			return new Object[] { templateCategoryIcon, cat.getName() };
		case 1:
			return getCategoryDisplay(cat);
		case 2:
			// Exactly one gives the singular "ELEMENT". Zero and larger counts use "ELEMENT(S)".
			if (getElementCount(cat) == 1) {
				return getElementCount(cat) + " "
						+ _localizator.getResourceString("ELEMENT");
			}
			return getElementCount(cat) + " "
					+ _localizator.getResourceString("ELEMENT(S)");

		}
		return "";
	}

	/**
	 * Builds the ancestor path root first, leaving out the category itself, with a leading " / ".
	 * For C under B under A this gives " / A / B", and for a top-level category just " / ".
	 */
	private String getCategoryDisplay(DunesObject cat) {
		cat = getParentCategory(cat);
		StringBuffer buffer = new StringBuffer("");

		while (cat != null) {
			buffer.insert(0, cat.getName());
			cat = getParentCategory(cat);
			if (cat != null) {
				buffer.insert(0, " / ");
			}
		}
		buffer.insert(0, " / ");
		return buffer.toString();
	}

	@Override
	protected Comparable getComparisonValue(int column, Object value) {
		DunesObject cat = (DunesObject) value;
		switch (column) {
		case 0:
			return cat.getName();
		case 1:
			return getCategoryDisplay(cat);
		case 2:
			// Sorts on the numeric count, while the cell shows it as text, so 10 sorts after 9.
			return new Integer(getElementCount(cat));
		}

		return "";

	}

	@Override
	protected boolean matchSearch(Object value, String searchText) {
		DunesObject cat = (DunesObject) value;
		if (matchInputString(cat.getName(), searchText)) {
			return true;
		}
		return false;
	}

	@Override
	protected DunesQueryResult findElements(DunesQuery query)
			throws InterruptedException, FinderGenericException {
		try {
			// Any exception, including one from a factory never set, is rethrown as
			// FinderGenericException with the cause kept.
			return getVSOFactory().findForQuery(categoryType, query);
		} catch (Exception e) {
			throw new FinderGenericException("Cannot fetch objects, reason : "
					+ e.getMessage(), e);
		}
	}

	@Override
	protected DunesQuery computeQuery(String inputText) {
		// Null or empty input gives "*", matching every name. Otherwise it is a contains match, so
		// "net" becomes "*net*".
		String pattern = inputText != null && inputText.length() > 0 ? "*"
				+ inputText + "*" : "*";
		QueryExpression nameExpression = new QueryExpressionLike("name", pattern);
		DunesQuery dq = new DunesQuery(nameExpression,
				getApplcationDefaultFetchSize());
		return dq;
	}

	public void setVSOFactory(IVSOFactoryClient factory) {
		this.factory = factory;

	}

	public IVSOFactoryClient getVSOFactory() {
		return factory;
	}
}
