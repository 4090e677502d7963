/*
 * Models a workflow that is stored as a server-side object, with its graph (items, notes,
 * parameters, root item) held as XML content and parsed lazily. The first call to
 * getWorkflowContent, loadContent or any item or note accessor fetches the content through the
 * factory and hands the XML to XmlWorkflowContentReader, which fills the transient graph fields.
 * Related objects such as the category, tasks, tokens and version history are loaded the same way
 * and cached. invalidate drops every cache so the next access reloads from the factory.
 * saveWorkflowContent writes the graph back through XmlWorkflowContentWriter.
 */
package ch.dunes.model.workflow;

import ch.dunes.model.Attribute;
import ch.dunes.model.ICategoryPath;
import ch.dunes.model.IObjectFactory;
import ch.dunes.model.IOperationsVerifier;
import ch.dunes.model.IPackageable;
import ch.dunes.model.IParameter;
import ch.dunes.model.ModelObjectRelationToMany;
import ch.dunes.model.ModelObjectRelationToOne;
import ch.dunes.model.ar.IAccessRightsOwner;
import ch.dunes.model.dunes.DunesObject;
import ch.dunes.model.dunes.IDunesObjectContent;
import ch.dunes.model.dunes.IDunesObjectContentHolder;
import ch.dunes.model.dunes.IDunesObjectFactory;
import ch.dunes.model.dunes.ILockable;
import ch.dunes.model.dunes.IVersionable;
import ch.dunes.model.dunes.ScriptModuleParameter;
import ch.dunes.model.dunes.VersionHistory;
import ch.dunes.model.presentation.ParameterPresentation;
import ch.dunes.model.task.ITaskFactory;
import ch.dunes.model.task.Task;
import ch.dunes.util.DunesServerException;
import ch.dunes.util.StringTruncator;

import java.rmi.RemoteException;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

public class Workflow extends DunesObject implements IPackageable,
        IVersionable, IDunesObjectContentHolder, IOperationsVerifier, ILockable,
        ICategoryPath {

    private static final long serialVersionUID = 10L;

    /**
     * Values for restartMode; shouldRestart treats only MODE_RESTART as a restart, so any other
     * integer behaves like MODE_DONOT_RESTART.
     */
    public static final int MODE_DONOT_RESTART = 0;
    public static final int MODE_RESTART = 1;


    public String workflowCategoryId;


    public String m_name;
    public String objectName;
    public String description;
    public String version;
    public String allowedOperations;
    public String referenceTypes;
    /**
     * 1 means locked; isLocked compares with 1 exactly, so a value such as 2 stored through
     * setLockedAsInt reads as unlocked.
     */
    public int locked = 0;
    public int restartMode = MODE_RESTART;

    /**
     * Only meaningful when versionHistoryLoaded is true; a null history with the flag set means
     * "loaded, none present" and is not fetched again.
     */
    protected transient VersionHistory versionHistory;
    protected transient boolean versionHistoryLoaded = false;


    private final ModelObjectRelationToOne<WorkflowContent> workflowContent = new
            ModelObjectRelationToOne<WorkflowContent>();
    private final ModelObjectRelationToOne<WorkflowCategory> workflowCategory = new
            ModelObjectRelationToOne<WorkflowCategory>();
    private final ModelObjectRelationToMany<Task> tasks = new ModelObjectRelationToMany<Task>();


    /**
     * Parsed graph state, filled from the XML content; null until the content is loaded or a
     * setter supplies it.
     */
    public transient Vector<WorkflowItem> m_workflowItems;


    private transient Collection<ScriptModuleParameter> parameters;
    private transient Collection<ScriptModuleParameter> outParameters;
    private transient Collection<Attribute> attributes;
    private transient ParameterPresentation presentation;
    private transient String rootItemName;
    private transient double startX;
    private transient double startY;
    private transient boolean touched;
    private transient String categoryPath;


    /**
     * Cache filled by fetchWorkflowTokens on first getWorkflowTokens call and kept until
     * invalidate.
     */
    private transient Vector<WorkflowToken> workflowTokens;

    private transient Vector<WorkflowNote> notes;


    public Workflow(String objectId) {
        super(objectId);
    }

    public Workflow(IObjectFactory objectFactory, String objectId) {
        super(objectFactory, objectId);
    }


    @Override
    public synchronized void invalidate() {
        super.invalidate();
        workflowCategory.invalidate();
        tasks.invalidate();
        workflowContent.invalidate();
        rootItemName = null;
        m_workflowItems = null;
        parameters = null;
        outParameters = null;
        attributes = null;
        notes = null;
        presentation = null;
        workflowTokens = null;
        if (versionHistory != null) {
            versionHistory.invalidate();
        }
        versionHistory = null;
        versionHistoryLoaded = false;
        categoryPath = null;
    }

    public String getDunesObjectName() {
        return "Workflow";
    }


    public String getName() {
        return m_name;
    }

    public void setName(String name) {
        // Passed through StringTruncator with a limit of 100; objectName below uses 50 and
        // description uses 1024.
        m_name = StringTruncator.truncate(name, 100);
    }

    public String getObjectName() {
        return objectName;
    }

    public void setObjectName(String objectName) {
        this.objectName = StringTruncator.truncate(objectName, 50);
    }


    private void loadWorkflowModel() {
        // Parses only when the content relation is loaded and holds XML; with null XML the graph
        // fields stay as they are.
        if (workflowContent.isLoaded()) {
            String sXml = workflowContent.getObject().getXmlContent();
            if (sXml != null) {
                new XmlWorkflowContentReader().loadWorkflowFromDBContent(this,
                        sXml);
            }
        }
    }

    public void loadContent() {
        loadContent(getFactory());
    }

    public void loadContent(IObjectFactory objFactory) {
        // Locks the content relation itself, the same monitor used by getWorkflowContent and
        // initWorkflowContent, so two threads cannot fetch and parse the content twice.
        synchronized (workflowContent) {
            if (workflowContent.needLoading()) {
                try {
                    workflowContent.setObject(((IWorkflowFactory) objFactory).getWorkflowContent(this));
                    if (workflowContent != null) {
                        loadWorkflowModel();
                    }
                }
                catch (RemoteException uExc) {
                    throw new RuntimeException(uExc);
                }
                catch (DunesServerException csxExc) {
                    throw new RuntimeException(csxExc);
                }
            }
            // After this block the three parameter collections are non-null; a failed load throws
            // before reaching it. Before loadContent runs, getParameters, getAttributes and
            // getOutParameters may return null.
            if (parameters == null) {
                parameters = new Vector<ScriptModuleParameter>();
            }
            if (attributes == null) {
                attributes = new Vector<Attribute>();
            }
            if (outParameters == null) {
                outParameters = new Vector<ScriptModuleParameter>();
            }
        }
    }

    public Vector<WorkflowItem> getWorkflowItems() {
        synchronized (getAccessLock()) {
            // Forces the content to load and parse first, so the list returned reflects the stored
            // XML rather than an empty placeholder.
            checkContentLoaded();
            if (m_workflowItems == null) {
                m_workflowItems = new Vector<WorkflowItem>();
            }
            // Returns the live vector, so callers adding or removing elements change the
            // workflow's item list directly.
            return m_workflowItems;
        }
    }

    void setWorkflowItems(Vector aWorkflowItems)
    {
        m_workflowItems = aWorkflowItems;
    }

    public Vector getWorkflowNotes() {
        synchronized (getAccessLock()) {
            checkContentLoaded();
            if (notes == null) {
                notes = new Vector<WorkflowNote>();
            }
            return notes;
        }
    }

    void setWorkflowNotes(Vector<WorkflowNote> aNotes) {
        notes = aNotes;
    }

    public WorkflowContent getWorkflowContent() {
        synchronized (workflowContent) {
            // Same load-and-parse path as loadContent, but without creating the empty parameter
            // collections; errors are printed and the current relation object, possibly null, is
            // returned.
            if (workflowContent.needLoading()) {
                try {
                    workflowContent.setObject(((IWorkflowFactory) getFactory()).getWorkflowContent(this));
                    if (workflowContent != null) {
                        loadWorkflowModel();
                    }
                }
                catch (RemoteException uExc) {
                    uExc.printStackTrace();
                }
                catch (DunesServerException csxExc) {
                    csxExc.printStackTrace();
                }
            }
            return workflowContent.getObject();
        }
    }

    public void initWorkflowContent() {
        synchronized ( workflowContent ) {
            // Replaces any loaded content with a new empty content object for this id, without
            // parsing or clearing the item list.
            workflowContent.setObject(new WorkflowContent(getFactory(), getId()));
            workflowContent.getObject().setXmlContent( null );
        }
    }

    public boolean isContentLoaded() {
        return workflowContent.isLoaded();
    }

    protected void checkContentLoaded() {
        getWorkflowContent();
    }

    public void setXmlContent(String aXml) {
        // getWorkflowContent runs first and may load and parse the old stored XML; the item and
        // note lists are then replaced by empty vectors before the new XML is parsed into them.
        getWorkflowContent().setXmlContent(aXml);
        m_workflowItems = new Vector<WorkflowItem>();
        notes = new Vector<WorkflowNote>();
        loadWorkflowModel();
    }


    public WorkflowItem findItemWithName(String aName) {
        // A null name never matches; otherwise the first item whose name equals aName is returned,
        // by a linear scan of the loaded items.
        if (aName == null) {
            return null;
        }
        Iterator itr = getWorkflowItems().iterator();
        while (itr.hasNext()) {
            WorkflowItem item = (WorkflowItem) itr.next();
            if (item.getName().equals(aName)) {
                return item;
            }
        }
        return null;
    }

    public void insertWorkflowItem(WorkflowItem aWorkflowItem) {
        // Every inserted item gets a fresh generated name, overwriting any name it already had,
        // and is linked back to this workflow before being added.
        aWorkflowItem.setName(getNewItemName());
        aWorkflowItem.setWorkflow(this);
        getWorkflowItems().add(aWorkflowItem);
    }

    public void removeWorkflowItem(WorkflowItem item) {
        getWorkflowItems().remove(item);
    }

    public void deleteWorkflowItem(WorkflowItem item) {
        getWorkflowItems().remove(item);
    }

    protected String getNewItemName() {
        // Tries item0, item1, item2 and so on and returns the first name no item uses; with items
        // item0 and item2 present, item0 is taken, so item1 is returned.
        int i = 0;
        String sName = "item" + i;
        while (true) {
            if (findItemWithName(sName) == null) {
                return sName;
            }
            i++;
            sName = "item" + i;
        }
    }

    public WorkflowItem getRootWorkflowItem() {
        // Returns null when there are no items, or when no item carries the root name, including
        // when rootItemName is null.
        if (getWorkflowItems().size() > 0) {
            return findItemWithName(getRootItemName());
        }
        return null;
    }


    public String getDescription() {
        return description;
    }

    public void setDescription(String aDescription) {
        description = StringTruncator.truncate(aDescription, 1024);
    }

    
    public static Workflow importFromXml(String workflowContent) {
        // Builds a workflow with no factory and no id and attaches the content directly, so no
        // server fetch is involved. It parses with loadWorkflowFromFileContent, not the
        // loadWorkflowFromDBContent path used for stored content.
        Workflow workflow = new Workflow(null, null);
        WorkflowContent aContent = new WorkflowContent(null, null);
        aContent.setXmlContent(workflowContent);
        workflow.setWorkflowContent(aContent);
        XmlWorkflowContentReader reader = new XmlWorkflowContentReader();
        reader.loadWorkflowFromFileContent(workflow, workflowContent);
        return workflow;
    }

    public String getWorkflowCategoryId() {
        return workflowCategoryId;
    }

    public void setWorkflowCategoryId(String workflowCategoryId) {
        this.workflowCategoryId = workflowCategoryId;
    }

    public WorkflowCategory getWorkflowCategory() {
        // Loaded once from the factory under the relation's own lock; errors are printed and the
        // current relation object, possibly null, is returned.
        synchronized (workflowCategory) {
            if (workflowCategory.needLoading()) {
                try {
                    workflowCategory.setObject(((IWorkflowFactory) getFactory()).getWorkflowCategory(this));
                }
                catch (RemoteException uExc) {
                    uExc.printStackTrace();
                }
                catch (DunesServerException csxExc) {
                    csxExc.printStackTrace();
                }
            }
            return workflowCategory.getObject();
        }
    }

    public void setWorkflowCategory(WorkflowCategory aWorkflowCategory ) {
        synchronized ( workflowCategory ) {
            workflowCategory.setObject( aWorkflowCategory );
            // A null category leaves workflowCategoryId unchanged. The cached category path is
            // always cleared so getCategoryPath recomputes it.
            if ( aWorkflowCategory != null ) {
                workflowCategoryId = aWorkflowCategory.getId();
            }
            categoryPath = null;
        }
    }

    /**
     * Each factory method creates the item, names it and appends it to the item list through
     * insertWorkflowItem.
     */
    public WorkflowItemTask createNewTask() {
        WorkflowItemTask workflowItem = new WorkflowItemTask();
        insertWorkflowItem(workflowItem);
        return workflowItem;
    }

    public WorkflowItemGenericCondition createNewGenericCondition() {
        WorkflowItemGenericCondition workflowItem = new WorkflowItemGenericCondition();
        insertWorkflowItem(workflowItem);
        return workflowItem;
    }

    public WorkflowItemCustomCondition createNewCustomCondition() {
        WorkflowItemCustomCondition workflowItem = new WorkflowItemCustomCondition();
        insertWorkflowItem(workflowItem);
        return workflowItem;
    }

    public Collection<ScriptModuleParameter> getParameters() {
        return parameters;
    }

    public void setParameters(Collection<ScriptModuleParameter> aParameters) {
        parameters = aParameters;
    }

    public Collection<Attribute> getAttributes() {
        return attributes;
    }

    public void setAttributes(Collection<Attribute> aAttributes) {
        attributes = aAttributes;
    }

    public String getRootItemName() {
        return rootItemName;
    }

    public void setRootItemName(String aRootItemName) {
        rootItemName = aRootItemName;
    }

    public void setStartLocation(double x, double y) {
        startX = x;
        startY = y;
    }

    public double getStartX() {
        return startX;
    }

    public double getStartY() {
        return startY;
    }

    public boolean isTouched() {
        return touched;
    }

    public void setTouched(boolean touched) {
        this.touched = touched;
    }

    public void saveWorkflowContent() throws RemoteException, DunesServerException {
        // Serialises the current in-memory graph; saveContent delegates here, so both entry points
        // write the same way.
        new XmlWorkflowContentWriter().saveWorkflow(this);
    }

    public void saveContent() throws RemoteException, DunesServerException {
        saveWorkflowContent();
    }


    public Collection getTasks() {
        synchronized (tasks) {
            if (tasks.needLoading()) {
                try {
                    // Tasks come from the factory cast to ITaskFactory; any exception is printed,
                    // and the relation's current elements are returned.
                    tasks.setElements((List) ((ITaskFactory) getFactory()).getTasks(this));
                }
                catch (Exception exc) {
                    exc.printStackTrace();
                }
            }
            return tasks.getElements();
        }
    }

    public Collection<ScriptModuleParameter> getOutParameters() {
        return outParameters;
    }

    public void setOutParameters(Collection<ScriptModuleParameter> aParameters) {
        outParameters = aParameters;
    }

    public ParameterPresentation getPresentation() {
        if (presentation == null) {
            presentation = new ParameterPresentation();
        }
        return presentation;
    }

    public void setPresentation(ParameterPresentation aPresentation) {
        presentation = aPresentation;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getPackageableId() {
        return getId();
    }

    private void fetchWorkflowTokens() throws RemoteException, DunesServerException {
        // Starts from an empty vector, so with no factory, or when the call fails, the cache holds
        // an empty list. A failure is cached too and is not retried until invalidate.
        workflowTokens = new Vector<WorkflowToken>();
        if (getFactory() != null) {
            try {
                workflowTokens = (Vector<WorkflowToken>) ((IWorkflowFactory) getFactory()).getWorkflowTokensForRootWorkflowId(getId());
            }
            catch (Exception excThrown) {
                workflowTokens = new Vector<WorkflowToken>();
                System.out.println("Error while invoking fetchWorkflowTokens (" + excThrown + ")");
            }
        }
    }

    public synchronized Vector<WorkflowToken> getWorkflowTokens() throws RemoteException, DunesServerException {
        if (workflowTokens == null) {
            fetchWorkflowTokens();
        }
        return workflowTokens;
    }

    public VersionHistory getVersionHistory() {
        // Fetches the history on first use through the factory; see loadVersionHistory for the
        // retry behaviour.
        loadVersionHistory(getFactory());
        return versionHistory;
    }

    public void setVersionHistory(VersionHistory versionHistory) {
        this.versionHistory = versionHistory;
        if (this.versionHistory != null) {
            this.versionHistory.setDunesObjectId(getId());
        }
        // Marks the history as loaded even when null is passed, which stops any later fetch until
        // invalidate.
        versionHistoryLoaded = true;
    }

    public IAccessRightsOwner getAccessRightsParent() {
        // Access rights are inherited from the workflow's category, loading it if needed.
        return getWorkflowCategory();
    }

    public void setWorkflowContent(WorkflowContent aContent) {
        workflowContent.setObject(aContent);
    }

    public IDunesObjectContent getDunesObjectContent() {
        return getWorkflowContent();
    }

    public void loadVersionHistory(IObjectFactory objFactory) {
        // The flag is set only after a successful fetch, so after an exception the next call tries
        // again.
        if (!versionHistoryLoaded) {
            try {
                versionHistory = ((IDunesObjectFactory) objFactory).getVersionHistory(getId());
                versionHistoryLoaded = true;
            }
            catch (Exception exc) {
                exc.printStackTrace();
            }
        }
    }

    public void setDunesObjectContent(IDunesObjectContent aContent) {
        workflowContent.setObject((WorkflowContent) aContent);
    }

    public String getAllowedOperations() {
        return allowedOperations;
    }

    public void setAllowedOperations(String aAllowedOperations) {
        allowedOperations = aAllowedOperations;
    }

    public String getReferenceTypes() {
        return referenceTypes;
    }

    public void setReferenceTypes(String aReferenceTypes) {
        referenceTypes = aReferenceTypes;
    }

    public void setLocked(boolean aFlag) {
        locked = aFlag ? 1 : 0;
    }

    public boolean isLocked() {
        return locked == 1;
    }

    public void setLockedAsInt(int aFlag) {
        locked = aFlag;
    }

    public int getLockedAsInt() {
        return locked;
    }

    /**
     * Returns false when another parameter, output parameter or attribute already uses name, and
     * true when the name is free. Entries are compared by identity, so renaming a parameter to its
     * own current name is allowed. Collections that are still null are skipped.
     */
    public boolean checkDuplicateParameterName(IParameter workflowParameter, String name) {

        if (parameters != null) {
            Iterator<ScriptModuleParameter> iter = parameters.iterator();
            while (iter.hasNext()) {
                IParameter parameter = iter.next();
                if (parameter != workflowParameter) {
                    if (parameter.getName().equals(name)) {
                        return false;
                    }
                }
            }
        }
        if (outParameters != null) {
            Iterator<ScriptModuleParameter> iter = outParameters.iterator();
            while (iter.hasNext()) {
                IParameter parameter = iter.next();
                if (parameter != workflowParameter) {
                    if (parameter.getName().equals(name)) {
                        return false;
                    }
                }
            }
        }
        if (attributes != null) {
            Iterator<Attribute> iter = attributes.iterator();
            while (iter.hasNext()) {
                IParameter parameter = iter.next();
                if (parameter != workflowParameter) {
                    if ( parameter.getName().equals(name)) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    public int getRestartMode() {
        return restartMode;
    }

    public void setRestartMode(int restartMode) {
        this.restartMode = restartMode;
    }

    public boolean shouldRestart() {
        return restartMode == MODE_RESTART;
    }

    public void removeWorkflowNote(WorkflowNote aWorkflowNote) {
        getWorkflowNotes().remove(aWorkflowNote);
    }



    @Override
    public synchronized String getCategoryPath() {
        if (categoryPath == null) {
            categoryPath = WorkflowHelper.getCategoryDisplay(this);
        }
        return categoryPath;
    }


    @Override
    public String toString() {
        return String.format( "<Workflow @name='%s' @id='%s'>",
                getName(),
                getId() );
    }
}
