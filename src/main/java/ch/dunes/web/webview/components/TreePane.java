/*
 * Tree pane settings with a fallback for each optional parameter. The root label, JSON data URL,
 * child icon and grid flag are taken from parameters when given and are otherwise derived or
 * defaulted. The root object comes from the visitor's user factory.
 */
package ch.dunes.web.webview.components;

import ch.dunes.model.ServerDunesObject;
import ch.dunes.util.DunesServerException;
import ch.dunes.vso.web.FactoryException;
import ch.dunes.web.webview.WebVisitor;

import java.rmi.RemoteException;

import org.apache.tapestry.annotations.Parameter;
import org.jboss.logging.Logger;

public abstract class TreePane extends ListPane {
    
    private static Logger log = Logger.getLogger(TreePane.class);
    
    @Override
    @Parameter(required=false)
    public abstract String getDetailUrl();
    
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
     * Returns null when the factory lookup fails, and the failure is logged only at debug level.
     */
    public ServerDunesObject getRootObject() {
        ServerDunesObject rootObject = null;
        try {
            rootObject = WebVisitor.getWebVisitor(getPage().getRequestCycle()).getUserFactory().getServerObject();
        } catch (RemoteException e) {
            log.debug("Error when trying to get the factory", e);
        } catch (DunesServerException e) {
            log.debug("Error when trying to get the factory", e);
        } catch (FactoryException e) {
            log.debug("Error when trying to get the factory", e);
        }
        return rootObject;
    }
    
    /**
     * An explicit rootName takes precedence. Otherwise the root object's display name is used, or
     * null when the root object cannot be obtained.
     */
    public String getRootDisplayName() {
        if (getRootName() == null) {
            ServerDunesObject rootObject = getRootObject();
            return rootObject == null ? null : rootObject.getDisplayName();
        }
        return getRootName();
    }
    
    public String getJsonUrl() {
        // Without an action name the tree loads from the system tree page. With one, such as
        // 'listTasks', the URL becomes system/vmo/pages/action.html?action=listTasks.
        if (getActionName() == null) {
            return getWebviewPage().getAbsoluteUrl("~/system/tree_result.html");
        }
        return getWebviewPage().getAbsoluteUrl("system/vmo/pages/action.html?action=" + getActionName());
    }
    
    public String getIcon() {
        if(getChildIconSrc() == null) {
            return "./system/resources/images/workflowsTreeRoot.png";
        }
        
        return getChildIconSrc();
    }

    /**
     * A missing showGrid parameter means no grid.
     */
    public Boolean getTreeShowGrid() {
        if(getShowGrid() == null)
            return false;
        
        return getShowGrid();
    }
}
