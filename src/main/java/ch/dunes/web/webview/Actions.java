/*
 * Maps a symbolic constant name to a fully qualified action name, so callers such as
 * executeStaticAction can name an action by its constant.
 */
package ch.dunes.web.webview;

import org.jboss.logging.Logger;

public class Actions {
	private static final Logger log = Logger.getLogger(Actions.class);
	public static String VSO_GET_WORKFLOW_OUTPUT = "com.vmware.web.webview.getWorkflowOutput";
	public static String VSO_GET_OBJECT_FROM_PARAM = "com.vmware.web.webview.getObjectFromParam";

	/**
	 * Matching is exact and case-sensitive. Any other name is logged and causes a
	 * RuntimeException.
	 */
	public static String get(String constantName) {
		if (constantName.equals("VSO_GET_WORKFLOW_OUTPUT")) {
			return VSO_GET_WORKFLOW_OUTPUT;
		}
		if (constantName.equals("VSO_GET_OBJECT_FROM_PARAM")) {
			return VSO_GET_OBJECT_FROM_PARAM;
		}

		log.error("Unknown Static Action Constant: " + constantName);
		throw new RuntimeException("Unknown Static Action Constant: "
				+ constantName);
	}
}
