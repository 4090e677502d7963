/*
 * Serves one level of a chooser tree as a list of single-quoted object literals. On each request,
 * pageBeginRender and setValuesFromUrl copy widgetId, objectId and formId from the request into
 * session-persisted properties. When a parameter is absent, the earlier value is kept.
 * getJasonText then reads those properties. An objectId of "root" lists the children of an SDK
 * root object, or of the module named by the type. Any other objectId lists the children of the
 * object encoded in widgetId. Children are filtered by matchExpression and marked as folders
 * through isSourceEmpty.
 */
package ch.dunes.vso.web.webform.components.editors;

import ch.dunes.model.StringRepresentation;
import ch.dunes.model.client.IVSOFactoryClient;
import ch.dunes.model.presentation.ValueConvertionException;
import ch.dunes.model.sdk.FinderResult;
import ch.dunes.model.sdk.ModuleInfo;
import ch.dunes.model.type.ConvertorContext;
import ch.dunes.model.type.ConvertorException;
import ch.dunes.model.type.NotFoundObject;
import ch.dunes.model.type.TypeQualifierValue;
import ch.dunes.model.type.UnsupportedTypeException;
import ch.dunes.model.type.qualifier.TQSDKRootObject;
import ch.dunes.stats.CallTracer;
import ch.dunes.vso.web.FactoryException;
import ch.dunes.vso.web.Util;
import ch.dunes.vso.web.services.PluginImageService;
import ch.dunes.web.webview.WebApplication;
import ch.dunes.web.webview.WebVisitor;

import java.util.List;

import org.apache.tapestry.annotations.Persist;
import org.apache.tapestry.event.PageEvent;
import org.jboss.logging.Logger;

public abstract class MakeJasonFileForChooserTree extends MakeJasonFileForChooser {
	private static final Logger log = Logger.getLogger(MakeJasonFileForChooserTree.class);
	/**
	 * Session persistence keeps these ids across the separate requests that expand successive tree
	 * levels.
	 */
	@Persist("session")
	public abstract String getFormId();
	public abstract void setFormId(String formId);
	@Persist("session")
	public abstract String getWidgetId();
	public abstract void setWidgetId(String widgetId);
	@Persist("session")
	public abstract String getObjectId();
	public abstract void setObjectId(String objectId);

	@Override
	public void pageBeginRender(PageEvent event) {
		super.pageBeginRender(event);
		// The "data" parameter carries both ids; a key missing from it yields null and leaves the
		// stored value untouched.
		String data = Util.getParameter("data", this.getRequest());
		String widgetId = this.getObjectIdFromDataString(data, "widgetId");
		if (widgetId != null) {
			setWidgetId(widgetId);
		}
		String objectId = this.getObjectIdFromDataString(data, "objectId");
		if (objectId != null) {
			setObjectId(objectId);
		}
	}

	// Extracts the value, quoted or not, that follows the given key in the data string
	public String getObjectIdFromDataString(String data, String stringObject) {
		if (data == null) {
			return null;
		}
		return MakeJasonFileForTree.getValueFromDataString(data, stringObject);
	}

	@Override
	public void setValuesFromUrl() {
		super.setValuesFromUrl();
		// An empty formId is handled like an absent one, so the stored form id is only replaced by
		// a non-empty value.
		if (Util.getParameter("formId", this.getRequest()) != null && !"".equals(Util.getParameter("formId", this.getRequest()))) {
			String formId = Util.getParameter("formId", this.getRequest());
			setFormId(formId);
		}
	}


	@Override
	public String getJasonText() {
		// The watcher is ended before each return, including the early null returns after a failed
		// lookup.
		CallTracer.CallWatcher w = WebApplication.getWebApplication().beginNewWatcher("MakeJsonChooserTree.getJsonText");
		String objectId = this.getObjectId();
		List<FinderResult> list = null;
		if (objectId.equals("root")) {
			String type = this.getType();
			boolean isRootDefine = false;
			Object root = null;
			// Every SDK root qualifier is evaluated. isRootDefine becomes true once one resolves
			// to something other than null or NotFoundObject. Evaluation errors are only logged
			// and fall through to the module lookup below.
			for (TypeQualifierValue tqv : this.getParameter().getTypeQualifierValues()) {
				if (tqv.getTypeQualifier() instanceof TQSDKRootObject) {
					try {
						root = tqv.getValue(WebVisitor.getWebVisitor(getPage().getRequestCycle()).getUserFactory(), this.getParameter().getOgnlMap(), false,
								new ConvertorContext(ConvertorContext.Mode.Remote));
						if (!(root instanceof NotFoundObject) && root != null) {
							isRootDefine = true;
						}
					} catch (ValueConvertionException e) {
						log.debug("Error when trying to get the qualifier value" + e.getMessage());
					} catch (FactoryException e) {
						log.debug("Error when trying to get the factory." + e.getMessage());
					}
				}
			}
			// An array type is reduced to its element type, so "Array/Mod:Item" becomes
			// "Mod:Item".
			if (type.startsWith("Array/")) {
				type = type.substring("Array/".length(), type.length());
			}
			if (isRootDefine) {
				try {
					// A root value that is not a FinderResult makes this cast throw, and the
					// method returns null.
					FinderResult parent = (FinderResult) root;
					list = this.getWebVisitor().getFactory().findRelation(parent.getType(), parent.getId(), "CHILDREN", ConvertorContext.REMOTE_CONTEXT);
				} catch (Exception e) {
					log.debug("Error : " + e.getMessage(), e);
					w.end();
					return null;
				}
			} else {
				// If no module matches, miRoot is null and the dereference below throws inside the
				// try, so the method returns null. For "Mod:Item" the query uses type "Mod:" with
				// a null id.
				ModuleInfo miRoot = getModuleInfo(type);
				try {
					String inventoryType = miRoot.getModuleName() + ":";
					list = this.getWebVisitor().getFactory().findRelation(inventoryType, null, "CHILDREN", ConvertorContext.REMOTE_CONTEXT);
				} catch (Exception e) {
					log.debug("Error : " + e.getMessage(), e);
					w.end();
					return null;
				}
			}
		} else {
			StringRepresentation stringRepr = null;
			Object source = null;
			try {
				// widgetId holds the string representation of the node being expanded. Lookup
				// errors are only logged, so source stays null and the result is "[]".
				stringRepr = StringRepresentation.getFromUrlParameter(this.getWidgetId());
				source = stringRepr.fetchObjectValue(this.getWebVisitor().getFactory(), new ConvertorContext(ConvertorContext.Mode.Remote));
			} catch (UnsupportedTypeException e) {
				log.error("Component error: Impossible to retrieve object .");
			} catch (ConvertorException e) {
				log.error("Component error: Impossible to convert object .");
			} catch (Exception e) {
				log.error("Error when trying to get the factory .", e);
			}
			if (source instanceof FinderResult) {
				try {
					FinderResult parent = (FinderResult) source;
					list = this.getWebVisitor().getFactory().findRelation(parent.getType(), parent.getId(), "CHILDREN", ConvertorContext.REMOTE_CONTEXT);
				} catch (Exception e) {
					log.debug("Error : " + e.getMessage(), e);
					w.end();
					return null;
				}
			}
		}

		String jasonText = null;
		String prop = "";
		// Items rejected by matchExpression are skipped, so a comma is written before each
		// accepted item after the first rather than by list index. A null list produces "[]".
		for (int i = 0; list != null && i < list.size(); i++) {
			FinderResult obj = list.get(i);
			if (this.matchExpression(obj)) {
				if (prop.length() > 0) {
					prop += ",";
				}
				// Text values go through escapeString before being single-quoted. The widgetId,
				// isNotClickable and isFolder values are inserted as returned.
				prop += "{'title':'" + this.escapeString(obj.getDisplayName()) + "','widgetId':'" + this.getStringRepresentation(obj) + "','objectId':'" + this.escapeString(String.valueOf(obj.getId())) + "','type':'"+this.escapeString(String.valueOf(this.getType()))+"','formId':'"
						+ this.escapeString(String.valueOf(this.getFormId())) + "','isNotClickable':'" + this.isNotClickable(obj) + "','paramName':'" + this.escapeString(String.valueOf(this.getParamName())) + "','childIconSrc':'" + Util.EncodeUrl(PluginImageService.getUrl(getRequestCycle(), obj.getType())) + "','isFolder':" + this.isSourceEmpty(obj)
						+ "}";
			}
		}
		jasonText = "[" + prop + "]";
		w.end();
		return jasonText;
	}

	/**
	 * Returns true when the node reports children, meaning hasChildrenInRelation returned anything
	 * but -1. A lookup error counts as no children. Modules are queried as their name plus ":"
	 * with a null id. Objects that are neither FinderResult nor ModuleInfo are treated as folders.
	 */
	public boolean isSourceEmpty(Object cat) {
		if (cat instanceof FinderResult) {
			FinderResult parent = (FinderResult) cat;
			try {
				int ret = this.getWebVisitor().getFactory().hasChildrenInRelation(parent.getType(), parent.getId(), "CHILDREN");
				if (ret != -1) {
					return true;
				}
				return false;
			} catch (Exception e) {
				return false;
			}
		} else if (cat instanceof ModuleInfo) {
			try {
				ModuleInfo info = (ModuleInfo) cat;
				String type = info.getModuleName() + ":";
				int ret = this.getWebVisitor().getFactory().hasChildrenInRelation(type, null, "CHILDREN");
				if (ret != -1) {
					return true;
				}
				return false;
			} catch (Exception e) {
				log.debug("Error : " + e.getMessage(), e);
				return false;
			}
		} else {
			return true;
		}
	}

	/**
	 * Takes the text before the first colon as the module name, so "Array/Mod:Item" gives "Mod",
	 * and returns the first module with that exact name. A type with no colon makes substring
	 * throw. Any failure, or no match, yields null.
	 */
	public ModuleInfo getModuleInfo(String type) {
		if (type.startsWith("Array/")) {
			type = type.substring("Array/".length(), type.length());
		}
		ModuleInfo moduleInfo = null;
		try {
			String moduleName = null;
			int index = type.indexOf(':');
			moduleName = type.substring(0, index);
			ModuleInfo[] infos = ((IVSOFactoryClient) WebVisitor.getWebVisitor(getRequestCycle()).getUserFactory()).getAllModuleInfo();
			for (ModuleInfo info : infos) {
				if (info.getModuleName().equals(moduleName)) {
					moduleInfo = info;
					return moduleInfo;
				}
			}
		} catch (Exception e) {
			log.warn("Error : " + e.getMessage());
			moduleInfo = null;
		}
		return moduleInfo;
	}
}
