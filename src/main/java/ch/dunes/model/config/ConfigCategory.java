/*
 * Model object for a named group of configuration items, with two predefined category name and id
 * pairs. Its items are fetched lazily through the object factory cast to IConfigFactory, and each
 * fetched item gets this category set as its back-reference, which also copies this category's id
 * into it. invalidate drops the cached collection so the next getConfigItems fetches it again.
 */
package ch.dunes.model.config;

import ch.dunes.model.IObjectFactory;
import ch.dunes.model.dunes.DunesObject;

import java.util.Collection;
import java.util.Iterator;

public class ConfigCategory extends DunesObject {
	
	private static final long serialVersionUID = 1L;
	
	//predefined ConfigCategory's:
	public static final String CATEGORY_LICENSE_NAME = "LICENSE";
	public static final String CATEGORY_LICENSE_ID  = "cat_lic";
	public static final String CATEGORY_INFO_NAME = "INFO";
	public static final String CATEGORY_INFO_ID = "cat_info";
	
	
	//Bean properties
	public String name;
	public String description;
	
	//bidirectional 1:n association (no update)
	private transient Collection configItems;
	

	public ConfigCategory(String id) {
		super(id);
	}

	public ConfigCategory(IObjectFactory objFactory, String id) {
		super(objFactory, id);
	}
	
    public String getName() {
		return name;
	}
    
    public void setName(String name) {
		this.name = name;
	}
    
    public String getDescription() {
		return description;
	}
    
    public void setDescription(String description) {
		this.description = description;
	}
    
    //Collection of ConfigItem's
	public Collection getConfigItems() {
		// Loaded only on the first call; if the factory call throws, the trace is printed and null
		// is returned, so a later call tries again.
		if (configItems == null) {
			try {
				configItems = ((IConfigFactory) getFactory()).getConfigItems(this);
				for (Iterator iter = configItems.iterator(); iter.hasNext();) {
					ConfigItem element = (ConfigItem) iter.next();
					element.setConfigCategory(this);
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		return configItems;
	}
	
	
	public synchronized void invalidate() {
		configItems = null;
	}
	
	public String getDunesObjectName() {
		return "ConfigCategory";
	}
    
}
