/*
 * Serves one level of the workflow tree (categories, workflows and their tokens) as a list of
 * single-quoted object literals. When widgetId is "root", getRootObject supplies the server object
 * whose root categories form the top level. Otherwise widgetId is decoded into a category,
 * workflow or token. A category lists its subcategories then its workflows, a workflow lists its
 * tokens, and a token lists its child tokens. isSourceEmpty applies the same rules to tell whether
 * each entry can be expanded.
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
import ch.dunes.util.DunesServerException;
import ch.dunes.vso.web.FactoryException;
import ch.dunes.web.webview.WebVisitor;

import java.rmi.RemoteException;
import java.util.Vector;

import org.jboss.logging.Logger;

public abstract class MakeJasonFileForWorkflowTree extends MakeJasonFileForTree {
	private static final Logger log = Logger.getLogger(MakeJasonFileForWorkflowTree.class);

	@Override
	public String getJasonText() {
		String widgetId = this.getWidgetId();
		Object[] list = new Object[0];

		if (widgetId.equals("root")) {
			ServerDunesObject root = getRootObject();
			// A null root, returned by getRootObject when the factory cannot be reached, leaves
			// the list empty and the result "[]".
			if (root != null) {
				list = root.getRootWorkflowCategorys().toArray();
			}
		} else {
			StringRepresentation stringRepr = null;
			Object source = null;
			try {
				stringRepr = StringRepresentation.getFromUrlParameter(widgetId);
				// Decoding errors are only logged; source stays null and the result is "[]".
				source = stringRepr.getObjectValue(WebVisitor.getWebVisitor(getRequestCycle()).getFactory());
			} catch (UnsupportedTypeException e) {
				log.error("Component error: Impossible to retrieve object .");
			} catch (ConvertorException e) {
				log.error("Component error: Impossible to convert object .");
			} catch (Exception e) {
				log.error("Error when trying to get the factory .", e);
			}
			if (source instanceof Workflow) {
				try {
					// Reading tokens can fail, and that case returns null instead of an empty
					// list.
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
					Vector<DunesObject> result = new Vector<DunesObject>();
					result.addAll(((WorkflowToken) source).getChildWorkflowTokens());
					list = result.toArray();
				} catch (Exception e) {
					return null;
				}
			}
		}
		String jasonText = null;
		String prop = "";
		for (int i = 0; i < list.length; i++) {
			// The icon is rebuilt for each item from the images/icon/ directory. A token whose
			// state is not one of the five listed keeps only the directory path.
			String icon = "./system/resources/images/icon/";
			if (list[i] instanceof WorkflowCategory) {
				WorkflowCategory obj = (WorkflowCategory) list[i];
				icon += "workflow-group-16x16.png";
				prop += "{'title':'" + this.escapeString(obj.getName()) + "','widgetId':'" + this.getStringRepresentation(obj) + "','objectId':'" + this.escapeString(String.valueOf(obj.getId())) + "','childIconSrc':'" + icon
						+ "','isFolder':" + this.isSourceEmpty(obj) + "}";
			} else if (list[i] instanceof Workflow) {
				Workflow obj = (Workflow) list[i];
				icon += "workflow-16x16.png";
				prop += "{'title':'" + this.escapeString(obj.getName()) + "','widgetId':'" + this.getStringRepresentation(obj) + "','objectId':'" + this.escapeString(String.valueOf(obj.getId())) + "','childIconSrc':'" + icon
						+ "','isFolder':" + this.isSourceEmpty(obj) + "}";
			} else if (list[i] instanceof WorkflowToken) {
				WorkflowToken obj = (WorkflowToken) list[i];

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
				// Token entries also set the icon width and height to 10px.
				prop += "{'title':'" + this.escapeString(obj.getName()) + "','widgetId':'" + this.getStringRepresentation(obj) + "','objectId':'" + this.escapeString(String.valueOf(obj.getId())) + "','childIconSrc':'" + icon + "','isFolder':"
						+ this.isSourceEmpty(obj) + ",'childIconWidth':'10px','childIconHeight':'10px'}";
			}
			// The separator is written by index, after every element except the last, so two
			// categories give "[{..},{..}]".
			if (i != list.length - 1) {
				prop += ",";
			}
		}
		jasonText = "[" + prop + "]";
		return jasonText;
	}

	@Override
	public boolean isSourceEmpty(Object cat) {
		if (cat instanceof WorkflowCategory) {
			Vector<DunesObject> result = new Vector<DunesObject>();
			result.addAll(((WorkflowCategory) cat).getWorkflowCategorys());
			result.addAll(((WorkflowCategory) cat).getWorkflows());
			if (!result.isEmpty()) {
				return true;
			}
			return false;
		} else if (cat instanceof Workflow) {
			try {
				if (((Workflow) cat).getWorkflowTokens().isEmpty()) {
					return false;
				} else {
					return true;
				}
			} catch (RemoteException e) {
				log.warn("Error : " + e.getMessage());
				return true;
			} catch (DunesServerException e) {
				log.warn("Error : " + e.getMessage());
				return true;
			}
		} else if (cat instanceof WorkflowToken) {
			try {
				if (((WorkflowToken) cat).getChildWorkflowTokens().isEmpty()) {
					return false;
				} else {
					return true;
				}
			} catch (RemoteException e) {
				log.debug("Error : " + e.getMessage(), e);
				return true;
			} catch (DunesServerException e) {
				log.debug("Error : " + e.getMessage(), e);
				return true;
			}
		} else {
			return true;
		}
	}

	/**
	 * Returns the server object from the request's user factory. If any of the three caught
	 * exceptions occurs, it is logged at debug level and null is returned.
	 */
	public ServerDunesObject getRootObject() {
		try {
			return WebVisitor.getWebVisitor(getPage().getRequestCycle()).getUserFactory().getServerObject();
		} catch (RemoteException e) {
			log.debug("Error when trying to get the factory", e);
		} catch (DunesServerException e) {
			log.debug("Error when trying to get the factory", e);
		} catch (FactoryException e) {
			log.debug("Error when trying to get the factory", e);
		}
		return null;
	}
}
