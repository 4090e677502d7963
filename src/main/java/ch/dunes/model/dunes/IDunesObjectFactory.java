/*
 * Declares, in one interface, the remote operations on the core model objects: policy templates
 * and their categories, policies and their run state, actions and their categories, version
 * histories, content signatures and signature checks. A header and its content travel as separate
 * objects. The ...Only updates take a header alone. The insertNew..., import... and ...WithContent
 * methods take the content, and for the first two the version history, next to it. Every method
 * may throw RemoteException or DunesServerException and is marked VSOAllowedLicense.
 * DunesObject.getAccessRightsParent turns both exceptions into IllegalStateException when it calls
 * getServerObject.
 */
package ch.dunes.model.dunes;

import java.rmi.RemoteException;
import java.security.cert.X509Certificate;
import java.util.Collection;

import ch.dunes.model.ServerDunesObject;
import ch.dunes.model.annotation.VSOAllowedLicense;
import ch.dunes.model.annotation.VSOMethodId;
import ch.dunes.util.DunesServerException;

/**
 * Remote factory of the core model objects: policy templates and policies, actions (script
 * modules) and their categories, version histories and content signatures. Each method carries a
 * VSOMethodId equal to its own name.
 */
public interface IDunesObjectFactory {

	/**
	 * Takes the template header alone, with no PolicyContent or VersionHistory;
	 * insertNewPolicyTemplate takes all three.
	 */
	@VSOMethodId("insertPolicyTempate")
	@VSOAllowedLicense
	public PolicyTemplate insertPolicyTempate(PolicyTemplate original) throws RemoteException, DunesServerException;

	/**
	 * Only the header object is passed; a changed body goes with updatePolicyWithContent, which
	 * takes a PolicyContent.
	 */
	@VSOMethodId("updatePolicyTempateOnly")
	@VSOAllowedLicense
	public void updatePolicyTempateOnly(PolicyTemplate original) throws RemoteException, DunesServerException;

	/**
	 * Takes the four parts of an imported template together (header, content, version history,
	 * content signature), in the same order as importScriptModule.
	 */
	@VSOMethodId("importPolicyTemplate")
	@VSOAllowedLicense
	public PolicyTemplate importPolicyTemplate(PolicyTemplate template, PolicyContent content, VersionHistory vh, ContentSignature sig) throws RemoteException, DunesServerException;

	/**
	 * The template is passed as an object, not by id, as in the other deletes of this interface.
	 */
	@VSOMethodId("deletePolicyTempate")
	@VSOAllowedLicense
	public void deletePolicyTempate(PolicyTemplate original) throws RemoteException, DunesServerException;

	@VSOMethodId("getPolicyTemplateForId")
	@VSOAllowedLicense
	public PolicyTemplate getPolicyTemplateForId(String id) throws RemoteException, DunesServerException;

	/**
	 * The result is a raw Collection whose element type is not declared, so callers cast each
	 * element.
	 */
	@VSOMethodId("getPolicyTemplates")
	@VSOAllowedLicense
	public Collection getPolicyTemplates(PolicyTemplateCategory category) throws RemoteException, DunesServerException;

	/**
	 * Takes the same three parts as insertNewScriptModule: header, content and version history,
	 * without the signature that importPolicyTemplate adds.
	 */
	@VSOMethodId("insertNewPolicyTemplate")
	@VSOAllowedLicense
	public PolicyTemplate insertNewPolicyTemplate(PolicyTemplate original, PolicyContent content, VersionHistory vh) throws RemoteException, DunesServerException;

	/**
	 * Policies have only this header-only insert here; no insertNew or import form takes a policy
	 * with its content.
	 */
	@VSOMethodId("insertPolicy")
	@VSOAllowedLicense
	public Policy insertPolicy(Policy policy) throws RemoteException, DunesServerException;

	@VSOMethodId("updatePolicyOnly")
	@VSOAllowedLicense
	public void updatePolicyOnly(Policy policy) throws RemoteException, DunesServerException;

	/**
	 * Takes no filter; getPoliciesForHolderId narrows the result to one holder.
	 */
	@VSOMethodId("getAllPolicies")
	@VSOAllowedLicense
	public Collection getAllPolicies() throws RemoteException, DunesServerException;

	@VSOMethodId("getPolicyForId")
	@VSOAllowedLicense
	public Policy getPolicyForId(String id) throws RemoteException, DunesServerException;

	@VSOMethodId("deletePolicy")
	@VSOAllowedLicense
	public void deletePolicy(Policy policy) throws RemoteException, DunesServerException;

	/**
	 * The id is that of the holder the policies apply to (see IPolicyHolder.getId), not a policy
	 * id.
	 */
	@VSOMethodId("getPoliciesForHolderId")
	@VSOAllowedLicense
	public Collection getPoliciesForHolderId(String id) throws RemoteException, DunesServerException;

	/**
	 * startPolicy, stopPolicy and resetPolicy each take the Policy and return nothing; the
	 * resulting state is read back as a String with getPolicyState.
	 */
	@VSOMethodId("startPolicy")
	@VSOAllowedLicense
	public void startPolicy(Policy policy) throws RemoteException, DunesServerException;

	@VSOMethodId("stopPolicy")
	@VSOAllowedLicense
	public void stopPolicy(Policy policy) throws RemoteException, DunesServerException;

	@VSOMethodId("resetPolicy")
	@VSOAllowedLicense
	public void resetPolicy(Policy policy) throws RemoteException, DunesServerException;

	@VSOMethodId("getPolicyState")
	@VSOAllowedLicense
	public String getPolicyState(Policy policy) throws RemoteException, DunesServerException;

	/**
	 * The content is fetched for a PolicyGeneric holder object rather than an id;
	 * updatePolicyWithContent writes it back with the same holder.
	 */
	@VSOMethodId("getPolicyContent")
	@VSOAllowedLicense
	public PolicyContent getPolicyContent(PolicyGeneric policyGeneric) throws RemoteException, DunesServerException;

	@VSOMethodId("updatePolicyWithContent")
	@VSOAllowedLicense
	public void updatePolicyWithContent(PolicyGeneric policyGeneric, PolicyContent policyContent) throws RemoteException, DunesServerException;

	/**
	 * Header-only insert; insertNewScriptModule and importScriptModule take the content and
	 * history as well.
	 */
	@VSOMethodId("insertScriptModule")
	@VSOAllowedLicense
	public ScriptModule insertScriptModule(ScriptModule scriptModule) throws RemoteException, DunesServerException;

	@VSOMethodId("updateScriptModuleOnly")
	@VSOAllowedLicense
	public void updateScriptModuleOnly(ScriptModule scriptModule) throws RemoteException, DunesServerException;

	@VSOMethodId("insertNewScriptModule")
	@VSOAllowedLicense
	public ScriptModule insertNewScriptModule(ScriptModule scriptModule, ScriptModuleContent content, VersionHistory vh) throws RemoteException, DunesServerException;

	@VSOMethodId("importScriptModule")
	@VSOAllowedLicense
	public ScriptModule importScriptModule(ScriptModule scriptModule, ScriptModuleContent content, VersionHistory vh, ContentSignature sig) throws RemoteException, DunesServerException;

	/**
	 * Looks an action up by one name; getScriptModule at the end takes a category name and an
	 * action name instead.
	 */
	@VSOMethodId("getScriptModuleForName")
	@VSOAllowedLicense
	public ScriptModule getScriptModuleForName(String name) throws RemoteException, DunesServerException;

	@VSOMethodId("deleteScriptModule")
	@VSOAllowedLicense
	public void deleteScriptModule(ScriptModule scriptModule) throws RemoteException, DunesServerException;

	@VSOMethodId("getScriptModules")
	@VSOAllowedLicense
	public Collection getScriptModules(ScriptModuleCategory category) throws RemoteException, DunesServerException;

	/**
	 * Content is fetched apart from the ScriptModule header and written back with
	 * updateScriptModuleWithContent.
	 */
	@VSOMethodId("getScriptModuleContent")
	@VSOAllowedLicense
	public ScriptModuleContent getScriptModuleContent(ScriptModule scriptModule) throws RemoteException, DunesServerException;

	@VSOMethodId("updateScriptModuleWithContent")
	@VSOAllowedLicense
	public void updateScriptModuleWithContent(ScriptModule module, ScriptModuleContent scriptModuleContent) throws RemoteException, DunesServerException;

	@VSOMethodId("insertPolicyTemplateCategory")
	@VSOAllowedLicense
	public PolicyTemplateCategory insertPolicyTemplateCategory(PolicyTemplateCategory category) throws RemoteException, DunesServerException;

	@VSOMethodId("updatePolicyTemplateCategory")
	@VSOAllowedLicense
	public void updatePolicyTemplateCategory(PolicyTemplateCategory category) throws RemoteException, DunesServerException;

	@VSOMethodId("deletePolicyTemplateCategory")
	@VSOAllowedLicense
	public void deletePolicyTemplateCategory(PolicyTemplateCategory category) throws RemoteException, DunesServerException;

	/**
	 * Takes no argument and returns the categories at the top of the tree;
	 * getPolicyTemplateCategorys takes a parent category instead.
	 */
	@VSOMethodId("getRootPolicyTemplateCategorys")
	@VSOAllowedLicense
	public Collection getRootPolicyTemplateCategorys() throws RemoteException, DunesServerException;

	/**
	 * Goes from a template to the category that holds it; getParentPolicyTemplateCategory goes one
	 * step up from a category.
	 */
	@VSOMethodId("getPolicyTemplateCategory")
	@VSOAllowedLicense
	public PolicyTemplateCategory getPolicyTemplateCategory(PolicyTemplate template) throws RemoteException, DunesServerException;

	@VSOMethodId("getParentPolicyTemplateCategory")
	@VSOAllowedLicense
	public PolicyTemplateCategory getParentPolicyTemplateCategory(PolicyTemplateCategory category) throws RemoteException, DunesServerException;

	@VSOMethodId("getPolicyTemplateCategorys")
	@VSOAllowedLicense
	public Collection getPolicyTemplateCategorys(PolicyTemplateCategory category) throws RemoteException, DunesServerException;

	/**
	 * Actions and their categories are found by name, whereas policy templates are found by id.
	 */
	@VSOMethodId("getScriptModuleCategoryForName")
	@VSOAllowedLicense
	public ScriptModuleCategory getScriptModuleCategoryForName(String name) throws RemoteException, DunesServerException;

	@VSOMethodId("insertScriptModuleCategory")
	@VSOAllowedLicense
	public ScriptModuleCategory insertScriptModuleCategory(ScriptModuleCategory category) throws RemoteException, DunesServerException;

	@VSOMethodId("updateScriptModuleCategory")
	@VSOAllowedLicense
	public void updateScriptModuleCategory(ScriptModuleCategory category) throws RemoteException, DunesServerException;

	@VSOMethodId("deleteScriptModuleCategory")
	@VSOAllowedLicense
	public void deleteScriptModuleCategory(ScriptModuleCategory category) throws RemoteException, DunesServerException;

	@VSOMethodId("getRootScriptModuleCategorys")
	@VSOAllowedLicense
	public Collection getRootScriptModuleCategorys() throws RemoteException, DunesServerException;

	@VSOMethodId("getScriptModuleCategory")
	@VSOAllowedLicense
	public ScriptModuleCategory getScriptModuleCategory(ScriptModule scriptModule) throws RemoteException, DunesServerException;

	/**
	 * Takes no argument naming a user and answers with a plain boolean.
	 */
	@VSOMethodId("hasAdminRights")
	@VSOAllowedLicense
	public boolean hasAdminRights() throws RemoteException, DunesServerException;

	/**
	 * DunesObject.getAccessRightsParent calls this when its factory is an IDunesObjectFactory and
	 * uses the result as the default access rights parent.
	 */
	@VSOMethodId("getServerObject")
	@VSOAllowedLicense
	public ServerDunesObject getServerObject() throws RemoteException, DunesServerException;

	@VSOMethodId("insertVersionHistory")
	@VSOAllowedLicense
	public VersionHistory insertVersionHistory(VersionHistory version) throws RemoteException, DunesServerException;

	@VSOMethodId("updateVersionHistory")
	@VSOAllowedLicense
	public void updateVersionHistory(VersionHistory version) throws RemoteException, DunesServerException;

	@VSOMethodId("deleteVersionHistory")
	@VSOAllowedLicense
	public void deleteVersionHistory(VersionHistory version) throws RemoteException, DunesServerException;

	/**
	 * Keyed by the id of the model object the history belongs to, not by a history id.
	 */
	@VSOMethodId("getVersionHistory")
	@VSOAllowedLicense
	public VersionHistory getVersionHistory(String dunesObjectId) throws RemoteException, DunesServerException;

	@VSOMethodId("insertContentSignature")
	@VSOAllowedLicense
	public ContentSignature insertContentSignature(ContentSignature contentSig) throws RemoteException, DunesServerException;

	@VSOMethodId("updateContentSignature")
	@VSOAllowedLicense
	public void updateContentSignature(ContentSignature contentSig) throws RemoteException, DunesServerException;

	@VSOMethodId("deleteContentSignature")
	@VSOAllowedLicense
	public void deleteContentSignature(ContentSignature contentSig) throws RemoteException, DunesServerException;

	/**
	 * Keyed by the id of the signed model object, like getVersionHistory.
	 */
	@VSOMethodId("getContentSignature")
	@VSOAllowedLicense
	public ContentSignature getContentSignature(String dunesObjectId) throws RemoteException, DunesServerException;

	/**
	 * Takes a certificate, the signature bytes and the content bytes, such as
	 * IContentApproval.getDataToSign returns; it returns nothing, so no boolean result comes back.
	 */
	@VSOMethodId("checkSignature")
	@VSOAllowedLicense
	public void checkSignature(X509Certificate cert, byte[] signature, byte[] content) throws RemoteException, DunesServerException;

	/**
	 * Gives the number of children of one category as a long.
	 */
	@VSOMethodId("getChildsCountForPolicyTemplateCategory")
	@VSOAllowedLicense
	public long getChildsCountForPolicyTemplateCategory(PolicyTemplateCategory category) throws RemoteException, DunesServerException;

	@VSOMethodId("getChildsCountForScriptModueCategory")
	@VSOAllowedLicense
	public long getChildsCountForScriptModueCategory(ScriptModuleCategory category) throws RemoteException, DunesServerException;

	/**
	 * Takes two names, the category name first and the action name second.
	 */
	@VSOMethodId("getScriptModule")
	@VSOAllowedLicense
	public ScriptModule getScriptModule(String categoryName, String actionName) throws RemoteException, DunesServerException;

}
