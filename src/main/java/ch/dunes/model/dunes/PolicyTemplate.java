/*
 * A policy template: a PolicyGeneric that also belongs to a category, carries a version and
 * allowed-operations text, and has a version history. Category, history and category path are
 * transient. They are fetched or computed lazily through the IDunesObjectFactory and
 * PolicyTemplateHelper, and cached until invalidate or a setter clears them. The category is also
 * returned as the parent for access rights.
 */
package ch.dunes.model.dunes;

import ch.dunes.model.ICategoryPath;
import ch.dunes.model.IModelObject;
import ch.dunes.model.IObjectFactory;
import ch.dunes.model.IOperationsVerifier;
import ch.dunes.model.IPackageable;
import ch.dunes.model.ar.IAccessRightsOwner;
import ch.dunes.util.DunesServerException;

import java.rmi.RemoteException;

public class PolicyTemplate extends PolicyGeneric implements IPackageable, IVersionable,
        IOperationsVerifier, ICategoryPath {

    private static final long serialVersionUID = 4L;

    /**
     * Persisted key of the category; the category object itself is transient and fetched on
     * demand.
     */
    public String policyTemplateCategoryId;

    private transient PolicyTemplateCategory policyTemplateCategory;

    protected transient VersionHistory versionHistory;

    /**
     * Tells "loaded and null" apart from "not loaded yet", so a template without history is not
     * fetched again on every call.
     */
    protected transient boolean versionHistoryLoaded = false;

    public String version;

    public String allowedOperations;

    private transient String categoryPath;

    public PolicyTemplate(String id) {
        super(id);
    }

    /**
     * @param factory
     */
    public PolicyTemplate(IObjectFactory factory, String id) {
        super(factory, id);
    }

    public void invalidate() {
        // Extends the base reset. The held version history is invalidated before it is dropped,
        // and the loaded flag is cleared so the next getVersionHistory fetches again.
        super.invalidate();
        policyTemplateCategory = null;
        if (versionHistory != null) {
            versionHistory.invalidate();
        }
        versionHistory = null;
        versionHistoryLoaded = false;
        categoryPath = null;
    }

    public String getDunesObjectName() {
        return "PolicyTemplate";
    }

    /**
     * @see ch.dunes.model.IModelObject#reloadFrom(ch.dunes.model.IModelObject)
     */
    public void reloadFrom(IModelObject object) {
        super.reloadFrom(object);
    }

    public String getPolicyTemplateCategoryId() {
        return policyTemplateCategoryId;
    }

    public void setPolicyTemplateCategoryId(String policyTemplateCategoryId) {
        this.policyTemplateCategoryId = policyTemplateCategoryId;
    }

    public PolicyTemplateCategory getPolicyTemplateCategory() {
        if (policyTemplateCategory == null) {
            try {
                // A failed fetch is printed and leaves the field null, so the next call retries; a
                // fetched category is cached until invalidate.
                policyTemplateCategory =
                        ((IDunesObjectFactory) getFactory()).getPolicyTemplateCategory(this);
            } catch (RemoteException e) {
                e.printStackTrace();
            } catch (DunesServerException e) {
                e.printStackTrace();
            }
        }
        return policyTemplateCategory;
    }

    public void setPolicyTemplateCategory(PolicyTemplateCategory policyTemplateCategory) {
        // Passing null clears the object but keeps the old id. The cached path is dropped either
        // way, so getCategoryPath recomputes it.
        this.policyTemplateCategory = policyTemplateCategory;
        if (policyTemplateCategory != null) {
            this.policyTemplateCategoryId = policyTemplateCategory.getId();
        }
        this.categoryPath = null;
    }

    public String getVersion() {
        return version;
    }

    /**
     * @param string
     */
    public void setVersion(String string) {
        // Does not mark the policy touched, unlike the header setters in PolicyGeneric.
        version = string;
    }

    /**
     * @return id
     */
    public String getPackageableId() {
        return getId();
    }

    public VersionHistory getVersionHistory() {
        loadVersionHistory(getFactory());
        return this.versionHistory;
    }

    public void setVersionHistory(VersionHistory versionHistory) {
        // Marks the history loaded even for null, so getVersionHistory then returns null without
        // asking the factory. A non-null history is bound to this template's id.
        this.versionHistory = versionHistory;
        if (versionHistory != null) {
            this.versionHistory.setDunesObjectId(getId());
        }
        this.versionHistoryLoaded = true;
    }

    /**
     * @see ch.dunes.model.ar.IAccessRightsOwner#getAccessRightsParent()
     */
    public IAccessRightsOwner getAccessRightsParent() {
        // May trigger the lazy category fetch, and returns null when that fetch fails.
        return getPolicyTemplateCategory();
    }

    /**
     * @see java.lang.Object#toString()
     */
    public String toString() {
        return super.toString() + " (" + name + ")";
    }

    public void loadVersionHistory(IObjectFactory factory) {

        // Any exception leaves the flag false, so the next call retries. The factory must be an
        // IDunesObjectFactory.
        if (!versionHistoryLoaded) {
            try {
                versionHistory = ((IDunesObjectFactory) factory).getVersionHistory(getId());

                versionHistoryLoaded = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * @return the allowedOperations
     */
    public String getAllowedOperations() {
        return allowedOperations;
    }

    /**
     * @param allowedOperations the allowedOperations to set
     */
    public void setAllowedOperations(String allowedOperations) {
        // Like setVersion, this does not mark the policy touched.
        this.allowedOperations = allowedOperations;
    }

    public synchronized String getCategoryPath() {
        // Computed once by PolicyTemplateHelper and cached until invalidate or
        // setPolicyTemplateCategory; the method is synchronized so that only one thread computes
        // the path at a time.
        if (categoryPath == null) {
            categoryPath = PolicyTemplateHelper.getCategroyPath(this);
        }
        return categoryPath;
    }
}
