/*
 * Model object for one named configuration value held as a string, tagged with an integer type
 * code and linked to its category by id. Only the id is a plain field; the category instance is
 * transient, fetched lazily through the factory cast to IConfigFactory, and cached until
 * invalidate clears it. Setting the category also copies its id, so the two stay matched.
 */
package ch.dunes.model.config;

import ch.dunes.model.IObjectFactory;
import ch.dunes.model.dunes.DunesObject;

public class ConfigItem extends DunesObject {
	
	private static final long serialVersionUID = 1L;
	
	//predefined ConfigItem's:
	//***************************************************************
	public static final String ITEM_LICENSEKEY_ID = "item_lic_key";
	public static final String ITEM_LICENSEKEY_NAME = "LICENSE KEY";
	
	public static final String ITEM_LICENSECUSTOMERNAME_ID = "item_lic_customername";
	public static final String ITEM_LICENSECUSTOMERNAME_NAME = "LICENSE CUSTOMER NAME";
	//***************************************************************
	public static final String ITEM_DBVERSION_ID = "item_db_version";
	public static final String ITEM_DBVERSION_NAME = "DATABASE VERSION";


	//Types of config items
	public static final int TYPE_STRING = 0;
    public static final int TYPE_SECURESTRING = 1;
    public static final int TYPE_DATE = 2;
    public static final int TYPE_LONG = 3;
    public static final int TYPE_DOUBLE = 4;
    public static final int TYPE_IPADDRESS = 5;
    public static final int TYPE_MACADDRESS = 6;
    public static final int TYPE_BOOLEAN = 7;
    public static final int TYPE_ENUM = 8;
	
    
    //Bean properties
	public String configCategoryId;
	public String name;
	public String value;
	/**
	 * Meant to hold one of the TYPE_ codes above, but neither setType nor any other code here
	 * checks the value.
	 */
	public int type;
    
	
	
	//n:1 association (no update)
	private transient ConfigCategory configCategory;
	
	
	



	public ConfigItem(String id) {
		super(id);
	}

	public ConfigItem(IObjectFactory objFactory, String id) {
		super(objFactory, id);
	}
	
    public String getName() {
		return name;
	}
    
    public void setName(String name) {
		this.name = name;
	}
	
	public String getValue() {
		return value;
	}
	
	public void setValue(String value) {
		this.value = value;
	}
    
	public int getType() {
		return type;
	}
	
	public void setType(int type) {
		this.type = type;
	}

	public String getConfigCategoryId() {
		return configCategoryId;
	}
	
	public void setConfigCategoryId(String configCategoryId) {
		this.configCategoryId = configCategoryId;
	}
		
	
	//Instance of ConfigCategory
	public ConfigCategory getConfigCategory() {
		// Fetched once; on failure the trace is printed and null is returned, so the next call
		// tries again.
		if (configCategory == null) {
			try {
				configCategory = ((IConfigFactory) getFactory()).getConfigCategory(this);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		return configCategory;
	}
	
	/**
	 * A null argument clears the cached instance but leaves configCategoryId unchanged.
	 */
	public void setConfigCategory(ConfigCategory configCategory) {
		this.configCategory = configCategory;
		if (configCategory != null) {
			this.configCategoryId = configCategory.getId();
		}
	}
	
	
	public synchronized void invalidate() {
		configCategory = null;
	}
	
	public String getDunesObjectName() {
		return "ConfigItem";
	}
	
}
