package ch.dunes.model.ejb.server.helper;

import ch.dunes.crypto.KeyStoreManager;
import ch.dunes.mbean.util.DunesMBeanException;
import ch.dunes.model.IVSOFactory;
import ch.dunes.model.ServerDunesObject;
import ch.dunes.model.StringRepresentation;
import ch.dunes.model.ar.AccessRights;
import ch.dunes.model.dunes.ContentSignature;
import ch.dunes.model.dunes.ContentSignatureHelper;
import ch.dunes.model.dunes.IContentApproval;
import ch.dunes.model.dunes.IDunesObjectFactory;
import ch.dunes.model.dunes.Policy;
import ch.dunes.model.dunes.PolicyContent;
import ch.dunes.model.dunes.PolicyGeneric;
import ch.dunes.model.dunes.PolicyTemplate;
import ch.dunes.model.dunes.PolicyTemplateCategory;
import ch.dunes.model.dunes.ScriptModule;
import ch.dunes.model.dunes.ScriptModuleCategory;
import ch.dunes.model.dunes.ScriptModuleContent;
import ch.dunes.model.dunes.VersionHistory;
import ch.dunes.model.ejb.client.entities.local.AccessRightsLocal;
import ch.dunes.model.ejb.client.entities.local.ContentSignatureLocal;
import ch.dunes.model.ejb.client.entities.local.PolicyContentLocal;
import ch.dunes.model.ejb.client.entities.local.PolicyLocal;
import ch.dunes.model.ejb.client.entities.local.PolicyTemplateCategoryLocal;
import ch.dunes.model.ejb.client.entities.local.PolicyTemplateLocal;
import ch.dunes.model.ejb.client.entities.local.ScriptModuleCategoryLocal;
import ch.dunes.model.ejb.client.entities.local.ScriptModuleContentLocal;
import ch.dunes.model.ejb.client.entities.local.ScriptModuleLocal;
import ch.dunes.model.ejb.client.entities.local.VersionHistoryLocal;
import ch.dunes.model.ejb.util.IDunesObjectLocalEntity;
import ch.dunes.model.ejb.util.IDunesObjectLocalHome;
import ch.dunes.model.ejb.util.VSOFactorySessionInfo;
import ch.dunes.model.type.ConvertorException;
import ch.dunes.model.type.NotAuthorizedConvertionException;
import ch.dunes.model.type.UnsupportedTypeException;
import ch.dunes.model.users.VSOUser;
import ch.dunes.model.util.ServerActionHelper;
import ch.dunes.model.util.invokers.PolicyCenterInvoker;
import ch.dunes.query.DunesQuery;
import ch.dunes.query.DunesQueryResult;
import ch.dunes.util.DunesServerException;
import ch.dunes.util.NotAuthorizedException;

import java.rmi.RemoteException;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.ejb.EJBContext;
import javax.management.MBeanException;

import org.jboss.logging.Logger;

/**
 * Keeps the user, server object, factory and helpers passed to the constructor and uses them on
 * every IDunesObjectFactory call; it holds no cache of entities, so every read goes back to the
 * entity homes.
 */
public class VSOFactoryHelper implements IDunesObjectFactory
{

    /* ------------------------------- */
    /* --- IDunesObjectFactory impl. - */
    /* ------------------------------- */
    
    /** Insert a new PolicyTemplate.
    * @param original Requested PolicyTemplate.
    * @return nwly created PolicyTemplate.
    * @throws Exception when an error occurs.
    */
    public PolicyTemplate insertPolicyTempate(PolicyTemplate original) throws RemoteException, DunesServerException {
        // Stays null when original is null or when any step below throws, which is how callers
        // learn that the insert failed.
        PolicyTemplate retPolicyTemplate = null;
        
        if (original != null) {
            try {
                // The template entity is created first because its generated id keys the content
                // and version history created next; the data is read back from the entity so the
                // returned object carries that id.
                PolicyTemplateLocal entity = this.homeObjectsHolder.getPolicyTemplateHome().create(original);
                retPolicyTemplate = (PolicyTemplate)entity.getData();
                
                //--- create the entity PoilcyContent
                PolicyContent newContent = new PolicyContent("_none_"); // none by default
                // Links the new content to the template by id; getPolicyContent and the import
                // path later find content through this policy id.
                newContent.setPolicyId(retPolicyTemplate.getId());
                PolicyContentLocal contentEntity = this.homeObjectsHolder.getPolicyContentHome().create(newContent);
                
                //--- create the entity version history
                VersionHistory newVh = new VersionHistory("_none_");
                // The version history is keyed by the template id, not by the content id;
                // importPolicyTemplate looks it up the same way through
                // findVersionHistoryForDunesObjectId.
                newVh.setDunesObjectId(retPolicyTemplate.getId());
                this.homeObjectsHolder.getVersionHistoryHome().create(newVh);
                // Signs the content as read back from its entity, so the signature covers what was
                // stored; every signContent call in this class passes the factory and true.
                this.contentSigHelper.signContent((IContentApproval)contentEntity.getData(), this.factory, true);
                
                this.logWriter.logAction(retPolicyTemplate, "PolicyTemplate created", "PolicyTemplate '" + retPolicyTemplate.getName() + "' created.");
                // The notification targets the parent category id taken from the caller's object
                // rather than the new template itself, unlike updates, which notify the object.
                this.jmsHelper.notifyDunesParentObjectUpdated(original.getPolicyTemplateCategoryId(), false);
            } catch (Exception ex) {
                // Any exception from the chain above ends here, so the method returns null instead
                // of throwing.
                retPolicyTemplate = null;
                log.warn("Unable to insert a PolicyTemplate", ex);
            }
        }
        
        return retPolicyTemplate;
    }
    
    /** Update a PolicyTemplate.
    * @param original Requested PolicyTemplate.
    * @throws Exception when an error occurs.
    */
    public void updatePolicyTempateOnly(PolicyTemplate original) throws RemoteException, DunesServerException {
        if (original != null) {
            try {
                // Returns null for a null or unknown id, in which case nothing is saved, logged or
                // notified.
                PolicyTemplateLocal entity = this.findPolicyTemplateForId(original.getId());
                
                if (entity != null) {
                    // Read before setData because setData replaces the stored category id, and the
                    // old value is needed to tell whether the template moved.
                    String originalCategoryId = entity.getPolicyTemplateCategoryId();
                    
                    entity.setData(original);
                    
                    PolicyTemplate newTemplate = (PolicyTemplate)entity.getData();
                    this.logWriter.logAction(newTemplate, "PolicyTemplate saved", "PolicyTemplate '" + newTemplate.getName() + "' saved.");
                    // The object notification goes out before any category notification.
                    this.jmsHelper.notifyDunesObjectUpdated(newTemplate, false);
                    
                    // True only when the category changed, with nulls handled on both sides: old A
                    // and new B notifies A then B; old null and new B notifies B; old A and new
                    // null notifies A then passes the null new id; equal ids notify nothing more.
                    if (originalCategoryId != null ? originalCategoryId.equals(newTemplate.getPolicyTemplateCategoryId()) == false : newTemplate.getPolicyTemplateCategoryId() != null) {
                        if (originalCategoryId != null) {
                            this.jmsHelper.notifyDunesParentObjectUpdated(originalCategoryId, false);
                        }
                        this.jmsHelper.notifyDunesParentObjectUpdated(newTemplate.getPolicyTemplateCategoryId(), false);
                    }
                }
            } catch (Exception ex) {
                log.warn("Unable to update a PolicyTemplate", ex);
            }
        }
    }
    
    /** Used to import a PolicyTemplate.
    */
    public PolicyTemplate importPolicyTemplate(PolicyTemplate template, PolicyContent content, VersionHistory vh, ContentSignature sig) throws RemoteException, DunesServerException {
        PolicyTemplate retPolicyTemplate = null;
        // Decides at the end between the created and saved audit texts and between a parent and an
        // object notification.
        boolean isInserted = false;
        
        // vh is also required: it is dereferenced inside the try, so a null vh makes the method
        // log and return null.
        if (template != null && content != null) {
            try {
                PolicyTemplateLocal entity = null;
                // Three cases: no id creates a template with a new id; an id found in the store
                // overwrites that template; an id not found creates a template that keeps the
                // given id, so the imported id is preserved.
                if (template.getId() == null) {
                    entity = this.homeObjectsHolder.getPolicyTemplateHome().create(template);
                    isInserted = true;
                } else {
                    entity = this.findPolicyTemplateForId(template.getId());
                    if (entity != null) {
                        entity.setData(template);
                        isInserted = false;
                    } else {
                        entity = this.homeObjectsHolder.getPolicyTemplateHome().create(template, template.getId());
                        isInserted = true;
                    }
                }
                
                // Read back so retPolicyTemplate carries the generated or preserved id that keys
                // every dependent row written below.
                retPolicyTemplate = (PolicyTemplate)entity.getData();
                
                //--- create PoilcyContent entity
                content.setPolicyId(retPolicyTemplate.getId());
                PolicyContentLocal contentEntity = null;
                // Reuses the first content row already linked to this template and overwrites it,
                // otherwise creates one from the imported content.
                contentEntity = this.findPolicyContentForPolicyId(retPolicyTemplate.getId());
                
                if (contentEntity != null) {
                    contentEntity.setData(content);
                } else {
                    contentEntity = this.homeObjectsHolder.getPolicyContentHome().create(content);
                }
                
                //--- create VersionHistory entity
                vh.setDunesObjectId(retPolicyTemplate.getId());
                // The imported signature bytes go into the version history only when it has none
                // and sig holds at least one byte; a sig with a zero-length array, or a vh that
                // already has a signature, leaves vh as it is.
                if (vh.getLastContentSignature() == null && sig != null && sig.signature != null && sig.signature.length > 0) {
                    vh.setLastContentSignature(sig.getSignature());
                }
                VersionHistoryLocal vhEntity = null;
                // Same find-or-create rule as for the content, keyed by the template id.
                vhEntity = this.findVersionHistoryForDunesObjectId(retPolicyTemplate.getId());
                if (vhEntity != null) {
                    vhEntity.setData(vh);
                } else {
                    vhEntity = this.homeObjectsHolder.getVersionHistoryHome().create(vh);
                }
                
                //--- set content signature
                if (sig != null) {
                    // Signatures are keyed by the content entity id, not by the template id. No
                    // signContent call happens on this path, so the imported signature is stored
                    // as given.
                    ContentSignatureLocal sigEntity = this.findContentSignatureForDunesObjectId(contentEntity.getId());
                    if (sigEntity != null) {
                        // An existing signature row is updated field by field rather than with
                        // setData, so it keeps its own id while taking the imported bytes and
                        // owner.
                        sigEntity.setSignature(sig.getSignature());
                        sigEntity.setSignatureOwner(sig.getSignatureOwner());
                        sigEntity.setDunesObjectId(contentEntity.getId());
                    } else {
                        // A new row is created from the imported sig after pointing it at this
                        // content, which also changes the caller's sig object.
                        sig.setDunesObjectId(contentEntity.getId());
                        sigEntity = this.homeObjectsHolder.getContentSignatureHome().create(sig);
                    }
                }
                
                // A new template refreshes its parent category; an overwritten one only notifies
                // about itself, even if the import changed its category.
                if (isInserted) {
                    this.logWriter.logAction(retPolicyTemplate, "PolicyTemplate created (via import)", "PolicyTemplate '" + retPolicyTemplate.getName() + "' created (via import).");
                    this.jmsHelper.notifyDunesParentObjectUpdated(retPolicyTemplate.getPolicyTemplateCategoryId(), false);
                } else {
                    this.logWriter.logAction(retPolicyTemplate, "PolicyTemplate saved (via import)", "PolicyTemplate '" + retPolicyTemplate.getName() + "' saved (via import).");
                    this.jmsHelper.notifyDunesObjectUpdated(retPolicyTemplate, false);
                }
            } catch (Exception ex) {
                retPolicyTemplate = null;
                log.warn("Unable to import a PolicyTemplate", ex);
            }
        }
        
        return retPolicyTemplate;
    }
    
    /** Delete the requested PolicyTemplate.
    * @param original Requested PolicyTemplate.
    * @throws Exception when an error occurs.
    */
    public void deletePolicyTempate(PolicyTemplate original) throws RemoteException, DunesServerException {
        if (original != null) {
            try {
                PolicyTemplateLocal entity = this.findPolicyTemplateForId(original.getId());
                
                if (entity != null) {
                    // Removes the access rights first, then the template, and notifies with
                    // notifyLocalClient false; a template removed by a category cascade is
                    // notified with true instead.
                    this.delete(entity, false);
                }
            } catch (Exception ex) {
                log.warn("Unable to delete PolicyTemplate ('" + original.getId() + "')", ex);
            }
        }
    }
    
    /** Get the PolicyTemplate with the requested id.
    * @param id Requested PolicyTemplate id.
    * @return PolicyTemplate with the requested id.
    * @throws Exception when an error occurs.
    */
    public PolicyTemplate getPolicyTemplateForId(String id) throws RemoteException, DunesServerException {
        PolicyTemplate retPolicyTemplate = null;
        // No try is needed here: findPolicyTemplateForId already maps a null id or a failed lookup
        // to null, and this method then returns null.
        PolicyTemplateLocal entity = this.findPolicyTemplateForId(id);
        
        if (entity != null) {
            retPolicyTemplate = (PolicyTemplate)entity.getData();
        }
        
        return retPolicyTemplate;
    }
    
    /** Get all the policy templates.
    * @param category Parent policyTemplate category of requested policy templates.
    * @return All the policy templates.
    * @throws Exception when an error occurs.
    */
    public Collection getPolicyTemplates(PolicyTemplateCategory category) throws RemoteException, DunesServerException {
        // Stays null when the category or its id is null, when the finder fails or when it finds
        // nothing, so a category without templates gives null rather than an empty collection.
        Vector retCol = null;
        
        if (category != null && category.getId() != null) {
            try {
                Collection col = null;
                
                try {
                    col = this.homeObjectsHolder.getPolicyTemplateHome().findAllForCategoryId(category.getId());
                } catch (Exception ex) {
                    // A finder failure is treated like an empty result and is not logged.
                    col = null;
                }
                
                if (col != null && col.isEmpty() == false) {
                    retCol = new Vector();
                    
                    for (Iterator iter = col.iterator(); iter.hasNext();) {
                        // Each element is the data object read from the entity, not the entity
                        // itself.
                        retCol.addElement(((PolicyTemplateLocal)iter.next()).getData());
                    }
                }
            } catch (Exception ex) {
                retCol = null;
                log.warn("Unable to get policy templates for a category", ex);
            }
        }
        
        return retCol;
    }
    
    /** Insert a new PolicyTemplate with a copy of the given content and version history.
    * @param original Requested PolicyTemplate.
    * @param content Content to copy into the new PolicyContent.
    * @param vh Version history to copy (may be null).
    * @return nwly created PolicyTemplate.
    * @throws Exception when an error occurs.
    */
    public PolicyTemplate insertNewPolicyTemplate(PolicyTemplate original, PolicyContent content, VersionHistory vh) throws RemoteException, DunesServerException {
        // Neither original nor content is null-checked: a null makes the first dereference throw,
        // and the catch turns that into a null return.
        PolicyTemplate newPolicyTemplate = null;
        
        try {
            PolicyTemplateLocal entity = this.homeObjectsHolder.getPolicyTemplateHome().create(original);
            
            //--- create the entity PoilcyContent
            PolicyContent newContent = new PolicyContent("_none_");
            newContent.setPolicyId(entity.getData().getId());
            newContent.setXmlContent(content.getXmlContent());
            newContent.setObfuscationOwner(content.getObfuscationOwner());
            PolicyContentLocal contentEntity = this.homeObjectsHolder.getPolicyContentHome().create(newContent);
            
            //--- create the entity version history
            VersionHistory newVh = new VersionHistory("_none_");
            newVh.setDunesObjectId(entity.getData().getId());
            // A null vh still yields a version history row for the new template, only without
            // copied XML.
            if (vh != null) {
                newVh.setXmlContent(vh.getXmlContent());
            }
            this.homeObjectsHolder.getVersionHistoryHome().create(newVh);
            
            newPolicyTemplate = (PolicyTemplate)entity.getData();
            
            // The copy is signed afresh from its stored content instead of carrying over any
            // signature of the source.
            this.contentSigHelper.signContent((IContentApproval)contentEntity.getData(), this.factory, true);
            
            this.logWriter.logAction(newPolicyTemplate, "PolicyTemplate created", "PolicyTemplate '" + newPolicyTemplate.getName() + "' created.");
            // As with insertPolicyTempate, the parent category is notified rather than the root.
            this.jmsHelper.notifyDunesParentObjectUpdated(newPolicyTemplate.getPolicyTemplateCategoryId(), false);
        } catch (Exception ex) {
            newPolicyTemplate = null;
            log.warn("Unable to insert new policy template", ex);
        }
        
        return newPolicyTemplate;
    }

    /** Insert the requested policy.
    * @param policy Requested policy.
    * @return nwly created policy.
    * @throws Exception when an error occurs.
    */
    public Policy insertPolicy(Policy policy) throws RemoteException, DunesServerException {
        Policy retPolicy = null;
        
        if (policy != null) {
            try {
                // A Policy gets a content row here but, unlike a template, no version history.
                PolicyLocal entity = this.homeObjectsHolder.getPolicyHome().create(policy);
                retPolicy = (Policy)entity.getData();
                
                //--- create the entity PoilcyContent
                PolicyContent newContent = new PolicyContent("_none_");
                newContent.setPolicyId(retPolicy.getId());
                PolicyContentLocal contentEntity = this.homeObjectsHolder.getPolicyContentHome().create(newContent);
                
                this.contentSigHelper.signContent((IContentApproval)contentEntity.getData(), this.factory, true);
                
                this.logWriter.logAction(retPolicy, "Policy created", "Policy '" + retPolicy.getName() + "' created.");
                // A new policy is announced as inserted in the root, with no parent notification.
                this.jmsHelper.notifyDunesObjectInsertedInRoot(retPolicy, false);
            } catch (Exception ex) {
                retPolicy = null;
                log.warn("Unable to insert a Policy", ex);
            }
        }
        
        return retPolicy;
    }
    
    /** Update the requested policy.
    * @param policy Requested policy.
    * @throws Exception when an error occurs.
    */
    public void updatePolicyOnly(Policy policy) throws RemoteException, DunesServerException {
        if (policy != null) {
            try {
                PolicyLocal entity = this.findPolicyForId(policy.getId());
                
                if (entity != null) {
                    // Overwrites the stored policy; an unknown id skips the save, log and
                    // notification.
                    entity.setData(policy);
                    
                    this.logWriter.logAction(policy, "Policy saved", "Policy '" + policy.getName() + "' saved.");
                    // The audit entry uses the caller's object while the notification uses the
                    // data read back from the entity.
                    this.jmsHelper.notifyDunesObjectUpdated(entity.getData(), false);
                }
            } catch (Exception ex) {
                log.warn("Unable to update a Policy", ex);
            }
        }
    }
    
    /** Get all the policies.
    * @return All the policies.
    * @throws Exception when an error occurs.
    */
    public Collection getAllPolicies() throws RemoteException, DunesServerException {
        Collection retCol = null;
        
        try {
            Collection entitiesCol = this.homeObjectsHolder.getPolicyHome().findAll();
            retCol = DunesObjectConvertor.convertToDataObjects(entitiesCol);
        } catch (Exception ex) {
            // Unlike the category-scoped getters, a failure here yields an empty Vector rather
            // than null.
            retCol = new Vector();
            log.warn("Unable to find all policies", ex);
        }
        
        return retCol;
    }
    
    /** Get the policy with the requested id.
    * @param id Requested policy id.
    * @return Policy with the requested id.
    * @throws Exception when an error occurs.
    */
    public Policy getPolicyForId(String id) throws RemoteException, DunesServerException {
        Policy retPolicy = null;
        // Returns null for a null or unknown id through findPolicyForId.
        PolicyLocal entity = this.findPolicyForId(id);
        
        if (entity != null) {
            retPolicy = (Policy)entity.getData();
        }
        
        return retPolicy;
    }
    
    /** Delete the requested policy.
    * @param policy Requested policy.
    * @throws Exception when an error occurs.
    */
    public void deletePolicy(Policy policy) throws RemoteException, DunesServerException {
        if (policy != null) {
            try {
                PolicyLocal entity = this.findPolicyForId(policy.getId());
                
                if (entity != null) {
                    // Cascades to access rights and notifies the policy's holder as parent; see
                    // delete(PolicyLocal, boolean).
                    this.delete(entity, false);
                }
            } catch (Exception ex) {
                log.warn("Unable to delete Policy ('" + policy.getId() + "')", ex);
            }
        }
    }
    
    /** Get all the policies with the requested holder id.
    * @param id Holder id.
    * @return All the policies with the requested holder id.
    * @throws Exception when an error occurs.
    */
    public Collection getPoliciesForHolderId(String id) throws RemoteException, DunesServerException {
        List retCol = null;
        
        // A null holder id returns null without touching the home.
        if (id != null) {
            try {
                Collection col = null;
                
                try {
                    col = this.homeObjectsHolder.getPolicyHome().findAllForHolderId(id);
                } catch (Exception ex) {
                    col = null;
                }
                
                // Unlike getPolicyTemplates, the result goes through DunesObjectConvertor even
                // when the finder failed and col is still null.
                retCol = DunesObjectConvertor.convertToDataObjects(col);
            } catch (Exception ex) {
                retCol = null;
                log.warn("Unable to get policies for holder id '" + id + "'", ex);
            }
        }
        
        return retCol;
    }

    /** Start the requested policy.
    * @param policy The policy to start.
    * @throws Exception when an error occurs.
    */
    public void startPolicy(Policy policy) throws RemoteException, DunesServerException {
        try {
            // Runs the named action as the VSOUser given to the constructor.
            this.policyCenterInvoker.executeAction(this.vsoUser, policy, "startPolicy");
        } catch (DunesMBeanException ex) {
            log.warn("Unable to start policy (MBean error)", ex);
            throw new DunesServerException((int)ex.getErrorCode(), ex.getMessage());
        } catch (Exception ex) {
            log.warn("Unable to start policy", ex);
        }
    }

    /** Stop the requested policy.
    * @param policy The policy to stop.
    * @throws Exception when an error occurs.
    */
    public void stopPolicy(Policy policy) throws RemoteException, DunesServerException {
        try {
            // Same error handling as startPolicy: MBean errors are rethrown as
            // DunesServerException, others are only logged.
            this.policyCenterInvoker.executeAction(this.vsoUser, policy, "stopPolicy");
        } catch (DunesMBeanException ex) {
            log.warn("Unable to stop policy (MBean error)", ex);
            throw new DunesServerException((int)ex.getErrorCode(), ex.getMessage());
        } catch (Exception ex) {
            log.warn("Unable to stop policy", ex);
        }
    }

    /** Reset the requested policy.
    * @param policy The policy to reset.
    * @throws Exception when an error occurs.
    */
    public void resetPolicy(Policy policy) throws RemoteException, DunesServerException {
        try {
            // Same error handling as startPolicy, with the reset action name.
            this.policyCenterInvoker.executeAction(this.vsoUser, policy, "resetPolicy");
        } catch (DunesMBeanException ex) {
            log.warn("Unable to reset policy (MBean error)", ex);
            throw new DunesServerException((int)ex.getErrorCode(), ex.getMessage());
        } catch (Exception ex) {
            log.warn("Unable to reset policy", ex);
        }
    }

    /** Get the state of the requested policy.
    * @param policy The policy for which we want to get the state information.
    * @throws Exception when an error occurs.
    */
    public String getPolicyState(Policy policy) throws RemoteException, DunesServerException {
        String result = null;
        
        try {
            // The state query passes only the policy, not the user; MBean errors propagate as
            // DunesServerException and other failures give null.
            result = this.policyCenterInvoker.getPolicyState(policy);
        } catch (DunesMBeanException ex) {
            log.warn("Unable to get policy state (MBean error)", ex);
            throw new DunesServerException((int)ex.getErrorCode(), ex.getMessage());
        } catch (Exception ex) {
            log.warn("Unable to get policy state", ex);
            result = null;
        }
        
        return result;
    }
    
    /** Get the PolicyContent for the specified policy.
    * @param policyGeneric The requested Policy (or PolicyTemplate).
    * @throws Exception when an error occurs.
    */
    public PolicyContent getPolicyContent(PolicyGeneric policyGeneric) throws RemoteException, DunesServerException {
        PolicyContent retPolicyContent = null;
        
        if (policyGeneric != null) {
            try {
                Collection col = null;
                
                try {
                    // Content is found by the policy id, which works for both policies and
                    // templates since both key their content by their own id.
                    col = this.homeObjectsHolder.getPolicyContentHome().findAllForPolicyId(policyGeneric.getId());
                } catch (Exception ex) {
                    log.warn("Can't find policyContent for policyId '" + policyGeneric.getId() + "'", ex);
                    col = null;
                }
                
                if (col != null && col.isEmpty() == false) {
                    // Only the first content row found is returned; further rows for the same id
                    // are ignored.
                    retPolicyContent = (PolicyContent)((PolicyContentLocal)col.iterator().next()).getData();
                }
            } catch (Exception ex) {
                retPolicyContent = null;
                log.warn("Unable to get policy content for policyId '" + policyGeneric.getId() + "'", ex);
            }
        }
        
        return retPolicyContent;
    }
    
    /** Update the policy AND the policy content.
    * @param policyGeneric The requested Policy (or PolicyTemplate).
    * @param policyContent The requested PolicyContent.
    * @throws Exception when an error occurs.
    */
    public void updatePolicyWithContent(PolicyGeneric policyGeneric, PolicyContent policyContent) throws RemoteException, DunesServerException {
        // Only policyContent is null-checked; policyGeneric is needed too, since its id and name
        // are read inside the try.
        if (policyContent != null) {
            try {
                String policyType = null;
                
                // The runtime type picks which home stores the object and which word,
                // PolicyTemplate or Policy, appears in the audit entry; any other PolicyGeneric is
                // handled as a Policy.
                if (policyGeneric instanceof PolicyTemplate) {
                    policyType = "PolicyTemplate";
                    
                    PolicyTemplateLocal entity = this.findPolicyTemplateForId(policyGeneric.getId());
                    // A missing entity is skipped, but the content save, audit entry and
                    // notification below still run.
                    if (entity != null) {
                        entity.setData(policyGeneric);
                    }
                } else {
                    policyType = "Policy";
                    
                    PolicyLocal entity = this.findPolicyForId(policyGeneric.getId());
                    if (entity != null) {
                        entity.setData(policyGeneric);
                    }
                }
                
                // Content is found by its own id, not by the policy id, so policyContent must
                // carry the id of an existing row or it is not saved.
                PolicyContentLocal contentEntity = this.findPolicyContentForId(policyContent.getId());
                if (contentEntity != null) {
                    contentEntity.setData(policyContent);
                    // Signs again after every content save, using the data read back from the
                    // entity so the signature matches what is stored.
                    this.contentSigHelper.signContent((IContentApproval)contentEntity.getData(), this.factory, true);
                }
                
                this.logWriter.logAction(policyGeneric, policyType + " saved", policyType + " '" + policyGeneric.getName() + "' saved.");
                // Only the policy object is notified; no parent or root notification is sent here.
                this.jmsHelper.notifyDunesObjectUpdated(policyGeneric, false);
            } catch (Exception ex) {
                log.warn("Unable to update policy content for id '" + policyContent.getId() + "'", ex);
            }
        }
    }
    
    /** Insert a new ScriptModule.
    * @param scriptModule Requested ScriptModule.
    * @return nwly created ScriptModule.
    * @throws Exception when an error occurs.
    */
    public ScriptModule insertScriptModule(ScriptModule scriptModule) throws RemoteException, DunesServerException {
        ScriptModule retScriptModule = null;
        
        if (scriptModule != null) {
            try {
                // Mirrors insertPolicyTempate: the module is created first so its id can key the
                // content and version history.
                ScriptModuleLocal entity = this.homeObjectsHolder.getScriptModuleHome().create(scriptModule);
                retScriptModule = (ScriptModule)entity.getData();
                
                //--- create the entity ScriptModuleContent
                ScriptModuleContent newContent = new ScriptModuleContent("_none_"); // none by default
                // Links the new content to the module id; getScriptModuleContent and
                // importScriptModule look it up through this id.
                newContent.setScriptModuleId(retScriptModule.getId());
                ScriptModuleContentLocal contentEntity = this.homeObjectsHolder.getScriptModuleContentHome().create(newContent);
                
                //--- create the entity version history
                VersionHistory newVh = new VersionHistory("_none_");
                // The version history is keyed by the module id, like templates.
                newVh.setDunesObjectId(retScriptModule.getId());
                this.homeObjectsHolder.getVersionHistoryHome().create(newVh);
                // Signs the stored content as read back from its entity.
                this.contentSigHelper.signContent((IContentApproval)contentEntity.getData(), this.factory, true);
                
                // Script modules appear as Action in the audit text.
                this.logWriter.logAction(retScriptModule, "Action created", "Action '" + retScriptModule.getName() + "' created.");
                // Notifies the module's category, taken from the caller's object.
                this.jmsHelper.notifyDunesParentObjectUpdated(scriptModule.getScriptModuleCategoryId(), false);
            } catch (Exception ex) {
                retScriptModule = null;
                log.warn("Unable to insert a ScriptModule", ex);
            }
        }
        
        return retScriptModule;
    }
    
    /** Update a ScriptModule.
    * @param scriptModule Requested ScriptModule.
    * @throws Exception when an error occurs.
    */
    public void updateScriptModuleOnly(ScriptModule scriptModule) throws RemoteException, DunesServerException {
        if (scriptModule != null) {
            try {
                // A null or unknown id skips the whole update.
                ScriptModuleLocal entity = this.findScriptModuleForId(scriptModule.getId());
                
                if (entity != null) {
                    // Same rule as for templates. The old category id is taken before setData so
                    // that a move refreshes both categories.
                    String originalCategoryId = entity.getScriptModuleCategoryId();
                    
                    entity.setData(scriptModule);
                    
                    ScriptModule newModule = (ScriptModule)entity.getData();
                    // Unlike the template update, the object notification is sent before the audit
                    // entry.
                    this.jmsHelper.notifyDunesObjectUpdated(newModule, false);
                    this.logWriter.logAction(newModule, "Action saved", "Action '" + newModule.getName() + "' saved.");
                    
                    // Same move test as updatePolicyTempateOnly: a module moved from category A to
                    // B notifies the module, then A, then B; an unchanged category notifies only
                    // the module.
                    if (originalCategoryId != null ? originalCategoryId.equals(newModule.getScriptModuleCategoryId()) == false : newModule.getScriptModuleCategoryId() != null) {
                        if (originalCategoryId != null) {
                            this.jmsHelper.notifyDunesParentObjectUpdated(originalCategoryId, false);
                        }
                        this.jmsHelper.notifyDunesParentObjectUpdated(newModule.getScriptModuleCategoryId(), false);
                    }
                }
            } catch (Exception ex) {
                log.warn("Unable to update a ScriptModule", ex);
            }
        }
    }
    
    /** Insert a new ScriptModule with a copy of the given content and version history.
    * @param scriptModule Requested ScriptModule.
    * @param content Content to copy into the new ScriptModuleContent.
    * @param vh Version history to copy (may be null).
    * @return nwly created ScriptModule.
    * @throws Exception when an error occurs.
    */
    public ScriptModule insertNewScriptModule(ScriptModule scriptModule, ScriptModuleContent content, VersionHistory vh) throws RemoteException, DunesServerException {
        ScriptModule retScriptModule = null;
        
        // Only scriptModule is null-checked; a null content throws inside the try and gives a null
        // return.
        if (scriptModule != null) {
            try {
                ScriptModuleLocal entity = this.homeObjectsHolder.getScriptModuleHome().create(scriptModule);
                
                //--- create the entity ScriptModuleContent
                ScriptModuleContent newContent = new ScriptModuleContent("_none_"); // none by default
                newContent.setScriptModuleId(entity.getData().getId());
                newContent.setScript(content.getScript());
                newContent.setObfuscationOwner(content.getObfuscationOwner());
                ScriptModuleContentLocal contentEntity = this.homeObjectsHolder.getScriptModuleContentHome().create(newContent);
                
                //--- create the entity version history
                VersionHistory newVh = new VersionHistory("_none_");
                newVh.setDunesObjectId(entity.getData().getId());
                // A null vh still yields a version history row, only without copied XML.
                if (vh != null) {
                    newVh.setXmlContent(vh.getXmlContent());
                }
                this.homeObjectsHolder.getVersionHistoryHome().create(newVh);
                
                retScriptModule = (ScriptModule)entity.getData();
                
                // The copy is signed afresh from its stored content.
                this.contentSigHelper.signContent((IContentApproval)contentEntity.getData(), this.factory, true);
                
                this.logWriter.logAction(retScriptModule, "Action created", "Action '" + retScriptModule.getName() + "' created.");
                this.jmsHelper.notifyDunesParentObjectUpdated(scriptModule.getScriptModuleCategoryId(), false);
            } catch (Exception ex) {
                retScriptModule = null;
                log.warn("Unable to insert new ScriptModule", ex);
            }
        }
        
        return retScriptModule;
    }
    
    /** Used to import a ScriptModule.
    */
    public ScriptModule importScriptModule(ScriptModule scriptModule, ScriptModuleContent content, VersionHistory vh, ContentSignature sig) throws RemoteException, DunesServerException {
        // Holds the module finally stored, which is returned; any failure sets it back to null.
        ScriptModule toInsert = null;
        
        try {
            boolean isInserted = false;
            
            // The category must exist: a null scriptModuleCategoryId or an unknown category leaves
            // catEntity null, reading its name throws, and the import returns null.
            ScriptModuleCategoryLocal catEntity = this.findScriptModuleCategoryForId(scriptModule.getScriptModuleCategoryId());
            // An existing module is matched by category name and module name, not by id;
            // getScriptModule only searches the first category with that name.
            ScriptModule old = getScriptModule(catEntity.getName(), scriptModule.getName());
            
            if (old == null) {
                // insertScriptModule already creates a content row, version history and signature
                // and writes its own audit entry and notification; the steps below then overwrite
                // those rows. If it fails it returns null, and toInsert.getId() below throws into
                // the catch.
                toInsert = this.insertScriptModule(scriptModule);
                isInserted = true;
            } else {
                toInsert = old;
                // fill copies the descriptive fields onto the stored object, keeping its id and
                // category, and updateScriptModuleOnly saves it with its own audit entry and
                // notifications.
                this.fill(toInsert, scriptModule);
                this.updateScriptModuleOnly(toInsert);
            }

            //--- create ScriptModuleContent entity
            content.setScriptModuleId(toInsert.getId());
            ScriptModuleContentLocal contentEntity = null;
            contentEntity = this.findScriptModuleContentForScriptModuleId(toInsert.getId());
            // A content row is expected both after insertScriptModule and for an existing module;
            // its absence aborts the import through the catch with a null return.
            if (contentEntity == null) {
                throw new DunesServerException("Unable to find ScriptModuleContent");
            }
            contentEntity.setData(content);
            
            //--- create VersionHistory entity
            vh.setDunesObjectId(toInsert.getId());
            // Same rule as the template import: the signature is copied only when vh has none and
            // sig has at least one byte.
            if (vh.getLastContentSignature() == null && sig != null && sig.signature != null && sig.signature.length > 0) {
                vh.setLastContentSignature(sig.getSignature());
            }
            VersionHistoryLocal vhEntity = null;
            // Find-or-create keyed by the module id, as for templates.
            vhEntity = this.findVersionHistoryForDunesObjectId(toInsert.getId());
            if (vhEntity != null) {
                vhEntity.setData(vh);
            } else {
                vhEntity = this.homeObjectsHolder.getVersionHistoryHome().create(vh);
            }
            
            //--- set content signature
            if (sig != null) {
                // Keyed by the content entity id; as with templates, the imported signature is
                // stored without signing again.
                ContentSignatureLocal sigEntity = this.findContentSignatureForDunesObjectId(contentEntity.getId());
                if (sigEntity != null) {
                    sigEntity.setSignature(sig.getSignature());
                    sigEntity.setSignatureOwner(sig.getSignatureOwner());
                    sigEntity.setDunesObjectId(contentEntity.getId());
                } else {
                    sig.setDunesObjectId(contentEntity.getId());
                    sigEntity = this.homeObjectsHolder.getContentSignatureHome().create(sig);
                }
            }

            // The audit entry uses the imported object's name; a new module refreshes its
            // category, an existing one notifies only itself.
            if (isInserted) {
                this.logWriter.logAction(scriptModule, "Action created (via import)", "Action '" + scriptModule.getName() + "' created (via import).");
                this.jmsHelper.notifyDunesParentObjectUpdated(toInsert.getScriptModuleCategoryId(), false);
            } else {
                this.logWriter.logAction(scriptModule, "Action saved (via import)", "Action '" + scriptModule.getName() + "' saved (via import).");
                this.jmsHelper.notifyDunesObjectUpdated(toInsert, false);
            }
        } catch (Exception ex) {
            toInsert = null;
            log.warn("Unable to import a ScriptModule", ex);
        }
        
        return toInsert;
    }
    
    /** Get the ScriptModule with the requested name.
    * @param name Requested ScriptModule name.
    * @return ScriptModule with the requested name.
    * @throws Exception when an error occurs.
    */
    public ScriptModule getScriptModuleForName(String name) throws RemoteException, DunesServerException {
        Collection retCol = null;
        
        if (name != null) {
            try {
                // Searches by name across all categories; the first match wins and lookup failures
                // are logged and give null.
                retCol = this.homeObjectsHolder.getScriptModuleHome().findAllForName(name);
            } catch (Exception ex) {
                retCol = null;
                log.warn("Unable to find a script module for name", ex);
            }
            
            if (retCol != null && retCol.size() > 0) {
                return (ScriptModule)((ScriptModuleLocal)retCol.iterator().next()).getData();
            }
        }
        
        return null;
    }
    
    /** Delete the requested ScriptModule.
    * @param scriptModule Requested ScriptModule.
    * @throws Exception when an error occurs.
    */
    public void deleteScriptModule(ScriptModule scriptModule) throws RemoteException, DunesServerException {
        if (scriptModule != null) {
            try {
                ScriptModuleLocal entity = this.findScriptModuleForId(scriptModule.getId());
                
                if (entity != null) {
                    // Cascades to access rights and notifies the module's category, with
                    // notifyLocalClient false.
                    this.delete(entity, false);
                }
            } catch (Exception ex) {
                log.warn("Unable to delete ScriptModule ('" + scriptModule.getId() + "')", ex);
            }
        }
    }
    
    /** Get all the script modules of the requested category.
    * @param category Parent ScriptModuleCategory of requested ScriptModule.
    * @return All the script modules.
    * @throws Exception when an error occurs.
    */
    public Collection getScriptModules(ScriptModuleCategory category) throws RemoteException, DunesServerException {
        List retCol = null;
        
        // A null category or category id returns null without a lookup.
        if (category != null && category.getId() != null) {
            try {
                Collection col = null;
                
                try {
                    col = this.homeObjectsHolder.getScriptModuleHome().findAllForCategoryId(category.getId());
                } catch (Exception ex) {
                    col = null;
                }

                // The collection goes through the convertor even when the finder failed and col is
                // null.
                retCol = DunesObjectConvertor.convertToDataObjects(col);
            } catch (Exception ex) {
                retCol = null;
                log.warn("Unable to get script modules for a category", ex);
            }
        }
        
        return retCol;
    }
    
    /** Get the scriptModuleContent for the specified scriptModule.
    * @param scriptModule The requested ScriptModule.
    * @throws Exception when an error occurs.
    */
    public ScriptModuleContent getScriptModuleContent(ScriptModule scriptModule) throws RemoteException, DunesServerException {
        ScriptModuleContent retScriptModuleContent = null;
        
        if (scriptModule != null) {
            try {
                Collection col = null;
                
                try {
                    // A finder failure is treated like no content and is not logged.
                    col = this.homeObjectsHolder.getScriptModuleContentHome().findAllForScriptModuleId(scriptModule.getId());
                } catch (Exception ex) {
                    col = null;
                }
                
                if (col != null && col.isEmpty() == false) {
                    // Only the first content row for the module id is returned.
                    retScriptModuleContent = (ScriptModuleContent)((ScriptModuleContentLocal)col.iterator().next()).getData();
                }
            } catch (Exception ex) {
                retScriptModuleContent = null;
                log.warn("Unable to get script module content for id '" + scriptModule.getId() + "'", ex);
            }
        }
        
        return retScriptModuleContent;
    }
    
    /** Update the scriptModule AND the scriptModule content.
    * @param module The requested ScriptModule.
    * @param scriptModuleContent The requested ScriptModuleContent.
    * @throws Exception when an error occurs.
    */
    public void updateScriptModuleWithContent(ScriptModule module, ScriptModuleContent scriptModuleContent) throws RemoteException, DunesServerException {
        // Only the content is null-checked; module is dereferenced right away inside the try.
        if (scriptModuleContent != null) {
            try {
                // A missing module entity is skipped, but the content save, audit entry and
                // notification still run.
                ScriptModuleLocal entity = this.findScriptModuleForId(module.getId());
                
                if (entity != null) {
                    entity.setData(module);
                }
                
                // Content is found by its own id, so scriptModuleContent must carry the id of an
                // existing row.
                ScriptModuleContentLocal contentEntity = this.findScriptModuleContentForId(scriptModuleContent.getId());
                if (contentEntity != null) {
                    contentEntity.setData(scriptModuleContent);
                    // Re-signs the stored content after each save.
                    this.contentSigHelper.signContent((IContentApproval)contentEntity.getData(), this.factory, true);
                }
                
                this.logWriter.logAction(module, "Action saved", "Action '" + module.getName() + "' saved.");
                // Only the module itself is notified, not its category.
                this.jmsHelper.notifyDunesObjectUpdated(module, false);
            } catch (Exception ex) {
                log.warn("Unable to get update script module content for id '" + scriptModuleContent.getId() + "'", ex);
            }
        }
    }
    
    /** Insert the requested PolicyTemplateCategory.
    * @param category Requested PolicyTemplateCategory.
    * @return nwly created PolicyTemplateCategory.
    * @throws Exception when an error occurs.
    */
    public PolicyTemplateCategory insertPolicyTemplateCategory(PolicyTemplateCategory category) throws RemoteException, DunesServerException {
        PolicyTemplateCategory retPolicyTemplateCat = null;
        
        if (category != null) {
            try {
                PolicyTemplateCategoryLocal entity = this.homeObjectsHolder.getPolicyTemplateCategoryHome().create(category);
                retPolicyTemplateCat = (PolicyTemplateCategory)entity.getData();
                
                // A category without a parent id is announced as a new root entry; otherwise only
                // its parent is notified.
                if (retPolicyTemplateCat.getParentPolicyTemplateCategoryId() == null) {
                    this.jmsHelper.notifyDunesObjectInsertedInRoot(retPolicyTemplateCat, false);
                } else {
                    this.jmsHelper.notifyDunesParentObjectUpdated(retPolicyTemplateCat.getParentPolicyTemplateCategoryId(), false);
                }
            } catch (Exception ex) {
                retPolicyTemplateCat = null;
                log.warn("Unable to insert a PolicyTemplateCategory", ex);
            }
        }
        
        return retPolicyTemplateCat;
    }
    
    /** Update the requested PolicyTemplateCategory.
    * @param category Requested PolicyTemplateCategory.
    * @throws Exception when an error occurs.
    */
    public void updatePolicyTemplateCategory(PolicyTemplateCategory category) throws RemoteException, DunesServerException {
        if (category != null) {
            try {
                PolicyTemplateCategoryLocal entity = this.findPolicyTemplateCategoryForId(category.getId());
                
                if (entity != null) {
                    // Read before setData because setData replaces the stored parent id.
                    String originalParentId = entity.getParentCategoryId();
                    
                    entity.setData(category);
                    
                    // The category itself is always notified before any move handling.
                    this.jmsHelper.notifyDunesObjectUpdated(entity.getData(), false);
                    // Four cases: old A to new B notifies A then B; old root to new B removes it
                    // from the root then notifies B; old A to root notifies A then announces it in
                    // the root; unchanged, including root to root, sends nothing more.
                    if (category.getParentPolicyTemplateCategoryId() != null) {
                        if (category.getParentPolicyTemplateCategoryId().equals(originalParentId) == false) {
                            if (originalParentId != null) {
                                this.jmsHelper.notifyDunesParentObjectUpdated(originalParentId, false);
                            } else {
                                // Moving out of the root: the category is removed from the root
                                // view before the new parent is notified.
                                this.jmsHelper.notifyDunesObjectRemovedInRoot(category, false);
                            }
                            this.jmsHelper.notifyDunesParentObjectUpdated(category.getParentPolicyTemplateCategoryId(), false);
                        }
                    } else {
                        if (originalParentId != null) {
                            this.jmsHelper.notifyDunesParentObjectUpdated(originalParentId, false);
                            // Moving into the root: after the old parent refreshes, the category
                            // is announced as a root entry.
                            this.jmsHelper.notifyDunesObjectInsertedInRoot(category, false);
                        }
                    }
                }
            } catch (Exception ex) {
                log.warn("Unable to update a PolicyTemplateCategory", ex);
            }
        }
    }
    
    /** Delete the requested PolicyTemplateCategory.
    * @param category Requested PolicyTemplateCategory.
    * @throws Exception when an error occurs.
    */
    public void deletePolicyTemplateCategory(PolicyTemplateCategory category) throws RemoteException, DunesServerException {
        if (category != null) {
            try {
                PolicyTemplateCategoryLocal entity = this.findPolicyTemplateCategoryForId(category.getId());
                
                if (entity != null) {
                    // Recursive delete of access rights, templates and sub-categories; see
                    // delete(PolicyTemplateCategoryLocal).
                    this.delete(entity);
                }
            } catch (Exception ex) {
                log.warn("Unable to delete PolicyTemplateCategory ('" + category.getId() + "')", ex);
            }
        }
    }
    
    /** Get all the root PolicyTemplateCategory.
    * @return All the root PolicyTemplateCategory.
    * @throws Exception when an error occurs.
    */
    public Collection getRootPolicyTemplateCategorys() throws RemoteException, DunesServerException {
        Collection retCol = null;
        
        try {
            // Only categories without a parent come back here; a failure gives an empty Vector.
            Collection entitiesCol = this.homeObjectsHolder.getPolicyTemplateCategoryHome().findAllRoot();
            retCol = DunesObjectConvertor.convertToDataObjects(entitiesCol);
        } catch (Exception ex) {
            retCol = new Vector();
            log.warn("Unable to find all policy template categories", ex);
        }
        
        return retCol;
    }
    
    /** Get the policyTemplateCategory for a policyTemplate.
    * @param template Requested policyTemplate.
    * @return policyTemplateCategory PolicyTemplateCategory.
    * @throws Exception when an error occurs.
    */
    public PolicyTemplateCategory getPolicyTemplateCategory(PolicyTemplate template) throws RemoteException, DunesServerException {
        PolicyTemplateCategory retPolicyTemplateCat = null;
        
        // A template with no category id returns null without a lookup.
        if (template != null && template.getPolicyTemplateCategoryId() != null) {
            try {
                PolicyTemplateCategoryLocal entity = this.findPolicyTemplateCategoryForId(template.getPolicyTemplateCategoryId());
                if (entity != null) {
                    retPolicyTemplateCat = (PolicyTemplateCategory)entity.getData();
                }
            } catch (Exception ex) {
                retPolicyTemplateCat = null;
                log.warn("Unable to get policyTemplateCategory ('" + template.getPolicyTemplateCategoryId() + "')", ex);
            }
        }
        
        return retPolicyTemplateCat;
    }
    
    /** Get the parent PolicyTemplateCategory.
    * @param category Requested policyTemplateCategory.
    * @return The parent PolicyTemplateCategory.
    * @throws Exception when an error occurs.
    */
    public PolicyTemplateCategory getParentPolicyTemplateCategory(PolicyTemplateCategory category) throws RemoteException, DunesServerException {
        PolicyTemplateCategory retCategory = null;
        
        // A root category, whose parent id is null, returns null.
        if (category != null && category.getParentPolicyTemplateCategoryId() != null) {
            try {
                PolicyTemplateCategoryLocal entity = this.findPolicyTemplateCategoryForId(category.getParentPolicyTemplateCategoryId());
                if (entity != null) {
                    retCategory = (PolicyTemplateCategory)entity.getData();
                }
            } catch (Exception ex) {
                retCategory = null;
                log.warn("Unable to get parent PolicyTemplateCategory object for a category", ex);
            }
        }
        
        return retCategory;
    }
    
    /** Get all the PolicyTemplateCategory objects for a specified PolicyTemplateCategory.
    * @param category Parent PolicyTemplateCategory.
    * @return All the PolicyTemplateCategory objects for a specified PolicyTemplateCategory.
    * @throws Exception when an error occurs.
    */
    public Collection getPolicyTemplateCategorys(PolicyTemplateCategory category) throws RemoteException, DunesServerException {
        Collection retCategories = null;
        
        if (category != null) {
            try {
                // Returns the direct children only; deeper levels need further calls.
                Collection entitiesCol = this.homeObjectsHolder.getPolicyTemplateCategoryHome().findAllForParentCategoryId(category.getId());
                retCategories = DunesObjectConvertor.convertToDataObjects(entitiesCol);
            } catch (Exception ex) {
                retCategories = null;
                log.warn("Unable to get PolicyTemplateCategory objects for a parent category", ex);
            }
        }
        
        return retCategories;
    }
    
    /** Get the ScriptModuleCategory with the necessary name.
    * @param name The requested ScriptModuleCategory name.
    * @return The ScriptModuleCategory with the necessary name.
    * @throws Exception when an error occurs.
    */
    public ScriptModuleCategory getScriptModuleCategoryForName(String name) throws RemoteException, DunesServerException {
        Collection retCol = null;
        
        if (name != null) {
            try {
                // Searches by name; the first match wins.
                retCol = this.homeObjectsHolder.getScriptModuleCategoryHome().findAllForName(name);
            } catch (Exception ex) {
                retCol = null;
                log.warn("Unable to find a script module for name", ex);
            }
            
            if (retCol != null && retCol.size() > 0) {
                return (ScriptModuleCategory)((ScriptModuleCategoryLocal)retCol.iterator().next()).getData();
            }
        }
        
        return null;
    }
    
    /** Insert the requested ScriptModuleCategory.
    * @param category Requested ScriptModuleCategory.
    * @return nwly created ScriptModuleCategory.
    * @throws Exception when an error occurs.
    */
    public ScriptModuleCategory insertScriptModuleCategory(ScriptModuleCategory category) throws RemoteException, DunesServerException {
        ScriptModuleCategory retScriptModuleCat = null;
        
        if (category != null) {
            try {
                ScriptModuleCategoryLocal entity = this.homeObjectsHolder.getScriptModuleCategoryHome().create(category);
                retScriptModuleCat = (ScriptModuleCategory)entity.getData();
                
                // Every inserted script module category is announced as a root entry; no parent id
                // is consulted.
                this.jmsHelper.notifyDunesObjectInsertedInRoot(retScriptModuleCat, false);
            } catch (Exception ex) {
                retScriptModuleCat = null;
                log.warn("Unable to insert a ScriptModuleCategory", ex);
            }
        }
        
        return retScriptModuleCat;
    }
    
    /** Update the requested ScriptModuleCategory.
    * @param category Requested ScriptModuleCategory.
    * @throws Exception when an error occurs.
    */
    public void updateScriptModuleCategory(ScriptModuleCategory category) throws RemoteException, DunesServerException {
        if (category != null) {
            try {
                ScriptModuleCategoryLocal entity = this.findScriptModuleCategoryForId(category.getId());
                
                if (entity != null) {
                    entity.setData(category);
                    
                    // Only the category itself is notified; no parent or root notification is
                    // sent.
                    this.jmsHelper.notifyDunesObjectUpdated(entity.getData(), false);
                }
            } catch (Exception ex) {
                log.warn("Unable to update a ScriptModuleCategory", ex);
            }
        }
    }
    
    /** Delete the requested ScriptModuleCategory.
    * @param category Requested ScriptModuleCategory.
    * @throws Exception when an error occurs.
    */
    public void deleteScriptModuleCategory(ScriptModuleCategory category) throws RemoteException, DunesServerException {
        if (category != null) {
            try {
                ScriptModuleCategoryLocal entity = this.findScriptModuleCategoryForId(category.getId());
                
                if (entity != null) {
                    //--- delete all dependencies in BD (access rights, children, ...) 
                    Collection ars = this.findAccessRightsForOnwerId(category.getId());
                    // The category's access rights go first, each with its own notifications.
                    if (ars != null && ars.isEmpty() == false) {
                        for (Iterator iter = ars.iterator(); iter.hasNext();) {
                            AccessRightsLocal ar = (AccessRightsLocal)iter.next();
                            this.delete(ar);
                        }
                    }
                    
                    // Each module is deleted with notifyLocalClient true, which also removes its
                    // access rights and notifies its category.
                    Collection scripts = this.findScriptModulesForCategoryId(category.getId());
                    if (scripts != null && scripts.isEmpty() == false) {
                        for (Iterator iter = scripts.iterator(); iter.hasNext();) {
                            ScriptModuleLocal script = (ScriptModuleLocal)iter.next();
                            this.delete(script, true);
                        }
                    }
                    
                    // Removed directly on the entity, after all its dependants are gone.
                    entity.delete();
                    
                    // The deleted category is notified with notifyLocalClient false.
                    this.jmsHelper.notifyDunesObjectDeleted(category, false);
                }
            } catch (Exception ex) {
                log.warn("Unable to delete ScriptModuleCategory ('" + category.getId() + "')", ex);
            }
        }
    }
    
    /** Get all the ScriptModuleCategory objects.
    * @return All the ScriptModuleCategory objects.
    * @throws Exception when an error occurs.
    */
    public Collection getRootScriptModuleCategorys() throws RemoteException, DunesServerException {
        Collection retCol = null;
        
        try {
            // Uses findAll rather than a root finder, so every script module category is returned;
            // a failure gives an empty Vector.
            Collection entitiesCol = this.homeObjectsHolder.getScriptModuleCategoryHome().findAll();
            retCol = DunesObjectConvertor.convertToDataObjects(entitiesCol);
        } catch (Exception ex) {
            retCol = new Vector();
            log.warn("Unable to find all script module categories", ex);
        }
        
        return retCol;
    }
    
    /** Get the ScriptModuleCategory that contains a scriptModule.
    * @param scriptModule Requested ScriptModule.
    * @return Parent ScriptModuleCategory for a scriptModule.
    * @throws Exception when an error occurs.
    */
    public ScriptModuleCategory getScriptModuleCategory(ScriptModule scriptModule) throws RemoteException, DunesServerException {
        ScriptModuleCategory retScriptModuleCat = null;
        
        if (scriptModule != null && scriptModule.getScriptModuleCategoryId() != null) {
            try {
                // A module with no category id returns null without a lookup.
                ScriptModuleCategoryLocal entity = this.findScriptModuleCategoryForId(scriptModule.getScriptModuleCategoryId());
                if (entity != null) {
                    retScriptModuleCat = (ScriptModuleCategory)entity.getData();
                }
            } catch (Exception ex) {
                retScriptModuleCat = null;
                log.warn("Unable to get scriptModuleCategory ('" + scriptModule.getScriptModuleCategoryId() + "')", ex);
            }
        }
        
        return retScriptModuleCat;
    }
    
    /** Used to known if the current VSOUser has admin rights.
    * @return 'true' if the current VSOUser has admin rights ; 'false' otherwise.
    * @throws Exception only when something weird occurs.
    */
    public boolean hasAdminRights() throws RemoteException, DunesServerException {
        // Answers for the VSOUser given to the constructor.
        return this.vsoUser.hasAdminRights();
    }
    
    /** Get the server object associated to the factory.
    * @return The server object associated to the factory.
    * @throws Exception only when something weird occurs.
    */
    public ServerDunesObject getServerObject() throws RemoteException, DunesServerException {
        return this.serverObject;
    }
    
    /** Insert a new versionHistory.
    * @param version Requested versionHistory.
    * @return nwly created versionHistory.
    * @throws Exception when an error occurs.
    */
    public VersionHistory insertVersionHistory(VersionHistory version) throws RemoteException, DunesServerException {
        VersionHistory retVersionHistory = null;
        
        if (version != null) {
            try {
                // Creates a row from the given history and returns its data as stored; a failure
                // gives null.
                VersionHistoryLocal entity = this.homeObjectsHolder.getVersionHistoryHome().create(version);
                retVersionHistory = (VersionHistory)entity.getData();
            } catch (Exception ex) {
                retVersionHistory = null;
                log.warn("Unable to insert a VersionHistory", ex);
            }
        }
        
        return retVersionHistory;
    }
    
    /** Update an existing versionHistory.
    * @param version Requested versionHistory.
    * @throws Exception when an error occurs.
    */
    public void updateVersionHistory(VersionHistory version) throws RemoteException, DunesServerException {
        if (version != null) {
            try {
                // Found by the history's own id, unlike the import paths, which find it by dunes
                // object id.
                VersionHistoryLocal entity = this.findVersionHistoryForId(version.getId());
                if (entity != null) {
                    entity.setData(version);
                }
            } catch (Exception ex) {
                log.warn("Unable to update a VersionHistory", ex);
            }
        }
    }
    
    /** Delete the requested versionHistory.
    * @param version Requested versionHistory.
    * @throws Exception when an error occurs.
    */
    public void deleteVersionHistory(VersionHistory version) throws RemoteException, DunesServerException {
        if (version != null) {
            try {
                VersionHistoryLocal entity = this.findVersionHistoryForId(version.getId());
                
                if (entity != null) {
                    // Only the history row is removed; the object it belongs to is left as is.
                    entity.delete();
                }
            } catch (Exception ex) {
                log.warn("Unable to delete VersionHistory ('" + version.getId() + "')", ex);
            }
        }
    }
    
    /** Get the requested VersionHistory for a dunesObject (Policy, ScriptModule, ...).
    * @param dunesObjectId The requested dunesObject.
    * @throws Exception when an error occurs.
    */
    public VersionHistory getVersionHistory(String dunesObjectId) throws RemoteException, DunesServerException {
        VersionHistory retVersionHistory = null;
        
        if (dunesObjectId != null) {
            try {
                VersionHistoryLocal entity = null;
                
                // The first history row for the object id is returned; failures are logged and
                // also give null.
                Collection col = this.homeObjectsHolder.getVersionHistoryHome().findAllForDunesObjectId(dunesObjectId);
                if (col != null && col.isEmpty() == false) {
                    entity = (VersionHistoryLocal)col.iterator().next();
                    retVersionHistory = (VersionHistory)entity.getData();
                }
            } catch (Exception ex) {
                log.warn("Unable to get a VersionHistory", ex);
            }
        }
        
        return retVersionHistory;
    }
    
    /** Insert a new contentSignature.
    * @param contentSig Requested contentSignature.
    * @return nwly created contentSignature.
    * @throws Exception when an error occurs.
    */
    public ContentSignature insertContentSignature(ContentSignature contentSig) throws RemoteException, DunesServerException {
        ContentSignature retContentSignature = null;
        
        if (contentSig != null) {
            try {
                // Creates a row from the given signature and returns its data as stored; a failure
                // gives null.
                ContentSignatureLocal entity = this.homeObjectsHolder.getContentSignatureHome().create(contentSig);
                retContentSignature = (ContentSignature)entity.getData();
            } catch (Exception ex) {
                retContentSignature = null;
                log.warn("Unable to insert a ContentSignature", ex);
            }
        }
        
        return retContentSignature;
    }
    
    /** Update an existing contentSignature.
    * @param contentSig Requested contentSignature.
    * @throws Exception when an error occurs.
    */
    public void updateContentSignature(ContentSignature contentSig) throws RemoteException, DunesServerException {
        if (contentSig != null) {
            try {
                // Found by the signature's own id; an unknown id skips the save.
                ContentSignatureLocal entity = this.findContentSignatureForId(contentSig.getId());
                if (entity != null) {
                    entity.setData(contentSig);
                }
            } catch (Exception ex) {
                log.warn("Unable to update a ContentSignature", ex);
            }
        }
    }
    
    /** Delete the requested contentSignature.
    * @param contentSig Requested contentSignature.
    * @throws Exception when an error occurs.
    */
    public void deleteContentSignature(ContentSignature contentSig) throws RemoteException, DunesServerException {
        if (contentSig != null) {
            try {
                ContentSignatureLocal entity = this.findContentSignatureForId(contentSig.getId());
                
                if (entity != null) {
                    entity.delete();
                }
            } catch (Exception ex) {
                log.warn("Unable to delete ContentSignature ('" + contentSig.getId() + "')", ex);
            }
        }
    }
    
    /** Get the requested ContentSignature for a dunesObject (Policy, ScriptModule, ...).
    * @param dunesObjectId The requested dunesObject.
    * @throws Exception when an error occurs.
    */
    public ContentSignature getContentSignature(String dunesObjectId) throws RemoteException, DunesServerException {
        ContentSignature retContentSignature = null;
        
        if (dunesObjectId != null) {
            try {
                ContentSignatureLocal entity = null;
                
                // The id is the one the signature row points at, which for policy and module
                // content is the content entity id, as set in the import methods.
                Collection col = this.homeObjectsHolder.getContentSignatureHome().findAllForDunesObjectId(dunesObjectId);
                if (col != null && col.isEmpty() == false) {
                    entity = (ContentSignatureLocal)col.iterator().next();
                    retContentSignature = (ContentSignature)entity.getData();
                }
            } catch (Exception ex) {
                log.warn("Unable to get a ContentSignature", ex);
            }
        }
        
        return retContentSignature;
    }
    
    /** Used to check a signature.
    * @param cert X509Certificate used to check the given signature.
    * @param signature Signature.
    * @param content Original unsigned content.
    * @throws Exception when something is wrong in the signature/content.
    */
    public void checkSignature(X509Certificate cert, byte[] signature, byte[] content) throws RemoteException, DunesServerException {
        // Delegates to the helper, which raises when signature and content don't match; returning
        // normally means the check passed.
        this.contentSigHelper.checkSignatureAndRaise(cert, signature, content);
    }
    
    /** Get the childs count for a PolicyTemplateCategory (sub-categories + templates).
    * @param category Requested PolicyTemplateCategory.
    * @return Childs counts.
    * @throws Exception when an error occurs.
    */
    public long getChildsCountForPolicyTemplateCategory(PolicyTemplateCategory category) throws RemoteException, DunesServerException {
        long result = 0;
        
        if (category != null && category.getId() != null) {
            try {
                // Sub-category count comes first; a failure here resets the result to 0 and skips
                // the template count.
                Collection col = this.homeObjectsHolder.getPolicyTemplateCategoryHome().findCountForParentCategoryId(category.getId());
                if (col != null && col.isEmpty() == false) {
                    result = ((Long)col.iterator().next()).longValue();
                }

                try {
                    // The template count is added in its own try, so its failure keeps the
                    // sub-category count: 3 sub-categories and 5 templates give 8, while 3
                    // sub-categories and a failing template query give 3.
                    col = this.homeObjectsHolder.getPolicyTemplateHome().findCountForCategoryId(category.getId());
                    if (col != null && col.isEmpty() == false) {
                        result += ((Long)col.iterator().next()).longValue();
                    }
                } catch (Exception ex) {
                    log.warn("Unable to get childs count for a policy template", ex);
                }
            } catch (Exception ex) {
                result = 0;
                log.warn("Unable to get childs counts for a policy template category", ex);
            }
        }
        
        return result;
    }
    
    /** Get the childs count for a ScriptModuleCategory.
    * @param category Requested ScriptModuleCategory.
    * @return Childs counts.
    * @throws Exception when an error occurs.
    */
    public long getChildsCountForScriptModueCategory(ScriptModuleCategory category) throws RemoteException, DunesServerException {
        long result = 0;
        
        if (category != null && category.getId() != null) {
            try {
                // Counts the modules in the category only; a failure gives 0.
                Collection col = this.homeObjectsHolder.getScriptModuleHome().findCountForCategoryId(category.getId());
                if (col != null && col.isEmpty() == false) {
                    result = ((Long)col.iterator().next()).longValue();
                }
            } catch (Exception ex) {
                result = 0;
                log.warn("Unable to get childs counts for a script module category", ex);
            }
        }
        
        return result;
    }
    
    /** Test a query against the workflow home.
    */
    public ch.dunes.query.DunesQueryResult testQuery(String beanName, ch.dunes.query.DunesQuery query) throws RemoteException, DunesServerException {
        try {
            // The query always runs against the workflow home; failures are logged at debug level
            // only and give null.
            return this.homeObjectsHolder.getWorkflowHome().selectForQuery(query);
        } catch (Exception ex) {
            log.debug("Unable to execute a query", ex);
        }
        
        return null;
    }
    
    /** Used to find objects according to a query.
    * @param dunesObjectName IDunesObject name.
    * @param query Query to execute.
    * @return Result of a query.
    * @throws Exception when an error occurs.
    */
    public DunesQueryResult findForQuery(String dunesObjectName, DunesQuery query) throws RemoteException, DunesServerException {
        try {
            log.trace("Dunes query : '" + query + "'");
            
            // The home is looked up by the object name and cast to IDunesObjectLocalHome.
            IDunesObjectLocalHome home = (IDunesObjectLocalHome)this.homeObjectsHolder.lookupHomeObject(dunesObjectName);
            if (home == null) {
                log.warn("Object '" + dunesObjectName + "' is unknown.");
                // Thrown inside the try but rethrown by the first catch, so an unknown type
                // reaches the caller while failures of the query itself only give null.
                throw new DunesServerException("Unknown object type '" + dunesObjectName + "'");
            }
            
            return home.selectForQuery(query);
        } catch (DunesServerException ex) {
            throw ex;
        } catch (Exception ex) {
            // The warning carries only the message; the debug entry carries the full stack trace.
            log.warn("Unable to execute the query '" + query.toString() + "' for object '" + dunesObjectName + "' (Reason : " + ex.getMessage() + ")");
            log.debug("Unable to execute the query '" + query.toString() + "' for object '" + dunesObjectName + "'", ex);
        }
        
        return null;
    }
    
    /** Used to get all elements from a table (with no query).
    * @param dunesObjectName DunesObject name.
    * @return Collection (of DunesObjects).
    * @throws Exception when an error occurs.
    */
    public Collection findAll(String dunesObjectName) throws RemoteException, DunesServerException {
        // Unknown names throw before any query runs.
        IDunesObjectLocalHome home = (IDunesObjectLocalHome)this.homeObjectsHolder.lookupHomeObject(dunesObjectName);
        if (home == null) {
            log.warn("Object '" + dunesObjectName + "' is unknown.");
            throw new DunesServerException("Unknown object type '" + dunesObjectName + "'");
        }

        Collection<IDunesObjectLocalEntity> entitiesCol = null;
        try {
            // A failing findAll is logged and passed on as null to the convertor.
            entitiesCol = home.findAll();
        } catch (Exception ex) {
            entitiesCol = null;
            log.warn("Unable to execute findAll('" + dunesObjectName + "')", ex);
        }
        
        return DunesObjectConvertor.convertToDataObjects(entitiesCol);
    }
    
    /** Used to execute a server action.
    * @param moduleName ScriptModule name.
    * @param actionName ScriptModule action.
    * @param args Action parameters.
    * @param timeoutInSec Timeout to use.
    * @param withAuthorization includes a call to checkAuthorization before result is returned
    * @return Result of the action.
    * @throws Exception when an error occurs.
    */
    public StringRepresentation executeServerAction(String moduleName, String actionName, StringRepresentation[] args, int timeoutInSec, boolean withAuthorization) throws RemoteException, DunesServerException {
        StringRepresentation result = null;
        
        //-- get ScriptModule
        ScriptModule sm = this.getScriptModule(moduleName, actionName);
        // moduleName is matched as the category name and actionName as the module name, as
        // getScriptModule does; a miss is reported before any script runs.
        if (sm == null) {
            throw new DunesServerException("Action '" + actionName + "' not found in module '" + moduleName + "'");
        }
        
        //--- get content (script)
        ScriptModuleContent smContent = this.getScriptModuleContent(sm);
        // A module without content cannot run, so this fails before the helper is called.
        if (smContent == null) {
            throw new DunesServerException("action has no content");
        }
        
        try {
            // The last argument labels the run as moduleName/actionName, so module util with
            // action ping gives util/ping.
            return ServerActionHelper.executeServerAction(this.factory, sm, smContent.getScript(), args, timeoutInSec, withAuthorization, moduleName + "/" + actionName);
        } catch (DunesServerException ex) {
            log.warn("Unable to execute action : " + ex.getMessage());
            log.debug("Unable to execute action", ex);
            throw new DunesServerException("Action '" + actionName + "' in module '" + moduleName + "' failed : " + ex.getMessage());
        } catch (UnsupportedTypeException ex) {
            log.warn("Unable to execute action (Unsupported type : " + ex.getMessage() + ")");
            log.debug("Unable to execute action (Unsupported type)", ex);
            throw new DunesServerException("Action '" + actionName + "' in module '" + moduleName + "' failed : Unsupported type (" + ex.getMessage() + ")");
        } catch (ConvertorException ex) {
            log.warn("Unable to execute action (Convertor error : " + ex.getMessage() + ")");
            log.debug("Unable to execute action (Convertor error)", ex);
            
            Throwable cause = ex.getCause();
            // A conversion refused for authorization, directly or as the cause, becomes
            // NotAuthorizedException so it is reported apart from other conversion errors.
            if (ex instanceof NotAuthorizedConvertionException || (cause != null && cause instanceof NotAuthorizedConvertionException)) {
                throw new NotAuthorizedException("Action '" + actionName + "' in module '" + moduleName + "' failed : Convertor error (" + ex.getMessage() + ")");
            } else {
                throw new DunesServerException("Action '" + actionName + "' in module '" + moduleName + "' failed : Convertor error (" + ex.getMessage() + ")");
            }
        } catch (MBeanException ex) {
            // The message of the wrapped target exception is preferred over the MBeanException's
            // own message.
            String errMsg = (ex.getTargetException() != null ? ex.getTargetException().getMessage() : ex.getMessage());
            
            log.warn("Unable to execute action (MBean error : " + errMsg + ")");
            log.debug("Unable to execute action (MBeanException). Error message: " + errMsg, ex);
            
            throw new DunesServerException("Action '" + moduleName + "." + actionName + "' failed. Error message: " + errMsg);
        } catch (Exception ex) {
            log.warn("Unable to execute action (" + ex.getMessage() + ")");
            log.debug("Unable to execute action", ex);
            throw new DunesServerException("Action '" + actionName + "' in module '" + moduleName + "' failed : " + ex.getMessage());
        }
    }
    
    public void sendAdminMessage(int mode, String text) throws RemoteException, DunesServerException {
        // The message is sent before the audit entry, which is filed against the server object.
        this.jmsHelper.sendAdminMessage(mode, text);
        this.logWriter.logAction(this.getServerObject(), "Admin message has been sent", "Message is : '" + text + "'");
    }
    
    public List<String> getActiveSessions() throws RemoteException, DunesServerException {
        this.log.trace("--getActiveSessions() called.");
        
        Vector<String> connectedUsers = new Vector<String>();
        // Copies the current values of the shared session table into a new Vector, so the returned
        // list does not follow later session changes.
        Enumeration<String> values = VSOFactorySessionInfo.sessions.elements();
        
        while (values.hasMoreElements()) {
            connectedUsers.add(values.nextElement());
        }
        
        return connectedUsers;
    }
    
    /* ------------------------- */
    /* --- Inner private API --- */
    /* ------------------------- */
    
    private org.jboss.logging.Logger log;
    /**
     * Source of every entity home used here; each finder and create call goes through it.
     */
    private HomeObjectsHolder homeObjectsHolder;
    /**
     * Sends the inserted, updated, deleted and parent-updated notifications after each change.
     */
    private DunesObjectJMSHelper jmsHelper;
    /**
     * Identity used to run policy actions and to answer hasAdminRights.
     */
    private VSOUser vsoUser;
    /**
     * Returned by getServerObject and used as the target of the admin-message audit entry.
     */
    private ServerDunesObject serverObject;
    /**
     * Created in the constructor, one per helper instance.
     */
    private PolicyCenterInvoker policyCenterInvoker;
    /**
     * Passed to content signing, server actions and the audit writer.
     */
    private IVSOFactory factory;
    /**
     * Signs content after saves and checks signatures; built on the key store found through the
     * EJB context.
     */
    private ContentSignatureHelper contentSigHelper;
    /**
     * Writes the created and saved audit entries; built from the factory.
     */
    private LogWriterHelper logWriter;
    
    /**
     * Sets every field once; nothing here reassigns them later. A failing key store lookup makes
     * construction fail.
     */
    public VSOFactoryHelper(HomeObjectsHolder aHolder, DunesObjectJMSHelper aJmsHelper, VSOUser aVsoUser, ServerDunesObject aSrvObj, IVSOFactory aFactory, EJBContext ejbContext) {
        super();
        
        // The logger is named after the runtime class.
        log = Logger.getLogger(this.getClass().getName());
        
        this.homeObjectsHolder = aHolder;
        this.jmsHelper = aJmsHelper;
        this.vsoUser = aVsoUser;
        this.policyCenterInvoker = new PolicyCenterInvoker();
        this.serverObject = aSrvObj;
        this.factory = aFactory;
        
        // The key store is found under a fixed JNDI name and cast to KeyStoreManager before the
        // signing helper is built on it.
        KeyStoreManager ksm = (KeyStoreManager)ejbContext.lookup("java:/dunes/KeystoreManager");
        this.contentSigHelper = new ContentSignatureHelper(ksm);
        this.logWriter = new LogWriterHelper(aFactory);
    }
    
    /**
     * Every id-based find helper below follows this pattern: a null id gives null at once, and any
     * finder exception, such as a missing primary key, is swallowed and also gives null.
     */
    private PolicyLocal findPolicyForId(String anId) {
        PolicyLocal entity = null;
        
        if (anId != null) {
            try {
                entity = this.homeObjectsHolder.getPolicyHome().findByPrimaryKey(anId);
            } catch (Exception ex) {
                entity = null;
            }
        }
        
        return entity;
    }
    
    private PolicyTemplateLocal findPolicyTemplateForId(String anId) {
        PolicyTemplateLocal entity = null;
        
        if (anId != null) {
            try {
                entity = this.homeObjectsHolder.getPolicyTemplateHome().findByPrimaryKey(anId);
            } catch (Exception ex) {
                entity = null;
            }
        }
        
        return entity;
    }
    
    private PolicyContentLocal findPolicyContentForId(String anId) {
        PolicyContentLocal entity = null;
        
        if (anId != null) {
            try {
                entity = this.homeObjectsHolder.getPolicyContentHome().findByPrimaryKey(anId);
            } catch (Exception ex) {
                entity = null;
            }
        }
        
        return entity;
    }
    
    private ScriptModuleLocal findScriptModuleForId(String anId) {
        ScriptModuleLocal entity = null;
        
        if (anId != null) {
            try {
                entity = this.homeObjectsHolder.getScriptModuleHome().findByPrimaryKey(anId);
            } catch (Exception ex) {
                entity = null;
            }
        }
        
        return entity;
    }
    
    private ScriptModuleContentLocal findScriptModuleContentForId(String anId) {
        ScriptModuleContentLocal entity = null;
        
        if (anId != null) {
            try {
                entity = this.homeObjectsHolder.getScriptModuleContentHome().findByPrimaryKey(anId);
            } catch (Exception ex) {
                entity = null;
            }
        }
        
        return entity;
    }
    
    /**
     * Returns the first of possibly several content rows for a policy id, or null.
     */
    private PolicyContentLocal findPolicyContentForPolicyId(String anId) {
        PolicyContentLocal entity = null;
        
        if (anId != null) {
            try {
                Collection col = this.homeObjectsHolder.getPolicyContentHome().findAllForPolicyId(anId);
                if (col != null && col.isEmpty() == false) {
                    entity = (PolicyContentLocal)col.iterator().next();
                }
            } catch (Exception ex) {
                entity = null;
            }
        }
        
        return entity;
    }
    
    /**
     * Returns the first content row for a module id, or null; importScriptModule relies on it to
     * find the row created by insertScriptModule.
     */
    private ScriptModuleContentLocal findScriptModuleContentForScriptModuleId(String anId) {
        ScriptModuleContentLocal entity = null;
        
        if (anId != null) {
            try {
                Collection col = this.homeObjectsHolder.getScriptModuleContentHome().findAllForScriptModuleId(anId);
                if (col != null && col.isEmpty() == false) {
                    entity = (ScriptModuleContentLocal)col.iterator().next();
                }
            } catch (Exception ex) {
                entity = null;
            }
        }
        
        return entity;
    }
    
    private PolicyTemplateCategoryLocal findPolicyTemplateCategoryForId(String anId) {
        PolicyTemplateCategoryLocal entity = null;
        
        if (anId != null) {
            try {
                entity = this.homeObjectsHolder.getPolicyTemplateCategoryHome().findByPrimaryKey(anId);
            } catch (Exception ex) {
                entity = null;
            }
        }
        
        return entity;
    }
    
    private ScriptModuleCategoryLocal findScriptModuleCategoryForId(String anId) {
        ScriptModuleCategoryLocal entity = null;
        
        if (anId != null) {
            try {
                entity = this.homeObjectsHolder.getScriptModuleCategoryHome().findByPrimaryKey(anId);
            } catch (Exception ex) {
                entity = null;
            }
        }
        
        return entity;
    }
    
    /**
     * Returns the raw access-rights entity collection for an owner, or null on a null id or a
     * failure; every caller checks for null and empty.
     */
    private Collection findAccessRightsForOnwerId(String ownerId) {
        Collection col = null;
        
        if (ownerId != null) {
            try {
                col = this.homeObjectsHolder.getAccessRightsHome().findAllForDunesObjectId(ownerId);
            } catch (Exception ex) {
                col = null;
            }
        }
        
        return col;
    }
    
    /**
     * Returns template entities, not data objects, so they can be passed to
     * delete(PolicyTemplateLocal, boolean).
     */
    private Collection findPolicyTemplatesForCategoryId(String categoryId) {
        Collection col = null;
        
        if (categoryId != null) {
            try {
                col = this.homeObjectsHolder.getPolicyTemplateHome().findAllForCategoryId(categoryId);
            } catch (Exception ex) {
                col = null;
            }
        }
        
        return col;
    }
    
    /**
     * Returns child category entities for the recursive category delete.
     */
    private Collection findPolicyTemplateCategoriesForCategoryId(String categoryId) {
        Collection col = null;
        
        if (categoryId != null) {
            try {
                col = this.homeObjectsHolder.getPolicyTemplateCategoryHome().findAllForParentCategoryId(categoryId);
            } catch (Exception ex) {
                col = null;
            }
        }
        
        return col;
    }
    
    /**
     * Returns module entities for the script module category delete.
     */
    private Collection findScriptModulesForCategoryId(String categoryId) {
        Collection col = null;
        
        if (categoryId != null) {
            try {
                col = this.homeObjectsHolder.getScriptModuleHome().findAllForCategoryId(categoryId);
            } catch (Exception ex) {
                col = null;
            }
        }
        
        return col;
    }
    
    private VersionHistoryLocal findVersionHistoryForId(String anId) {
        VersionHistoryLocal entity = null;
        
        if (anId != null) {
            try {
                entity = this.homeObjectsHolder.getVersionHistoryHome().findByPrimaryKey(anId);
            } catch (Exception ex) {
                entity = null;
            }
        }
        
        return entity;
    }
    
    private ContentSignatureLocal findContentSignatureForId(String anId) {
        ContentSignatureLocal entity = null;
        
        if (anId != null) {
            try {
                entity = this.homeObjectsHolder.getContentSignatureHome().findByPrimaryKey(anId);
            } catch (Exception ex) {
                entity = null;
            }
        }
        
        return entity;
    }
    
    private void delete(PolicyTemplateLocal entity, boolean notifyLocalClient) throws RemoteException {
        // Read before entity.delete() because the data is still needed afterwards for the ids used
        // in the notifications.
        PolicyTemplate policyTemplate = (PolicyTemplate)entity.getData();
        
        //--- delete all dependencies in BD (accesses rights, ...)
        Collection ars = this.findAccessRightsForOnwerId(policyTemplate.getId());
        // Access rights owned by the template are removed before the template itself.
        if (ars != null && ars.isEmpty() == false) {
            for (Iterator iter = ars.iterator(); iter.hasNext();) {
                AccessRightsLocal ar = (AccessRightsLocal)iter.next();
                this.delete(ar);
            }
        }
        
        entity.delete();
        
        // notifyLocalClient is false when a single template is deleted and true when a category
        // delete cascades here.
        this.jmsHelper.notifyDunesObjectDeleted(policyTemplate, notifyLocalClient);
        this.jmsHelper.notifyDunesParentObjectUpdated(policyTemplate.getPolicyTemplateCategoryId(), notifyLocalClient);
    }
    
    private void delete(PolicyLocal entity, boolean notifyLocalClient) throws RemoteException {
        Policy policy = (Policy)entity.getData();
        
        //--- delete all dependencies in BD (accesses rights, ...)
        Collection ars = this.findAccessRightsForOnwerId(policy.getId());
        if (ars != null && ars.isEmpty() == false) {
            for (Iterator iter = ars.iterator(); iter.hasNext();) {
                AccessRightsLocal ar = (AccessRightsLocal)iter.next();
                this.delete(ar);
            }
        }
        
        entity.delete();
        
        this.jmsHelper.notifyDunesObjectDeleted(policy, notifyLocalClient);
        // Policies notify their holder as parent rather than a category.
        this.jmsHelper.notifyDunesParentObjectUpdated(policy.getHolderId(), notifyLocalClient);
    }
    
    private void delete(ScriptModuleLocal entity, boolean notifyLocalClient) throws RemoteException {
        // Read before deletion for the same reason as in the template delete.
        ScriptModule script = (ScriptModule)entity.getData();
        
        //--- delete all dependencies in BD (accesses rights, ...)
        Collection ars = this.findAccessRightsForOnwerId(script.getId());
        if (ars != null && ars.isEmpty() == false) {
            for (Iterator iter = ars.iterator(); iter.hasNext();) {
                AccessRightsLocal ar = (AccessRightsLocal)iter.next();
                this.delete(ar);
            }
        }
        
        entity.delete();
        
        this.jmsHelper.notifyDunesObjectDeleted(script, notifyLocalClient);
        // Notifies the module's category after removal, with the caller's flag.
        this.jmsHelper.notifyDunesParentObjectUpdated(script.getScriptModuleCategoryId(), notifyLocalClient);
    }
    
    private void delete(AccessRightsLocal entity) throws RemoteException {
        // Read before deletion so the owner id is available for the parent notification.
        AccessRights ar = (AccessRights)entity.getData();
        
        entity.delete();
        
        // Access-right deletions always notify with true, whatever flag the caller used.
        this.jmsHelper.notifyDunesObjectDeleted(ar, true);
        this.jmsHelper.notifyDunesParentObjectUpdated(ar.getOwnerId(), true);
    }
    
    /**
     * Depth first: access rights, then templates, then each sub-category recursively, so a
     * category's entity is removed only after everything under it.
     */
    private void delete(PolicyTemplateCategoryLocal entity) throws RemoteException {
        PolicyTemplateCategory category = (PolicyTemplateCategory)entity.getData();
        
        Collection ars = this.findAccessRightsForOnwerId(category.getId());
        if (ars != null && ars.isEmpty() == false) {
            for (Iterator iter = ars.iterator(); iter.hasNext();) {
                AccessRightsLocal ar = (AccessRightsLocal)iter.next();
                this.delete(ar);
            }
        }
        
        Collection templates = this.findPolicyTemplatesForCategoryId(category.getId());
        if (templates != null && templates.isEmpty() == false) {
            for (Iterator iter = templates.iterator(); iter.hasNext();) {
                PolicyTemplateLocal template = (PolicyTemplateLocal)iter.next();
                // Templates in the category are notified with true during the cascade.
                this.delete(template, true);
            }
        }
        
        Collection cats = this.findPolicyTemplateCategoriesForCategoryId(category.getId());
        if (cats != null && cats.isEmpty() == false) {
            for (Iterator iter = cats.iterator(); iter.hasNext();) {
                PolicyTemplateCategoryLocal cat = (PolicyTemplateCategoryLocal)iter.next();
                // Recursion ends at categories with no sub-categories, where the finder returns
                // empty or null.
                this.delete(cat);
            }
        }
        
        entity.delete();
        
        // The deleted category itself is notified with false, while its parent is notified with
        // true; a root category has no parent to notify.
        this.jmsHelper.notifyDunesObjectDeleted(category, false);
        if (category.getParentPolicyTemplateCategoryId() != null) {
            this.jmsHelper.notifyDunesParentObjectUpdated(category.getParentPolicyTemplateCategoryId(), true);
        }
    }
    
    /**
     * Returns the first history row for an object id, or null; the import paths use it to decide
     * between overwriting and creating.
     */
    private VersionHistoryLocal findVersionHistoryForDunesObjectId(String anId) {
        VersionHistoryLocal entity = null;
        
        if (anId != null) {
            try {
                Collection col = this.homeObjectsHolder.getVersionHistoryHome().findAllForDunesObjectId(anId);
                if (col != null && col.isEmpty() == false) {
                    entity = (VersionHistoryLocal)col.iterator().next();
                }
            } catch (Exception ex) {
                entity = null;
            }
        }
        
        return entity;
    }
    
    /**
     * Returns the first signature row for a content id, or null; the import paths use it to decide
     * between updating and creating.
     */
    private ContentSignatureLocal findContentSignatureForDunesObjectId(String anId) {
        ContentSignatureLocal entity = null;
        
        if (anId != null) {
            try {
                Collection col = this.homeObjectsHolder.getContentSignatureHome().findAllForDunesObjectId(anId);
                if (col != null && col.isEmpty() == false) {
                    entity = (ContentSignatureLocal)col.iterator().next();
                }
            } catch (Exception ex) {
                entity = null;
            }
        }
        
        return entity;
    }
    
    /** get an action in a module.
    * @param categoryName module name (category).
    * @param actionName name of the action (scriptModule).
    * @return action in a module.
    * @throws Exception when an error occurs.
    */
    public ScriptModule getScriptModule(String categoryName, String actionName) throws RemoteException, DunesServerException {
        ScriptModule retAction = null;
        
        try {
            // Lookup is two steps: the first category whose name matches, then the first module in
            // it with the action name; a second category with the same name is never searched.
            Collection<ScriptModuleCategoryLocal> col = this.homeObjectsHolder.getScriptModuleCategoryHome().findAllForName(categoryName);
            
            if (col != null && col.size() > 0) {
                ScriptModuleCategoryLocal cat = col.iterator().next();
                
                Collection<ScriptModuleLocal> actionsCol = this.homeObjectsHolder.getScriptModuleHome().findAllForCategoryIdAndName(cat.getId(), actionName);
                if (actionsCol != null && actionsCol.size() > 0) {
                    ScriptModuleLocal action = actionsCol.iterator().next();
                    retAction = (ScriptModule)action.getData();
                }
            }
        } catch (Exception ex) {
            // Failures are logged with the message at warn level and with the stack at debug
            // level, and give null.
            log.warn("Unable to get ScriptModule for category '" + categoryName + "' and name '" + actionName + "' (" + ex.getMessage() + ")");
            log.debug("Unable to get ScriptModule for category '" + categoryName + "' and name '" + actionName + "'", ex);
            retAction = null;
        }
        
        return retAction;
    }
    
    /**
     * Linear scan over every script module category from getRootScriptModuleCategorys; the first
     * exact, case-sensitive name match wins, otherwise null.
     */
    private ScriptModuleCategory getScriptModuleCategoryNamed(String categoryName) throws RemoteException, DunesServerException {
        Collection col = this.getRootScriptModuleCategorys();
        
        for (Iterator iter = col.iterator(); iter.hasNext();) {
            ScriptModuleCategory cat = (ScriptModuleCategory)iter.next();
            if (cat.getName().equals(categoryName)) {
                return cat;
            }
        }
        
        return null;
    }
    
    /**
     * Scans the category's modules, each with the category attached, and returns the first exact
     * name match or null.
     */
    private ScriptModule getScriptModuleWithName(String name, ScriptModuleCategory category) {
        Collection sms = this.retrieveScriptModules(category);
        
        if (sms != null) {
            for (Iterator iter = sms.iterator(); iter.hasNext();) {
                ScriptModule sm = (ScriptModule)iter.next();
                
                if (sm.getName().equals(name)) {
                    return sm;
                }
            }
        }
        
        return null;
    }
    
    private Collection retrieveScriptModules(ScriptModuleCategory cat) {
        Collection scriptModules = null;
        
        if (scriptModules == null) {
            try {
                // Goes through getScriptModules, so a null result covers both an empty category
                // and a failed lookup.
                scriptModules = this.getScriptModules(cat);
            } catch (Exception ex) {
                scriptModules = null;
                log.warn("Unable to get script modules", ex);
            }
            
            if (scriptModules != null) {
                for (Iterator iter = scriptModules.iterator(); iter.hasNext();) {
                    ScriptModule sm = (ScriptModule)iter.next();
                    // Attaches the given category object to each returned module.
                    sm.setScriptModuleCategory(cat);
                }
            }
        }
        
        return scriptModules;
    }
    
    /**
     * Copies the descriptive fields only; the id and category id of to are kept, so the later
     * update writes to the existing row in its current category.
     */
    private void fill(ScriptModule to, ScriptModule from) {
        to.xmlParameterString = from.xmlParameterString;
        to.name = from.name;
        to.description = from.description;
        to.resultType = from.resultType;
        to.mode = from.mode;
        to.version = from.version;
    }
    
}
