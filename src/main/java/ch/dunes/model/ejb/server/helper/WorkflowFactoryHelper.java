/*
 * Reads, creates, updates and deletes workflows, workflow categories, workflow tokens,
 * sub-workflow tokens and workflow inputs through local entity homes supplied by a
 * HomeObjectsHolder. Public methods find or create entities, copy data objects in or out with
 * getData/setData, and then send JMS change notices so clients refresh the object or its parent;
 * creating or saving a workflow also writes an audit entry and signs the content. Executing,
 * cancelling, answering inputs and changing credentials go to a WorkflowEngineInvoker. Deletion
 * cascades through private delete overloads: category to access rights, workflows and
 * subcategories; workflow to access rights and tokens; token to inputs, sub-token links and
 * finished linked child tokens. Most methods log failures and return null, an empty collection or
 * nothing instead of throwing.
 */
package ch.dunes.model.ejb.server.helper;

import ch.dunes.crypto.KeyStoreManager;
import ch.dunes.mbean.util.DunesMBeanException;
import ch.dunes.model.AlreadyRegisteredException;
import ch.dunes.model.IModelObject;
import ch.dunes.model.IVSOFactory;
import ch.dunes.model.NotRegisteredException;
import ch.dunes.model.ServerDunesObject;
import ch.dunes.model.ar.AccessRights;
import ch.dunes.model.dunes.ContentSignature;
import ch.dunes.model.dunes.ContentSignatureHelper;
import ch.dunes.model.dunes.IContentApproval;
import ch.dunes.model.dunes.VersionHistory;
import ch.dunes.model.ejb.client.entities.local.AccessRightsLocal;
import ch.dunes.model.ejb.client.entities.local.ContentSignatureLocal;
import ch.dunes.model.ejb.client.entities.local.SubWorkflowTokenContentLocal;
import ch.dunes.model.ejb.client.entities.local.SubWorkflowTokenLocal;
import ch.dunes.model.ejb.client.entities.local.VersionHistoryLocal;
import ch.dunes.model.ejb.client.entities.local.WorkflowCategoryLocal;
import ch.dunes.model.ejb.client.entities.local.WorkflowContentLocal;
import ch.dunes.model.ejb.client.entities.local.WorkflowInputContentLocal;
import ch.dunes.model.ejb.client.entities.local.WorkflowInputLocal;
import ch.dunes.model.ejb.client.entities.local.WorkflowLocal;
import ch.dunes.model.ejb.client.entities.local.WorkflowTokenContentLocal;
import ch.dunes.model.ejb.client.entities.local.WorkflowTokenLocal;
import ch.dunes.model.util.PolicyConstants;
import ch.dunes.model.util.invokers.LdapCenterInvoker;
import ch.dunes.model.util.invokers.WorkflowEngineInvoker;
import ch.dunes.model.workflow.IWorkflowFactory;
import ch.dunes.model.workflow.IdStack;
import ch.dunes.model.workflow.SubWorkflowToken;
import ch.dunes.model.workflow.SubWorkflowTokenContent;
import ch.dunes.model.workflow.Workflow;
import ch.dunes.model.workflow.WorkflowCategory;
import ch.dunes.model.workflow.WorkflowContent;
import ch.dunes.model.workflow.WorkflowInput;
import ch.dunes.model.workflow.WorkflowInputContent;
import ch.dunes.model.workflow.WorkflowToken;
import ch.dunes.model.workflow.WorkflowTokenContent;
import ch.dunes.model.workflow.WorkflowTokenHelper;
import ch.dunes.util.DunesServerException;
import ch.dunes.util.TimeHelper;
import ch.dunes.util.UserToken;

import java.rmi.RemoteException;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.ejb.EJBContext;

import org.jboss.logging.Logger;

/**
 * Holds no per-call state beyond the collaborators set in the constructor, so every method works
 * only from its arguments and the entity homes. Lookups, inserts and updates share one pattern:
 * find or create the entity, call setData or getData, then send a JMS notice. The registry part of
 * the factory interface is implemented as no-ops near the end of the class.
 */
public class WorkflowFactoryHelper implements IWorkflowFactory
{
    // ============================== Variables ============================== //
    
    private Logger log = Logger.getLogger(getClass().getName());
    
    // -- Sub helpers -- //
    private HomeObjectsHolder homeObjectsHolder;
    /**
     * Sends the change notices. The boolean passed with each notice is the same flag the private
     * delete methods call notifyLocalClient; public update and insert paths mostly pass false,
     * while the delete cascade passes true for dependent objects.
     */
    private DunesObjectJMSHelper jmsHelper;
    /**
     * Created here rather than passed in; every engine call (execute, cancel, answer an input,
     * change credentials) goes through this one instance.
     */
    private WorkflowEngineInvoker workflowEngineInvoker;
    /**
     * Its id is the fallback parent id when a token's or input's id stack can't be read, and a
     * parent token id equal to it is not notified as a parent token.
     */
    private ServerDunesObject serverObject;
    /**
     * Passed to the content signer on each signing call and used to build the audit log writer.
     */
    private IVSOFactory factory;
    /**
     * Built from the keystore manager looked up in the constructor; it signs workflow content
     * after inserts and after content updates, but not after imports, which bring their own
     * signature.
     */
    private ContentSignatureHelper contentSigHelper;
    /**
     * Writes the audit entries for workflow inserts, saves and imports; token, category and input
     * changes write none.
     */
    private LogWriterHelper logWriter;

    // ============================== Constructor ============================== //
    
    /**
     * Constructor.
     */
    public WorkflowFactoryHelper(
            HomeObjectsHolder aHolder,
            DunesObjectJMSHelper aJmsHelper,
            ServerDunesObject aSrvObj,
            IVSOFactory aFactory,
            EJBContext ejbContext)
    {
        homeObjectsHolder = aHolder;
        jmsHelper = aJmsHelper;
        workflowEngineInvoker = new WorkflowEngineInvoker();
        serverObject = aSrvObj;
        factory = aFactory;
        // The keystore manager must be resolvable when the helper is built: a failed lookup or a
        // failed cast propagates out of the constructor, so no instance exists without a content
        // signer.
        KeyStoreManager ksm = (KeyStoreManager) ejbContext.lookup("java:/dunes/KeystoreManager");
        this.contentSigHelper = new ContentSignatureHelper(ksm);
        logWriter = new LogWriterHelper(aFactory);
    }
    
    // ============================== API ============================== //
    
    /**
     * @see ch.dunes.model.workflow.IWorkflowFactory#getWorkflowForId(java.lang.String)
     */
    public Workflow getWorkflowForId(String id) throws RemoteException, DunesServerException
    {
        // Returns null both for a null id and for an unknown id, because findWorkflowForId turns
        // finder exceptions into null.
        Workflow retWorkflow = null;
        WorkflowLocal entity = findWorkflowForId(id);
        if (entity != null)
            retWorkflow = (Workflow) entity.getData();
        return retWorkflow;
    }
    
    /**
     * @see ch.dunes.model.workflow.IWorkflowFactory#insertWorkflow(ch.dunes.model.workflow.Workflow)
     */
    public Workflow insertWorkflow(Workflow wf) throws RemoteException, DunesServerException
    {
        Workflow retWorkflow = null;
        if (wf != null)
        {
            try
            {
                // The create call assigns the workflow id; the content and version history rows
                // below are keyed by that id, so the workflow entity has to exist before either is
                // created.
                WorkflowLocal entity = this.homeObjectsHolder.getWorkflowHome().create(wf);
                // Each new workflow gets a fresh content row and a fresh version history row built
                // from the same placeholder argument, so later lookups by workflow id find them.
                WorkflowContent newContent = new WorkflowContent("_none_");
                newContent.setWorkflowId(entity.getData().getId());
                WorkflowContentLocal contentEntity = this.homeObjectsHolder.getWorkflowContentHome().create(newContent);
                VersionHistory newVh = new VersionHistory("_none_");
                newVh.setDunesObjectId(entity.getData().getId());
                this.homeObjectsHolder.getVersionHistoryHome().create(newVh);
                retWorkflow = (Workflow) entity.getData();
                // Signing runs on the stored content data after its row exists. An exception here
                // or in the audit and notice steps below also ends in the catch, so the caller
                // then receives null.
                this.contentSigHelper.signContent((IContentApproval)contentEntity.getData(), factory, true);
                this.logWriter.logAction(retWorkflow, "Workflow created", 
                        "Workflow '" +retWorkflow.getName() + "' created.");
                // Uses the category id from the argument, so clients showing that category refresh
                // its children list.
                this.jmsHelper.notifyDunesParentObjectUpdated(wf.getWorkflowCategoryId(), false);
            }
            catch(Exception ex)
            {
                // Any failure in the steps above is logged and reported only as a null result,
                // never as an exception.
                retWorkflow = null;
                log.warn("Unable to insert a Workflow", ex);        
            }
        }
        return retWorkflow;    
    }
    
    /**
     * @see ch.dunes.model.workflow.IWorkflowFactory#updateWorkflowOnly(ch.dunes.model.workflow.Workflow)
     */
    public void updateWorkflowOnly(Workflow wf) throws RemoteException, DunesServerException
    {
        if (wf != null)
        {
            try
            {
                // The stored entity is looked up by the passed object's id; an unknown id makes
                // the whole call do nothing, silently.
                WorkflowLocal entity = this.findWorkflowForId(wf.getId());
                if (entity != null)
                {
                    // The old category id must be read before setData overwrites it, because the
                    // move check below compares it with the new one.
                    String originalCategoryId = entity.getWorkflowCategoryId();
                    entity.setData(wf);
                    // Reads the data back from the entity so the notice and the audit entry carry
                    // the stored state rather than the caller's object.
                    Workflow newWf = (Workflow) entity.getData();
                    this.jmsHelper.notifyDunesObjectUpdated(newWf, false);
                    this.logWriter.logAction(newWf, "Workflow saved", 
                            "Workflow '" +newWf.getName() + "' saved.");
                    // A move notifies both the old and the new category so each refreshes its
                    // children. A workflow without a category has no old category to notify.
                    if (originalCategoryId != null ? !originalCategoryId.equals(newWf.getWorkflowCategoryId()) : newWf.getWorkflowCategoryId() != null)
                    {
                        // For example, moving from category A to B notifies A and then B, moving
                        // from no category to B notifies only B, and keeping A sends neither
                        // parent notice.
                        if (originalCategoryId != null)
                            this.jmsHelper.notifyDunesParentObjectUpdated(originalCategoryId, false);
                        this.jmsHelper.notifyDunesParentObjectUpdated(newWf.getWorkflowCategoryId(), false);
                    }
                }
            }
            catch(Exception ex)
            {
                // Exceptions are only logged, so the caller can't tell whether the save took
                // place.
                log.warn("Unable to update a Workflow", ex);                
            }    
        }    
    }
    
    /**
     * @see ch.dunes.model.workflow.IWorkflowFactory#importWorkflow(ch.dunes.model.workflow.Workflow, ch.dunes.model.workflow.WorkflowContent, ch.dunes.model.dunes.VersionHistory, ch.dunes.model.dunes.ContentSignature)
     */
    public Workflow importWorkflow(Workflow wf, WorkflowContent content, 
                VersionHistory vh, ContentSignature sig) 
                throws RemoteException, DunesServerException
    {
        Workflow retWorkflow = null;
        boolean isInserted = false;
        // The workflow and its content are required; the version history is also used without a
        // check below, so a null vh ends in the catch and a null result.
        if (wf != null && content != null)
        {
            try
            {
                WorkflowLocal entity = null;
                // Three cases decide insert or update: no id creates with a generated id; an id
                // with an existing entity overwrites it; an id with no entity creates a new row
                // under that same id, so the imported id is kept.
                if (wf.getId() == null)
                {
                    entity = this.homeObjectsHolder.getWorkflowHome().create(wf);
                    isInserted = true;
                }
                else
                {
                    entity = this.findWorkflowForId(wf.getId());
                    if (entity != null)
                    {
                        entity.setData(wf);
                        isInserted = false;
                    }
                    else
                    {
                        entity = this.homeObjectsHolder.getWorkflowHome().create(wf, wf.getId());
                        isInserted = true;
                    }
                }
                // From here on the stored workflow's id is used, which in the first case is the
                // freshly generated one, to key the content, history and signature.
                retWorkflow = (Workflow) entity.getData();
                
                // -- Workflow content -- //  
                content.setWorkflowId(retWorkflow.getId());
                WorkflowContentLocal contentEntity = null;
                // Content is matched by workflow id, not by the content's own id, so an import
                // overwrites whatever content the workflow already has, or creates one if it has
                // none.
                contentEntity = this.findWorkflowContentForWorkflowId(retWorkflow.getId());
                if (contentEntity != null)
                    contentEntity.setData(content);
                else
                    contentEntity = this.homeObjectsHolder.getWorkflowContentHome().create(content);

                // -- Version history -- //
                vh.setDunesObjectId(retWorkflow.getId());
                // The imported signature seeds the history only when the history has none yet and
                // the signature holds bytes; for example a null or zero-length signature array
                // leaves the history's last signature as it came.
                if (vh.getLastContentSignature() == null
                        && sig != null && sig.signature != null
                        && sig.signature.length > 0)
                {
                    vh.setLastContentSignature(sig.getSignature());
                }
                VersionHistoryLocal vhEntity = null;
                vhEntity = findVersionHistoryForDunesObjectId(retWorkflow.getId());
                // Same find-then-overwrite-or-create rule as the content, keyed by the workflow
                // id.
                if (vhEntity != null)
                    vhEntity.setData(vh);
                else
                    vhEntity = this.homeObjectsHolder.getVersionHistoryHome().create(vh);
                
                // -- Content signature -- //
                if (sig != null)
                {
                    // The signature row belongs to the content entity, not the workflow, so it is
                    // looked up by the content id; an existing row is updated in place so no
                    // second signature row is created.
                    ContentSignatureLocal sigEntity = this.findContentSignatureForDunesObjectId(contentEntity.getId());
                    if (sigEntity != null)
                    {
                        sigEntity.setSignature(sig.getSignature());
                        sigEntity.setSignatureOwner(sig.getSignatureOwner());
                        sigEntity.setDunesObjectId(contentEntity.getId());
                    }
                    else
                    {
                        // For a new signature row the caller's signature object is re-pointed to
                        // the content id before create, so that object is changed as a side
                        // effect.
                        sig.setDunesObjectId(contentEntity.getId());
                        sigEntity = this.homeObjectsHolder.getContentSignatureHome().create(sig);
                    }
                }
                
                // An inserted workflow notifies its category so the new child appears; an updated
                // one notifies only the workflow itself, with a matching audit entry for each
                // case.
                if (isInserted)
                {
                    this.logWriter.logAction(retWorkflow, "Workflow created (via import)", 
                            "Workflow '" +retWorkflow.getName() + "' created (via import).");
                    this.jmsHelper.notifyDunesParentObjectUpdated(retWorkflow.getWorkflowCategoryId(), false);
                }
                else
                {
                    this.logWriter.logAction(retWorkflow, "Workflow saved (via import)", 
                            "Workflow '" +retWorkflow.getName() + "' saved (via import).");
                    this.jmsHelper.notifyDunesObjectUpdated(retWorkflow, false);
                }
            }
            catch(Exception ex)
            {
                // Builds a label for the log; the nested try keeps a failure while reading the
                // name or id from replacing the real exception in the log.
                String workflowName = "Unknown Workflow";
                try { workflowName = wf.getName() + " (" + wf.getId() + ")"; } catch (Exception e) {}
                log.warn("Unable to import a Workflow: " + workflowName, ex);
                retWorkflow = null;
            }
        }
        return retWorkflow;
    }
    
    /**
     * @see ch.dunes.model.workflow.IWorkflowFactory#deleteWorkflow(ch.dunes.model.workflow.Workflow)
     */
    public void deleteWorkflow(Workflow wf) throws RemoteException, DunesServerException
    {
        if (wf != null)
        {
            try
            {
                // The stored entity is looked up instead of trusting the passed object, then the
                // cascading delete runs with notifyLocalClient false for the workflow's own
                // notices.
                WorkflowLocal entity = this.findWorkflowForId(wf.getId());
                if (entity != null)
                    delete(entity, false);   
            }    
            catch(Exception ex)
            {
                // Delete errors are only logged; a partly finished cascade is not reported to the
                // caller.
                log.warn("Unable to delete Workflow ('" + wf.getId() +"')", ex);
            }
        }
    }
    
    /**
     * @see ch.dunes.model.workflow.IWorkflowFactory#insertNewWorkflow(ch.dunes.model.workflow.Workflow, ch.dunes.model.workflow.WorkflowContent, ch.dunes.model.dunes.VersionHistory)
     */
    public Workflow insertNewWorkflow(Workflow wf, WorkflowContent content, VersionHistory vh)
        throws RemoteException, DunesServerException
    {
        Workflow retWorkflow = null;
        if (wf != null)
        {
            try
            {
                WorkflowLocal entity = this.homeObjectsHolder.getWorkflowHome().create(wf);
                // Like insertWorkflow, but the content XML and its owner field come from the
                // caller; the row itself is a new object keyed by the generated workflow id, so
                // other fields of the passed content are not copied.
                WorkflowContent newContent = new WorkflowContent("_none_");
                newContent.setWorkflowId(entity.getData().getId());
                
                // update workflow content with specified values
                newContent.setXmlContent(content.getXmlContent());
                // The passed content must be non-null: reading its fields fails otherwise and the
                // method returns null after logging.
                newContent.setObfuscationOwner(content.getObfuscationOwner());
                
                WorkflowContentLocal contentEntity = this.homeObjectsHolder.getWorkflowContentHome().create(newContent);
                // A null vh still produces an empty version history row; only its XML is taken
                // from the argument when given.
                VersionHistory newVh = new VersionHistory("_none_");
                newVh.setDunesObjectId(entity.getData().getId());
                
                // update content version history with the specified values
                if (vh != null)
                    newVh.setXmlContent(vh.getXmlContent());
                this.homeObjectsHolder.getVersionHistoryHome().create(newVh);
                retWorkflow = (Workflow) entity.getData();
                // Signed after creation, exactly as in insertWorkflow, so the stored content and
                // its signature row are set up together.
                this.contentSigHelper.signContent((IContentApproval)contentEntity.getData(), factory, true);
                this.logWriter.logAction(retWorkflow, "Workflow created", 
                        "Workflow '" +retWorkflow.getName() + "' created.");
                this.jmsHelper.notifyDunesParentObjectUpdated(wf.getWorkflowCategoryId(), false);
            }
            catch(Exception ex)
            {
                retWorkflow = null;
                log.warn("Unable to insert new Workflow", ex);
            }
        }
        return retWorkflow;    
    }
    
    /**
     * @see ch.dunes.model.workflow.IWorkflowFactory#getWorkflows(ch.dunes.model.workflow.WorkflowCategory)
     */
    public Collection getWorkflows(WorkflowCategory category) throws RemoteException, DunesServerException
    {
        List retCol = null;
        // A null category or category id returns null without querying.
        if (category != null && category.getId() != null)
        {
            try
            {
                Collection col = null;
                try
                {
                    col = this.homeObjectsHolder.getWorkflowHome().findAllForCategoryId(category.getId());    
                }
                catch (Exception ex)
                {
                    // A finder failure is swallowed here and a null collection is handed to the
                    // convertor; only an exception from the conversion reaches the outer catch and
                    // yields null.
                    col = null;
                }
                retCol = DunesObjectConvertor.convertToDataObjects(col);
            }
            catch(Exception ex)
            {
                retCol = null;
                log.warn("Unable to get workflows for a category", ex);
            }
        }
        return retCol;
    }
    
    /**
     * @see ch.dunes.model.workflow.IWorkflowFactory#executeWorkflow(ch.dunes.model.workflow.Workflow, java.util.Collection, ch.dunes.util.UserToken)
     */
    public WorkflowToken executeWorkflow(Workflow workflow, Collection parameters, UserToken userToken)
        throws RemoteException, DunesServerException
    {
        WorkflowToken retToken = null;
        
        // Unlike the lookups, bad input here is reported by throwing: a null workflow or user
        // token, or an MBean failure, becomes a DunesServerException.
        if(workflow != null)
        {
            if (userToken != null)
            {
                try
                {
                    // The engine creates and returns the token; the parameters collection is
                    // passed through without checks.
                    retToken = this.workflowEngineInvoker.executeNewWorkflow(workflow, parameters, userToken);
                }
                catch (DunesMBeanException ex)
                {
                    retToken = null;
                    log.error("Can't execute workflow (Exception in MBean)", ex);
                    // The MBean exception is written to the log only; the thrown exception carries
                    // just a message pointing to the server log, not the cause.
                    throw new DunesServerException("Can't execute workflow (Exception in MBean, see server log for more details)");
                }
            }
            else
            {
                retToken = null;
                log.error("Can't execute workflow, no user token");
                throw new DunesServerException("Can't execute workflow, no user token");
            }
        }
        else
        {
            retToken = null;
            log.error("Can't execute workflow, no workflow found");
            throw new DunesServerException("Can't execute workflow, no workflow found");
        }
        return retToken;
    }
    
    /**
     * @see ch.dunes.model.workflow.IWorkflowFactory#executeWorkflow(ch.dunes.model.workflow.Workflow, java.util.Collection, ch.dunes.util.UserToken, java.lang.String)
     */
    public WorkflowToken executeWorkflow(Workflow workflow, Collection parameters,
            UserToken userToken, String title)
            throws RemoteException, DunesServerException
    {
        WorkflowToken retToken = null;
        
        if(workflow != null)
        {
            if (userToken != null)
            {
                try
                {
                    // Same checks and error handling as the three-argument overload; only the
                    // title is passed on to the engine in addition.
                    retToken = this.workflowEngineInvoker.executeNewWorkflow(workflow, parameters, userToken, title);
                }
                catch (DunesMBeanException ex)
                {
                    retToken = null;
                    log.error("Can't execute workflow (Exception in MBean)", ex);
                    throw new DunesServerException("Can't execute workflow (Exception in MBean, see server log for more details)");
                }
            }
            else
            {
                retToken = null;
                log.error("Can't execute workflow, no user token");
                throw new DunesServerException("Can't execute workflow, no user token");
            }
        }
        else
        {
            retToken = null;
            log.error("Can't execute workflow, no workflow found");
            throw new DunesServerException("Can't execute workflow, no workflow found");
        }
        return retToken;
    }
    
    /**
     * @see ch.dunes.model.workflow.IWorkflowFactory#cancelWorkflow(ch.dunes.model.workflow.WorkflowToken, ch.dunes.util.UserToken)
     */
    public void cancelWorkflow(WorkflowToken token, UserToken userToken) throws RemoteException, DunesServerException
    {
        // A null token is ignored without error, while the user token is passed to the engine as
        // given; only an MBean failure is rethrown.
        if(token != null)
        {
            try
            {
                this.workflowEngineInvoker.cancelWorkflow(token, userToken);
            }
            catch (DunesMBeanException ex)
            {
                log.error("Can't cancel workflow (Exception in MBean)", ex);
                throw new DunesServerException("Can't cancel workflow (Exception in MBean, see server log for more details)");
            }
        }
    }
    
    /**
     * @see ch.dunes.model.workflow.IWorkflowFactory#getWorkflowTokenForId(java.lang.String)
     */
    public WorkflowToken getWorkflowTokenForId(String id) throws RemoteException, DunesServerException
    {
        WorkflowToken retToken = null;
        // Null for a null or unknown id, because the private finder swallows lookup errors.
        WorkflowTokenLocal entity = findWorkflowTokenForId(id);
        if (entity != null)
            retToken = (WorkflowToken) entity.getData();
        return retToken;

    }
    
    /**
     * @see ch.dunes.model.workflow.IWorkflowFactory#insertWorkflowToken(ch.dunes.model.workflow.WorkflowToken, ch.dunes.model.workflow.WorkflowTokenContent)
     */
    public WorkflowToken insertWorkflowToken(WorkflowToken token, WorkflowTokenContent content)
        throws RemoteException, DunesServerException
    {
        WorkflowToken retToken = null;
        if (token != null)
        {
            try
            {
                WorkflowTokenLocal entity = this.homeObjectsHolder.getWorkflowTokenHome().create(token);
                // A new content row keyed by the generated token id receives only the attribute
                // stacks of the passed content, which must be non-null or the call ends in the
                // catch and returns null.
                WorkflowTokenContent newContent = new WorkflowTokenContent("_none_");
                newContent.setWorkflowTokenId(entity.getData().getId());
                
                // update the content attribute stack
                newContent.setXmlAttributeStacks(content.getXmlAttributeStacks());

                this.homeObjectsHolder.getWorkflowTokenContentHome().create(newContent);
                // After this the token's execution-stack parent is notified with the
                // notifyLocalClient flag set; getParentId falls back to the server object id when
                // the stack can't be parsed.
                retToken = (WorkflowToken) entity.getData();
                
                // Notify
                this.jmsHelper.notifyDunesParentObjectUpdated(this.getParentId(entity), true);
                
                // If sub workflow, notify the parent workflow token
                String parentWfTokenId = getWorkflowTokenParentId(retToken); 
                // getWorkflowTokenParentId returns a parent only for a token that is the child of
                // a sub-token link; a top-level token gets null and sends just the one notice
                // above.
                if (parentWfTokenId != null)
                    this.jmsHelper.notifyDunesParentObjectUpdated(parentWfTokenId, true);
            }
            catch(Exception ex)
            {
                retToken = null;
                log.warn("Unable to insert a WorkflowToken / WorkflowTokenContent", ex); 
            }
        }
        return retToken;
    }
    
    /**
     * @see ch.dunes.model.workflow.IWorkflowFactory#updateWorkflowTokenOnly(ch.dunes.model.workflow.WorkflowToken)
     */
    public void updateWorkflowTokenOnly(WorkflowToken token) throws RemoteException, DunesServerException
    {
        if (token != null)
        {
            try
            {
                // An unknown id does nothing; the notice carries the caller's object, not data
                // read back from the entity.
                WorkflowTokenLocal entity = this.findWorkflowTokenForId(token.getId());
                if (entity != null)
                {
                    entity.setData(token);
                    this.jmsHelper.notifyDunesObjectUpdated(token, false);
                }
            }
            catch(Exception ex)
            {
                log.warn("Unable to update a WorkflowToken", ex); 
            }
        }
    }

    /**
     * @see ch.dunes.model.workflow.IWorkflowFactory#deleteWorkflowToken(ch.dunes.model.workflow.WorkflowToken)
     */
    public void deleteWorkflowToken(WorkflowToken token) throws RemoteException, DunesServerException
    {
        // Public deletes use notifyLocalClient false for the token's own deletion notice; the
        // private overload does the lookup and logs errors instead of throwing.
        deleteWorkflowToken(token, false);    
    }
    
    /**
     * @see ch.dunes.model.workflow.IWorkflowFactory#getWorkflowTokensForTaskId(java.lang.String)
     */
    public Collection getWorkflowTokensForTaskId(String id) throws RemoteException, DunesServerException
    {
        Collection retCol = null;
        // A null id returns null, while a finder failure returns an empty Vector, so callers must
        // handle both results.
        if (id != null)
        {
            try
            {
                Collection entitiesCol = this.homeObjectsHolder.getWorkflowTokenHome().findAllForTaskId(id);
                retCol = DunesObjectConvertor.convertToDataObjects(entitiesCol);
            }
            catch (Exception ex)
            {
                retCol = new Vector();
                log.warn("Unable to find all workflow tokens for a task id", ex);
            }
        }
        return retCol;
    }
    
    public Collection getWorkflowTokensForParentWorkflowTokenId(String id) throws RemoteException, DunesServerException
    {
        // Resolves the sub-token links under the given parent token to the workflow tokens they
        // point to. The result is a Vector, empty rather than null when nothing is found.
        Vector retTokens = new Vector();
        
        Collection subTokens = findSubWorkflowTokensForParentWorkflowTokenId(id);
        if (subTokens != null && subTokens.isEmpty() == false)
        {
            Iterator iter = subTokens.iterator();
            while (iter.hasNext())
            {
                SubWorkflowTokenLocal subToken = (SubWorkflowTokenLocal)iter.next();
                WorkflowTokenLocal linkedToken = null;
                try
                {
                    linkedToken = this.homeObjectsHolder.getWorkflowTokenHome().findByPrimaryKey(subToken.getWorkflowTokenId());
                }
                catch (Exception ex)
                {
                    // A link whose child token can't be found is skipped, so the result can hold
                    // fewer tokens than there are links.
                    linkedToken = null;
                }
                if (linkedToken != null)
                {
                    retTokens.add(linkedToken.getData());
                }
            }
        }
        return retTokens;
    }
    
    /**
     * @see ch.dunes.model.workflow.IWorkflowFactory#getWorkflowTokensForRootWorkflowId(java.lang.String)
     */
    public Collection getWorkflowTokensForRootWorkflowId(String id) throws RemoteException, DunesServerException
    {
        Collection retCol = null;
        // Same contract as getWorkflowTokensForTaskId: null for a null id, an empty Vector when
        // the finder fails.
        if (id != null)
        {
            try
            {
                Collection entitiesCol = this.homeObjectsHolder.getWorkflowTokenHome().findAllForRootWorkflowId(id);
                retCol = DunesObjectConvertor.convertToDataObjects(entitiesCol);
            }
            catch (Exception ex)
            {
                retCol = new Vector();
                log.warn("Unable to find all workflow tokens for a root workflow id", ex);
            }
        }
        return retCol;
    }
    
    /**
     *  @see ch.dunes.model.workflow.IWorkflowFactory#deleteCompletedWorkflowTokensForRootWorkflowId(java.lang.String)
     */
    @SuppressWarnings("unchecked")
    public void deleteCompletedWorkflowTokensForRootWorkflowId(String id) throws RemoteException, DunesServerException
    {
    	if (id != null)
        {
            try
            {
                // Only completed tokens of the root are selected; running tokens are left alone.
                Collection<WorkflowTokenLocal> tokens = this.homeObjectsHolder.getWorkflowTokenHome().findAllCompletedForRootWorkflowId(id);
                if (tokens != null && tokens.size() > 0)
                {
                	for (WorkflowTokenLocal token : tokens)
                	{
                		try {
                			// Each token goes through the full cascade, so its inputs and
                			// sub-token links are removed too; a failure on one token is logged
                			// and the loop moves on to the next.
                			deleteWorkflowToken((WorkflowToken) token.getData(), false);
                		} catch (Exception ex) {
                			log.error("Unable to remove a WorkflowToken (Ex : " + ex + ")");
                		}
                	}
                	// One parent notice for the root is sent after the loop, and only if at least
                	// one completed token was found, even when some deletions failed.
                	this.jmsHelper.notifyDunesParentObjectUpdated(id, false);
                }
            }
            catch (Exception ex)
            {
                log.warn("Unable to delete all completed workflow tokens for a root workflow id", ex);
            }
        }
    }
    
    /**
     * @see ch.dunes.model.workflow.IWorkflowFactory#getWorkflowContent(ch.dunes.model.workflow.Workflow)
     */
    public WorkflowContent getWorkflowContent(Workflow wf) throws RemoteException, DunesServerException
    {
        WorkflowContent retWorkflowContent = null;
        if (wf != null)
        {
            try
            {
                Collection col = null;
                try
                {
                    // When several content rows exist for the workflow id, only the first one
                    // returned by the finder is used.
                    col = this.homeObjectsHolder.getWorkflowContentHome().findAllForWorkflowId(wf.getId());
                }
                catch(Exception ex)
                {
                    // A finder failure is logged and treated like a missing content, so the method
                    // returns null.
                    log.warn("Can't find workflow content for workflowId '" + wf.getId() + "'", ex);
                    col = null;
                }
                if (col != null && col.isEmpty() == false)
                    retWorkflowContent = (WorkflowContent) ((WorkflowContentLocal)col.iterator().next()).getData();
            }
            catch(Exception ex)
            {
                retWorkflowContent = null;
                log.warn("Unable to get workflow content for workflowId '" + wf.getId() + "'", ex);                
            }
        }
        return retWorkflowContent;
    }
    
    /**
     * @see ch.dunes.model.workflow.IWorkflowFactory#updateWorkflowWithContent(ch.dunes.model.workflow.Workflow, ch.dunes.model.workflow.WorkflowContent)
     */
    public void updateWorkflowWithContent(Workflow wf, WorkflowContent wfContent) throws RemoteException, DunesServerException
    {
        if (wfContent != null)
        {
            // Only a non-null content triggers anything; the workflow argument is then needed too,
            // since its id is read inside the try.
            try
            {
                WorkflowLocal entity = this.findWorkflowForId(wf.getId());
                if (entity != null)
                    entity.setData(wf);
                // Content is matched by its own id, not the workflow id, so the passed content
                // must carry the stored row's id; an unknown id skips the content update and
                // signing, but the audit entry and notice still go out.
                WorkflowContentLocal contentEntity = this.findWorkflowContentForId(wfContent.getId());
                if (contentEntity != null)
                {
                    contentEntity.setData(wfContent);
                    // Re-signing follows every stored content change so the signature row matches
                    // the new content.
                    this.contentSigHelper.signContent((IContentApproval)contentEntity.getData(), factory, true);
                }
                this.logWriter.logAction(wf, "Workflow saved", 
                        "Workflow '" +wf.getName() + "' saved.");
                this.jmsHelper.notifyDunesObjectUpdated(wf, false);
            }    
            catch(Exception ex)
            {
                log.warn("Unable to update workflow content for id '" + wfContent.getId() + "'", ex);
            }    
        }    
    }    
    
    /**
     * @see ch.dunes.model.workflow.IWorkflowFactory#getWorkflowTokenContent(ch.dunes.model.workflow.WorkflowToken)
     */
    public WorkflowTokenContent getWorkflowTokenContent(WorkflowToken wfToken) throws RemoteException, DunesServerException
    {
        WorkflowTokenContent retTokenContent = null;
        if (wfToken != null)
        {
            try
            {
                Collection col = null;
                try
                {
                    col = this.homeObjectsHolder.getWorkflowTokenContentHome().findAllForWorkflowTokenId(wfToken.getId());
                }
                catch(Exception ex)
                {
                    log.warn("Can't find workflow token content for workflowTokenId '" + wfToken.getId() + "'", ex);
                    col = null;
                }
                if (col != null && col.isEmpty() == false)
                    retTokenContent = (WorkflowTokenContent) ((WorkflowTokenContentLocal)col.iterator().next()).getData();    
            }
            catch(Exception ex)
            {
                retTokenContent = null;
                log.warn("Unable to get workflow token content for workflowTokenId '" + wfToken.getId() + "'", ex);                
            }
        }
        return retTokenContent;
    }
    
    /**
     * @see ch.dunes.model.workflow.IWorkflowFactory#updateWorkflowTokenWithContent(ch.dunes.model.workflow.WorkflowToken, ch.dunes.model.workflow.WorkflowTokenContent)
     */
    public void updateWorkflowTokenWithContent(WorkflowToken token, WorkflowTokenContent wfTokenContent) 
        throws RemoteException, DunesServerException
    {
        if (wfTokenContent != null)
        {
            try
            {
                // Mirrors updateWorkflowWithContent without signing or an audit entry: the token
                // and its content are each updated only if found by id, and the notice is sent
                // either way.
                WorkflowTokenLocal entity = this.findWorkflowTokenForId(token.getId());
                if (entity != null)
                    entity.setData(token);
                WorkflowTokenContentLocal contentEntity = this.findWorkflowTokenContentForId(wfTokenContent.getId());
                if (contentEntity != null)
                    contentEntity.setData(wfTokenContent);
                this.jmsHelper.notifyDunesObjectUpdated(token, false);
            }    
            catch(Exception ex)
            {
                log.warn("Unable to update workflow token content for id '" + wfTokenContent.getId() + "'", ex);
            }    
        }    
    }
    
    /**
     * @see ch.dunes.model.workflow.IWorkflowFactory#insertWorkflowCategory(ch.dunes.model.workflow.WorkflowCategory)
     */
    public WorkflowCategory insertWorkflowCategory(WorkflowCategory category) throws RemoteException, DunesServerException
    {
        WorkflowCategory retWorkflowCat = null;
        if (category != null)
        {
            try
            {
                WorkflowCategoryLocal entity = this.homeObjectsHolder.getWorkflowCategoryHome().create(category);
                retWorkflowCat = (WorkflowCategory) entity.getData();
                // A category with no parent has no parent to refresh, so the root list is notified
                // instead; otherwise the parent category is notified so it shows the new child.
                if (retWorkflowCat.getParentWorkflowCategoryId() == null)
                    this.jmsHelper.notifyDunesObjectInsertedInRoot(retWorkflowCat, false);
                else
                    this.jmsHelper.notifyDunesParentObjectUpdated(retWorkflowCat.getParentWorkflowCategoryId(), false);
            }
            catch(Exception ex)
            {
                retWorkflowCat = null;
                log.warn("Unable to insert a WorkflowCategory", ex);
            }
        }
        return retWorkflowCat;
    }
    
    /**
     * @see ch.dunes.model.workflow.IWorkflowFactory#updateWorkflowCategory(ch.dunes.model.workflow.WorkflowCategory)
     */
    public void updateWorkflowCategory(WorkflowCategory category) throws RemoteException, DunesServerException
    {
        if (category != null)
        {
            try
            {
                WorkflowCategoryLocal entity = this.findWorkflowCategoryForId(category.getId());
                if (entity != null)
                {
                    // The old parent id must be read before setData overwrites it, since it
                    // decides which trees to refresh below.
                    String originalParentId = entity.getParentCategoryId();
                    entity.setData(category);
                    this.jmsHelper.notifyDunesObjectUpdated(entity.getData(), false);
                    // Cases by old and new parent: X to Y notifies X then Y; root to Y removes
                    // from root then notifies Y; X to root notifies X and inserts into root; an
                    // unchanged parent, including root to root, sends only the object notice.
                    if (category.getParentWorkflowCategoryId() != null)
                    {
                        if (category.getParentWorkflowCategoryId().equals(originalParentId) == false)
                        {
                            if (originalParentId != null)
                                this.jmsHelper.notifyDunesParentObjectUpdated(originalParentId, false);
                            else
                                this.jmsHelper.notifyDunesObjectRemovedInRoot(category, false);
                            this.jmsHelper.notifyDunesParentObjectUpdated(category.getParentWorkflowCategoryId(), false);
                        }
                    }
                    else 
                    {
                        if (originalParentId != null)
                        {
                            this.jmsHelper.notifyDunesParentObjectUpdated(originalParentId, false);
                            this.jmsHelper.notifyDunesObjectInsertedInRoot(category, false);
                        }    
                    }
                }
            }
            catch(Exception ex)
            {
                log.warn("Unable to update a WorkflowCategory", ex);
            }
        }
    }

    /**
     * @see ch.dunes.model.workflow.IWorkflowFactory#deleteWorkflowCategory(ch.dunes.model.workflow.WorkflowCategory)
     */
    public void deleteWorkflowCategory(WorkflowCategory category) throws RemoteException, DunesServerException
    {
        if (category != null)
        {
            try
            {
                // The cascade below removes the category's access rights, workflows with their
                // tokens and all subcategories before the category itself.
                WorkflowCategoryLocal entity = this.findWorkflowCategoryForId(category.getId());
                if (entity != null)
                    delete(entity);
            }
            catch(Exception ex)
            {
                log.warn("Unable to delete WorkflowCategory ('" + category.getId() +"')", ex);
            }
        }
    }
    
    /**
     * @see ch.dunes.model.workflow.IWorkflowFactory#getRootWorkflowCategorys()
     */
    public Collection getRootWorkflowCategorys() throws RemoteException, DunesServerException
    {
        Collection retCol = null;
        try
        {
            // A finder failure gives an empty Vector; there is no null result in this method.
            Collection entitiesCol = this.homeObjectsHolder.getWorkflowCategoryHome().findAllRoot();
            retCol = DunesObjectConvertor.convertToDataObjects(entitiesCol);
        }
        catch (Exception ex)
        {
            retCol = new Vector();
            log.warn("Unable to find all workflow categories", ex);
        }
        return retCol;
    }

    /**
     * @see ch.dunes.model.workflow.IWorkflowFactory#getWorkflowCategory(ch.dunes.model.workflow.Workflow)
     */
    public WorkflowCategory getWorkflowCategory(Workflow wf) throws RemoteException, DunesServerException
    {
        WorkflowCategory retWorkflowCat = null;
        // A workflow without a category id returns null without a query.
        if (wf != null && wf.getWorkflowCategoryId() != null)
        {
            try
            {
                WorkflowCategoryLocal entity = this.findWorkflowCategoryForId(wf.getWorkflowCategoryId());
                if (entity != null)
                    retWorkflowCat = (WorkflowCategory) entity.getData();
            }
            catch(Exception ex)
            {
                retWorkflowCat = null;
                log.warn("Unable to get WorkflowCategory ('" + wf.getWorkflowCategoryId() +"')", ex);
            }
        }    
        return retWorkflowCat;
    }

    /**
     * @see ch.dunes.model.workflow.IWorkflowFactory#getParentWorkflowCategory(ch.dunes.model.workflow.WorkflowCategory)
     */
    public WorkflowCategory getParentWorkflowCategory(WorkflowCategory category) throws RemoteException, DunesServerException
    {
        WorkflowCategory retWorkflowCat = null;
        // Null for a root category, since it has no parent id to look up.
        if (category != null && category.getParentWorkflowCategoryId() != null)
        {
            try
            {
                WorkflowCategoryLocal entity = this.findWorkflowCategoryForId(category.getParentWorkflowCategoryId());
                if (entity != null)
                    retWorkflowCat = (WorkflowCategory) entity.getData();
            }
            catch(Exception ex)
            {
                retWorkflowCat = null;
                log.warn("Unable to get parent WorkflowCategory object for a category", ex);
            }
        }    
        return retWorkflowCat;
    }

    /**
     * @see ch.dunes.model.workflow.IWorkflowFactory#getWorkflowCategorys(ch.dunes.model.workflow.WorkflowCategory)
     */
    public Collection getWorkflowCategorys(WorkflowCategory category) throws RemoteException, DunesServerException
    {
        Collection retCategories = null;
        // Only a null category returns null early; the category id is passed to the finder as it
        // is.
        if (category != null)
        {
            try
            {
                Collection entitiesCol = this.homeObjectsHolder.getWorkflowCategoryHome().findAllForParentCategoryId(category.getId());
                retCategories = DunesObjectConvertor.convertToDataObjects(entitiesCol);
            }
            catch(Exception ex)
            {
                retCategories = null;
                log.warn("Unable to get WorkflowCategory objects for a parent category", ex);
            }
        }
        return retCategories;
    }

    /**
     *  @see ch.dunes.model.workflow.IWorkflowFactory#getSubWorkflowTokenForId(java.lang.String)
     */
    public SubWorkflowToken getSubWorkflowTokenForId(String id) throws RemoteException, DunesServerException
    {
        SubWorkflowToken retSubToken = null;
        // Null for a null or unknown id, like the other single-entity getters.
        SubWorkflowTokenLocal entity = findSubWorkflowTokenForId(id);
        if (entity != null)
            retSubToken = (SubWorkflowToken) entity.getData();
        return retSubToken;
    }
    
    /**
     *  @see ch.dunes.model.workflow.IWorkflowFactory#insertSubWorkflowToken(ch.dunes.model.workflow.SubWorkflowToken, ch.dunes.model.workflow.SubWorkflowTokenContent)
     */
    public SubWorkflowToken insertSubWorkflowToken(SubWorkflowToken token, SubWorkflowTokenContent content)
        throws RemoteException, DunesServerException
    {
        SubWorkflowToken retSubToken = null;
        if (token != null)
        {
            try
            {
                // Same two-row pattern as insertWorkflowToken, with the attribute stacks copied
                // into a new content row; this method sends no JMS notice.
                SubWorkflowTokenLocal entity = this.homeObjectsHolder.getSubWorkflowTokenHome().create(token);
                SubWorkflowTokenContent newContent = new SubWorkflowTokenContent("_none_");
                newContent.setSubWorkflowTokenId(entity.getData().getId());
                
                // update the content attribute stack
                newContent.setXmlAttributeStacks(content.getXmlAttributeStacks());

                this.homeObjectsHolder.getSubWorkflowTokenContentHome().create(newContent);
                retSubToken = (SubWorkflowToken) entity.getData();                        
            }    
            catch(Exception ex)
            {
                retSubToken = null;
                log.warn("Unable to insert a SubWorkflowToken / SubWorkflowTokenContent", ex);
            }
        }
        return retSubToken;    
    }

    /**
     *  @see ch.dunes.model.workflow.IWorkflowFactory#updateSubWorkflowTokenOnly(ch.dunes.model.workflow.SubWorkflowToken)
     */
    public void updateSubWorkflowTokenOnly(SubWorkflowToken token) throws RemoteException, DunesServerException
    {
        if (token != null)
        {
            try
            {
                SubWorkflowTokenLocal entity = this.findSubWorkflowTokenForId(token.getId());
                if (entity != null)
                {
                    entity.setData(token);
                    // The notice carries the caller's object; an unknown id skips both the update
                    // and the notice.
                    this.jmsHelper.notifyDunesObjectUpdated(token, false);
                }
            }    
            catch(Exception ex)
            {
                log.warn("Unable to update a SubWorkflowToken", ex);
            }    
        }    
    }

    /**
     *  @see ch.dunes.model.workflow.IWorkflowFactory#deleteSubWorkflowToken(ch.dunes.model.workflow.SubWorkflowToken)
     */
    public void deleteSubWorkflowToken(SubWorkflowToken token) throws RemoteException, DunesServerException
    {
        if (token != null)
        {
            try
            {
                // Removes only the link row and its notice; the child token it points to stays,
                // unlike the token cascade, which also deletes finished linked children.
                SubWorkflowTokenLocal entity = this.findSubWorkflowTokenForId(token.getId());
                if (entity != null)
                    delete(entity, false);   
            }
            catch(Exception ex)
            {
                log.warn("Unable to delete SubWorkflowToken ('" + token.getId()+"')", ex);
            }
        }
    }

    /**
     *  @see ch.dunes.model.workflow.IWorkflowFactory#getAllSubWorkflowTokens()
     */
    public Collection getAllSubWorkflowTokens() throws RemoteException, DunesServerException
    {
        Collection retCol = null;
        try
        {
            // A finder failure gives an empty Vector.
            Collection entitiesCol = this.homeObjectsHolder.getSubWorkflowTokenHome().findAll();
            retCol = DunesObjectConvertor.convertToDataObjects(entitiesCol);
        }
        catch (Exception ex)
        {
            retCol = new Vector();
            log.warn("Unable to find all sub workflow tokens", ex);
        }
        return retCol;
    }
    
    /**
     * @param id
     * @return a collection of SubWorkflowToken for a specific workflow id.
     * @throws RemoteException
     * @throws DunesServerException
     */
    public Collection getSubWorkflowTokensForWorkflowId(String id) throws RemoteException,
            DunesServerException
    {
        Collection retCol = null;
        try
        {
            // The id goes to the finder without a null check; any failure yields an empty Vector.
            Collection entitiesCol = this.homeObjectsHolder.getSubWorkflowTokenHome().findAllForWorkflowId(id);
            retCol = DunesObjectConvertor.convertToDataObjects(entitiesCol);
        }
        catch (Exception ex)
        {
            retCol = new Vector();
            log.warn("Unable to find sub workflow tokens for a workflow id", ex);
        }
        return retCol;
    }

    /**
     * @see ch.dunes.model.workflow.IWorkflowFactory#getSubWorkflowTokensForWorkflowTokenId(java.lang.String)
     */
    public Collection getSubWorkflowTokensForWorkflowTokenId(String id)
            throws RemoteException, DunesServerException
    {
        Collection retCol = null;
        try
        {
            // Here the id is matched against the linked child token of each sub-token link;
            // failures yield an empty Vector.
            Collection entitiesCol = this.homeObjectsHolder.getSubWorkflowTokenHome().findAllForWorkflowTokenId(id);
            retCol = DunesObjectConvertor.convertToDataObjects(entitiesCol);
        }
        catch (Exception ex)
        {
            retCol = new Vector();
            log.warn(
                    "Unable to find sub workflow tokens for a workflow token id",
                    ex);
        }
        return retCol;
    }

    /**
     * @see ch.dunes.model.workflow.IWorkflowFactory#getSubWorkflowTokensForParentWorkflowTokenId(java.lang.String)
     */
    public Collection getSubWorkflowTokensForParentWorkflowTokenId(String id)
        throws RemoteException, DunesServerException
    {
        Collection retCol = null;
        try
        {
            // Here the id is matched against the parent token of each sub-token link; failures
            // yield an empty Vector.
            Collection entitiesCol = this.homeObjectsHolder.getSubWorkflowTokenHome().findAllForParentWorkflowTokenId(id);
            retCol = DunesObjectConvertor.convertToDataObjects(entitiesCol);
        }
        catch (Exception ex)
        {
            retCol = new Vector();
            log.warn("Unable to find sub workflow tokens for a parent workflow token id", ex);
        }
        return retCol;
    }
    
    /**
     * Returns the first content row found for the sub-token id, or null when the token is null,
     * has no content or the lookup fails.
     */
    public SubWorkflowTokenContent getSubWorkflowTokenContent(SubWorkflowToken token) throws RemoteException, DunesServerException {
        SubWorkflowTokenContent retSubTokenContent = null;
        if (token != null) {
            try {
                Collection col = null;
                try {
                    col = this.homeObjectsHolder.getSubWorkflowTokenContentHome()
                            .findAllForSubWorkflowTokenId(token.getId());
                } catch (Exception ex) {
                    log.warn("Can't find sub workflow token content for subWorkflowTokenId '"
                            + token.getId() + "'", ex);
                    col = null;
                }
                if (col != null && col.isEmpty() == false) {
                    retSubTokenContent = (SubWorkflowTokenContent) ((SubWorkflowTokenContentLocal) col
                            .iterator().next()).getData();
                }
            } catch (Exception ex) {
                retSubTokenContent = null;
                log.warn("Unable to get sub workflow token content for subWorkflowTokenId '"
                        + token.getId() + "'", ex);
            }
        }
        return retSubTokenContent;
    }

    /**
     * Updates the sub-token and its content independently, each only if found by its own id, and
     * sends the token notice in every case that gets this far.
     */
    public void updateSubWorkflowTokenWithContent(SubWorkflowToken token,
            SubWorkflowTokenContent content) throws RemoteException, DunesServerException {
        if (content != null) {
            try {
                SubWorkflowTokenLocal entity = this.findSubWorkflowTokenForId(token.getId());
                if (entity != null) {
                    entity.setData(token);
                }
                SubWorkflowTokenContentLocal contentEntity = this
                        .findSubWorkflowTokenContentForId(content.getId());
                if (contentEntity != null) {
                    contentEntity.setData(content);
                }
                this.jmsHelper.notifyDunesObjectUpdated(token, false);
            } catch (Exception ex) {
                log.warn(
                        "Unable to update sub workflow token content for id '"
                                + content.getId() + "'", ex);
            }
        }
    }

    /**
     *  @see ch.dunes.model.workflow.IWorkflowFactory#getWorkflowInputForId(java.lang.String)
     */
    public WorkflowInput getWorkflowInputForId(String id) throws RemoteException, DunesServerException
    {
        WorkflowInput retWorkflowInput = null;
        // Null for a null or unknown id.
        WorkflowInputLocal entity = this.findWorkflowInputForId(id);
        if (entity != null)
            retWorkflowInput = (WorkflowInput) entity.getData();
        return retWorkflowInput;    
    }

    /**
     *  @see ch.dunes.model.workflow.IWorkflowFactory#getAllWorkflowInputs()
     */
    public Collection getAllWorkflowInputs() throws RemoteException, DunesServerException
    {
        Collection retCol = null;
        try
        {
            Collection entitiesCol = this.homeObjectsHolder.getWorkflowInputHome().findAll();
            retCol = DunesObjectConvertor.convertToDataObjects(entitiesCol);        
        }
        catch (Exception ex)
        {
            retCol = new Vector();
            log.warn("Unable to find all workflow inputs", ex);
        }
        return retCol;    
    }

    /**
     *  @see ch.dunes.model.workflow.IWorkflowFactory#getWorkflowInputs(int)
     */
    public Collection getWorkflowInputs(int state) throws RemoteException, DunesServerException
    {
        Collection retCol = null;
        try
        {
            // The state value is passed to the finder as it is; no range check is done here.
            Collection entitiesCol = this.homeObjectsHolder.getWorkflowInputHome().findAllForState(state);
            retCol = DunesObjectConvertor.convertToDataObjects(entitiesCol);        
        }
        catch (Exception ex)
        {
            retCol = new Vector();
            log.warn("Unable to find workflow inputs for a state", ex);
        }
        return retCol;    
    }
    
    /**
     *  @see ch.dunes.model.workflow.IWorkflowFactory#insertNewWorkflowInput(ch.dunes.model.workflow.WorkflowInput, ch.dunes.model.workflow.WorkflowInputContent)
     */
    public WorkflowInput insertNewWorkflowInput(WorkflowInput wfInput, WorkflowInputContent wfInputContent)
        throws RemoteException, DunesServerException
    {
        WorkflowInput retWfInput = null;
        // Both the input and its content are required; only the content XML is copied into a new
        // content row keyed by the generated input id.
        if (wfInput != null && wfInputContent != null)
        {
            try
            {
                WorkflowInputLocal entity = this.homeObjectsHolder.getWorkflowInputHome().create(wfInput);
                WorkflowInputContent newContent = new WorkflowInputContent("_none_");
                newContent.setWorkflowInputId(entity.getData().getId());

                // copy the specified xml content
                newContent.setXmlContent(wfInputContent.getXmlContent());

                this.homeObjectsHolder.getWorkflowInputContentHome().create(newContent);
                // The notified parent is the first id of the input's workflow token id stack, or
                // the server object id if the stack can't be read.
                this.jmsHelper.notifyDunesParentObjectUpdated(this.getParentId(entity), false);
                retWfInput = (WorkflowInput) entity.getData();    
            }    
            catch(Exception ex)
            {
                retWfInput = null;
                log.warn("Unable to insert a WorkflowInput / WorkflowInputContent", ex);
            }    
        }
        return retWfInput;    
    }

    /**
     *  @see ch.dunes.model.workflow.IWorkflowFactory#updateWorkflowInputOnly(ch.dunes.model.workflow.WorkflowInput)
     */
    public void updateWorkflowInputOnly(WorkflowInput wfInput) throws RemoteException, DunesServerException
    {
        if (wfInput != null)
        {
            try
            {
                // An unknown id does nothing; the notice carries the caller's object.
                WorkflowInputLocal entity = this.findWorkflowInputForId(wfInput.getId());
                if (entity != null)
                {
                    entity.setData(wfInput);
                    this.jmsHelper.notifyDunesObjectUpdated(wfInput, false);
                }
            }
            catch(Exception ex)
            {
                log.warn("Unable to update a WorkflowInput", ex);
            }    
        }    
    }

    /**
     *  @see ch.dunes.model.workflow.IWorkflowFactory#deleteWorkflowInput(ch.dunes.model.workflow.WorkflowInput)
     */
    public void deleteWorkflowInput(WorkflowInput wfInput) throws RemoteException, DunesServerException
    {
        if (wfInput != null)
        {
            try
            {
                WorkflowInputLocal entity = this.findWorkflowInputForId(wfInput.getId());
                if (entity != null)
                {
                    // Only the input row is deleted and its deletion notice sent; no parent notice
                    // follows.
                    delete(entity, false);
                }    
            }    
            catch(Exception ex)
            {
                log.warn("Unable to delete WorkflowInput ('" + wfInput.getId() +"')", ex);                
            }    
        }    
    }

    /**
     *  @see ch.dunes.model.workflow.IWorkflowFactory#getWorkflowInputForWorkflowTokenId(java.lang.String)
     */
    public WorkflowInput getWorkflowInputForWorkflowTokenId(String tokenId) throws RemoteException, DunesServerException
    {
        WorkflowInput retWfInput = null;
        if (tokenId != null)
        {
            try
            {
                // If several inputs belong to the token, only the first one returned by the finder
                // is used.
                Collection col = this.homeObjectsHolder.getWorkflowInputHome().findAllForWorkflowTokenId(tokenId);
                if (col != null && col.isEmpty() == false)
                    retWfInput = (WorkflowInput) ((WorkflowInputLocal)col.iterator().next()).getData();    
            }
            catch(Exception ex)
            {
                retWfInput = null;
                log.warn("Unable to find workflow inputs for a workflow token", ex);
            }
        }
        return retWfInput;    
    }
    
    /**
     * @see ch.dunes.model.workflow.IWorkflowFactory#answerWorkflowInput(java.lang.String, java.util.Collection)
     */
    public void answerWorkflowInput(String wfInputId, Collection attributes)
            throws RemoteException, DunesServerException
    {
        // Null checks come before the engine call so each missing argument gets its own message;
        // every failure is thrown as DunesServerException.
        if (wfInputId != null)
        {
            if (attributes != null)
            {
                try
                {
                    workflowEngineInvoker.answerWorkflowInput(wfInputId, attributes);
                }
                catch (DunesMBeanException ex)
                {
                    log.error("Can't answer workflow input (Exception in MBean)", ex);
                    throw new DunesServerException("Can't answer workflow input (Exception in MBean, see server log for more details)");
                }
            }
            else
            {
                log.error("Can't answer workflow input, no attribute");
                throw new DunesServerException("Can't answer workflow input, no attribute");
            }
        }
        else
        {
            log.error("Can't answer workflow input, no workflow input");
            throw new DunesServerException("Can't answer workflow input, no workflow input");
        }
    }

    /**
     *  @see ch.dunes.model.workflow.IWorkflowFactory#getWorkflowInputContent(ch.dunes.model.workflow.WorkflowInput)
     */
    public WorkflowInputContent getWorkflowInputContent(WorkflowInput wfInput) throws RemoteException, DunesServerException
    {
        WorkflowInputContent retContent = null;
        if (wfInput != null)
        {
            try
            {
                // The first content row for the input id is returned; failures give null after
                // logging.
                Collection col = this.homeObjectsHolder.getWorkflowInputContentHome().findAllForWorkflowInputId(wfInput.getId());
                if (col != null && col.isEmpty() == false)
                    retContent = (WorkflowInputContent) ((WorkflowInputContentLocal)col.iterator().next()).getData();    
            }
            catch(Exception ex)
            {
                retContent = null;
                log.warn("Unable to find workflow input content for a workflow input", ex);
            }
        }
        return retContent;
    }
    
    /**
     *  @see ch.dunes.model.workflow.IWorkflowFactory#updateWorkflowInputWithContent(ch.dunes.model.workflow.WorkflowInput, ch.dunes.model.workflow.WorkflowInputContent)
     */
    public void updateWorkflowInputWithContent(WorkflowInput wfInput, WorkflowInputContent wfInputContent) 
        throws RemoteException, DunesServerException
    {
        if (wfInputContent != null)
        {
            try
            {
                // Same pattern as the other content updates: each row updated only if found by its
                // own id, then one notice for the input.
                WorkflowInputLocal entity = this.findWorkflowInputForId(wfInput.getId());
                if (entity != null)
                    entity.setData(wfInput);
                WorkflowInputContentLocal contentEntity = this.findWorkflowInputContentForId(wfInputContent.getId());
                if (contentEntity != null)
                    contentEntity.setData(wfInputContent);
                this.jmsHelper.notifyDunesObjectUpdated(wfInput, false);
            }    
            catch(Exception ex)
            {
                log.warn("Unable to update workflow input content for id '" + wfInputContent.getId() + "'", ex);
            }    
        }    
    }

    /**
     *  @see ch.dunes.model.workflow.IWorkflowFactory#getChildsCountForWorkflowCategory(ch.dunes.model.workflow.WorkflowCategory)
     */
    public long getChildsCountForWorkflowCategory(WorkflowCategory category) throws RemoteException, DunesServerException
    {
        // Sums the subcategory count and the workflow count; each finder returns a collection
        // whose first element is a Long.
        long result = 0;
        if (category != null && category.getId() != null)
        {
            try 
            {
                Collection col = this.homeObjectsHolder.getWorkflowCategoryHome().findCountForParentCategoryId(category.getId());
                if (col != null && col.isEmpty() == false)
                    result = ((Long)col.iterator().next()).longValue();
                try
                {
                    // A failure here keeps only the subcategory count: for example 3 subcategories
                    // and a failing workflow count give 3, while a failing first query gives 0.
                    col = this.homeObjectsHolder.getWorkflowHome().findCountForCategoryId(category.getId());
                    if (col != null && col.isEmpty() == false)
                        result += ((Long)col.iterator().next()).longValue();
                }
                catch(Exception ex)
                {
                    log.warn("Unable to get childs count for a workflow", ex);                
                }
            }
            catch(Exception ex)
            {
                result = 0;
                log.warn("Unable to get childs counts for a workflow category", ex);                
            }
        }
        return result;
    }

    /**
     *  @see ch.dunes.model.workflow.IWorkflowFactory#getChildsCountForWorkflow(ch.dunes.model.workflow.Workflow)
     */
    public long getChildsCountForWorkflow(Workflow workflow) throws RemoteException, DunesServerException
    {
        long result = 0;
        if (workflow != null && workflow.getId() != null)
        {
            try 
            {
                // Counts tokens by the workflow's id as root workflow id, read from the first Long
                // of the finder's result; failures give 0.
                Collection col = this.homeObjectsHolder.getWorkflowTokenHome().findCountForRootWorkflowId(workflow.getId());
                if (col != null && col.isEmpty() == false)
                    result = ((Long)col.iterator().next()).longValue();
            }
            catch(Exception ex)
            {
                result = 0;
                log.warn("Unable to get childs counts for a workflow", ex);                
            }
        }
        return result;
    }

    /**
     *  @see ch.dunes.model.workflow.IWorkflowFactory#getChildsCountForWorkflowToken(ch.dunes.model.workflow.WorkflowToken)
     */
    public long getChildsCountForWorkflowToken(WorkflowToken token) throws RemoteException, DunesServerException
    {
        long result = 0;
        if (token != null && token.getId() != null)
        {
            try 
            {
                // Counts the sub-token links whose parent is this token; failures give 0.
                Collection col = this.homeObjectsHolder.getSubWorkflowTokenHome().findCountForParentWorkflowTokenId(token.getId());
                if (col != null && col.isEmpty() == false)
                    result = ((Long)col.iterator().next()).longValue();
            }
            catch(Exception ex)
            {
                result = 0;
                log.warn("Unable to get childs counts for a workflow token", ex);                
            }
        }
        return result;    
    }

    /**
     *  @see ch.dunes.model.workflow.IWorkflowFactory#changeWorkflowTokenCredential(java.lang.String, ch.dunes.util.UserToken)
     */
    public void changeWorkflowTokenCredential(String wfTokenId, UserToken user) throws RemoteException, DunesServerException
    {
        // Nothing happens when the id or user is null or no token has that id.
        if (wfTokenId != null && user != null)
        {
            try
            {
                WorkflowTokenLocal entity = this.findWorkflowTokenForId(wfTokenId);
                if (entity != null)
                {
                    // try to login with the new user credentials
                    LdapCenterInvoker ldapInvoker = new LdapCenterInvoker();
                    Exception loginError = null;
                    try
                    {
                        // The new credentials are checked by logging in first; the token is left
                        // unchanged unless this login succeeds.
                        ldapInvoker.loginUser(user);
                    }
                    catch (Exception e)
                    {
                        loginError = e;
                    }
                    if (loginError != null)
                    {
                        // The thrown message adds the login error's text only when that error has
                        // a message.
                        if (loginError.getMessage() == null)
                            throw new DunesServerException("Unable to login new credential '" + user.getUserName() + "'");
                        else
                            throw new DunesServerException("Unable to login new credential '" + user.getUserName() + "'"
                                + ", reason : " + loginError.getMessage());
                    }
                    
                    // update the running user name & password in the workflow token
                    entity.setRunningUserName(user.getUserName());
                    // The password chars are turned into a String and only their encoded form is
                    // stored on the token.
                    String encodedPasswd = UserToken.encodePassword(String.valueOf(user.getPassword()));
                    entity.setRunningPassword(encodedPasswd);
                    // The stored token is notified before the engine hears of the change.
                    this.jmsHelper.notifyDunesObjectUpdated(entity.getData(), false);
                    
                    // Notify the workflow engine of the new credentials
                    workflowEngineInvoker.changeWorkflowTokenCredential(wfTokenId, user);
                }    
            }
            catch (DunesServerException ex)
            {
                // Rethrown unchanged so the login messages built above are not replaced by the
                // generic message of the last catch.
                throw ex;
            }
            catch (DunesMBeanException ex)
            {
                // The message comes from the deepest available of up to three levels: the MBean
                // exception, its original exception, or that one's cause; for example, an original
                // exception with a cause shows the cause's message.
                Throwable exToDisplay = ex;
                Exception originalEx = ex.getOriginalException();
                if (originalEx != null)
                {
                    exToDisplay = originalEx;
                    if (originalEx.getCause() != null)
                        exToDisplay = originalEx.getCause();
                }
                throw new DunesServerException("Unable to change credential to '" + user.getUserName() + "'"
                        + ", reason : " + exToDisplay.getMessage());
            }
            catch (Exception ex)
            {
                log.warn("Unable to change WorkflowToken credential", ex);
                // Any other failure is logged in full but reported with only the user name.
                throw new DunesServerException("Unable to change credential to '" + user.getUserName() + "'");
            }
        }
    }
    
    /**
     * Caps the number of completed tokens kept per execution: each distinct root workflow id is
     * reduced to the last id of its stack, the completed tokens under that id are counted, and the
     * excess over the policy maximum is removed.
     */
    public void purgeWorkflowTokensByDistinctWorkflowId() throws RemoteException, DunesServerException {
        try
        {
        	log.info("Purging workflow tokens...");
        	long before = System.currentTimeMillis();
        	
        	// get the max allowed workflow tokens
        	int maxTokens = PolicyConstants.getMaxTaskWorkflowTokens();
        	
        	// A maximum of zero or less turns purging off, as the log message below states.
        	if (maxTokens > 0)
        	{
        		// get distinct execution ids (rootWorkflowId)
        		Collection<String> executionIds = homeObjectsHolder.getWorkflowTokenHome().findDistinctRootWorkflowId();
        		
        		if (executionIds != null && executionIds.size() > 0)
        		{
        			log.info("Found " + executionIds.size() + " distinct execution ids");
        			
        			// for each distinct execution id
        			for (String executionId : executionIds)
        			{
        				// get the last id of the execution stack
        				String lastExecutionId = new IdStack(executionId).getLastStackId();
        				log.debug("Checking executionId '" + lastExecutionId + "'");
        				
        				// Only completed tokens are counted, so running tokens never raise the
        				// excess; e.g. a maximum of 100 with 130 completed gives 30 to remove,
        				// while 80 gives a negative value and nothing is removed.
        				long count = this.countWorkflowTokensForRootWorkflowId(lastExecutionId);
        				long tokenToRemoveCount = count - maxTokens;
        				if (tokenToRemoveCount > 0)
        				{
        					log.info("Removing " + tokenToRemoveCount + " oldest workflow tokens for execution id '" + lastExecutionId + "'");
        					
        					// get tokens to remove
        					List<WorkflowTokenLocal> tokens = 
        						homeObjectsHolder.getWorkflowTokenHome()
        						.findAllCompletedForRootWorkflowIdAndLimit(lastExecutionId, (int) tokenToRemoveCount);
        					
        					// The limited finder decides which completed tokens make up the
        					// excess; it is asked for at most the excess count.
        					if (tokens != null && tokens.isEmpty() == false)
        					{
        						// remove the entities directly
        						for (WorkflowTokenLocal token : tokens)
        						{
        							// The entity is removed directly instead of through the
        							// private delete cascade, so no inputs or sub-token links are
        							// deleted and no per-token notices are sent here.
        							token.remove();
        						}
        						// One parent notice per execution id that had tokens removed.
        						jmsHelper.notifyDunesParentObjectUpdated(lastExecutionId, false);
        					}
        				}
        			}
        		}
        	}
        	else
        	{
        		log.info("Workflow tokens wont' be purged, 'ch.dunes.task.max-workflow-tokens' property is <= 0");
        	}
        	
        	long after = System.currentTimeMillis();
        	log.info("Purging workflow tokens done (in " + TimeHelper.formatDuration(after - before, true, false) + ").");
        }
        catch (Exception ex)
        {
        	// Any failure ends the whole purge and is only logged; the caller never sees an
        	// exception from it.
        	log.error("Unable to purge workflow tokens by distinct workflow id", ex);
        }
    }
    
    /**
     * The registry part of the factory interface keeps nothing here: registering and unregistering
     * do nothing, lookups report no object and isRemote reports false.
     */
    public void registerObject(IModelObject modelObject)
        throws AlreadyRegisteredException, RemoteException, DunesServerException
    {
        // intentionnaly empty
    }
        
    public void unregisterObject(IModelObject modelObject) 
        throws NotRegisteredException, RemoteException, DunesServerException
    {
        // intentionnaly empty
    }
    
    public void unregisterAll() throws RemoteException, DunesServerException
    {
        // intentionnaly empty
    }
    
    public boolean hasRegisteredObjectWithId(String id) throws RemoteException, DunesServerException
    {
        // intentionnaly empty
        return false;
    }

    public IModelObject getRegisteredObjectWithId(String id) throws RemoteException, DunesServerException
    {
        // intentionnaly empty
        return null;
    }

    public boolean isRemote() throws RemoteException, DunesServerException
    {
        // intentionnaly empty
        return false;
    }
    
    // ============================== Private methods ============================== //
    
    private WorkflowLocal findWorkflowForId(String anId)
    {
        // Each private finder below turns a null id or any finder exception into a null result, so
        // callers can't tell a missing row from a failed lookup.
        WorkflowLocal entity = null;
        if (anId != null)
        {
            try
            {
                entity = this.homeObjectsHolder.getWorkflowHome().findByPrimaryKey(anId);
            }
            catch (Exception ex)
            {
                entity = null;
            }
        }
        return entity;
    }
    
    private WorkflowContentLocal findWorkflowContentForId(String anId)
    {
        WorkflowContentLocal entity = null;
        if (anId != null)
        {
            try
            {
                entity = this.homeObjectsHolder.getWorkflowContentHome().findByPrimaryKey(anId);
            }
            catch (Exception ex)
            {
                entity = null;
            }
        }
        return entity;
        
    }
    
    /**
     * Returns the first content row for a workflow id; import uses it to overwrite an existing
     * content instead of adding a second.
     */
    private WorkflowContentLocal findWorkflowContentForWorkflowId(String anId)
    {
        WorkflowContentLocal entity = null;
        if (anId != null)
        {
            try
            {
                Collection col = this.homeObjectsHolder.getWorkflowContentHome().findAllForWorkflowId(anId);
                if (col != null && col.isEmpty() == false)
                    entity = (WorkflowContentLocal) col.iterator().next();    
            }
            catch (Exception ex)
            {
                entity = null;
            }
        }
        return entity;

    }
    
    /**
     * First version history row for an object id; import uses it to overwrite rather than create.
     */
    private VersionHistoryLocal findVersionHistoryForDunesObjectId(String anId)
    {
        VersionHistoryLocal entity = null;
        if (anId != null)
        {
            try
            {
                Collection col = this.homeObjectsHolder.getVersionHistoryHome().findAllForDunesObjectId(anId);
                if (col != null && col.isEmpty() == false)
                    entity = (VersionHistoryLocal) col.iterator().next();    
            }
            catch (Exception ex)
            {
                entity = null;
            }
        }
        return entity;
    }
    
    /**
     * First signature row for an object id, here a content id; import updates it in place when
     * present.
     */
    private ContentSignatureLocal findContentSignatureForDunesObjectId(String anId)
    {
        ContentSignatureLocal entity = null;
        if (anId != null)
        {
            try
            {
                Collection col = this.homeObjectsHolder.getContentSignatureHome().findAllForDunesObjectId(anId);
                if (col != null && col.isEmpty() == false)
                    entity = (ContentSignatureLocal) col.iterator().next();    
            }
            catch (Exception ex)
            {
                entity = null;
            }
        }
        return entity;
    }    
    
    private WorkflowTokenLocal findWorkflowTokenForId(String anId)
    {
        WorkflowTokenLocal entity = null;
        if (anId != null)
        {
            try
            {
                entity = this.homeObjectsHolder.getWorkflowTokenHome().findByPrimaryKey(anId);
            }
            catch (Exception ex)
            {
                entity = null;
            }
        }
        return entity;
    }
    
    private WorkflowCategoryLocal findWorkflowCategoryForId(String anId)
    {
        WorkflowCategoryLocal entity = null;
        if (anId != null)
        {
            try
            {
                entity = this.homeObjectsHolder.getWorkflowCategoryHome().findByPrimaryKey(anId);
            }
            catch (Exception ex)
            {
                entity = null;
            }
        }
        return entity;    
    }
    
    private WorkflowTokenContentLocal findWorkflowTokenContentForId(String anId)
    {
        WorkflowTokenContentLocal entity = null;
        if (anId != null)
        {
            try
            {
                entity = this.homeObjectsHolder.getWorkflowTokenContentHome().findByPrimaryKey(anId);
            }
            catch (Exception ex)
            {
                entity = null;
            }
        }
        return entity;    
    }
    
    private SubWorkflowTokenLocal findSubWorkflowTokenForId(String anId)
    {
        SubWorkflowTokenLocal entity = null;
        if (anId != null)
        {
            try
            {
                entity = this.homeObjectsHolder.getSubWorkflowTokenHome().findByPrimaryKey(anId);
            }
            catch (Exception ex)
            {
                entity = null;
            }
        }
        return entity;    
    }
    
    private SubWorkflowTokenContentLocal findSubWorkflowTokenContentForId(String anId)
    {
        SubWorkflowTokenContentLocal entity = null;
        if (anId != null)
        {
            try
            {
                entity = this.homeObjectsHolder.getSubWorkflowTokenContentHome().findByPrimaryKey(anId);
            }
            catch (Exception ex)
            {
                entity = null;
            }
        }
        return entity;    
    }
    
    private WorkflowInputLocal findWorkflowInputForId(String anId)
    {
        WorkflowInputLocal entity = null;
        if (anId != null)
        {
            try
            {
                entity = this.homeObjectsHolder.getWorkflowInputHome().findByPrimaryKey(anId);
            }
            catch (Exception ex)
            {
                entity = null;
            }
        }
        return entity;
    }

    private WorkflowInputContentLocal findWorkflowInputContentForId(String anId)
    {
        WorkflowInputContentLocal entity = null;
        if (anId != null)
        {
            try
            {
                entity = this.homeObjectsHolder.getWorkflowInputContentHome().findByPrimaryKey(anId);
            }
            catch (Exception ex)
            {
                entity = null;
            }
        }
        return entity;    
    }

    /**
     * Access rights rows owned by the given object; used by the workflow and category delete
     * cascades.
     */
    private Collection findAccessRightsForOnwerId(String ownerId)
    {
        Collection col = null;
        if (ownerId != null)
        {
            try
            {
                col = this.homeObjectsHolder.getAccessRightsHome().findAllForDunesObjectId(ownerId);
            }
            catch (Exception ex)
            {
                col = null;
            }
        }
        return col;    
    }
    
    private Collection findWorkflowsForCategoryId(String categoryId)
    {
        Collection col = null;
        if (categoryId != null)
        {
            try
            {
                col = this.homeObjectsHolder.getWorkflowHome().findAllForCategoryId(categoryId);
            }
            catch (Exception ex)
            {
                col = null;
            }
        }
        return col;    
    }
    
    private Collection findWorkflowCategoriesForCategoryId(String categoryId)
    {
        Collection col = null;
        if (categoryId != null)
        {
            try
            {
                col = this.homeObjectsHolder.getWorkflowCategoryHome().findAllForParentCategoryId(categoryId);
            }
            catch (Exception ex)
            {
                col = null;
            }
        }
        return col;    
    }
    
    private Collection findWorkflowInputsForWorkflowTokenId(String tokenId)
    {
        Collection col = null;
        if (tokenId != null)
        {
            try
            {
                col = this.homeObjectsHolder.getWorkflowInputHome().findAllForWorkflowTokenId(tokenId);
            }
            catch (Exception ex)
            {
                col = null;
            }
        }
        return col;    
    }

    /**
     * Sub-token links in which the given token is the parent; used to list and delete a token's
     * children.
     */
    private Collection findSubWorkflowTokensForParentWorkflowTokenId(String tokenId)
    {
        Collection col = null;
        if (tokenId != null)
        {
            try
            {
                col = this.homeObjectsHolder.getSubWorkflowTokenHome().findAllForParentWorkflowTokenId(tokenId);
            }
            catch (Exception ex)
            {
                col = null;
            }
        }
        return col;
        
    }
    
    /**
     * Sub-token links in which the given token is the linked child; used to find a token's parent
     * token.
     */
    private Collection findSubWorkflowTokensForWorkflowTokenId(String tokenId)
    {
        Collection col = null;
        if (tokenId != null)
        {
            try
            {
                col = this.homeObjectsHolder.getSubWorkflowTokenHome().findAllForWorkflowTokenId(tokenId);
            }
            catch (Exception ex)
            {
                col = null;
            }
        }
        return col;
        
    }
    
    /**
     * Tokens whose root workflow id equals the given id; used by the workflow delete cascade.
     */
    private Collection findWorkflowTokensForWorkflowId(String wfId)
    {
        Collection tokens = null;
        if (wfId != null)
        {
            try
            {
                tokens = this.homeObjectsHolder.getWorkflowTokenHome().findAllForRootWorkflowId(wfId);
            }
            catch (Exception ex)
            {
                tokens = null;
            }
        }
        return tokens;
    }
    
    private void delete(WorkflowLocal entity, boolean notifyLocalClient) throws RemoteException
    {
        // The data object is read first because its id and category id are still needed after the
        // entity is gone.
        Workflow wf = (Workflow) entity.getData();
        
        // Delete all dependent access rights
        Collection ars = this.findAccessRightsForOnwerId(wf.getId());
        if (ars != null && ars.isEmpty() == false)
        {
            Iterator iter = ars.iterator();
            while (iter.hasNext())
            {
                AccessRightsLocal ar = (AccessRightsLocal) iter.next();
                delete(ar);
            }
        }
        
        // Delete all dependent workflow tokens
        Collection tokens = this.findWorkflowTokensForWorkflowId(wf.getId());
        if (tokens != null && tokens.isEmpty() == false)
        {
            Iterator iter = tokens.iterator();
            while (iter.hasNext())
            {
                WorkflowTokenLocal token = (WorkflowTokenLocal) iter.next();
                // Tokens are removed through the token cascade with notifyLocalClient true,
                // whatever flag was given for the workflow.
                delete(token, true);
            }
        }
        
        // The row is deleted only after its access rights and tokens, and the notices follow the
        // delete.
        entity.delete();
        this.jmsHelper.notifyDunesObjectDeleted(wf, notifyLocalClient);
        // The category is notified so clients drop the workflow from its children list.
        this.jmsHelper.notifyDunesParentObjectUpdated(wf.getWorkflowCategoryId(), notifyLocalClient);
    }

    private void delete(WorkflowTokenLocal entity, boolean notifyLocalClient) throws RemoteException
    {
        // The parent token id is worked out here so the three-argument overload can still notify
        // that parent after the token is gone.
        delete(entity, getWorkflowTokenParentId((WorkflowToken)entity.getData()), notifyLocalClient);
    }
    
    private void delete(WorkflowTokenLocal entity, String parentTokenId, boolean notifyLocalClient) 
        throws RemoteException
    {
        // Deletes, in order, the token's inputs, then each sub-token link under it together with
        // the child token when that child is finished, then the token row; unfinished children
        // stay and only their link goes.
        WorkflowToken wfToken = (WorkflowToken) entity.getData();
        
        // Delete all dependent workflow inputs
        Collection wfInputs = this.findWorkflowInputsForWorkflowTokenId(wfToken.getId());
        if (wfInputs != null && wfInputs.isEmpty() == false)
        {
            Iterator iter = wfInputs.iterator();
            while (iter.hasNext())
            {
                WorkflowInputLocal wfInput = (WorkflowInputLocal) iter.next();
                delete(wfInput, true);
            }
        }
        
        // Delete all dependent sub workflow tokens and the finished
        // workflow tokens linked to them
        Collection subTokens = this.findSubWorkflowTokensForParentWorkflowTokenId(wfToken.getId());
        if (subTokens != null && subTokens.isEmpty() == false)
        {
            Iterator iter = subTokens.iterator();
            while (iter.hasNext())
            {
                SubWorkflowTokenLocal subToken = (SubWorkflowTokenLocal)iter.next();
                
                // find linked tokens and if they are in a finished state remove them
                WorkflowTokenLocal linkedToken = null;
                try
                {
                    linkedToken = this.homeObjectsHolder.getWorkflowTokenHome().findByPrimaryKey(subToken.getWorkflowTokenId());
                }
                catch (Exception ex)
                {
                    linkedToken = null;
                }
                if (linkedToken != null)
                {
                    // This token's id is passed as the child's parent directly, since this token
                    // is the parent of the link being followed.
                    if (WorkflowTokenHelper.isStateFinished(linkedToken.getGlobalState()))
                        delete(linkedToken, wfToken.getId(), true);
                }
                
                // remove the sub workflow token
                delete(subToken, true);
            }    
        }
        
        // The parent id comes from the execution stack and must be read before the row is deleted.
        String parentId = this.getParentId(entity);
        entity.delete();
        this.jmsHelper.notifyDunesObjectDeleted(wfToken, notifyLocalClient);
        // The execution-stack parent is notified with the flag set, whatever flag the caller gave
        // for the deletion notice.
        this.jmsHelper.notifyDunesParentObjectUpdated(parentId, true);
        
        // If sub workflow token, also notify the parent workflow token
        if (parentTokenId != null && parentTokenId.equals(serverObject.getId()) == false)
            this.jmsHelper.notifyDunesParentObjectUpdated(parentTokenId, true);

        // Notify the task the workflow token belongs to
        if (wfToken.getTaskId() != null)
        {
            // A token with no task id skips this notice.
            this.jmsHelper.notifyDunesParentObjectUpdated(wfToken.getTaskId(), true);
        }
    }

    /**
     * Deletes the input row and sends its own deletion notice only; parents are notified by the
     * token cascade that calls it.
     */
    private void delete(WorkflowInputLocal entity, boolean notifyLocalClient) throws RemoteException
    {
        WorkflowInput wfInput = (WorkflowInput) entity.getData();
        entity.delete();
        this.jmsHelper.notifyDunesObjectDeleted(wfInput, notifyLocalClient);
    }

    /**
     * Removes only the link row and its notice; the linked child token is handled by the caller.
     */
    private void delete(SubWorkflowTokenLocal entity, boolean notifyLocalClient)
            throws RemoteException
    {
        SubWorkflowToken subToken = (SubWorkflowToken) entity.getData();
        entity.delete();
        this.jmsHelper.notifyDunesObjectDeleted(subToken, notifyLocalClient);
    }
    
    private void delete(AccessRightsLocal entity) throws RemoteException
    {
        // Access rights notices always set the flag; the owner is notified too so it refreshes its
        // rights list.
        AccessRights ar = (AccessRights) entity.getData();
        entity.delete();
        this.jmsHelper.notifyDunesObjectDeleted(ar, true);
        this.jmsHelper.notifyDunesParentObjectUpdated(ar.getOwnerId(), true);
    }
    
    private void delete(WorkflowCategoryLocal entity) throws RemoteException
    {
        // Recursive: access rights, then workflows with their token cascades, then subcategories
        // through this same method, then the row. E.g. A holding subcategory B with workflow W
        // removes W's tokens, W, B and finally A.
        WorkflowCategory category = (WorkflowCategory) entity.getData();
    
        // Delete all dependent access rights
        Collection ars = this.findAccessRightsForOnwerId(category.getId());
        if (ars != null && ars.isEmpty() == false)
        {
            Iterator iter = ars.iterator();
            while (iter.hasNext())
            {
                AccessRightsLocal ar = (AccessRightsLocal) iter.next();
                delete(ar);
            }
        }
        
        // Delete all dependent workflow
        Collection wfs = this.findWorkflowsForCategoryId(category.getId());
        if (wfs != null && wfs.isEmpty() == false)
        {
            Iterator iter = wfs.iterator();
            while (iter.hasNext())
            {
                WorkflowLocal wf = (WorkflowLocal) iter.next();
                delete(wf, true);
            }
        }
        
        // Delete all dependent categories
        Collection cats = findWorkflowCategoriesForCategoryId(category.getId());
        if (cats != null && cats.isEmpty() == false)
        {
            Iterator iter = cats.iterator();
            while (iter.hasNext())
            {
                WorkflowCategoryLocal cat = (WorkflowCategoryLocal) iter.next();
                delete(cat);
            }
        }
        
        entity.delete();
        // The category's own deletion notice uses false while its parent notice uses true; a root
        // category sends no parent notice.
        this.jmsHelper.notifyDunesObjectDeleted(category, false);
        if (category.getParentWorkflowCategoryId() != null)
            this.jmsHelper.notifyDunesParentObjectUpdated(category.getParentWorkflowCategoryId(), true);
    }
    
    private String getParentId(WorkflowTokenLocal entity)
    {
        // The server object id is the default so a notice always has a target; the first id of the
        // token's execution stack replaces it when the stack parses, and any failure restores the
        // default with a warning.
        String parentId = this.serverObject.getId();
        try
        {
            IdStack idStack = new IdStack(entity.getWfExecutionStack());
            parentId = idStack.getFirstStackId();   
        }
        catch (Exception ex)
        {
            parentId = this.serverObject.getId();
            log.warn("Unable to get workflow id for a workflow token (Ex : " + ex + ")");
        }
        return parentId;
    }

    private String getParentId(SubWorkflowTokenLocal entity)
    {
        String parentId = this.serverObject.getId();
        try
        {
            IdStack idStack = new IdStack(entity.getWorkflowTokenId());
            parentId = idStack.getFirstStackId();   
        }
        catch (Exception ex)
        {
            parentId = this.serverObject.getId();
            log.warn("Unable to get workflow token id for a sub workflow token (Ex : " + ex + ")");
        }
        return parentId;
    }

    private String getParentId(WorkflowInputLocal entity)
    {
        // Same rule for an input: the first id of its workflow token id stack, or the server
        // object id on any failure.
        String parentId = this.serverObject.getId();
        try
        {
            IdStack idStack = new IdStack(entity.getWorkflowTokenId());
            parentId = idStack.getFirstStackId();   
        }
        catch (Exception ex)
        {
            parentId = this.serverObject.getId();
            log.warn("Unable to get workflow token id for a workflow input (Ex : " + ex + ")");
        }
        return parentId;
    }

    private String getWorkflowTokenParentId(WorkflowToken wfToken)
    {
        // Finds the first sub-token link in which this token is the child and returns that link's
        // parent token id; null when there is no link, the parent token row is missing or anything
        // fails.
        String parentId = null;
        try
        {
            Collection subTokens = this.findSubWorkflowTokensForWorkflowTokenId(wfToken.getId());
            if (subTokens != null && subTokens.isEmpty() == false)
            {
                SubWorkflowTokenLocal subToken = (SubWorkflowTokenLocal)subTokens.iterator().next();
                WorkflowTokenLocal linkedToken;    
                try
                {
                    linkedToken = this.homeObjectsHolder.getWorkflowTokenHome().findByPrimaryKey(subToken.getParentWfTokenId());
                }
                catch (Exception ex)
                {
                    linkedToken = null;
                }
                if (linkedToken != null)
                    parentId = linkedToken.getData().getId();
            }
        }
        catch (Exception ex)
        {
            parentId = null;
            log.warn("Unable to get workflow token id for a workflow token (Ex : " + ex + ")");
        }
        return parentId;

    }
    
    /**
     * Try to delete the specified workflow token, no matter 
     * if an error occurs.
     * 
     * @param token WorkflowToken to delete
     */
    private void deleteWorkflowToken(WorkflowToken token, boolean notifyLocalClient) throws RemoteException, DunesServerException
    {
        // Errors are logged rather than thrown, so bulk deletes can go on with the next token.
        if (token != null)
        {
            try
            {
                WorkflowTokenLocal entity = this.findWorkflowTokenForId(token.getId());
                if (entity != null)
                    delete(entity, notifyLocalClient);
            }
            catch (Exception ex)
            {
                log.warn("Unable to delete WorkflowToken ('" + token.getId() +"')", ex);
            }
        }
    }
    
    /**
     * Count the completed workflow tokens for a specific rootWorkflowId.
     * 
     * @param rootWfId
     * @return the number of completed workflow tokens for a specific rootWorkflowId. 0 otherwise.
     */
    private long countWorkflowTokensForRootWorkflowId(String rootWfId) {
    	// Reads the completed-token count from the first element of the finder's result, a Long;
    	// an empty result or a failure gives 0, which makes the purge skip that root.
    	long result = 0;
        try 
        {
            Collection<?> col = this.homeObjectsHolder.getWorkflowTokenHome().findCompletedCountForRootWorkflowId(rootWfId);
            if (col != null && col.isEmpty() == false)
                result = ((Long)col.iterator().next()).longValue();
        }
        catch(Exception ex)
        {
            result = 0;
            log.warn("Unable to get completed workflow tokens count for a root workflow id", ex);                
        }
        return result;
    }
}
