/*
 * Shows the details of an inventory object. It resolves the object from the component's string
 * value by the same rules as the inventory action component, reads the properties of the web
 * object's FinderResult, and maps attribute names to display names from the finder attributes of
 * the object's type. getNameForAttribute chains these by looking up the property named by the
 * attribute parameter in the map from getFinderProperties.
 */
package ch.dunes.web.webview.components;

import ch.dunes.model.sdk.FinderAttribute;
import ch.dunes.model.sdk.FinderResult;
import ch.dunes.model.sdk.ModuleInfo;
import ch.dunes.model.sdk.SDKFinderException;
import ch.dunes.model.sdk.SDKNoSuchTypeException;
import ch.dunes.model.type.ConvertorContext;
import ch.dunes.model.type.ConvertorException;
import ch.dunes.model.type.UnsupportedTypeException;
import ch.dunes.util.DunesServerException;
import ch.dunes.vso.web.FactoryException;

import java.rmi.RemoteException;
import java.util.Properties;

import org.jboss.logging.Logger;

public abstract class InventoryDetail extends WebObjectComponent
{
    ////////////////////////////////////////////////////////////////////////////
    // Class Fields
    ////////////////////////////////////////////////////////////////////////////

    private static Logger log = Logger.getLogger(InventoryDetail.class);

    ////////////////////////////////////////////////////////////////////////////
    // Abstract methods
    ////////////////////////////////////////////////////////////////////////////

    @Override
    public abstract String getAttribute();

    public abstract void setAttribute(String attribute);

    ////////////////////////////////////////////////////////////////////////////
    // Methods
    ////////////////////////////////////////////////////////////////////////////

    @Override
    public Object convertFromTypeToObject()
    {
        // The id moduleInfo picks the module whose name equals getType(). Any other id is fetched
        // remotely as a FinderResult, and every handled failure ends in null.
        FinderResult fr = null;
        String finderResultId = getStringValue();
        // init for moduleInfo objects
        if (finderResultId.equals("moduleInfo"))
        {
            ModuleInfo moduleInfo = null;
            try
            {
                ModuleInfo[] infos = null;
                infos = getFactory().getAllModuleInfo();
                for (ModuleInfo info : infos)
                {
                    // The first module with a matching name wins.
                    if (info.getModuleName().equals(getType()))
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
        // init for other objects
        try
        {
            fr = (FinderResult)getFactory().findForId(getType(),
                    finderResultId, ConvertorContext.REMOTE_CONTEXT);
        }
        catch (RemoteException e)
        {
            log.debug("Error when trying to get the factory", e);
        }
        catch (DunesServerException e)
        {
            log.debug("Error when trying to get the factory", e);
        }
        catch (FactoryException e)
        {
            log.debug("Error when trying to get the factory", e);
        }
        catch (SDKNoSuchTypeException e)
        {
            log.debug("The type : " + getType() + " dosen't exist.", e);
        }
        catch (SDKFinderException e)
        {
            log.debug("Error when trying to get the SDK Object", e);
        }
        if (fr != null)
        {
            return fr;
        }
        return null;
    }

    public Properties getFinderProperties()
    {
        Properties props = null;
        try
        {
            // Only FactoryException is caught. In that case, or when no finder result is found, the
            // method returns null properties.
            FinderResult fr = getWebObject().getFinderResult(getFactory());
            if (fr != null)
            {
                props = fr.getProperties();
            }
        }
        catch (FactoryException e)
        {
            log.error("Error when trying to get the factory", e);
        }
        return props;
    }

    /**
     * Returns the display name for attribute key on the web object's type. Only attributes shown
     * in the description whose getType() is 0 are considered, and null is returned when none
     * match.
     */
    public String getAttributeDisplayName(String key)
    {
        FinderAttribute[] finderAttributes = null;
        String attrDisplayName = null;
        try
        {
            finderAttributes = getFactory().getAttributesForType(
                    getWebObject().getType());
        }
        catch (RemoteException e)
        {
            log.debug("Error when trying to get the factory", e);
        }
        catch (FactoryException e)
        {
            log.debug("Error when trying to get the factory", e);
        }
        catch (SDKNoSuchTypeException e)
        {
            log.debug("Error when trying to get the factory", e);
        }
        catch (DunesServerException e)
        {
            log.debug("Error when trying to get the factory", e);
        }
        catch (UnsupportedTypeException e)
        {
            log.debug("Impossible to retrieve object", e);
        }
        catch (ConvertorException e)
        {
            log.debug("Impossible to convert object", e);
        }
        // The loop does not break, so when several attributes match, the display name of the last
        // one is returned.
        if (finderAttributes != null)
        for (FinderAttribute attr : finderAttributes)
        {
            if (attr.isShowInDescription() && attr.getType() == FinderAttribute.TYPE_ATTRIBUTE
                    && attr.getName().equals(key))
            {
                attrDisplayName = attr.getDisplayName();
            }
        }
        return attrDisplayName;
    }

    public String getNameForAttribute()
    {
        // The attribute parameter is used as a property key. A key missing from the properties
        // makes Properties.getProperty return null.
        Properties props = getFinderProperties();
        return props == null ? null : props.getProperty(getAttribute());
    }
}
