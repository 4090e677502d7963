/*
 * Finds resource elements on the server whose name matches the typed text and whose mime type is
 * "application/zip", and lists them by file name, category path and description. computeQuery
 * turns the input into a query. findElements runs that query through the factory given to
 * setVSOFactory, so the factory must be set before a search. The remaining methods supply the
 * table text, sort keys, detail fields and a local filter over the results.
 */
package ch.dunes.vso.list;

import ch.dunes.gui.UIUtils;
import ch.dunes.gui.graphics.VCOIcons;
import ch.dunes.io.FileHelper;
import ch.dunes.model.client.IVSOFactoryClient;
import ch.dunes.model.resource.ResourceElement;
import ch.dunes.query.DunesQuery;
import ch.dunes.query.DunesQueryResult;
import ch.dunes.query.QueryAnd;
import ch.dunes.query.QueryExpression;
import ch.dunes.query.QueryExpressionLike;
import ch.dunes.vso.state.ResourceElementStateHelper;

import javax.swing.Icon;

public class WebViewResourceFinderListPanel extends FinderGenericListPanel {

	protected IVSOFactoryClient factory;

	private Icon icon_html = UIUtils.getIconImage(this, VCOIcons.FILETYPE.HTML);

	public WebViewResourceFinderListPanel() {

	}

	

	@Override
	protected DunesQuery computeQuery(String inputText) {
		// Input "site" gives "*site*"; null or empty input gives "*", which matches any name.
		String pattern = inputText != null && inputText.length() > 0 ? "*"
				+ inputText + "*" : "*";
		QueryExpression nameExpression = new QueryExpressionLike("name", pattern);
		// QueryAnd requires both the name pattern and the zip mime type to hold.
		QueryExpression mimeTypeExpression = new QueryExpressionLike(
				"mimeType", "application/zip");
		QueryAnd fullExpression = new QueryAnd(nameExpression,
				mimeTypeExpression);
		// The number of results fetched is capped by the application's default fetch size.
		DunesQuery dq = new DunesQuery(fullExpression,
				getApplcationDefaultFetchSize());
		return dq;
	}

	@Override
	protected DunesQueryResult findElements(DunesQuery query)
			throws InterruptedException, FinderGenericException {
		try {
			// Any exception from the factory is wrapped in FinderGenericException with its
			// message; with no factory set, the NullPointerException is wrapped the same way.
			return getVSOFactory().findForQuery("ResourceElement", query);
		} catch (Exception e) {
			throw new FinderGenericException("Cannot fetch objects, reason : "
					+ e.getMessage(), e);
		}
	}

	@Override
	protected String[] getColumnsTitle() {
		return new String[] { _localizator.getResourceString("NAME"),
				_localizator.getResourceString("PATH"),
				_localizator.getResourceString("DESCRIPTION") };
	}

	@Override
	protected Comparable getComparisonValue(int column, Object object) {
		ResourceElement item = (ResourceElement) object;
		switch (column) {
		case 0:
			// Only the file-name part of the element name is sorted and shown.
			return FileHelper.getFileName(item.getName());
		case 1:
			return item.getCategoryPath();
		case 2:
			return item.getDescription();
		}
		return null;
	}

	@Override
	protected String[] getInformationKeys(Object value) {
		ResourceElement item = (ResourceElement) value;
		return new String[] { _localizator.getResourceString("DESCRIPTION") };
	}

	@Override
	protected String[] getInformationValues(Object value) {
		ResourceElement item = (ResourceElement) value;
		return new String[] { item.getDescription() };
	}

	private Icon getIconForItem(ResourceElement item) {
		// The icon comes from the element's state, not from its file type.
		return ResourceElementStateHelper.getIcon(item, true);
	}

	@Override
	protected Object getObjectValue(Object value, int column) {
		ResourceElement item = (ResourceElement) value;
		Icon icon = getIconForItem(item);

		switch (column) {
		case 0:
			String name = FileHelper.getFileName(item.getName());
			return (new Object[] { icon, name });
		case 1:
			return item.getCategoryPath();
		case 2:
			return item.getDescription();
		}
		return null;
	}

	@Override
	protected boolean matchSearch(Object value, String searchText) {
		ResourceElement item = (ResourceElement) value;
		if (matchInputString(item.getName(), searchText)) {
			return true;
		}
		if (matchInputString(item.getMimeType(), searchText)) {
			return true;
		}
		return false;
	}

	public void setVSOFactory(IVSOFactoryClient factory) {
		this.factory = factory;

	}

	public IVSOFactoryClient getVSOFactory() {
		return factory;
	}
	

}
