/*
 * Static helpers over configuration elements: copying one into a new or existing element, finding
 * attributes without a value, building a category path string, merging attribute definitions from
 * one element into another, and resolving a slash-separated category path from the root
 * categories. They reach data only through the elements' lazy getters and the factory client
 * passed in.
 */
package ch.dunes.model.configuration;

import ch.dunes.util.ObjectCompare;
import ch.dunes.model.IVSOFactory;
import ch.dunes.model.Attribute;
import ch.dunes.model.client.IVSOFactoryClient;
import ch.dunes.model.dunes.VersionHistory;
import ch.dunes.util.DunesServerException;

import java.rmi.RemoteException;
import java.util.Collection;
import java.util.Iterator;
import java.util.Vector;

public class ConfigurationElementHelper {
    
	/**
     * clone configuration element
     */
	public static ConfigurationElement cloneConfigurationElement (ConfigurationElement source, String newName) {
    	// The copy has no factory and no id and gets an unsaved pseudo content, so it stays a new
    	// element until stored.
    	ConfigurationElement tar = new ConfigurationElement(null, null);
    	tar.initContent();
    	cloneConfigurationElement(source, tar);
    	tar.setName(newName);
    	tar.setConfigStatus(source.getConfigStatus());
    	return tar;
    }
    
    /**
     * Overwrites name, description, content XML, version and version history of tar; the history
     * is rebuilt from the source history's XML rather than shared.
     */
    public static void cloneConfigurationElement(ConfigurationElement src, ConfigurationElement tar) {
    	tar.setName(src.getName());
        tar.setDescription(src.getDescription());
        tar.initContent();
        tar.getConfigurationElementContent().setXmlContent(src.getConfigurationElementContent().getXmlContent());
        tar.setVersion(src.getVersion());
        tar.setVersionHistory(VersionHistory.newWithXmlContent(src.getVersionHistory().getXmlContent()));
    }
    
    @SuppressWarnings("unchecked")
	public static Collection<Attribute> computeMissingAttributes(ConfigurationElement cfg) {
    	// An attribute counts as missing when its string value is null or the literal "__NULL__";
    	// hasMissingAttributes uses the same test but stops at the first hit.
    	Collection<Attribute> toMerge = new Vector<Attribute>();
    	for (Iterator iter = cfg.getAttributes().iterator(); iter.hasNext();) {
  			Attribute attr = (Attribute) iter.next();
  			if ((attr.getStringValue() == null) || (attr.getStringValue().equals("__NULL__"))) {
  				toMerge.add(attr);
  			}
    	}
    	return toMerge;
    }
    
    @SuppressWarnings("unchecked")
	public static boolean hasMissingAttributes(ConfigurationElement cfg) {
    	for (Iterator iter = cfg.getAttributes().iterator(); iter.hasNext();) {
  			Attribute attr = (Attribute) iter.next();
  			if ((attr.getStringValue() == null) || (attr.getStringValue().equals("__NULL__"))) {  				
  				return true;
  			}
    	}
    	return false;
    }
    
    public static String getCategroyPath(ConfigurationElement config) {
    	// Starts at the element's category and inserts each name at the front while walking up, so
    	// Sub under Root gives "Root / Sub"; with no category the result is an empty string.
    	StringBuffer res = new StringBuffer("");
    	ConfigurationElementCategory c = config.getConfigurationElementCategory();
    	while (c != null) {
    		res.insert(0, c.getName());
    		c = c.getParentConfigurationElementCategory();
    		if (c != null) {
    			res.insert(0, " / ");
    		}
    	}
    	return res.toString();
    }
    
    /**
     * Reparses both elements' XML, then for each target attribute either adds it to the source
     * when no source attribute has that name, or copies its type and description onto the existing
     * one, keeping the source's values. If any attribute was added, the source is marked as
     * needing configuration. Returns the source as XML; nothing is saved.
     */
    @SuppressWarnings("unchecked")
	public static String mergeKeys(ConfigurationElement srcCfg, ConfigurationElement tarCfg) {
    	boolean structureChanged = false;
    	    	
    	XmlConfigurationElementContentReader srcReader = new XmlConfigurationElementContentReader(); 
    	srcReader.fillConfigurationElement(srcCfg, srcCfg.getConfigurationElementContent().getXmlContent());
    	
    	Collection srcAttrs = srcCfg.getAttributes();
    	
    	XmlConfigurationElementContentReader tarReader = 	new XmlConfigurationElementContentReader();
        tarReader.fillConfigurationElement(tarCfg, tarCfg.getConfigurationElementContent().getXmlContent());
        
        Collection tarAttrs = tarCfg.getAttributes();
        if (tarAttrs != null) {
	        if (srcAttrs == null) {
	        	srcCfg.setAttributes(tarAttrs);
	        	structureChanged = true;
	        } else {
		        for (Iterator iter = tarAttrs.iterator(); iter.hasNext();) {
		  			Attribute tarAttr = (Attribute) iter.next();
		  			Attribute srcAttr = srcCfg.getAttributeWithKey(tarAttr.getName());
		  			if (srcAttr == null) {
		  				srcAttrs.add(tarAttr);
		  				structureChanged = true;
		  			} else {
		  				srcAttr.setType(tarAttr.getType());
		  				srcAttr.setDescription(tarAttr.getDescription());
		  			}
		    	}
		        srcCfg.setAttributes(srcAttrs);
	        }
        }
        
        if (structureChanged) {
        	srcCfg.setConfigStatus(ConfigurationElement.CONFIG_STATUS_NEED_CONFIG);
        }
    	
		XmlConfigurationElementContentWriter writer = new XmlConfigurationElementContentWriter(true);
		return writer.writeAsXml(srcCfg);
    }
    
    public static ConfigurationElementCategory getConfigurationElementCategoryForPath(String path, IVSOFactoryClient factory) 
		throws RemoteException, DunesServerException {
    	
    	// Each segment must equal, in order, the name of a child of the previous match, starting
    	// at the roots; any miss returns null. For "a/b", root a is found first, then its child b.
    	String[] categoryPath = path.split("/");
		Collection coll = factory.getRootConfigurationElementCategorys();
		ConfigurationElementCategory fCfgCat = null;
		for (String key : categoryPath) {
			boolean found = false;
			for (Iterator iter = coll.iterator(); iter.hasNext();) {
				ConfigurationElementCategory cCfgCat = (ConfigurationElementCategory) iter.next();
				if (cCfgCat.getName().equals(key)) {
					coll = cCfgCat.getConfigurationElementCategorys();
					fCfgCat = cCfgCat;
					found = true;
					break;
				}
			}
			if (!found) {
				return null;
			}
		}
		return fCfgCat;
    }

    /**
     * Whether another configuration element (another id) of the element's category already has
     * the name. An element without category has no sibling.
     */
    public static boolean nameAlreadyExists(String name, IVSOFactory factory, ConfigurationElement element) throws RemoteException, DunesServerException {
        ConfigurationElementCategory category = element.getConfigurationElementCategory();
        if (category == null || category.getConfigurationElements() == null) {
            return false;
        }
        for (ConfigurationElement other : category.getConfigurationElements()) {
            if (ObjectCompare.equals(other.getName(), name) && !ObjectCompare.equals(other.getId(), element.getId())) {
                return true;
            }
        }
        return false;
    }
}
