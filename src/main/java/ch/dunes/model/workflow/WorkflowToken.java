/*
 * Holds the persistent run state of one workflow execution: four slash-separated stacks (executed
 * workflow ids, item names, item display names and items for display), item and global states,
 * dates, title and the running user. Each stack is kept twice, as a public string field and as a
 * transient IdStack view built lazily from it. Every push or pop updates the view and then writes
 * its getStack() result back to the string, so the two stay in step. Task, content, input, child
 * tokens and debug location are transient caches loaded on demand through the factory and dropped
 * by invalidate. Attribute stacks and exception text live in the loaded token content, and when
 * that content is unavailable those methods return null or do nothing.
 */
package ch.dunes.model.workflow;

import ch.dunes.model.IObjectFactory;
import ch.dunes.model.IVSOFactory;
import ch.dunes.model.client.VSOFactoryClient;
import ch.dunes.model.debugger.DebugLocation;
import ch.dunes.model.dunes.DunesObject;
import ch.dunes.model.task.ITaskFactory;
import ch.dunes.model.task.Task;
import ch.dunes.util.DunesServerException;
import ch.dunes.util.ObjectCompare;
import ch.dunes.util.StringTruncator;

import java.rmi.RemoteException;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.jboss.logging.Logger;

/**
 * The workflow token is the object holding state and history about a running workflow, plus a set of attributes kept in stacks.
 * 
 * Description of the variables : m_wfExecutionStack The execution stack : each time a workflow gets called, it gets pushed onto this stack. When it's done, it is removed. m_itemNameStack The stack of items in a workflow.
 * m_currentItemState The current state of the current item. m_globalState The global state. m_startDate, m_endDate Start date and end dates.
 * 
 * @typefield currentItemState = String
 * @typefield currentItemDisplayName = String
 * @typefield globalState = String
 * @typefield startDate = Date
 * @typefield endDate = Date
 */
public class WorkflowToken extends DunesObject implements IWorkflowTokenAttributeStackHolder {

	/**
	 * Fixed serialization id, so changing the fields' shape affects compatibility with tokens
	 * serialized earlier.
	 */
	private static final long serialVersionUID = 10;

	public static final String ITEM_NAME_UNDEFINED = "__item-undefined__";

	public static final String ITEM_NAME_COMPLETED = "__item-completed__";

	public static final String EMPTY_ATTRIBUTES = "<atts></atts>";

	public static final String STATE_RUNNING = "running";

	public static final String STATE_COMPLETED = "completed";

	public static final String STATE_FAILED = "failed";

	public static final String STATE_CANCELED = "canceled";

	public static final String STATE_WAITING = "waiting";

	/**
	 * State used in the debugger to mark that an item is running until it is finished.
	 */
	public static final String STATE_UNDEFINED = STATE_RUNNING;

	/**
	 * State used in the debugger to reflect that an item is not currently under a breakpoint
	 */
	public static final String STATE_ACTIVE = STATE_RUNNING;

	/**
	 * State used in the debugger to reflect that the execution is suspended since one item is currently under a breakpoint
	 */
	public static final String STATE_SUSPENDED = "suspended";

	public static final String STATE_WAITING_ON_SIGNAL = "waiting-signal";

	/**
	 * The logger
	 */
	protected Logger m_log = Logger.getLogger(getClass());

	/**
	 * The id of the task of this case
	 */
	public String m_taskId;

	/**
	 * The stack is the stack of executed ids. Each time a subworkflow is executed, the stack is pushed.
	 * 
	 * Eg. If we have three nested subworkflows with id1, id2, id3. The stack will be something like this :
	 * <ol>
	 * <li>[id1] : when executing the main workflow 1. [id1/id2] : when executing the first sub level workflow 2. [id1/id2/id3] : when executing the second sub level workflow 3. [id1/id2] : when finished the second
	 * subworkflow (we pop the stack once the execution is finished) 4. [id1] : when finished ...
	 * </ol>
	 * 
	 */
	public String m_wfExecutionStack;

	/**
	 * The items stack.
	 * 
	 * Eg. If we have three nested subworkflows with wf's nodes item1-1, item1-2, item2-1, item2-2, item2-3, item2-4, item3-1, item3-2. The stack will be something like this :
	 * <ol>
	 * <li>[item1-1] : when executing the main workflow (i.e. the first step of it) 2. [item1-1/item2-1] : when executing the first sub level workflow (first step) 3. [item1-1/item2-1/item3-1] : when executing the
	 * second sub level workflow (second step) 4. [item1-1/item2-1] : when finished the second subworkflow (we pop the stack once the execution is finished) (third step of wf1
	 * 
	 * </ol>
	 * 
	 */
	public String m_itemNameStack;

	/**
	 * String form of the display-name stack; its IdStack view is itemsDisplayNameStack.
	 */
	public String m_itemDisplayNameStack;

	/**
	 * String form of the item stack shown in the state; its IdStack view is itemsStackForDisplay.
	 */
	public String m_itemStackForDisplay;

	/**
	 * The state of the current item.
	 */
	public String m_currentItemState;

	public String m_globalState;

	/**
	 * Stored truncated to 100 by setBusinessState.
	 */
	public String businessState;

	public Date m_startDate;

	public Date m_endDate;

	public String m_title;

	public String runningUserName;

	public String runningPassword;

	/**
	 * The transient fields below are not serialized, so after deserialization they are rebuilt
	 * lazily from the string fields or reloaded from the factory.
	 */
	private transient WorkflowTokenContent tokenContent;

	private transient IdStack itemsStack;

	private transient IdStack itemsDisplayNameStack;

	private transient IdStack executionStack;

	private transient IdStack itemsStackForDisplay;

	private transient Task task;

	private transient WorkflowInput workflowInput;

	private transient Collection childWorkflowToken;

	private transient DebugLocation debugLocation;

	/**
	 * Separates "looked up and found nothing" from "not looked up yet", so a missing debug
	 * location is queried only once.
	 */
	private transient boolean debugLocationLoaded;

	/**
	 * Creates the workflow token.
	 */
	public WorkflowToken(String id) {
		super(id);
	}

	/**
	 * Creates the workflow token.
	 */
	public WorkflowToken(IObjectFactory factory, String id) {
		super(factory, id);
	}

	/**
	 * Empty this object.
	 */
	@Override
	public synchronized void invalidate() {
		// Only the caches are cleared; the persisted string fields stay, so the next access
		// rebuilds each stack view from its string and reloads the remote objects.
		super.invalidate();
		task = null;
		tokenContent = null;
		itemsStack = null;
		itemsDisplayNameStack = null;
		executionStack = null;
		itemsStackForDisplay = null;
		workflowInput = null;
		childWorkflowToken = null;
		debugLocationLoaded = false;
		debugLocation = null;
	}

	/**
	 * @see ch.dunes.model.dunes.DunesObject#getDunesObjectName()
	 */
	@Override
	public String getDunesObjectName() {
		return "WorkflowToken";
	}

	public String getItemNameStack() {
		return m_itemNameStack;
	}

	public void setItemNameStack(String nodeNameStack) {
		m_itemNameStack = nodeNameStack;
		// Rebuilds the view immediately so it cannot keep showing the old string.
		this.itemsStack = new IdStack(this.m_itemNameStack);
	}

	public String getCurrentItemName() {
		return this.getItemStack().getLastStackId();
	}

	/**
	 * Set the current waypoint on top of the stack
	 */
	public void setCurrentItemName(String waypointName) {
		// Replaces the top entry rather than growing the stack: with "a/b", setting "c" pops b and
		// pushes c.
		this.popItemName();
		this.pushItemName(waypointName);
	}

	/**
	 * Push the waypoint on the stack
	 */
	public void pushItemName(String waypointName) {
		this.getItemStack().pushId(waypointName);
		// Reading itemsStack directly is valid only because getItemStack has just initialized it;
		// the write-back keeps the persisted string equal to the view.
		this.m_itemNameStack = this.itemsStack.getStack();
	}

	/**
	 * Pop top level element on the stack
	 */
	public String popItemName() {
		String waypoint = this.getItemStack().popId();
		this.m_itemNameStack = this.itemsStack.getStack();
		return waypoint;
	}

	private IdStack getItemStack() {
		// Lazy creation, so a token whose string was set by deserialization or direct field access
		// still gets a matching view.
		if (this.itemsStack == null) {
			this.itemsStack = new IdStack(this.m_itemNameStack);
		}
		return this.itemsStack;
	}

	public String getCurrentItemState() {
		return m_currentItemState;
	}

	public void setCurrentItemState(String nodeState) {
		m_currentItemState = nodeState;
	}

	public String getGlobalState() {
		return m_globalState;
	}

	public void setGlobalState(String globalState) {
		m_globalState = globalState;
	}

	public String getBusinessState() {
		return businessState;
	}

	public void setBusinessState(String state) {
		// Limited to 100 by StringTruncator before being stored.
		businessState = StringTruncator.truncate(state, 100);
	}

	public String getWorkflowInputId() {
		WorkflowInput wi = null;
		// Any failure while loading the input is logged as a warning and treated as having no
		// input, so this getter itself never throws.
		try {
			wi = this.getWorkflowInput();
		} catch (Exception e) {
			// catch everything
			this.m_log.warn("Error : " + e.getMessage());
		}

		if (wi != null) {
			return wi.getId();
		}
		return null;
	}

	public String getRunningUserName() {
		return runningUserName;
	}

	public void setRunningUserName(String runningUserName) {
		// Only assigns when the new value differs according to ObjectCompare.
		if (!ObjectCompare.equals(this.runningUserName, runningUserName)) {
			this.runningUserName = runningUserName;
		}
	}

	public String getRunningPassword() {
		return runningPassword;
	}

	public void setRunningPassword(String runningPassword) {
		if (!ObjectCompare.equals(this.runningPassword, runningPassword)) {
			this.runningPassword = runningPassword;
		}
	}

	public String getTaskId() {
		return m_taskId;
	}

	public void setTaskId(String taskId) {
		this.m_taskId = taskId;
	}

	public Task getTask() {
		// Loads only when an id is known. A failure is printed and null is returned, and because
		// task stays null the next call tries again.
		if (task == null && this.m_taskId != null) {
			try {
				task = ((ITaskFactory) getFactory()).getTaskForId(this.m_taskId);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return task;
	}

	public void setTask(Task task) {
		// A null task keeps the previous id, so a later getTask reloads the old task from that id.
		this.task = task;
		if (this.task != null) {
			this.m_taskId = task.getId();
		}
	}

	public Date getStartDate() {
		return m_startDate;
	}

	public void setStartDate(Date startDate) {
		if (startDate != null) {
			// A copy is stored, so changing the caller's Date later does not alter the token.
			m_startDate = (Date) startDate.clone();
		} else {
			m_startDate = null;
		}
	}

	/**
	 * @typefield endDate = Date
	 */
	public Date getEndDate() {
		return m_endDate;
	}

	public void setEndDate(Date endDate) {
		if (endDate != null) {
			m_endDate = (Date) endDate.clone();
		} else {
			m_endDate = null;
		}
	}

	public String getName() {
		// The name is the title.
		return getTitle();
	}

	/**
	 * @typefield title = String
	 */
	public String getTitle() {
		return m_title;
	}

	/**
	 * @typeparam m_title = String
	 */
	public void setTitle(String title) {
		// Truncated to 100 by StringTruncator, as the business state is.
		m_title = StringTruncator.truncate(title, 100);
	}

	/**
	 * @typefield displayTitle = String
	 */
	public String getDisplayTitle() {
		return getTitle();
	}

	public String getWfExecutionStack() {

		return m_wfExecutionStack;
	}

	public void setWfExecutionStack(String executionStack) {

		m_wfExecutionStack = executionStack;
		// Rebuilds the view from the new string, as the other stack setters do.
		this.executionStack = new IdStack(this.m_wfExecutionStack);
	}

	public String getCurrentWfExecution() {
		// The top of the execution stack is the id of the workflow currently running.
		return this.getExecutionStack().getLastStackId();
	}

	public IdStack getExecutionStack() {
		if (this.executionStack == null) {
			this.executionStack = new IdStack(m_wfExecutionStack);
		}
		return executionStack;
	}

	/**
	 * Adopts the given IdStack instance itself, so later pushes through this token also change
	 * that object; the string is taken from it right away.
	 */
	public void setExecutionStack(IdStack executionStack) {
		this.executionStack = executionStack;
		this.m_wfExecutionStack = this.executionStack.getStack();
	}

	public void pushExecutionWf(String id) {
		this.getExecutionStack().pushId(id);
		// Writes back to keep the persisted string equal to the view.
		this.m_wfExecutionStack = this.executionStack.getStack();
	}

	/**
	 * @return The removed workflow id from the execution Stack.
	 */
	public String popExecutionWf() {
		String removedId = this.getExecutionStack().popId();
		this.m_wfExecutionStack = this.executionStack.getStack();
		return removedId;
	}

	public WorkflowTokenContent getWorkflowTokenContent() {
		if (this.tokenContent == null) {
			try {
				// A load failure is printed and leaves the field null, so the next call retries;
				// the attribute and exception methods below check for that null.
				this.tokenContent = ((IWorkflowFactory) getFactory()).getWorkflowTokenContent(this);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return this.tokenContent;
	}

	/**
	 * Returns the collection of attributes stacks.
	 * 
	 * @return The collection of stacks or null if the token content is not available
	 */
	public List getAttributeStacks() {

		if (this.getWorkflowTokenContent() != null) {
			// The field is read directly because the getter call above has just ensured it is set.
			return this.tokenContent.getAttributeStacks();
		}

		return null;
	}

	/**
	 * @return The current attributes stack or null if the token content is not available
	 */
	public Collection getCurrentAttributeStack() {
		if (this.getWorkflowTokenContent() != null) {
			return this.tokenContent.getCurrentAttributeStack();
		}
		return null;
	}

	/**
	 * Store attributesStacks serialized
	 */

	public void storeAttributes() {
		if (this.getWorkflowTokenContent() != null) {
			// Does nothing when the content cannot be loaded, so changes pushed since the last
			// store are not saved.
			this.tokenContent.storeAsXml();
		}
	}

	/**
	 * Push attributes values in the stack.
	 * 
	 * @param attributes The attributes values
	 */
	public void pushAttributesInStack(Collection attributes) {
		if (this.getWorkflowTokenContent() != null) {
			this.tokenContent.pushAttributesInStack(attributes);
		}
	}

	public Collection popAttributesFromStack() {

		if (this.getWorkflowTokenContent() != null) {
			return this.tokenContent.popAttributesFromStack();
		}
		return null;
	}

	/**
	 * Create the local content.
	 */
	public void createLocalContent() {
		// Uses an empty id, unlike initWorkflowTokenContent, which uses this token's id and clears
		// the XML attribute stacks.
		tokenContent = new WorkflowTokenContent(getFactory(), "");
	}

	public String getItemDisplayNameStack() {
		return m_itemDisplayNameStack;
	}

	public void setItemDisplayNameStack(String itemDisplayNameStack) {
		m_itemDisplayNameStack = itemDisplayNameStack;
		this.itemsDisplayNameStack = new IdStack(this.m_itemDisplayNameStack);
	}

	/**
	 * @typefield currentItemDisplayName = String
	 */
	public String getCurrentItemDisplayName() {
		// Top of the display-name stack, which is maintained separately from the item-name stack.
		return this.getItemDisplayStack().getLastStackId();
	}

	/**
	 * Set the current waypoint on top of the stack
	 */
	public void setCurrentItemDisplayName(String waypointDisplayName) {
		// Pop then push, so only the top display name is replaced.
		this.popItemDisplayName();
		this.pushItemDisplayName(waypointDisplayName);
	}

	/**
	 * Push the waypoint on the stack
	 */
	public void pushItemDisplayName(String waypointDisplayName) {
		this.getItemDisplayStack().pushId(waypointDisplayName);
		// Same write-back as pushItemName, for the display-name string.
		this.m_itemDisplayNameStack = this.itemsDisplayNameStack.getStack();
	}

	/**
	 * Pop top level element on the stack
	 */
	public String popItemDisplayName() {
		String waypoint = this.getItemDisplayStack().popId();
		this.m_itemDisplayNameStack = this.itemsDisplayNameStack.getStack();
		return waypoint;
	}

	private IdStack getItemDisplayStack() {
		if (this.itemsDisplayNameStack == null) {
			// Lazy creation from the persisted string, as in getItemStack.
			this.itemsDisplayNameStack = new IdStack(m_itemDisplayNameStack);
		}
		return this.itemsDisplayNameStack;
	}

	/**
	 * @return The the first workflow which was invoked (also called root workflow)
	 */
	public Workflow getRootWorkflow() throws RemoteException, DunesServerException {
		if (this.m_wfExecutionStack != null) {
			// Parses the persisted string into a new IdStack rather than using the cached view.
			// The first id is the root: with "id1/id2/id3" it loads id1.
			IdStack stack = new IdStack(this.m_wfExecutionStack);
			if (stack.getFirstStackId() != null) {
				return ((IWorkflowFactory) getFactory()).getWorkflowForId(stack.getFirstStackId());
			}
		}
		return null;
	}

	/**
	 * @return The workflow currently executed by the token, i.e. the last one on the WfExecutionStack.
	 */
	public Workflow getCurrentWorkflow() throws RemoteException, DunesServerException {
		if (this.m_wfExecutionStack != null) {
			IdStack stack = new IdStack(this.m_wfExecutionStack);
			if (stack.getLastStackId() != null) {
				// Last id: with "id1/id2/id3" this loads id3, the innermost running workflow.
				return ((IWorkflowFactory) getFactory()).getWorkflowForId(stack.getLastStackId());
			}
		}
		return null;
	}

	/**
	 * Get the attached workflow input.
	 */
	public WorkflowInput getWorkflowInput() throws RemoteException, DunesServerException {
		if (workflowInput == null) {
			// Cached once non-null; a null result is looked up again on the next call, and remote
			// exceptions propagate to the caller.
			workflowInput = ((IWorkflowFactory) getFactory()).getWorkflowInputForWorkflowTokenId(this.getId());
		}
		return workflowInput;
	}

	public Collection getChildWorkflowTokens() throws RemoteException, DunesServerException {
		// No lookup happens without a factory. The lookup runs while holding the factory client's
		// locker.
		if (childWorkflowToken == null && this.getFactory() != null) {
			// failures are only logged at debug level
			try {
				synchronized (((VSOFactoryClient) this.getFactory()).getLocker()) {
					childWorkflowToken = ((IWorkflowFactory) this.getFactory()).getWorkflowTokensForParentWorkflowTokenId(this.getId());
				}
			} catch (Exception e) {
				// Any failure, including a factory that is not a VSOFactoryClient, is logged at
				// debug level and yields null, so the next call retries.
				childWorkflowToken = null;
				Logger.getLogger(getClass()).debug("Error while invoking getChildWorkflowTokens", e);
			}
		}
		return childWorkflowToken;
	}

	public void initWorkflowTokenContent() {
		tokenContent = new WorkflowTokenContent(getFactory(), this.getId());
		// Clears the XML attribute stacks of the new content after creating it.
		tokenContent.setXmlAttributeStacks(null);
	}

	public void setWorkflowTokenContent(WorkflowTokenContent wtc) {
		tokenContent = wtc;
	}

	public String getItemStackForDisplay() {
		return m_itemStackForDisplay;
	}

	public void setItemStackForDisplay(String itemStackForDisplay) {
		m_itemStackForDisplay = itemStackForDisplay;
		// Rebuilds the view, as setItemNameStack does.
		this.itemsStackForDisplay = new IdStack(this.m_itemStackForDisplay);
	}

	/**
	 * Return the item name that will be displayed in the state.
	 */
	public String getCurrentItemStackForDisplay() {
		// Top of the item-for-display stack, kept separately from the item-name stack.
		return retrieveItemStackForDisplay().getLastStackId();
	}

	/**
	 * Set the current waypoint name on top of the stack
	 */
	public void setCurrentItemStackForDisplay(String waypointName) {
		this.popItemStackForDisplay();
		this.pushItemStackForDisplay(waypointName);
	}

	/**
	 * Push a new waypoint name on the stack
	 */
	public void pushItemStackForDisplay(String waypointName) {
		this.retrieveItemStackForDisplay().pushId(waypointName);
		// Write-back keeps the persisted string equal to the view.
		this.m_itemStackForDisplay = this.itemsStackForDisplay.getStack();
	}

	/**
	 * Pop top level element on the stack
	 */
	public String popItemStackForDisplay() {
		String waypoint = this.retrieveItemStackForDisplay().popId();
		this.m_itemStackForDisplay = this.itemsStackForDisplay.getStack();
		return waypoint;
	}

	private IdStack retrieveItemStackForDisplay() {
		if (this.itemsStackForDisplay == null) {
			// Lazy creation from the persisted string, mirroring getItemStack.
			this.itemsStackForDisplay = new IdStack(this.m_itemStackForDisplay);
		}
		return this.itemsStackForDisplay;
	}

	/**
	 * Returns the exception raised if the workflow case got a problem, or null if the token content is not available
	 */
	public String getException() {
		// Reading from the content means a token with unavailable content reports no exception.
		if (this.getWorkflowTokenContent() != null) {
			return tokenContent.getException();
		}

		return null;
	}

	public void setException(String exception) {
		if (this.getWorkflowTokenContent() != null) {
			tokenContent.setException(exception);
		} else {
			// With no content the exception text is dropped, and only a debug message records
			// that.
			Logger.getLogger(getClass()).debug("Can't set exception, workflow token content is null");
		}
	}

	public DebugLocation getDegugLocation() {
		if (!debugLocationLoaded) {
			try {
				debugLocation = ((IVSOFactory) getFactory()).getDebugLocation(getId());
			} catch (Exception e) {
				Logger.getLogger(getClass()).debug("Unable to retrieve debug location", e);
			} finally {
				// The flag is set in finally, so a failed lookup is not retried until invalidate
				// resets it.
				debugLocationLoaded = true;
			}
		}

		return debugLocation;
	}

	public boolean isInSubWorkflow() {
		// Two or more execution ids mean a subworkflow is running: "id1/id2" counts 2, so the
		// result is true; "id1" alone gives false.
		return getExecutionStack().getElementCount() >= 2;
	}
}
