/*
 * Shows web views in a three-column table of name with state icon, version, and rights icon. The
 * rights column gets a centred renderer fixed at 50 pixels. Views modified locally are marked with
 * an asterisk after their name. Sorting uses numeric versions and rights text, while the search
 * filter matches only the name, ignoring case.
 */
package ch.dunes.vso.list;

import ch.dunes.gui.UIUtils;
import ch.dunes.gui.graphics.VCOIcons;
import ch.dunes.model.OperationsUtilities;
import ch.dunes.model.dunes.VersionableHelper;
import ch.dunes.model.webview.WebView;
import ch.dunes.vso.app.util.OperationsDisplayHelper;
import ch.dunes.vso.gui.VMATableCell;
import ch.dunes.vso.state.WebViewStateHelper;

import javax.swing.Icon;
import javax.swing.SwingConstants;

public class WebViewListPanel extends GenericListPanel {

	private Icon webViewIcon;
	private Icon groupIcon;
	private Icon checkIcon;
	private Icon uncheckIcon;

	

	@Override
	protected void initialize() {
		super.initialize();

		VMATableCell resultTableCell = createTableCell();
		resultTableCell.setHorizontalAlignment(SwingConstants.LEFT);
		webViewIcon = UIUtils.getIconImage(this, VCOIcons.WEBVIEWS.WEBVIEW);
		groupIcon = UIUtils.getIconImage(this, VCOIcons.ACCESSRIGHT.GROUP);
		// Equal minimum and maximum widths pin the rights column at 50 px.
		VMATableCell stateTableCell = createTableCell();
		stateTableCell.setHorizontalAlignment(SwingConstants.CENTER);
		getTable().getColumnModel().getColumn(2).setCellRenderer(stateTableCell);
		getTable().getColumnModel().getColumn(2).setMaxWidth(50);
		getTable().getColumnModel().getColumn(2).setMinWidth(50);
		checkIcon = UIUtils.getIconImage(this, VCOIcons.CHECKED);
		uncheckIcon = UIUtils.getIconImage(this, VCOIcons.UNCHECKED);
	}

	@Override
	protected String[] getInformationKeys(Object value) {
		String[] keys = new String[] { _localizator
				.getResourceString("NAME") };
		return keys;
	}

	@Override
	protected String[] getInformationValues(Object value) {
		WebView wv = (WebView) value;
		return new String[] { wv.getName() };
	}

	@Override
	protected Comparable getComparisonValue(int column, Object object) {
		WebView wv = (WebView) object;
		switch (column) {
		case 0:
			return wv.getName();
		case 1:
			return new Integer(wv.getVersion());
		case 2:
			return OperationsUtilities.getDisplayableRgihts(wv);
		}
		return "";
	}

	@Override
	protected String[] getColumnsTitle() {

		String[] values = new String[] {
				_localizator.getResourceString("NAME_COLUMN"),
				_localizator.getResourceString("VERSION_COLUMN"),
				_localizator.getResourceString("RIGHTS_COLUMN") };

		return values;
	}

	/**
	 * A locally modified view named "Main" is shown as "Main *", next to its state icon.
	 */
	private Object[] getWebViewInfoCell(WebView wv) {
		String itemName = wv.getName();
		if (VersionableHelper.isLocallyModified(wv)) {
			itemName += " *";
		}
		return new Object[] { WebViewStateHelper.getIcon(wv, true), itemName };

	}
	
	
	private Icon getWevViewStateIcon(WebView wv) {
		// Only STATE_NONACTIVE gives the unchecked icon; every other state gives the checked one.
		if (wv.getState() == WebView.STATE_NONACTIVE) {
			return uncheckIcon;
		}else {
			return checkIcon;
		}
	}

	@Override
	protected Object getObjectValue(Object value, int column) {
		WebView wv = (WebView) value;

		switch (column) {
		case 0:
			return getWebViewInfoCell(wv);
		case 1:
			return wv.getVersion();
		case 2:
			return OperationsDisplayHelper.getDisplayableIcon(wv);
		}
		return "";
	}

	@Override
	protected boolean matchSearch(Object value, String searchText) {
		WebView wv = (WebView) value;
		// Case-insensitive substring test, so "main" matches "MainView"; an empty search text
		// matches every name because indexOf("") is 0.
		if (wv.getName().toUpperCase().indexOf(searchText.toUpperCase()) != -1) {
			return true;
		} else {
			return false;
		}
		
	}
}
