/*
 * Models one node of a tree of categories that hold policy templates. Each category stores its own
 * name, description and parent id, and fetches its parent, child categories and templates from the
 * object factory on first request. Those three are cached in transient fields until invalidate
 * clears them. Loading children or templates also points each loaded object back at this category,
 * so later upward lookups from them hit a cache instead of the factory. Display names and slash
 * paths are built by walking parent links up to the root.
 */
package ch.dunes.model.dunes;

import ch.dunes.model.IFolder;
import ch.dunes.model.IObjectFactory;
import ch.dunes.model.ar.IAccessRightsOwner;
import ch.dunes.util.StringTruncator;

import java.util.Collection;
import java.util.Iterator;

/**
 * <p>
 * {@link PolicyTemplateCategory} is a category in the policy tree.
 * </p>
 */
public class PolicyTemplateCategory extends DunesObject
		implements
			IFolder {

	// unique serial version UID
	private static final long serialVersionUID = 2L;

	/** the name of this category. */
	public String name;

	/** the id of the parent category. */
	public String parentPolicyTemplateCategoryId;

	/** a description of this category. */
	public String description;

	/** lazy loaded collection of policy templates, which belong to this category. */
	private transient Collection<PolicyTemplate> policyTemplates;

	/** lazy loaded collection of sub categories of this category. */
	private transient Collection<PolicyTemplateCategory> policyTemplateCategories;

	/** the parent policy template category. */
	private transient PolicyTemplateCategory parentPolicyTemplateCategory;

	public PolicyTemplateCategory(String id){
		super(id);
	}

	public PolicyTemplateCategory(IObjectFactory factory, String id) {
		super(factory, id);
	}

	/**
	 * Gets the name.
	 *
	 * @return the name.
	 */
	public String getName() {
		return name;
	}

	/**
	 * Sets the name.
	 *
	 * @param newName the name to set.
	 */
	public void setName(String newName) {
		// Names longer than 100 characters are cut by the truncator; the script module classes in
		// this package apply the same limit to their names.
		name = StringTruncator.truncate(newName, 100);
	}

	/**
	 * Gets the parent policy template category id.
	 *
	 * @return the parent policy template category id.
	 */
	public String getParentPolicyTemplateCategoryId() {
		return parentPolicyTemplateCategoryId;
	}

	/**
	 * Sets the parent policy template category id.
	 *
	 * @param parentPolicyTemplateCategoryId the parent policy template category id to set.
	 */
	public void setParentPolicyTemplateCategoryId(String parentPolicyTemplateCategoryId) {
		this.parentPolicyTemplateCategoryId = parentPolicyTemplateCategoryId;
	}

	/**
	 * Gets the parent policy template category.
	 *
	 * @return the parent policy template category.
	 */
	public PolicyTemplateCategory getParentPolicyTemplateCategory() {
		// A null cache means "not loaded", so the factory is asked at most once while a parent is
		// cached. A failed call prints its trace, throws and is retried on the next call. A
		// root category yields null, so every call on a root asks the factory again.
		if (this.parentPolicyTemplateCategory == null) {
			try {
				this.parentPolicyTemplateCategory = ((IDunesObjectFactory) this.getFactory()).getParentPolicyTemplateCategory(this);
			} catch (Exception e) {
				e.printStackTrace();
				throw new IllegalStateException("Unable to load parent category of " + getId(), e);
			}
		}

		return this.parentPolicyTemplateCategory;
	}

	/**
	 * Sets the parent policy template category.
	 *
	 * @param parentPolicyTemplateCategory the parent policy template category to set.
	 */
	public void setParentPolicyTemplateCategory(PolicyTemplateCategory parentPolicyTemplateCategory) {
		this.parentPolicyTemplateCategory = parentPolicyTemplateCategory;
		// Keeps the id in step with the object, so passing null also clears the stored id and
		// turns this category into a root.
		if (this.parentPolicyTemplateCategory != null) {
			this.parentPolicyTemplateCategoryId = this.parentPolicyTemplateCategory.getId();
		} else {
			this.parentPolicyTemplateCategoryId = null;
		}
	}

	/**
	 * Gets the description.
	 *
	 * @return the description.
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * Sets the description.
	 *
	 * @param newDescription the description to set.
	 */
	public void setDescription(String newDescription) {
		// Descriptions are limited to 1024 characters, the same limit the script module classes
		// use.
		description = StringTruncator.truncate(newDescription, 1024);
	}

	/**
	 * Gets the policy templates.
	 *
	 * @return the policy templates.
	 */
	public Collection<PolicyTemplate> getPolicyTemplates() {
		if (policyTemplates == null) {
			try {
				this.policyTemplates = ((IDunesObjectFactory) this.getFactory()).getPolicyTemplates(this);
				// Each loaded template is given this cached instance as its category, so the
				// templates point back at the object that holds them.
				Iterator<PolicyTemplate> iterator = this.policyTemplates.iterator();
				while (iterator.hasNext()) {
					PolicyTemplate policyTemplate = iterator.next();
					policyTemplate.setPolicyTemplateCategory(this);
				}
			} catch (Exception e) {
				e.printStackTrace();
				this.policyTemplates = null;
				throw new IllegalStateException("Unable to load policy templates of " + getId(), e);
			}
		}
		return this.policyTemplates;
	}

	public Collection<PolicyTemplateCategory> getPolicyTemplateCategorys() {
		if (this.policyTemplateCategories == null) {
			try {
				this.policyTemplateCategories = ((IDunesObjectFactory) this.getFactory()).getPolicyTemplateCategorys(this);
				// Setting each child's parent fills the child's parent cache and sets its parent
				// id to this id, so walking up from a child costs no factory call.
				Iterator<PolicyTemplateCategory> iterator = this.policyTemplateCategories.iterator();
				while (iterator.hasNext()) {
					PolicyTemplateCategory policyTemplateCategory = iterator.next();
					policyTemplateCategory.setParentPolicyTemplateCategory(this);
				}
			} catch (Exception e) {
				e.printStackTrace();
				this.policyTemplateCategories = null;
				throw new IllegalStateException("Unable to load sub categories of " + getId(), e);
			}
		}
		return this.policyTemplateCategories;
	}

	/**
	 * Drops all lazy loaded references.
	 */
	@Override
	public void invalidate() {
		// The superclass runs first, then the three caches are dropped. Name, description and
		// parent id are plain fields and stay as they are.
		super.invalidate();
		this.policyTemplates = null;
		this.policyTemplateCategories = null;
		this.parentPolicyTemplateCategory = null;
	}

	@Override
	public String getDunesObjectName() {
		return "PolicyTemplateCategory";
	}

	/**
	 * Gets the parent category, or the default access rights parent for root categories.
	 *
	 * @return the access rights parent.
	 */
	@Override
	public IAccessRightsOwner getAccessRightsParent() {
		// The second getter call is served from the cache that the first call filled. Only a root
		// category falls through to the superclass's parent.
		if (getParentPolicyTemplateCategory() != null) {
			return getParentPolicyTemplateCategory();
		} else {
			return super.getAccessRightsParent();
		}
	}

	/**
	 * Gets the parent category as folder.
	 *
	 * @return the parent folder.
	 */
	public IFolder getParentFolder() {
		return getParentPolicyTemplateCategory();
	}

	/**
	 * Gets the names of all parent folders and this category, separated by " / ".
	 *
	 * @return the full name.
	 */
	public String getFullName() {
		// Example: a category C under B under root A gives "A / B / C", and a root gives only its
		// own name. The loop ends when getParentFolder returns null.
		String path = getName();
		IFolder parent = getParentFolder();
		while (parent != null) {
			path = parent.getName() + " / " + path;
			parent = parent.getParentFolder();
		}
		return path;
	}

	/**
	 * {@inheritDoc}
	 *
	 * @see ch.dunes.model.dunes.DunesObject#toString()
	 */
	@Override
	public String toString() {
		return super.toString() + " (" + name + ")";
	}

	/**
	 * Gets the names of all parent folders and this category, separated by "/".
	 *
	 * @return the path.
	 */
	public String getPath() {
		// This is the same upward walk as getFullName but with a bare "/" separator, so C under B
		// under A gives "A/B/C". PolicyTemplateCategoryHelper.getPolicyTemplateCategoryForPath
		// splits this form back into names, so the round trip holds only for names without "/".
		String path = getName();
		IFolder parent = getParentFolder();
		while (parent != null) {
			path = parent.getName() + "/" + path;
			parent = parent.getParentFolder();
		}
		return path;
	}

}
