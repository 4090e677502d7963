/*
 * Folder node in a tree of configuration element categories, linked to its parent by id. Child
 * categories, contained elements and the parent instance are fetched lazily through the factory
 * cast to IConfigurationElementFactory and cached in transient fields. Fetching children also
 * points each child back at this category, so the child's parent lookup needs no further call.
 * getFullName and getPath walk up the parent chain to build a path string, and invalidate clears
 * the caches.
 */
package ch.dunes.model.configuration;

import ch.dunes.model.IFolder;
import ch.dunes.model.IObjectFactory;
import ch.dunes.model.dunes.DunesObject;
import ch.dunes.util.StringTruncator;

import java.util.Collection;
import java.util.Iterator;

public class ConfigurationElementCategory extends DunesObject implements
        IFolder {

    private static final long serialVersionUID = 1L;

    public String name;
    public String parentCategoryId;
    public String description;

    @SuppressWarnings("unchecked")
    private transient Collection<ConfigurationElement> configurationElements;
    @SuppressWarnings("unchecked")
    private transient Collection<ConfigurationElementCategory> categories;
    private transient ConfigurationElementCategory parentCategory;


    public ConfigurationElementCategory(String id) {
        super(id);
    }

    public ConfigurationElementCategory(IObjectFactory objFactory, String id) {
        super(objFactory, id);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void setName(String name) {
        // Passed through StringTruncator.truncate with a limit of 100, as the description is with
        // 1024, the same limits ConfigurationElement uses.
        this.name = StringTruncator.truncate(name, 100);
    }
    
    public String getDescription() {
        return description;
    }
  
    public void setDescription(final String description) {
        this.description = StringTruncator.truncate(description, 1024);
    }

    // Collection of ConfigurationElement
    @SuppressWarnings("unchecked")
    public Collection<ConfigurationElement> getConfigurationElements() {
        // Fetched once; each element gets this category as its own, which also sets its category
        // id and clears its cached path. A failing fetch leaves the field null for a retry and
        // throws.
        if (configurationElements == null) {
            try {
                configurationElements = ((IConfigurationElementFactory) getFactory())
                        .getConfigurationElements(this);
                for (Iterator iter = configurationElements.iterator(); iter.hasNext();) {
                    ConfigurationElement element = (ConfigurationElement) iter.next();
                    element.setConfigurationElementCategory(this);
                }
            } catch (Exception ex) {
                configurationElements = null;
                throw new RuntimeException(ex);
            }
        }
        return configurationElements;
    }

    // ParentCategory-id
    public String getParentConfigurationElementCategoryId() {
        return parentCategoryId;
    }

    public void setParentConfigurationElementCategoryId(String parentCategoryId) {
        this.parentCategoryId = parentCategoryId;
    }

    // Instance of ParentCategory
    public ConfigurationElementCategory getParentConfigurationElementCategory() {
        if (parentCategory == null) {
            try {
                parentCategory = ((IConfigurationElementFactory) getFactory())
                        .getParentConfigurationElementCategory(this);
            } catch (Exception ex) {
                throw new RuntimeException(ex);
            }
        }
        return parentCategory;
    }

    public void setParentConfigurationElementCategory(
            ConfigurationElementCategory parentCategory) {
        this.parentCategory = parentCategory;
        // Unlike ConfigurationElement.setConfigurationElementCategory, passing null here also
        // clears the stored id.
        if (this.parentCategory != null) {
            this.parentCategoryId = parentCategory.getId();
        } else {
            this.parentCategoryId = null;
        }
    }

    // Collection of ConfigurationCategories
    @SuppressWarnings("unchecked")
    public Collection<ConfigurationElementCategory> getConfigurationElementCategorys() {
        // Fetched once; each child is given this category as parent, so a later
        // getParentConfigurationElementCategory on it returns this instance without a factory
        // call.
        if (categories == null) {
            try {
                categories = ((IConfigurationElementFactory) getFactory())
                        .getConfigurationElementCategorys(this);
                
                for (Iterator iter = categories.iterator(); iter.hasNext();) {
                    ConfigurationElementCategory element = 
                        (ConfigurationElementCategory) iter.next();
                    
                    element.setParentConfigurationElementCategory(this);
                }
            } catch (Exception ex) {
                categories = null;
                throw new RuntimeException(ex);
            }
        }
        return categories;
    }

    @Override
    public IFolder getParentFolder() {
        return getParentConfigurationElementCategory();
    }

    @Override
    public String getFullName() {
        // Prepends each ancestor's name with " / " while walking up; for c under b under a this
        // gives "a / b / c".
        String name = getName();
        IFolder folder = getParentFolder();
        while (folder != null) {
            name = folder.getName() + " / " + name;
            folder = folder.getParentFolder();
        }
        return name;
    }

    @Override
    public void invalidate() {
        // Drops cached children, elements and parent; the ids stay, so the next getter fetches
        // them again.
        super.invalidate();
        configurationElements = null;
        categories = null;
        parentCategory = null;
    }

    @Override
    public String getDunesObjectName() {
        return "ConfigurationElementCategory";
    }

	@Override
	public String getPath() {
		// Same walk as getFullName but joined by a bare slash, giving "a/b/c" for the example;
		// this is the separator ConfigurationElementHelper.getConfigurationElementCategoryForPath
		// splits on.
		String name = getName();
        IFolder folder = getParentFolder();
        while (folder != null) {
            name = folder.getName() + "/" + name;
            folder = folder.getParentFolder();
        }
        return name;
	}

}
