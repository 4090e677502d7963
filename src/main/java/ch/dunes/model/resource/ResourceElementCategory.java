/*
 * Represents one node of the category tree that groups resource elements. It stores its own name,
 * description and parent id, and loads its parent, subcategories and elements through its factory
 * on first use. When children are loaded, each one is linked back to this category, so going down
 * and then back up needs no further server call. Both path builders walk the parent chain up to
 * the root. invalidate drops the cached relations but keeps the stored ids.
 */
package ch.dunes.model.resource;

import ch.dunes.model.IFolder;
import ch.dunes.model.IObjectFactory;
import ch.dunes.model.dunes.DunesObject;
import ch.dunes.util.StringTruncator;

import java.util.Collection;

public class ResourceElementCategory extends DunesObject implements IFolder {
	private static final long serialVersionUID = 1L;
	
	public String name;
	public String parentCategoryId;
	public String description;
	
	private transient Collection<ResourceElement> resourceElements;
	private transient Collection<ResourceElementCategory> categories;
	private transient ResourceElementCategory parentCategory;
	
	public ResourceElementCategory(String id) {
		super(id);
	}
	
	public ResourceElementCategory(IObjectFactory factory, String id) {
		super(factory, id);
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = StringTruncator.truncate(name, 100);
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = StringTruncator.truncate(description, 1024);
	}
	
	/**
	 * Returns all the resource elements that are part of this category
	 */
	public Collection<ResourceElement> getResourceElements() {
		if(resourceElements == null) {
			try {
				this.resourceElements = ((IResourceElementFactory)getFactory()).getResourceElements(this);
				// Each element gets this object as its category, which also sets the element's
				// categoryId and clears its cached category path.
				for(ResourceElement re : this.resourceElements) {
					re.setResourceElementCategory(this);
				}
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
		
		return this.resourceElements;
	}

	public String getParentResourceElementCategoryId() {
		return this.parentCategoryId;
	}

	public void setParentResourceElementCategoryId(String pCatId) {
		this.parentCategoryId = pCatId;
	}

	public ResourceElementCategory getParentResourceElementCategory() {
		if(this.parentCategory == null) {
			try {
				// A failed fetch prints its stack trace and throws, and the next call tries again.
				this.parentCategory = ((IResourceElementFactory)getFactory()).getParentResourceElementCategory(this);
			} catch(Exception e) {
				e.printStackTrace();
				throw new RuntimeException(e);
			}
		}
		return this.parentCategory;
	}

	public void setParentResourceElementCategory(ResourceElementCategory parentCategory) {
		this.parentCategory = parentCategory;
		// Unlike ResourceElement.setResourceElementCategory, a null parent here also clears the
		// id.
		if(this.parentCategory != null) {
			this.parentCategoryId = this.parentCategory.getId();
		} else {
			this.parentCategoryId = null;
		}
	}

	public Collection<ResourceElementCategory> getResourceElementCategorys() {
		if(this.categories == null) {
			try {
				this.categories = ((IResourceElementFactory)getFactory()).getResourceElementCategorys(this);
				// Linking each child back to this category saves a server lookup when that child
				// later asks for its parent.
				for (ResourceElementCategory cat : this.categories) {
					cat.setParentResourceElementCategory(this);
				}				
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
		return this.categories;
	}
	
	@Override
	public IFolder getParentFolder() {
		return getParentResourceElementCategory();
	}

	@Override
	public String getFullName() {
		String name = getName();
	    IFolder parent = getParentFolder();

	    // Walks up to the root, putting each name in front. For root A, child B and this category
	    // C, the result is A / B / C. Each step may load a parent from the server.
	    while(parent != null) {
	      name = parent.getName() + " / " + name;
	      parent = parent.getParentFolder();
	    }

	    return name;
	}	
	
	@Override
	public void invalidate() {
		super.invalidate();
		
		this.resourceElements = null;
		this.categories = null;
		this.parentCategory = null;
	}
	
	@Override
	public String getDunesObjectName() {
		return "ResourceElementCategory";
	}

	@Override
	public String getPath() {
	    String name = getName();
	    IFolder parent = getParentFolder();

	    // Same walk as getFullName but with a bare slash between names, which gives A/B/C for the
	    // same tree.
	    while(parent != null) {
	      name = parent.getName() + "/" + name;
	      parent = parent.getParentFolder();
	    }

	    return name;
	}
}
