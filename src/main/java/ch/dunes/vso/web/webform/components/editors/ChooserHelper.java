/*
 * Static lookups shared by the chooser editors. One resolves a webform through the visitor bound
 * to the current request cycle. The other scans that webform's parameters by name. Neither keeps
 * any state.
 */
package ch.dunes.vso.web.webform.components.editors;

import ch.dunes.vso.web.webform.Webform;
import ch.dunes.vso.web.webform.WebformParameter;
import ch.dunes.web.webview.WebVisitor;

import org.apache.tapestry.IRequestCycle;
import org.jboss.logging.Logger;

/**
 * This class contains functionalities shared between Chooser editors.
 *
 */
public class ChooserHelper {
	/** log */
	public static final Logger log = Logger.getLogger(ChooserHelper.class);

	public ChooserHelper() {
	}

	/**
	 * Get a Webform with RequestCycle to get the current visitor and its factory.
	 * @param cycle RequestCycle
	 * @param uuid Uuid of the Webform
	 * @return Webform
	 */
	public static Webform getWebformFromUuid(IRequestCycle cycle, String uuid) {
		WebVisitor visitor = WebVisitor.getWebVisitor(cycle);
		return visitor.getWebform(uuid);
	}

	/**
	 * Get the webform parameter from name.
	 * @param webform Webform
	 * @param name
	 * @return WebformParameter
	 */
	public static WebformParameter getParameterFromName(Webform webform, String name) {
		// Linear scan in getAllParameters order. The first parameter whose name equals the
		// argument wins, so a duplicate name resolves to the earliest one.
		for (WebformParameter p : webform.getAllParameters()){
			if (p.getName().equals(name))
				return p;
		}
		// Reached when no name matches, so callers must be ready for null.
		return null;
	}
}
