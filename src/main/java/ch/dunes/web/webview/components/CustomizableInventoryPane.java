package ch.dunes.web.webview.components;

import ch.dunes.model.ServerDunesObject;
import ch.dunes.util.DunesServerException;
import ch.dunes.vso.web.FactoryException;
import ch.dunes.web.webview.WebVisitor;

import java.rmi.RemoteException;

import org.apache.tapestry.annotations.Parameter;
import org.jboss.logging.Logger;

/**
 * Inventory Pane component rendering a tree grid.
 * The tree content is returned by the action given in <code>actionName</code>;
 * the root name (<code>rootName</code>) is optional.
 */
public abstract class CustomizableInventoryPane extends ListPane {
	private static Logger log = Logger.getLogger(CustomizableInventoryPane.class);
		
	/**
	 * Array of Strings holding the type to tabs mapping.
	 * @return the mapping
	 */
	@Parameter(required=false)
    public abstract String[] getType2TabsMapping();
	
	@Parameter(required=false)
    public abstract String getDetailUrl();
	
	@Parameter(required=false)
    public abstract String getWidgetId();
	
	@Parameter(required=false)
    public abstract String getActionName();
	
	@Parameter(required=false)
    public abstract String getActionParameterName();
	
	@Parameter(required=false)
    public abstract String getRootName();
	
	@Parameter(required=false)
    public abstract String getChildIconSrc();
	
	@Parameter(required=false)
    public abstract Boolean getShowGrid();
	
	/**
	 * The root of the grid: the server object of the user factory, or null if it cannot be retrieved.
	 * @return the root object
	 */
	public ServerDunesObject getRootObject() {
		// Each of the three failures is only logged at debug level and ends in null, so callers
		// get null when the user factory is unavailable.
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
	
	public String getRootDisplayName() {
		// An explicit rootName takes precedence over the root object's display name.
		if (this.getRootName() == null) {
			ServerDunesObject root = this.getRootObject();
			return root == null ? null : root.getDisplayName();
		}
		return this.getRootName();
	}
	
	public String getDisplayType2TabsMapping() {
		// This builds a script array literal: the mapping {"a","b"} gives "['a','b']" and an empty
		// mapping gives "[]".
		String  r = "[";
		String[] mapping = this.getType2TabsMapping();
		for (String myTabs:(mapping == null ? new String[0] : mapping)) {
			r+="'"+myTabs+"',";
		}
		
		// drop the trailing comma
		if (r.endsWith(",")) {
			r=r.substring(0, r.length()-1);
		}
		r+="]";
		System.out.println("r:"+r);
		return r;
	}
	
	public String getDisplayWidgetId() {
		return this.getWidgetId();
	}
	
	public String getJsonUrl() {
		// The action name is required only when the JSON URL is requested. It is appended as is to
		// the action page query.
		if (this.getActionName() == null){
			log.error("Action is missing: you should provide an action that will return the content of the tree.");
			throw new IllegalArgumentException("Action is missing: you should provide an action that will return the content of the tree.");
		}
		return this.getWebviewPage().getAbsoluteUrl("system/vmo/pages/action.html?action="+this.getActionName());
	}
	
	/**
	 * Return the child icon, or a default image when none is set.
	 * @return the icon source
	 */
	public String getIcon() {
		// Without childIconSrc, the default tree root image is used.
		if (this.getChildIconSrc() == null) {
			return "./system/resources/images/workflowsTreeRoot.png";
		}
		return this.getChildIconSrc();
	}

    public Boolean getTreeShowGrid() {
    	// An unbound showGrid is treated as false.
    	if (this.getShowGrid() == null) {
    		return false;
    	}
        return this.getShowGrid();
    }
	
	
}
