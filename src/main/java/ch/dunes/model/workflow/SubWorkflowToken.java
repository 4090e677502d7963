/*
 * Holds the data of a sub-workflow token: the workflow it runs, its own workflow token, the parent
 * token, plus server URI, state, item name and run credentials. Related objects are kept as string
 * ids and resolved on first use through the factory, cast to IWorkflowFactory, then cached in
 * transient fields that invalidate() clears. All attribute stack operations delegate to a lazily
 * fetched SubWorkflowTokenContent, so a token whose content can't be fetched simply has no stacks.
 * Setters taking an object also copy its id, keeping id and cache in step.
 */
package ch.dunes.model.workflow;

import ch.dunes.model.IObjectFactory;
import ch.dunes.model.dunes.DunesObject;
import ch.dunes.util.ObjectCompare;

import java.util.Collection;
import java.util.List;

public class SubWorkflowToken extends DunesObject implements IWorkflowTokenAttributeStackHolder
{
    private static final long serialVersionUID = 4L;

    public static final String ITEM_NAME_UNDEFINED = "__item-undefined__";
    public static final String ITEM_NAME_COMPLETED = "__item-completed__";
    public static final String EMPTY_ATTRIBUTES = "<atts></atts>";

    public static final String STATE_RUNNING = "running";
    public static final String STATE_COMPLETED = "completed";
    public static final String STATE_FAILED = "failed";
    public static final String STATE_CANCELED = "canceled";
    public static final String STATE_UNDEFINED = "running";
    public static final String STATE_ACTIVE = "running";

    /**
     * These id fields are the lasting form of the related objects; the matching transient fields
     * below only cache what the factory returns for these ids.
     */
    public String workflowId;
    public String workflowTokenId;
    public String parentWorkflowTokenId;
    public String serverUri;
    public String globalState;
    public String itemName;
    public String runningUserName;
    public String runningPassword;



    /**
     * Transient, so Java serialization skips them and they come back null after deserialization;
     * each getter then rebuilds its cache from the id or the factory.
     */
    private transient SubWorkflowTokenContent subTokenContent;
    private transient Workflow workflow;
    private transient WorkflowToken workflowToken;
    private transient WorkflowToken parentWorkflowToken;



    public SubWorkflowToken(String id) {
        super(id);
    }

    public SubWorkflowToken(IObjectFactory factory, String id) {
        super(factory, id);
    }

    /**
     * Drops every cached object but keeps the ids, so the next getWorkflow, getWorkflowToken,
     * getParentWorkflowToken or getSubWorkflowTokenContent call reloads through the factory.
     */
    @Override
	public synchronized void invalidate() {
        super.invalidate();
        subTokenContent = null;
        workflow = null;
        workflowToken = null;
        parentWorkflowToken = null;
    }

    @Override
	public String getDunesObjectName() {
        return "SubWorkflowToken";
    }

    public String getGlobalState() {
        return globalState;
    }

    public void setGlobalState(final String globalState) {
        this.globalState = globalState;
    }

    public String getServerUri() {
        return serverUri;
    }

    public void setServerUri(final String serverUri) {
        this.serverUri = serverUri;
    }

    public String getItemName() {
        return itemName;
    }

    public void setItemName(final String itemName) {
        this.itemName = itemName;
    }

    public String getWorkflowId() {
        return workflowId;
    }

    public void setWorkflowId(final String workflowId) {
        this.workflowId = workflowId;
    }

    /**
     * Loads once from the factory by workflowId and caches the result. Any exception, including a
     * failed cast of getFactory() to IWorkflowFactory, is printed and swallowed, leaving the cache
     * null, so null is returned and the lookup is tried again on the next call. With a null
     * workflowId it returns whatever is cached, possibly null.
     */
    public Workflow getWorkflow() {
        if (workflow==null && workflowId!=null) {
            try {
                workflow = ((IWorkflowFactory)getFactory()).getWorkflowForId(workflowId);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return this.workflow;
    }

    /**
     * Passing null clears only the cache: the old workflowId stays, so a later getWorkflow reloads
     * the previous workflow by that id.
     */
    public void setWorkflow(final Workflow workflow) {
        this.workflow = workflow;
        if (this.workflow!=null)
            workflowId = workflow.getId();
    }

    public String getWorkflowTokenId() {
        return workflowTokenId;
    }

    public void setWorkflowTokenId(final String workflowTokenId) {
        this.workflowTokenId = workflowTokenId;
    }

    /**
     * Same lazy load-and-cache pattern as getWorkflow, keyed by workflowTokenId.
     */
    public WorkflowToken getWorkflowToken() {
        if (workflowToken==null && workflowTokenId!=null) {
            try {
                workflowToken = ((IWorkflowFactory)getFactory()).getWorkflowTokenForId(workflowTokenId);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return this.workflowToken;
    }

    /**
     * As with setWorkflow, null leaves workflowTokenId untouched and the token can be reloaded by
     * it.
     */
    public void setWorkflowToken(final WorkflowToken workflowToken) {
        this.workflowToken = workflowToken;
        if (this.workflowToken!=null)
            workflowTokenId = workflowToken.getId();
    }

    public String getParentWorkflowTokenId() {
        return parentWorkflowTokenId;
    }

    public void setParentWorkflowTokenId(final String parentWorkflowTokenId) {
        this.parentWorkflowTokenId = parentWorkflowTokenId;
    }

    /**
     * Uses the same getWorkflowTokenForId lookup as getWorkflowToken, but keyed by
     * parentWorkflowTokenId and cached in its own field.
     */
    public WorkflowToken getParentWorkflowToken() {
        if (parentWorkflowToken==null && parentWorkflowTokenId!=null) {
            try {
                parentWorkflowToken = ((IWorkflowFactory)getFactory()).getWorkflowTokenForId(parentWorkflowTokenId);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return this.parentWorkflowToken;
    }

    public void setParentWorkflowToken(final WorkflowToken parentWorkflowToken) {
        this.parentWorkflowToken = parentWorkflowToken;
        if (this.parentWorkflowToken!=null)
            parentWorkflowTokenId = parentWorkflowToken.getId();
    }








    ////////////////// Subcontent //////////////////

    public SubWorkflowTokenContent getSubWorkflowTokenContent() {
        // The content is fetched by handing this token itself to the factory, not an id, and then
        // cached; on exception the cache stays null and the stack methods below return null or do
        // nothing.
        if (subTokenContent==null) {
            try {
                subTokenContent = ((IWorkflowFactory)getFactory()).getSubWorkflowTokenContent(this);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return this.subTokenContent;
    }

    /**
     * Each stack method first calls getSubWorkflowTokenContent() to trigger the lazy load, then
     * uses the field directly; with no content, queries return null and updates are skipped
     * without error.
     */
    @SuppressWarnings("unchecked")
    public List getAttributeStacks() {
        if (getSubWorkflowTokenContent()!=null) {
            return subTokenContent.getAttributeStacks();
        }
        return null;
    }

    public Collection getCurrentAttributeStack() {
        if (getSubWorkflowTokenContent()!=null) {
            return subTokenContent.getCurrentAttributeStack();
        }
        return null;
    }

    /**
     * Push and pop already reserialize on their own, so this matters after the lists or
     * collections returned by the getters have been changed in place.
     */
    public void storeAttributes() {
        if (getSubWorkflowTokenContent()!=null) {
            subTokenContent.storeAttributes();
        }
    }

    public void pushAttributesInStack(final Collection workflowAttributes) {
        if (getSubWorkflowTokenContent()!=null) {
            subTokenContent.pushAttributesInStack(workflowAttributes);
        }
    }

    public Collection popAttributesFromStack() {
        if (getSubWorkflowTokenContent()!=null) {
            return subTokenContent.popAttributesFromStack();
        }
        return null;
    }

    /**
     * Replaces any cached content with a new one sharing this token's id, without asking the
     * factory.
     */
    public void initSubWorkflowTokenContent() {
        subTokenContent = new SubWorkflowTokenContent(getFactory(), getId());
        // Null XML makes the content start with an empty stack list, so the first push lands at
        // index 0.
        subTokenContent.setXmlAttributeStacks(null);
    }




    // A token is remote when it has a non-blank server URI
    public boolean isRemote() {
        // A URI of only spaces, such as "  ", trims to empty and counts as local; the stored value
        // itself is never trimmed.
        if (serverUri==null || serverUri.trim().equals("")) {
            return false;
        }
        return true;
    }


    public String getRunningUserName() {
        return runningUserName;
    }

    public void setRunningUserName(final String runningUserName) {
        // Assigns only when ObjectCompare.equals reports a difference, for example from null to a
        // name; an equal value leaves the field as it was.
        if (!ObjectCompare.equals(this.runningUserName, runningUserName)) {
            this.runningUserName = runningUserName;
        }
    }

    public String getRunningPassword() {
        return runningPassword;
    }

    public void setRunningPassword(final String runningPassword) {
        // Same compare-then-assign rule as setRunningUserName.
        if (!ObjectCompare.equals(this.runningPassword, runningPassword)) {
            this.runningPassword = runningPassword;
        }
    }


}
