/*
 * Serves one level of a workflow tree, with tokens beneath workflows, as a list of single-quoted
 * object literals. A widgetId of "root" lists the server's root workflow categories. Any other
 * widgetId is decoded to a category, workflow or token whose children are listed. Each entry's
 * icon depends on its kind. isSourceEmpty, inherited from the workflow tree, decides whether an
 * entry can be expanded.
 */
package ch.dunes.vso.web.webform.components.editors;

import ch.dunes.model.ServerDunesObject;
import ch.dunes.model.StringRepresentation;
import ch.dunes.model.dunes.DunesObject;
import ch.dunes.model.type.ConvertorException;
import ch.dunes.model.type.UnsupportedTypeException;
import ch.dunes.model.workflow.Workflow;
import ch.dunes.model.workflow.WorkflowCategory;
import ch.dunes.model.workflow.WorkflowToken;
import ch.dunes.web.webview.WebVisitor;

import java.util.Vector;

import org.jboss.logging.Logger;

public abstract class MakeJasonFileForWebOperatorTree extends MakeJasonFileForWorkflowTree {
	private static final Logger log = Logger.getLogger(MakeJasonFileForTree.class);

	@Override
	public String getJasonText() {
		String widgetId = this.getWidgetId();
		Object[] list = new Object[0];

		if (widgetId.equals("root")) {
			ServerDunesObject root = getRootObject();
			// getRootObject returns null on failure, which gives an empty list and so "[]".
			list = root == null ? new Object[0] : root.getRootWorkflowCategorys().toArray();
		} else {
			StringRepresentation stringRepr = null;
			Object source = null;
			try {
				stringRepr = StringRepresentation.getFromUrlParameter(widgetId);
				// Decoding errors are only logged. Source stays null, no branch below matches, and
				// the result is "[]".
				source = stringRepr.getObjectValue(WebVisitor.getWebVisitor(getRequestCycle()).getFactory());
			} catch (UnsupportedTypeException e) {
				log.error("Component error: Impossible to retrieve object .");
			} catch (ConvertorException e) {
				log.error("Component error: Impossible to convert object .");
			} catch (Exception e) {
				log.error("Error when trying to get the factory .", e);
			}
			// A workflow lists its tokens, and a category lists its subcategories then its
			// workflows. A token lists its child tokens. A failure reading tokens returns null,
			// and any other source leaves list empty.
			if (source instanceof Workflow) {
				try {
					list = ((Workflow) source).getWorkflowTokens().toArray();
				} catch (Exception e) {
					return null;
				}
			} else if (source instanceof WorkflowCategory) {
				Vector<DunesObject> result = new Vector<DunesObject>();
				result.addAll(((WorkflowCategory) source).getWorkflowCategorys());
				result.addAll(((WorkflowCategory) source).getWorkflows());
				list = result.toArray();
			} else if (source instanceof WorkflowToken) {
				try {
					Vector<WorkflowToken> result = new Vector<WorkflowToken>();
					result.addAll(((WorkflowToken) source).getChildWorkflowTokens());
					list = result.toArray();
				} catch (Exception e) {
					return null;
				}
			}
		}

		String jasonText = null;
		String prop = "";

		// Icon paths here point straight into images/, without the icon/ subfolder that the parent
		// class uses.
		for (int i = 0; i < list.length; i++) {
			if (list[i] instanceof WorkflowCategory) {
				WorkflowCategory obj = (WorkflowCategory) list[i];
				// Names and ids are escaped before quoting. The widgetId and isFolder values are
				// inserted as returned.
				prop += "{'title':'" + this.escapeString(obj.getName()) + "','widgetId':'" + this.getStringRepresentation(obj) + "','objectId':'" + this.escapeString(String.valueOf(obj.getId()))
						+ "','childIconSrc':'./system/resources/images/workflow-group-16x16.png','isFolder':" + this.isSourceEmpty(obj) + "}";
			} else if (list[i] instanceof Workflow) {
				Workflow obj = (Workflow) list[i];
				prop += "{'title':'" + this.escapeString(obj.getName()) + "','widgetId':'" + this.getStringRepresentation(obj) + "','objectId':'" + this.escapeString(String.valueOf(obj.getId()))
						+ "','childIconSrc':'./system/resources/images/workflow-16x16.png','isFolder':" + this.isSourceEmpty(obj) + "}";
			} else if (list[i] instanceof WorkflowToken) {
				WorkflowToken obj = (WorkflowToken) list[i];
				String icon = "./system/resources/images/";
				// A token's icon follows its global state. A state outside these five leaves icon
				// as the bare directory path. Token entries also carry a 10px icon width and
				// height.
				if (obj.getGlobalState().equals("completed")) {
					icon += "state-success-10x10.gif";
				} else if (obj.getGlobalState().equals("running")) {
					icon += "state-running-10x10.gif";
				} else if (obj.getGlobalState().equals("failed")) {
					icon += "state-error-10x10.gif";
				} else if (obj.getGlobalState().equals("canceled")) {
					icon += "state-canceled-10x10.gif";
				} else if (obj.getGlobalState().equals("waiting")) {
					icon += "state-waiting-10x10.gif";
				}
				prop += "{'title':'" + this.escapeString(obj.getName()) + "','widgetId':'" + this.getStringRepresentation(obj) + "','objectId':'" + this.escapeString(String.valueOf(obj.getId()))
						+ "','childIconSrc':'" + icon + "','isFolder':" + this.isSourceEmpty(obj) + ",'childIconWidth':'10px','childIconHeight':'10px'}";
			}
			// The comma goes after every element except the last, so n entries get n-1 separators.
			if (i != list.length - 1) {
				prop += ",";
			}
		}
		jasonText = "[" + prop + "]";
		return jasonText;

	}
}
