/*
 * Renders an inventory tree whose root comes from exactly one of three parameters: a page
 * attribute, an action run with its parameters, or a Java object passed in directly.
 * getGeneralObject checks that no more than one of them is set and resolves the root. getRootName
 * turns that root into a label and falls back to the plugin module's display name when there is no
 * root. The tree type comes from the page attribute named by pluginName and is cached in typeName
 * after the first lookup. Per-item helpers read the current item, either a ModuleInfo or a
 * FinderResult, to supply its icon, name, id, type and selection CSS class.
 */
package ch.dunes.web.webview.components;

import ch.dunes.model.ServerDunesObject;
import ch.dunes.model.StringRepresentation;
import ch.dunes.model.sdk.FinderResult;
import ch.dunes.model.sdk.ModuleInfo;
import ch.dunes.model.type.ConvertorContext;
import ch.dunes.model.type.ConvertorException;
import ch.dunes.model.type.TypeConverter;
import ch.dunes.model.type.UnsupportedTypeException;
import ch.dunes.util.DunesServerException;
import ch.dunes.util.StringUtil;
import ch.dunes.vso.web.FactoryException;
import ch.dunes.vso.web.services.PluginImageService;
import ch.dunes.web.webview.UtilWebviewComponent;
import ch.dunes.web.webview.WebVisitor;

import java.rmi.RemoteException;
import java.util.List;
import java.util.Set;

import org.apache.hivemind.ApplicationRuntimeException;
import org.apache.tapestry.IAsset;
import org.apache.tapestry.annotations.Parameter;
import org.apache.tapestry.asset.ExternalAsset;
import org.jboss.logging.Logger;

public abstract class InventoryTree extends ObjectTree
{
    ////////////////////////////////////////////////////////////////////////////
    // Class Fields
    ////////////////////////////////////////////////////////////////////////////

    private static Logger log = Logger.getLogger(InventoryTree.class);

    ////////////////////////////////////////////////////////////////////////////
    // Abstract methods
    ////////////////////////////////////////////////////////////////////////////

    @Parameter(name = "pluginName", required = false)
    public abstract String getPluginName();

    /**
     * Templates may bind this parameter under the alias root.
     */
    @Parameter(name = "attribute", aliases = "root", required = false)
    public abstract String getAttribute();

    /**
     * The action to be executed to get the root object
     */
    @Parameter(name = "action", required = false)
    public abstract String getAction();

    @Parameter(name = "actionParameters", required = false)
    public abstract List getActionParameters();

    /**
     * The default OGNL expression makes an unbound URL an empty string rather than null.
     */
    @Parameter(name = "actionPageUrl", required = false, defaultValue = "ognl:new java.lang.String('')")
    public abstract String getActionPageUrl();

    @Parameter(required = false, name = "object")
    public abstract Object getObjectParameter();

    /**
     * Holds the type computed by getType, so later calls return it without reading the page
     * attribute again.
     */
    public abstract String getTypeName();

    public abstract void setTypeName(String typeName);

    public abstract ModuleInfo getModule();

    public abstract void setModule(ModuleInfo module);

    public abstract String getTitle();

    public abstract void setTitle(String title);

    public abstract Object getItem();

    public abstract void setItem(Object item);

    public abstract Set getItemState();

    public abstract String getPluginTypeName();

    public abstract void setPluginTypeName(String pluginTypeName);

    ////////////////////////////////////////////////////////////////////////////
    // Methods
    ////////////////////////////////////////////////////////////////////////////

    /**
     * @return type of the object
     */
    public String getType()
    {
        // A cached type short-circuits the lookup, so later changes to the pluginName attribute
        // are not seen while typeName is set.
        if (getTypeName() != null)
        {
            return getTypeName();
        }
        Object o = null;
        String typeName = null;
        // When pluginName is set, the page attribute with that name holds the type string. A
        // TypeConverter.NullObject value is reported as a null attribute and raises a component
        // error.
        if (!StringUtil.isBlank(getPluginName()))
        {
            o = getWebviewPage().getAttribute(getPluginName());
            if (o instanceof TypeConverter.NullObject)
            {
                String errMsg = "Component error: The '" + getPluginName()
                        + "' attribute is null.";
                log.error(errMsg);
                throw new ApplicationRuntimeException(errMsg);
            }
            typeName = (String)o;
        }
        // Only the part before the first colon is kept: abc:Def becomes abc, and a value without a
        // colon is used unchanged.
        if (typeName.indexOf(':') != -1)
        {
            int index = typeName.indexOf(':');
            typeName = typeName.substring(0, index);
        }
        setTypeName(typeName);
        return typeName;
    }

    /**
     * Returns the label of the tree root. With no configured root the module display name is used;
     * otherwise it is the display name of the root as a FinderResult.
     */
    public String getRootName()
    {
        Object root = null;
        root = getGeneralObject();
        if (root == null)
        {
            // With no root, the module whose name equals getType() supplies the label.
            ModuleInfo moduleInfo = getModuleInfo(getType());
            if (moduleInfo == null)
            {
                String noModuleMsg = "Component error: No module found for type '"
                        + getType() + "'.";
                log.error(noModuleMsg);
                throw new ApplicationRuntimeException(noModuleMsg);
            }
            return moduleInfo.getModuleDisplayName();
        }
        StringRepresentation representation = null;
        String errMsg;
        try
        {
            // StringRepresentation wraps the root so that a root that is not a FinderResult can be
            // fetched as one below. If the wrapper cannot be built, a component error naming the
            // root's class and value is raised.
            representation = new StringRepresentation(root);
        }
        catch (UnsupportedTypeException e)
        {
            // representation is still null here, describe the root object instead
            errMsg = "Component error: Impossible to retrieve object with type = '"
                    + root.getClass().getName()
                    + "' and representation = '"
                    + root + "'.";
            log.error(errMsg);
            throw new ApplicationRuntimeException(errMsg);
        }
        catch (ConvertorException e)
        {
            errMsg = "Component error: Impossible to convert object with type = '"
                    + root.getClass().getName()
                    + "' and representation = '"
                    + root + "'.";
            log.error(errMsg);
            throw new ApplicationRuntimeException(errMsg);
        }
        representation.getType();
        try
        {
            // A root that is already a FinderResult is used directly. Any other root is fetched
            // remotely through its representation; fetch errors raise a component error.
            if (!(root instanceof FinderResult))
                root = representation.fetchObjectValue(getWebVisitor()
                        .getFactory(), new ConvertorContext(ConvertorContext.Mode.Remote));
        }
        catch (Exception e)
        {
            errMsg = "Component error: Impossible to fetch object with type = '"
                    + root.getClass().getName()
                    + "' and representation = '"
                    + root + "'.";
            log.error(errMsg, e);
            throw new ApplicationRuntimeException(errMsg, e);
        }
        FinderResult fr = (FinderResult)root;
        return fr.getDisplayName();
    }

    /**
     * Scans all modules from the request's visitor factory for one whose name equals type. Returns
     * the first match, or null when nothing matches or listing fails.
     */
    private ModuleInfo getModuleInfo(String type)
    {
        ModuleInfo moduleInfo = null;
        try
        {
            ModuleInfo[] infos = null;
            String moduleName = null;
            infos = WebVisitor.getWebVisitor(getRequestCycle()).getFactory()
                    .getAllModuleInfo();
            for (ModuleInfo info : infos)
            {
                if (info.getModuleName().equals(type))
                {
                    moduleInfo = info;
                    break;
                }
            }
        }
        catch (Exception e)
        {
            log.warn("Error : " + e.getMessage());
            moduleInfo = null;
        }
        return moduleInfo;
    }

    /**
     * Returns the server object from the visitor's factory. It returns null after logging when the
     * factory or the server call fails.
     */
    private ServerDunesObject getServerDunesObject()
    {
        try
        {
            return WebVisitor.getWebVisitor(getRequestCycle()).getFactory()
                    .getServerObject();
        }
        catch (RemoteException e)
        {
            log.debug("Error when trying to get the factory", e);
        }
        catch (FactoryException e)
        {
            log.debug("Error when trying to get the factory", e);
        }
        catch (DunesServerException e)
        {
            log.debug("Error when trying to get the factory", e);
        }
        return null;
    }

    /**
     * Chooses the tree icon for the current item. Modules use pluginTypeName, finder results use
     * their own type, and any other item gets no asset.
     */
    public IAsset getDynamicAsset()
    {
        if (getItem() instanceof ModuleInfo)
        {
            return new ExternalAsset(PluginImageService.getUrl(
                    getRequestCycle(), getPluginTypeName()), null);
        }
        else if (getItem() instanceof FinderResult)
        {
            FinderResult fr = (FinderResult)getItem();
            return new ExternalAsset(PluginImageService.getUrl(
                    getRequestCycle(), fr.getType()), null);
        }
        return null;
    }

    /**
     * @return the display name of the current item
     */
    public String getFinderResultDisplayName()
    {
        // This accessor and the two after it return null for any item that is not a FinderResult,
        // such as a ModuleInfo row.
        String name = null;
        if (getItem() instanceof FinderResult)
        {
            FinderResult frId = (FinderResult)getItem();
            name = frId.getDisplayName();
        }
        return name;
    }

    public String getFinderResultType()
    {
        String name = null;
        if (getItem() instanceof FinderResult)
        {
            FinderResult frId = (FinderResult)getItem();
            name = frId.getType();
        }
        return name;
    }

    public String getFinderResultId()
    {
        String name = null;
        if (getItem() instanceof FinderResult)
        {
            FinderResult frId = (FinderResult)getItem();
            name = frId.getId();
        }
        return name;
    }

    /**
     * Builds the per-plugin tree id from the same page attribute as the detail id; for example,
     * abc gives abc_tree.
     */
    public String getInventoryId()
    {
        String pluginName = (String)getWebviewPage().getAttribute(
                getPluginName());
        return pluginName + "_tree";
    }

    /**
     * Chooses the CSS class of the current row. With no selection every row is unselected. A
     * FinderResult row is selected when its id equals the selected id. Any other row counts as the
     * module row and is selected when the selected id is the literal moduleInfo.
     */
    public String getClasse()
    {
        String result = null;
        String selected = "treeItemselected";
        String notSelected = "treeItemNotSelected";
        if (getSelectedItemId() == null)
        {
            result = notSelected;
        }
        else if (getItem() instanceof FinderResult)
        {
            String selectedFR = getSelectedItemId();
            FinderResult finderResult = (FinderResult)getItem();
            if (selectedFR.equals(finderResult.getId()))
            {
                result = selected;
            }
            else
            {
                result = notSelected;
            }
        }
        else
        {
            String selectedModule = getSelectedItemId();
            if (selectedModule.equals("moduleInfo"))
            {
                result = selected;
            }
            else
            {
                result = notSelected;
            }
        }
        return result;
    }

    /**
     * Only one of the parameters "attribute", "action" or object must be
     * defined. Let's assert that it is true.
     * 
     * @param errMsg
     * @return true if the parameter are in the good range
     */
    public boolean assertParameters(String errMsg)
    {
        // Counts how many of attribute, action and object are set; blank strings do not count. The
        // result is false when the count exceeds one or when errMsg is non-null on entry. For
        // example, attribute and object both set gives 2 and false, while none set gives 0 and
        // true.
        int check = 0;
        if (!StringUtil.isBlank(getAttribute()))
        {
            check++;
        }
        if (!StringUtil.isBlank(getAction()))
        {
            check++;
        }
        if (getObjectParameter() != null)
        {
            check++;
        }
        if (check > 1)
        {
            errMsg = "More than one of the parameters 'attribute', 'javaObject' and 'action' are defined. Only one parameter must be defined.";
        }
        if (errMsg != null)
        {
            return false;
        }
        return true;
    }

    protected Object getGeneralObject()
    {
        String errMsg = null;
        Object o = null;
        // getGeneralObject passes null here, so false means that more than one root source is set.
        if (!assertParameters(errMsg))
        {
            errMsg = "More than one of the parameters 'attribute', 'javaObject' and 'action' are defined. Only one parameter must be defined.";
            log.error(errMsg);
            throw new ApplicationRuntimeException(errMsg);
        }
        // The source is chosen in this order: attribute, then action, then the object parameter.
        // With none set, the object parameter is returned even when it is null, and getRootName
        // then treats the root as absent.
        if (!StringUtil.isBlank(getAttribute()))
        {
            o = getWebviewPage().getAttribute(getAttribute());
            if (o instanceof TypeConverter.NullObject)
            {
                errMsg = "Component error: The '" + getAttribute()
                        + "' attribute (root) is null.";
                log.error(errMsg);
                throw new ApplicationRuntimeException(errMsg);
            }
        }
        else if (!StringUtil.isBlank(getAction()))
        {
            String actionName = getAction();
            // An attribute: prefix is matched case-insensitively and stripped, so Attribute:foo
            // passes foo to executeAction.
            if (actionName.toLowerCase().startsWith("attribute:"))
            {
                actionName = actionName.substring("attribute:".length());
            }
            // Action parameters are translated before the call. A NullObject result counts as the
            // action returning null and raises a component error.
            o = UtilWebviewComponent.executeAction(actionName,
                    translateParameters(getActionParameters()), this);
            if (o instanceof TypeConverter.NullObject)
            {
                errMsg = "Component error: The '" + getAction()
                        + "' action returns null.";
                log.error(errMsg);
                throw new ApplicationRuntimeException(errMsg);
            }
        }
        else
        {
            o = getObjectParameter();
            if (o instanceof TypeConverter.NullObject)
            {
                errMsg = "Component error: The '" + getObjectParameter()
                        + "' java object is null.";
                log.error(errMsg);
                throw new ApplicationRuntimeException(errMsg);
            }
        }
        return o;
    }

    /**
     * Derives the icon URL from the tree type. An Array/ prefix is dropped and then only the text
     * before the first colon is kept, so Array/abc:Def resolves the icon of abc.
     */
    public String getIconUrl()
    {
        String type = getType();
        if (type.startsWith("Array/"))
        {
            type = type.substring("Array/".length(), type.length());
        }
        int index = type.indexOf(':');
        String pluginName = null;
        if (index != -1)
        {
            pluginName = type.substring(0, index);
        }
        else
        {
            pluginName = type;
        }
        return PluginImageService.getUrl(getRequestCycle(), pluginName);
    }

    public String getJsonUrlForTree()
    {
        // Both URLs are resolved to absolute form by the page: the tree's JSON result page here,
        // and the partials folder below.
        return getWebviewPage().getAbsoluteUrl(
                "~/system/inventorytree_result.html");
    }

    public String getOtherPartUrl()
    {
        String url = null;
        url = getWebviewPage().getAbsoluteUrl("~/system/vmo/partials/");
        return url;
    }
}
