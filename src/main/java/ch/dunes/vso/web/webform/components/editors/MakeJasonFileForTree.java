package ch.dunes.vso.web.webform.components.editors;

import ch.dunes.model.ServerDunesObject;
import ch.dunes.vso.web.Util;

import org.apache.tapestry.annotations.Persist;
import org.apache.tapestry.event.PageEvent;
import org.jboss.logging.Logger;

/**
 * Base of the pages that give the children of a node of a tree (inventory, workflows) as JSON.
 * The tree asks with the "data" request parameter, e.g. "{widgetId:'root',objectId:'root'}":
 * widgetId names the node (a type or a string representation) and objectId its id.
 */
public abstract class MakeJasonFileForTree extends MakeJasonFile {

	private static final Logger log = Logger.getLogger(MakeJasonFileForTree.class);

	@Persist("session")
	public abstract String getWidgetId();
	public abstract void setWidgetId(String widgetId);

	@Persist("session")
	public abstract String getObjectId();
	public abstract void setObjectId(String objectId);

	/**
	 * Whether the node has children, so it is shown as a folder.
	 */
	public abstract boolean isSourceEmpty(Object node);

	public void pageBeginRender(PageEvent event) {
		String data = Util.getParameter("data", getRequest());
		if (data != null && data.length() > 0) {
			setWidgetId(getValueFromDataString(data, "widgetId"));
			setObjectId(getValueFromDataString(data, "objectId"));
		}
	}

	/**
	 * The quoted value that follows the key in the data string, or null.
	 */
	public static String getValueFromDataString(String data, String key) {
		int pos = data.indexOf(key);
		if (pos == -1)
			return null;
		int start = data.indexOf(':', pos + key.length());
		if (start == -1)
			return null;
		start++;
		while (start < data.length() && data.charAt(start) == ' ')
			start++;
		if (start < data.length() && (data.charAt(start) == '\'' || data.charAt(start) == '"')) {
			int end = data.indexOf(data.charAt(start), start + 1);
			return data.substring(start + 1, end == -1 ? data.length() : end);
		}
		int end = start;
		while (end < data.length() && data.charAt(end) != ',' && data.charAt(end) != '}')
			end++;
		return data.substring(start, end).trim();
	}

	/**
	 * The server object (root of the workflow categories) of the visitor's connection, or null if
	 * it can't be had.
	 */
	public ServerDunesObject getRootObject() {
		try {
			return getWebVisitor().getFactory().getServerObject();
		} catch (Exception e) {
			log.warn("Cannot get the server object: " + e.getMessage());
			return null;
		}
	}
}
