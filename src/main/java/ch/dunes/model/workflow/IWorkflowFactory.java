/*
 * Groups remote operations on workflows, workflow categories, workflow tokens, sub-workflow tokens
 * and workflow inputs. For every kind except categories, the header object and its content object
 * are separate. "Only" updates write the header alone, "WithContent" updates write both, and the
 * get...Content calls fetch the content on its own. Every method also carries @VSOAllowedLicense
 * with no argument.
 */
package ch.dunes.model.workflow;

import java.rmi.RemoteException;
import java.util.Collection;

import ch.dunes.model.annotation.VSOAllowedLicense;
import ch.dunes.model.annotation.VSOMethodId;
import ch.dunes.model.dunes.ContentSignature;
import ch.dunes.model.dunes.VersionHistory;
import ch.dunes.util.DunesServerException;
import ch.dunes.util.UserToken;

/**
 * Remote factory of workflows, their categories, tokens, sub-workflow tokens and inputs. Each
 * method carries a VSOMethodId equal to its own name.
 */
public interface IWorkflowFactory {

	/**
	 * Looks up one workflow by its string id. getWorkflowTokenForId, getSubWorkflowTokenForId and
	 * getWorkflowInputForId follow the same pattern for the other kinds.
	 */
	@VSOMethodId("getWorkflowForId")
	@VSOAllowedLicense
	public Workflow getWorkflowForId(String id) throws RemoteException, DunesServerException;

	/**
	 * Inserts a workflow header alone and returns a Workflow. insertNewWorkflow and importWorkflow
	 * insert the header together with its content.
	 */
	@VSOMethodId("insertWorkflow")
	@VSOAllowedLicense
	public Workflow insertWorkflow(Workflow wf) throws RemoteException, DunesServerException;

	/**
	 * Writes only the header. To store changed content as well, use updateWorkflowWithContent.
	 */
	@VSOMethodId("updateWorkflowOnly")
	@VSOAllowedLicense
	public void updateWorkflowOnly(Workflow wf) throws RemoteException, DunesServerException;

	/**
	 * Differs from insertNewWorkflow in also taking a ContentSignature alongside the content and
	 * VersionHistory.
	 */
	@VSOMethodId("importWorkflow")
	@VSOAllowedLicense
	public Workflow importWorkflow(Workflow wf, WorkflowContent content, VersionHistory vh, ContentSignature sig) throws RemoteException, DunesServerException;

	@VSOMethodId("deleteWorkflow")
	@VSOAllowedLicense
	public void deleteWorkflow(Workflow wf) throws RemoteException, DunesServerException;

	@VSOMethodId("insertNewWorkflow")
	@VSOAllowedLicense
	public Workflow insertNewWorkflow(Workflow wf, WorkflowContent content, VersionHistory vh) throws RemoteException, DunesServerException;

	/**
	 * Returns a typed Collection<Workflow>. Several listing methods below return a raw Collection,
	 * so callers must cast their elements.
	 */
	@VSOMethodId("getWorkflows")
	@VSOAllowedLicense
	public Collection<Workflow> getWorkflows(WorkflowCategory category) throws RemoteException, DunesServerException;

	/**
	 * Both executeWorkflow overloads share the method id "executeWorkflow", so that id alone does
	 * not tell them apart. This one has no title argument.
	 */
	@VSOMethodId("executeWorkflow")
	@VSOAllowedLicense
	public WorkflowToken executeWorkflow(Workflow workflow, Collection parameters, UserToken userToken) throws RemoteException, DunesServerException;

	/**
	 * Same as the overload above, plus a title for the run.
	 */
	@VSOMethodId("executeWorkflow")
	@VSOAllowedLicense
	public WorkflowToken executeWorkflow(Workflow workflow, Collection parameters, UserToken userToken, String title) throws RemoteException, DunesServerException;

	/**
	 * Takes both the run's WorkflowToken and the UserToken of the caller.
	 */
	@VSOMethodId("cancelWorkflow")
	@VSOAllowedLicense
	public void cancelWorkflow(WorkflowToken token, UserToken userToken) throws RemoteException, DunesServerException;

	@VSOMethodId("getWorkflowTokenForId")
	@VSOAllowedLicense
	public WorkflowToken getWorkflowTokenForId(String id) throws RemoteException, DunesServerException;

	/**
	 * Unlike insertWorkflow, this requires the content together with the token header.
	 */
	@VSOMethodId("insertWorkflowToken")
	@VSOAllowedLicense
	public WorkflowToken insertWorkflowToken(WorkflowToken token, WorkflowTokenContent content) throws RemoteException, DunesServerException;

	@VSOMethodId("updateWorkflowTokenOnly")
	@VSOAllowedLicense
	public void updateWorkflowTokenOnly(WorkflowToken token) throws RemoteException, DunesServerException;

	@VSOMethodId("deleteWorkflowToken")
	@VSOAllowedLicense
	public void deleteWorkflowToken(WorkflowToken token) throws RemoteException, DunesServerException;

	/**
	 * Each of these three queries takes a String id, a task id, a parent token id or a root
	 * workflow id, and returns a raw Collection.
	 */
	@VSOMethodId("getWorkflowTokensForTaskId")
	@VSOAllowedLicense
	public Collection getWorkflowTokensForTaskId(String id) throws RemoteException, DunesServerException;

	@VSOMethodId("getWorkflowTokensForParentWorkflowTokenId")
	@VSOAllowedLicense
	public Collection getWorkflowTokensForParentWorkflowTokenId(String id) throws RemoteException, DunesServerException;

	@VSOMethodId("getWorkflowTokensForRootWorkflowId")
	@VSOAllowedLicense
	public Collection getWorkflowTokensForRootWorkflowId(String id) throws RemoteException, DunesServerException;

	/**
	 * Takes the same kind of root workflow id as getWorkflowTokensForRootWorkflowId and returns
	 * nothing.
	 */
	@VSOMethodId("deleteCompletedWorkflowTokensForRootWorkflowId")
	@VSOAllowedLicense
	public void deleteCompletedWorkflowTokensForRootWorkflowId(String id) throws RemoteException, DunesServerException;

	/**
	 * Fetches the content of a workflow whose header the caller already has.
	 */
	@VSOMethodId("getWorkflowContent")
	@VSOAllowedLicense
	public WorkflowContent getWorkflowContent(Workflow wf) throws RemoteException, DunesServerException;

	@VSOMethodId("updateWorkflowWithContent")
	@VSOAllowedLicense
	public void updateWorkflowWithContent(Workflow wf, WorkflowContent wfContent) throws RemoteException, DunesServerException;

	@VSOMethodId("getWorkflowTokenContent")
	@VSOAllowedLicense
	public WorkflowTokenContent getWorkflowTokenContent(WorkflowToken wfToken) throws RemoteException, DunesServerException;

	@VSOMethodId("updateWorkflowTokenWithContent")
	@VSOAllowedLicense
	public void updateWorkflowTokenWithContent(WorkflowToken token, WorkflowTokenContent wfTokenContent) throws RemoteException, DunesServerException;

	/**
	 * Categories have no content object, so one insert, one update and one delete cover them.
	 */
	@VSOMethodId("insertWorkflowCategory")
	@VSOAllowedLicense
	public WorkflowCategory insertWorkflowCategory(WorkflowCategory category) throws RemoteException, DunesServerException;

	@VSOMethodId("updateWorkflowCategory")
	@VSOAllowedLicense
	public void updateWorkflowCategory(WorkflowCategory category) throws RemoteException, DunesServerException;

	@VSOMethodId("deleteWorkflowCategory")
	@VSOAllowedLicense
	public void deleteWorkflowCategory(WorkflowCategory category) throws RemoteException, DunesServerException;

	/**
	 * Takes no argument and returns the top-level categories. getWorkflowCategorys(category) goes
	 * down a level, and getParentWorkflowCategory goes up one.
	 */
	@VSOMethodId("getRootWorkflowCategorys")
	@VSOAllowedLicense
	public Collection getRootWorkflowCategorys() throws RemoteException, DunesServerException;

	/**
	 * Gives the category a workflow belongs to.
	 */
	@VSOMethodId("getWorkflowCategory")
	@VSOAllowedLicense
	public WorkflowCategory getWorkflowCategory(Workflow wf) throws RemoteException, DunesServerException;

	@VSOMethodId("getParentWorkflowCategory")
	@VSOAllowedLicense
	public WorkflowCategory getParentWorkflowCategory(WorkflowCategory category) throws RemoteException, DunesServerException;

	@VSOMethodId("getWorkflowCategorys")
	@VSOAllowedLicense
	public Collection<WorkflowCategory> getWorkflowCategorys(WorkflowCategory category) throws RemoteException, DunesServerException;

	/**
	 * The sub-workflow token methods mirror the workflow token ones: lookup by id, insert with
	 * content, header-only update, delete, and content get and update.
	 */
	@VSOMethodId("getSubWorkflowTokenForId")
	@VSOAllowedLicense
	public SubWorkflowToken getSubWorkflowTokenForId(String id) throws RemoteException, DunesServerException;

	@VSOMethodId("insertSubWorkflowToken")
	@VSOAllowedLicense
	public SubWorkflowToken insertSubWorkflowToken(SubWorkflowToken token, SubWorkflowTokenContent content) throws RemoteException, DunesServerException;

	@VSOMethodId("updateSubWorkflowTokenOnly")
	@VSOAllowedLicense
	public void updateSubWorkflowTokenOnly(SubWorkflowToken token) throws RemoteException, DunesServerException;

	@VSOMethodId("deleteSubWorkflowToken")
	@VSOAllowedLicense
	public void deleteSubWorkflowToken(SubWorkflowToken token) throws RemoteException, DunesServerException;

	/**
	 * The only listing here with no filter argument.
	 */
	@VSOMethodId("getAllSubWorkflowTokens")
	@VSOAllowedLicense
	public Collection getAllSubWorkflowTokens() throws RemoteException, DunesServerException;

	@VSOMethodId("getSubWorkflowTokensForWorkflowId")
	@VSOAllowedLicense
	public Collection getSubWorkflowTokensForWorkflowId(String id) throws RemoteException, DunesServerException;

	@VSOMethodId("getSubWorkflowTokensForWorkflowTokenId")
	@VSOAllowedLicense
	public Collection getSubWorkflowTokensForWorkflowTokenId(String id) throws RemoteException, DunesServerException;

	@VSOMethodId("getSubWorkflowTokensForParentWorkflowTokenId")
	@VSOAllowedLicense
	public Collection getSubWorkflowTokensForParentWorkflowTokenId(String id) throws RemoteException, DunesServerException;

	@VSOMethodId("getSubWorkflowTokenContent")
	@VSOAllowedLicense
	public SubWorkflowTokenContent getSubWorkflowTokenContent(SubWorkflowToken token) throws RemoteException, DunesServerException;

	@VSOMethodId("updateSubWorkflowTokenWithContent")
	@VSOAllowedLicense
	public void updateSubWorkflowTokenWithContent(SubWorkflowToken token, SubWorkflowTokenContent content) throws RemoteException, DunesServerException;

	@VSOMethodId("getWorkflowInputForId")
	@VSOAllowedLicense
	public WorkflowInput getWorkflowInputForId(String id) throws RemoteException, DunesServerException;

	@VSOMethodId("getAllWorkflowInputs")
	@VSOAllowedLicense
	public Collection getAllWorkflowInputs() throws RemoteException, DunesServerException;

	/**
	 * Filters inputs by an int state code.
	 */
	@VSOMethodId("getWorkflowInputs")
	@VSOAllowedLicense
	public Collection getWorkflowInputs(int state) throws RemoteException, DunesServerException;

	/**
	 * Inserts the input header together with its content.
	 */
	@VSOMethodId("insertNewWorkflowInput")
	@VSOAllowedLicense
	public WorkflowInput insertNewWorkflowInput(WorkflowInput wfInput, WorkflowInputContent wfInputContent) throws RemoteException, DunesServerException;

	@VSOMethodId("updateWorkflowInputOnly")
	@VSOAllowedLicense
	public void updateWorkflowInputOnly(WorkflowInput wfInput) throws RemoteException, DunesServerException;

	@VSOMethodId("deleteWorkflowInput")
	@VSOAllowedLicense
	public void deleteWorkflowInput(WorkflowInput wfInput) throws RemoteException, DunesServerException;

	@VSOMethodId("getWorkflowInputForWorkflowTokenId")
	@VSOAllowedLicense
	public WorkflowInput getWorkflowInputForWorkflowTokenId(String tokenId) throws RemoteException, DunesServerException;

	/**
	 * Identifies the input by its String id, not by a WorkflowInput object, and takes the answer
	 * as a raw Collection of attributes.
	 */
	@VSOMethodId("answerWorkflowInput")
	@VSOAllowedLicense
	public void answerWorkflowInput(String wfInputId, Collection attributes) throws RemoteException, DunesServerException;

	@VSOMethodId("getWorkflowInputContent")
	@VSOAllowedLicense
	public WorkflowInputContent getWorkflowInputContent(WorkflowInput wfInput) throws RemoteException, DunesServerException;

	@VSOMethodId("updateWorkflowInputWithContent")
	@VSOAllowedLicense
	public void updateWorkflowInputWithContent(WorkflowInput wfInput, WorkflowInputContent wfInputContent) throws RemoteException, DunesServerException;

	/**
	 * This and the next two calls return a long count of children for a category, a workflow or a
	 * token.
	 */
	@VSOMethodId("getChildsCountForWorkflowCategory")
	@VSOAllowedLicense
	public long getChildsCountForWorkflowCategory(WorkflowCategory category) throws RemoteException, DunesServerException;

	@VSOMethodId("getChildsCountForWorkflow")
	@VSOAllowedLicense
	public long getChildsCountForWorkflow(Workflow workflow) throws RemoteException, DunesServerException;

	@VSOMethodId("getChildsCountForWorkflowToken")
	@VSOAllowedLicense
	public long getChildsCountForWorkflowToken(WorkflowToken token) throws RemoteException, DunesServerException;

	/**
	 * Takes the run's token id as a String and the UserToken to set on it.
	 */
	@VSOMethodId("changeWorkflowTokenCredential")
	@VSOAllowedLicense
	public void changeWorkflowTokenCredential(String wfTokenId, UserToken user) throws RemoteException, DunesServerException;

	/**
	 * Takes no argument, so the caller names no workflow or token.
	 */
	@VSOMethodId("purgeWorkflowTokensByDistinctWorkflowId")
	@VSOAllowedLicense
	public void purgeWorkflowTokensByDistinctWorkflowId() throws RemoteException, DunesServerException;

}
