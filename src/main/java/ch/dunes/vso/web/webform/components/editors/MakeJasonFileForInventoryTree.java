/*
 * Serves one level of an inventory tree as a list of single-quoted object literals. When objectId
 * is "root", widgetId holds a type, and the top-level children of that type's module are listed.
 * Otherwise widgetId is decoded to an object whose CHILDREN relation is listed. Every child is
 * emitted without filtering, and isSourceEmpty decides whether each one shows as a folder.
 */
package ch.dunes.vso.web.webform.components.editors;

import ch.dunes.model.StringRepresentation;
import ch.dunes.model.client.IVSOFactoryClient;
import ch.dunes.model.sdk.FinderResult;
import ch.dunes.model.sdk.ModuleInfo;
import ch.dunes.model.type.ConvertorContext;
import ch.dunes.model.type.ConvertorException;
import ch.dunes.model.type.UnsupportedTypeException;
import ch.dunes.stats.CallTracer;
import ch.dunes.vso.web.Util;
import ch.dunes.vso.web.services.PluginImageService;
import ch.dunes.web.webview.WebApplication;
import ch.dunes.web.webview.WebVisitor;

import java.util.List;

import org.jboss.logging.Logger;

public abstract class MakeJasonFileForInventoryTree extends MakeJasonFileForTree {

	private static final Logger log = Logger.getLogger(MakeJasonFileForInventoryTree.class);

	@Override
	public String getJasonText() {
		// The watcher is ended before every return, including the null returns after a failed
		// lookup.
		CallTracer.CallWatcher w = WebApplication.getWebApplication().beginNewWatcher("MakeJsonInventory.getJsonText");

		String objectId = this.getObjectId();
		List<FinderResult> list = null;
		if (objectId.equals("root")) {
			// At the root level widgetId carries a type name, not an encoded object.
			String type = this.getWidgetId();
			Object root = null;

			if (type.startsWith("Array/")) {
				type = type.substring("Array/".length(), type.length());
			}

			// A null module info makes miRoot.getModuleName() throw inside the try, so an unknown
			// module returns null rather than "[]".
			ModuleInfo miRoot = getModuleInfo(type);
			try {
				String inventoryType = miRoot.getModuleName() + ":";
				list = this.getWebVisitor().getFactory().findRelation(inventoryType, null, "CHILDREN", ConvertorContext.REMOTE_CONTEXT);
			} catch (Exception e) {
				log.debug("Error : " + e.getMessage(), e);
				w.end();
				return null;
			}
		} else {
			StringRepresentation stringRepr = null;
			Object source = null;
			try {
				// Decoding errors are only logged. Source and list then stay null, and the result
				// is "[]".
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

		// Every item is written, so the comma goes after each one except the last: three items
		// give "[{..},{..},{..}]".
		for (int i = 0; list != null && i < list.size(); i++) {
			FinderResult obj = list.get(i);
			// Text values are escaped before quoting. The widgetId and isFolder values are
			// inserted as returned.
			prop += "{'title':'" + this.escapeString(obj.getDisplayName()) + "','widgetId':'" + this.getStringRepresentation(obj) + "','objectId':'" + this.escapeString(String.valueOf(obj.getId())) + "','childIconSrc':'"
					+ Util.EncodeUrl(PluginImageService.getUrl(getRequestCycle(), obj.getType())) + "','isFolder':" + this.isSourceEmpty(obj) + "}";
			if (i != list.size() - 1) {
				prop += ",";
			}
		}
		jasonText = "[" + prop + "]";
		w.end();
		return jasonText;
	}

	/**
	 * Maps a type to its module by the text before the first colon, or by the whole type when
	 * there is no colon. Both "Array/Mod:Item" and "Mod" give "Mod". Returns the first exact name
	 * match, or null on no match or any failure.
	 */
	public ModuleInfo getModuleInfo(String type) {
		if (type.startsWith("Array/")) {
			type = type.substring("Array/".length(), type.length());
		}
		ModuleInfo moduleInfo = null;
		try {
			String moduleName = null;
			int index = type.indexOf(':');
			if (index != -1) {
				moduleName = type.substring(0, index);
			} else {
				moduleName = type;
			}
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

	@Override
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
}
