/*
 * Represents a folder in the workflow category tree, with lazily loaded relations to its parent,
 * child categories and contained workflows, each fetched through the workflow factory. Loading
 * children or workflows also sets each loaded object's back-reference to this category, so
 * navigation upward works without another fetch. Name and path strings are built by walking the
 * parent chain to the root.
 */
package ch.dunes.model.workflow;

import ch.dunes.model.IFolder;
import ch.dunes.model.IObjectFactory;
import ch.dunes.model.ModelObjectRelationToMany;
import ch.dunes.model.ModelObjectRelationToOne;
import ch.dunes.model.ar.IAccessRightsOwner;
import ch.dunes.model.dunes.DunesObject;
import ch.dunes.util.StringTruncator;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public class WorkflowCategory extends DunesObject implements IFolder {

    private static final long serialVersionUID = 3L;


    public String name;
    public String description;
    public String parentWorkflowCategoryId;


    private final ModelObjectRelationToMany<Workflow> workflows = new ModelObjectRelationToMany<Workflow>();
    private final ModelObjectRelationToMany<WorkflowCategory> workflowCategories = new ModelObjectRelationToMany<WorkflowCategory>();
    private final ModelObjectRelationToOne<WorkflowCategory> parentWorkflowCategory = new ModelObjectRelationToOne<WorkflowCategory>();


    public WorkflowCategory(String objectId) {
        super(objectId);
    }

    public WorkflowCategory(IObjectFactory objectFactory, String objectId) {
        super(objectFactory, objectId);
    }


    public String getName() {
        return name;
    }

    public void setName(String aName) {
        name = StringTruncator.truncate( aName, 100 );
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String aDescription) {
        description = StringTruncator.truncate( aDescription, 1024 );
    }

    public String getParentWorkflowCategoryId() {
        return parentWorkflowCategoryId;
    }

    public void setParentWorkflowCategoryId(String aId) {
        parentWorkflowCategoryId = aId;
    }




    /**
     * Fetched once under the relation's lock; errors are printed and rethrown unchecked, and a
     * null parent means this is a root category.
     */
    public WorkflowCategory getParentWorkflowCategory() {
        synchronized (parentWorkflowCategory) {
            if (parentWorkflowCategory.needLoading()) {
                try {
                    parentWorkflowCategory.setObject(((IWorkflowFactory) getFactory()).getParentWorkflowCategory(this));
                }
                catch (Exception exc) {
                    exc.printStackTrace();
                    throw new RuntimeException(exc);
                }
            }
            return parentWorkflowCategory.getObject();
        }
    }

    public void setParentWorkflowCategory(WorkflowCategory aWorkflowCategory) {
        synchronized (parentWorkflowCategory) {
            parentWorkflowCategory.setObject(aWorkflowCategory);
            // Unlike Workflow.setWorkflowCategory, a null parent also clears the stored id.
            if (aWorkflowCategory != null) {
                parentWorkflowCategoryId = aWorkflowCategory.getId();
            }
            else {
                parentWorkflowCategoryId = null;
            }
        }
    }

    public Collection<Workflow> getWorkflows() {
        synchronized (workflows) {
            if (workflows.needLoading()) {
                try {
                    // After loading, each workflow is pointed back at this category, which also
                    // clears its cached category path. On any failure the elements are set to
                    // null, so the return value can then be null.
                    workflows.setElements((List<Workflow>)((IWorkflowFactory) getFactory()).getWorkflows(this));

                    Iterator<Workflow> itr = workflows.iterator();
                    while (itr.hasNext()) {
                        Workflow workflow = itr.next();
                        workflow.setWorkflowCategory(this);
                    }
                }
                catch (Exception exc) {
                    exc.printStackTrace();
                    workflows.setElements(null);
                }
            }
            return workflows.getElements();
        }
    }

    public Collection<WorkflowCategory> getWorkflowCategorys() {
        synchronized (workflowCategories) {
            if (workflowCategories.needLoading()) {
                try {
                    // Same pattern as getWorkflows: each child gets this category as parent, and a
                    // failure leaves the elements null.
                    workflowCategories.setElements((List<WorkflowCategory>) ((IWorkflowFactory) getFactory()).getWorkflowCategorys(this));

                    Iterator<WorkflowCategory> itr = workflowCategories.iterator();
                    while (itr.hasNext()) {
                        WorkflowCategory workflowCategory = itr.next();
                        workflowCategory.setParentWorkflowCategory(this);
                    }
                }
                catch (Exception exc) {
                    exc.printStackTrace();
                    workflowCategories.setElements(null);
                }
            }
            return workflowCategories.getElements();
        }
    }

    public boolean isWorkflowCategoriesLoaded() {
        return workflowCategories.isLoaded();
    }

    public boolean isWorkflowsLoaded() {
        return workflows.isLoaded();
    }


    public void invalidate() {
        super.invalidate();
        workflows.invalidate();
        workflowCategories.invalidate();
        parentWorkflowCategory.invalidate();
    }

    public String getDunesObjectName() {
        return "WorkflowCategory";
    }

    /**
     * Root categories defer to the superclass's access-rights parent; others inherit from their
     * parent category.
     */
    public IAccessRightsOwner getAccessRightsParent() {
        if (getParentWorkflowCategory() != null) {
            return getParentWorkflowCategory();
        }
        else {
            return super.getAccessRightsParent();
        }
    }

    public IFolder getParentFolder() {
        return getParentWorkflowCategory();
    }

    /**
     * Prefixes each ancestor's name, giving for example "Root / Sub / This"; getPath below builds
     * the same chain with "/" and no spaces.
     */
    public String getFullName() {
        String res = getName();
        IFolder parent = getParentFolder();
        while (parent != null) {
            res = parent.getName() + " / " + res;
            parent = parent.getParentFolder();
        }
        return res;
    }

    public String getPath() {
        String res = getName();
        IFolder parent = getParentFolder();
        while (parent != null) {
            res = parent.getName() + "/" + res;
            parent = parent.getParentFolder();
        }
        return res;
    }

}
