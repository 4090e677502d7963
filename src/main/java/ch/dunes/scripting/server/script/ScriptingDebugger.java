/*
 * Hooks into Rhino's debugger callbacks so that a workflow script can be paused, stepped and
 * inspected from another thread. getFrame hands Rhino one frame per script or function call; its
 * onEnter pushes it on a shared stack, records where execution is in a DebugLocation and checks
 * breakpoints, and onLineChange decides whether to block. A blocked script thread sits in
 * waitForNext until a control method such as nextLine or resume sets goNextLine and notifies the
 * shared lock. While it waits, it runs DebuggerUnit requests that other threads queued through
 * getScriptSlotEntries or evalScript, and those threads block until their unit finishes. This
 * keeps all Rhino Context work on the script thread.
 */
package ch.dunes.scripting.server.script;

import ch.dunes.mbean.util.DunesMBeanException;
import ch.dunes.model.debugger.Breakpoint;
import ch.dunes.model.debugger.DebugLocation;
import ch.dunes.model.debugger.IScriptingDebugger;
import ch.dunes.model.debugger.ScriptSlotEntry;
import ch.dunes.model.util.invokers.DebuggerInvoker;
import ch.dunes.model.util.invokers.NotificationCenterInvoker;
import ch.dunes.model.util.invokers.WorkflowEngineInvoker;
import ch.dunes.scripting.common.ScriptInterruptedException;
import ch.dunes.scripting.jsmodel.JSWorkflow;
import ch.dunes.scripting.jsmodel.JSWorkflowToken;

import java.util.Arrays;
import java.util.Collection;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import org.jboss.logging.Logger;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeCall;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptRuntime;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;
import org.mozilla.javascript.UniqueTag;
import org.mozilla.javascript.debug.DebugFrame;
import org.mozilla.javascript.debug.DebuggableScript;
import org.mozilla.javascript.debug.Debugger;

public class ScriptingDebugger implements Debugger, IScriptingDebugger
{
    private Logger log = Logger.getLogger(this.getClass());

    private boolean traceActivated = false;

    /**
     * The top of the stack is the last element: onEnter pushes and onExit pops, so the stack
     * mirrors Rhino's call nesting.
     */
    private Vector<ScriptingDebuggerFrame> frameStack = new Vector<ScriptingDebuggerFrame>();

    private ScriptingDebuggerAdaptor adaptor;

    /**
     * Each name starts mapped to Undefined.instance because a Hashtable cannot store null values.
     */
    private Hashtable<String, Object> watched = new Hashtable<String, Object>();

    private DebuggerInvoker debuggerInvoker = new DebuggerInvoker();

    private WorkflowEngineInvoker workflowEngineInvoker = new WorkflowEngineInvoker();

    /**
     * Stays null until the first frame's onEnter runs initDebugLocation; the control methods
     * dereference it, so calling them earlier throws NullPointerException.
     */
    private DebugLocation debugLocation = null;

    /**
     * Looked up once from the first entered frame's this object and reused by every later frame.
     */
    private MainScriptingObject mainObj;

    private NotificationCenterInvoker notifCenterInvoker = new NotificationCenterInvoker();

    /**
     * The script thread waits on this monitor in waitForNext; control methods and queued requests
     * notify it to cut the 100 ms wait short.
     */
    private Object lock = new Object();

    /**
     * Filled by other threads and drained in first-in, first-out order by the script thread while
     * it is paused.
     */
    private List<DebuggerUnit> debuggersUnits = new Vector<DebuggerUnit>();

    private Vector treatedObjects = new Vector();

    @Override
    public void handleCompilationDone(Context cx, DebuggableScript fnOrScript,
            String source)
    {
    }

    @Override
    public DebugFrame getFrame(Context cx, DebuggableScript fnOrScript)
    {
	// The frame does nothing until Rhino calls its onEnter, which registers it on the stack.
	return new ScriptingDebuggerFrame(fnOrScript);
    }

    public void dumpCurrentVariables()
    {
	ScriptingDebuggerFrame currentFrame = getCurrentDebugFrame();
	if (currentFrame != null) {
	    currentFrame.dumpCurrentVariables();
	}
    }

    public void pushDebugFrame(ScriptingDebuggerFrame frame)
    {
	frameStack.add(frame);
    }

    public ScriptingDebuggerFrame popDebugFrame()
    {
	// Holding the stack's lock makes the size check and the removal one step, so another thread
	// cannot empty the stack between them.
	synchronized (frameStack) {
	    if (frameStack.size() > 0) {
		return frameStack.remove(frameStack.size() - 1);
	    }
	    return null;
	}
    }

    public ScriptingDebuggerFrame getCurrentDebugFrame()
    {
	synchronized (frameStack) {
	    if (frameStack.size() > 0) {
		return frameStack.get(frameStack.size() - 1);
	    }
	    return null;
	}
    }

    private void writeInfo(String message)
    {
	if (adaptor != null) {
	    adaptor.writeDebuggerInfo(message);
	}
    }

    private void writeError(String message)
    {
	if (adaptor != null) {
	    adaptor.writeDebuggerError(message);
	}
    }

    /**
     * Returns the adaptor.
     * 
     * @return ScriptingDebuggerAdaptor
     */
    public ScriptingDebuggerAdaptor getAdaptor()
    {
	return adaptor;
    }

    /**
     * Sets the adaptor.
     * 
     * @param adaptor
     *                The adaptor to set
     */
    public void setAdaptor(ScriptingDebuggerAdaptor adaptor)
    {
	this.adaptor = adaptor;
    }

    public void addWatchedVariable(String variableName)
    {
	synchronized (watched) {
	    // Only absent names are added, so watching a name twice keeps its stored value.
	    if (watched.get(variableName) == null) {
		watched.put(variableName, Undefined.instance);
	    }
	}
    }

    public void removeWatchedVariable(String variableName)
    {
	synchronized (watched) {
	    if (watched.get(variableName) != null) {
		watched.remove(variableName);
	    }
	}
    }

    /**
     * Blocks the script thread until goNextLine turns true. The inner loop sleeps in 100 ms slices
     * while there is neither work nor a step request. When a unit is queued it runs here on this
     * thread, then the outer loop checks again. The line number is only logged.
     */
    protected void waitForNext(int lineNumber) throws InterruptedException
    {
	log.debug("========= WaitingForNext on line " + lineNumber);

	this.setWorkflowTokenState("suspended");
	// Clearing the flag first means a step request that arrived before this pause does not release
	// it.
	debugLocation.setGoNextLine(false);
	// Execute queued requests from other threads while waiting for the next step
	while (!debugLocation.getGoNextLine()) {
	    while (debuggersUnits.size() == 0 && !debugLocation.getGoNextLine()) {
		synchronized (lock) {
		    lock.wait(100);
		}
	    }
	    if (debuggersUnits.size() > 0) {
		DebuggerUnit unit = debuggersUnits.remove(0);
		unit.executeUnit();
	    }
	}
    }

    /**
     * Only flags change here: the script stops at its next line because interactive is now set and
     * top-level frames pause on every line.
     */
    @Override
    public synchronized void suspend()
    {
	this.setWorkflowTokenState("suspended");
	debugLocation.setInteractive(true);
	debugLocation.setGoNextLine(false);
	debugLocation.setStepInto(false);
    }

    @Override
    public synchronized void resume()
    {
	// With interactive off, onLineChange runs on without waiting unless a breakpoint turns
	// interactive back on.
	this.setWorkflowTokenState("running");
	debugLocation.setInteractive(false);
	debugLocation.setGoNextLine(true);
	debugLocation.setStepInto(false);
	synchronized (lock) {
	    lock.notify();
	}
    }

    @Override
    public synchronized void nextLine()
    {
	// Interactive stays set, so the next line that meets the pause rules blocks again.
	debugLocation.setGoNextLine(true);
	debugLocation.setStepInto(false);
	synchronized (lock) {
	    lock.notify();
	}
    }

    @Override
    public synchronized void nextElement()
    {
	this.setWorkflowTokenState("running");
	debugLocation.setInteractive(false);
	debugLocation.setGoNextLine(true);
	// goNextElement suppresses line breakpoint checks until the next top-level frame enters; that
	// onEnter clears it and turns interactive back on, so execution stops at the start of the next
	// element.
	debugLocation.setGoNextElement(true);
	debugLocation.setStepInto(false);
	synchronized (lock) {
	    lock.notify();
	}
    }

    @Override
    public synchronized void stepInto()
    {
	// Read by the next action or function frame's onEnter, which then sets shallEnterFrame so that
	// frame's lines pause.
	debugLocation.setStepInto(true);
	debugLocation.setGoNextLine(true);

	synchronized (lock) {
	    lock.notify();
	}
    }

    @Override
    public synchronized void stepReturn()
    {
	// While set, action and function frames without a breakpoint stop pausing; the next onExit
	// clears it, so stepping resumes in the caller.
	debugLocation.setStepReturn(true);
	debugLocation.setGoNextLine(true);
	debugLocation.setStepInto(false);

	synchronized (lock) {
	    lock.notify();
	}
    }

    @Override
    public List<ScriptSlotEntry> getScriptSlotEntries(String debugLocationId,
            String rootScriptSlotEntryId)
    {
	// Called from a non-script thread: the unit is queued, the script thread is woken, and this
	// thread blocks until the unit has run. Returns null when no frame is on the stack or on any
	// exception, interruption included.
	ScriptingDebuggerFrame currFrame = getCurrentDebugFrame();
	if (currFrame != null) {
	    try {
		DebuggerUnitSlotEntries unit = new DebuggerUnitSlotEntries(
			currFrame, debugLocationId, rootScriptSlotEntryId);
		debuggersUnits.add(unit);
		synchronized (lock) {
		    lock.notify();
		}
		unit.waitForFinished();
		return unit.getResult();
	    } catch (Exception ex) {
		log.debug("Unable to get script slot entries", ex);
		return null;
	    }
	}
	return null;
    }

    @Override
    public String evalScript(String script)
    {
	// Same queue-and-wait pattern as getScriptSlotEntries; the result is the display string built
	// on the script thread.
	ScriptingDebuggerFrame currFrame = getCurrentDebugFrame();
	if (currFrame != null) {
	    try {
		DebuggerUnitEvalScript unit = new DebuggerUnitEvalScript(
			currFrame, script);
		debuggersUnits.add(unit);
		synchronized (lock) {
		    lock.notify();
		}
		unit.waitForFinished();
		return unit.getResult();
	    } catch (Exception ex) {
		log.debug("Unable to eval script", ex);
		return null;
	    }
	}
	return null;
    }

    private void setWorkflowTokenState(String state)
    {
	// Failures are only logged, so a failed state update does not stop the script.
	try {
	    workflowEngineInvoker.updateWorkflowTokenState(mainObj
		    .getWorkflowTokenId(), state);
	} catch (Exception ex) {
	    log.debug("Unable to update workfow token state", ex);
	}
    }

    private void notifyDebugLocationUpdated()
    {
	try {
	    notifCenterInvoker.notifyDunesObjectUpdated(debugLocation);
	} catch (Exception ex) {
	    log.debug("Unable to send notification on DebugLocation", ex);
	}
    }

    /**
     * One per Rhino call. It keeps its activation, this object, current line and the object id,
     * element and type it belongs to, so the DebugLocation can be restored when a nested frame
     * exits.
     */
    private class ScriptingDebuggerFrame implements DebugFrame
    {
	/**
	 * FRAME_NORMAL is the top-level scope and pauses on every line when interactive; FRAME_ACTION
	 * is a function carrying __dunesActionId; FRAME_FUNCTION is any other function. The last two
	 * pause only on a breakpoint or when stepped into.
	 */
	public static final int FRAME_NORMAL = 0;

	public static final int FRAME_ACTION = 1;

	public static final int FRAME_FUNCTION = 2;

	private DebuggableScript debuggableScript;

	private Scriptable _activation;

	private Scriptable _thisObj;

	private int currentLine = 0;

	private String debuggingDunesObjectId;

	private String debuggingElement;

	private String debuggingObjectType;

	private int frameType;

	private boolean shallEnterFrame = false;

	private ScriptingDebuggerFrame(DebuggableScript ds)
	{
	    debuggableScript = ds;
	}

	/**
	 * Looks up the DebugLocation for the workflow token. When none exists, it creates one with
	 * line -1 and notifies the token's parent. In both cases it registers this debugger. Runs on
	 * every frame entry, and failures are only logged.
	 */
	private void initDebugLocation()
	{
	    // Retrieve the DebugLocation corresponding to the item
	    try {
		debugLocation = debuggerInvoker.retrieveDebugLocation(mainObj
			.getWorkflowTokenId());
		if (debugLocation == null) {
		    debugLocation = debuggerInvoker.addDebugLocation(mainObj
			    .getWorkflowTokenId(), mainObj.getDunesObjectId(),
			    mainObj.getDunesObjectType(), mainObj
				    .getElementName(), -1);
		    // Register the debugger in the DebugLocation
		    debuggerInvoker.addScriptingDebugger(debugLocation.getId(),
			    ScriptingDebugger.this);

		    notifCenterInvoker
			    .notifyDunesParentObjectUpdated(debugLocation
				    .getWorkflowTokenId());
		}
		else {
		    debuggerInvoker.addScriptingDebugger(debugLocation.getId(),
			    ScriptingDebugger.this);
		}
	    } catch (DunesMBeanException ex) {
		log.warn("Unable to add debug location", ex);
	    }
	}

	private void displayDebuggableLines()
	{
	    int[] lines = debuggableScript.getLineNumbers();
	    log.debug("Debuggable line numbers:");
	    for (int i = 0; i < lines.length; i++) {
		log.debug("\t" + lines[i]);
	    }
	}

	private boolean isLineDebuggable(int line)
	{
	    // Linear scan of Rhino's debuggable lines; an empty array gives false.
	    int[] lines = debuggableScript.getLineNumbers();
	    for (int currLine : lines) {
		if (currLine == line)
		    return true;
	    }
	    return false;
	}

	@Override
	public void onEnter(Context cx, Scriptable activation, Scriptable thisObj,
		Object[] args)
	{
	    // Kept so that slot listing, evaluation and dumps can use this call's scope after onEnter
	    // returns.
	    _activation = activation;
	    _thisObj = thisObj;

	    // Retrieve the main scripting object (MainScriptingObject) being
	    // executed in the scope: the first frame's, which carries the token id (an action's
	    // frame only reaches the shared root scope).
	    if (mainObj == null)
		mainObj = MainScriptingObject.findInScope(thisObj);

	    // Add the frame to the frame stack
	    pushDebugFrame(this);

	    // Must run before the branches below, because each of them writes to debugLocation.
	    initDebugLocation();
	    
	    // Case for the scope activation
	    if (!(_activation instanceof NativeCall)) {
		frameType = FRAME_NORMAL;

		// Retrieve the JSWorkflow
		JSWorkflowToken currentWorkflowToken = (JSWorkflowToken) ScriptRuntime
			.name(cx, mainObj, "workflow");
		JSWorkflow workflow = (JSWorkflow) ScriptableObject
			.getProperty(currentWorkflowToken, "currentWorkflow");

		debuggingDunesObjectId = workflow.jsGet_id();
		debuggingElement = mainObj.getElementName();
		debuggingObjectType = "Workflow";

		// Update the DebugLocation
		debugLocation.setDunesObjectId(debuggingDunesObjectId);
		debugLocation.setElementName(debuggingElement);
		debugLocation.setDunesObjectType(debuggingObjectType);
		debugLocation.setLineNumber(0);

		checkBreakpoint(cx, 0);

		// Case an expected Next Element arrives
		if (debugLocation.getGoNextElement()) {
		    debugLocation.setGoNextElement(false);
		    debugLocation.setInteractive(true);
		}

		// Update the debugger
		if (debugLocation.getInteractive()) {
		    // Send a notification to update the DebugLocation in GUI
		    notifyDebugLocationUpdated();
		    try {
			waitForNext(0);
		    } catch (InterruptedException ex) {
			throw new ScriptInterruptedException("Thread interrupted.");
		    }
		}
	    }
	    else {
		// arguments.callee reaches the function object being called, where the __dunesActionId
		// property marks an action.
		Scriptable arguments = (Scriptable) ScriptableObject
			.getProperty(_activation, "arguments");
		Scriptable function = (Scriptable) ScriptableObject
			.getProperty(arguments, "callee");
		Object actionId = ScriptableObject.getProperty(function,
			"__dunesActionId");
		// getProperty returns UniqueTag.NOT_FOUND when the property is absent, so both checks are
		// needed.
		if (actionId != null && actionId != UniqueTag.NOT_FOUND) {
		    frameType = FRAME_ACTION;

		    debuggingDunesObjectId = actionId.toString();
		    // With a null element, the breakpoints of an action are looked up by its id alone.
		    debuggingElement = null;
		    debuggingObjectType = "ScriptModule";

		    // Update the DebugLocation
		    debugLocation.setDunesObjectId(debuggingDunesObjectId);
		    debugLocation.setElementName(debuggingElement);
		    debugLocation.setDunesObjectType(debuggingObjectType);
		    debugLocation.setLineNumber(0);
		    boolean hasBreakpoint = checkBreakpoint(cx, 0);
		    if (debugLocation.getStepInto()) {
			// We enter in the current Action (clicked by the user),
			// so we enter in the entire frame
			shallEnterFrame = true;
		    }
		    // Update the debugger
		    if (debugLocation.getInteractive()) {
			// && binds tighter than ||, so a breakpoint pauses even during stepReturn. Example:
			// hasBreakpoint false, shallEnterFrame true, stepReturn true gives no pause.
			if (hasBreakpoint || shallEnterFrame
				&& !debugLocation.getStepReturn()) {
			    // Send a notification to update the DebugLocation
			    // in GUI
			    notifyDebugLocationUpdated();
			    try {
				waitForNext(0);
			    } catch (InterruptedException ex) {
				throw new ScriptInterruptedException("Thread interrupted.");
			    }
			}
		    }
		}
		else {
		    // A plain function call
		    log.debug("=========== Entering function ===========");
		    // A plain function reuses the workflow's id and element, so its lines are matched
		    // against the workflow's breakpoints. It does not pause on entry and leaves the line
		    // number unchanged.
		    frameType = FRAME_FUNCTION;

		    // Retrieve the JSWorkflow
		    JSWorkflowToken currentWorkflowToken = (JSWorkflowToken) ScriptRuntime
			    .name(cx, mainObj, "workflow");
		    JSWorkflow workflow = (JSWorkflow) ScriptableObject
			    .getProperty(currentWorkflowToken, "currentWorkflow");

		    debuggingDunesObjectId = workflow.jsGet_id();
		    debuggingElement = mainObj.getElementName();
		    debuggingObjectType = "Workflow";

		    // Update the DebugLocation
		    debugLocation.setDunesObjectId(debuggingDunesObjectId);
		    debugLocation.setElementName(debuggingElement);
		    debugLocation.setDunesObjectType(debuggingObjectType);

		    // Update the debugger
		    if (debugLocation.getInteractive()) {
			// Send a notification to update the DebugLocation in
			// GUI
			notifyDebugLocationUpdated();
		    }

		    if (debugLocation.getStepInto()) {
			// The user has clicked on stepInto, so we enter in the
			// current frame
			shallEnterFrame = true;
		    }
		}
	    }
	}

	@Override
	public void onLineChange(Context cx, int lineNumber)
	{
	    // Kept so that onExit of a nested frame can restore this frame's line.
	    currentLine = lineNumber;
	    boolean hasBreakpoint = false;

	    // Checked on every line, so an interrupted thread stops the script even when nobody is
	    // debugging.
	    if (Thread.currentThread().isInterrupted()) {
		throw new ScriptInterruptedException("Thread interrupted.");
	    }

	    // Update the DebugLocation information
	    debugLocation.setLineNumber(lineNumber);

	    // While a nextElement step is pending, line breakpoints are skipped, so the rest of the
	    // current element runs without stopping.
	    if (!debugLocation.getGoNextElement()) {
		hasBreakpoint = checkBreakpoint(cx, lineNumber);
	    }

	    // Wait for the user when debugging interactively
	    if (debugLocation.getInteractive()
		    && (frameType == FRAME_NORMAL || hasBreakpoint
			    || shallEnterFrame && !debugLocation.getStepReturn())) {
		// Send a notification to update the DebugLocation in the GUI
		notifyDebugLocationUpdated();
		try {
		    waitForNext(lineNumber);
		} catch (InterruptedException ex) {
		    throw new ScriptInterruptedException("Thread interrupted.");
		}
	    }
	}

	@Override
	public void onExceptionThrown(Context cx, Throwable ex)
	{
	    log.debug("--onExceptionThrown(): " + ex);
	}

	@Override
	public void onExit(Context cx, boolean byThrow, Object resultOrException)
	{
	    // Stop stepping out the current frame
	    debugLocation.setStepReturn(false);
	    shallEnterFrame = false;

	    popDebugFrame();

	    ScriptingDebuggerFrame current = getCurrentDebugFrame();
	    // Restores the caller's object, element, type and line so the display shows where
	    // execution resumes; nothing is restored after the outermost frame exits.
	    if (current != null) {
		// Update the DebugLocation information
		debugLocation.setDunesObjectId(current.debuggingDunesObjectId);
		debugLocation.setElementName(current.debuggingElement);
		debugLocation.setLineNumber(current.currentLine);
		debugLocation.setDunesObjectType(current.debuggingObjectType);

		// Send a notification to update the DebugLocation in the GUI
		notifyDebugLocationUpdated();
	    }
	}

	public List<ScriptSlotEntry> getScriptSlotEntries(
		String debugLocationId, String rootScriptSlotEntryId)
	{
	    // Lists the children of the given slot entry id from this frame's activation; returns null
	    // rather than an empty list when there are none.
	    ScriptEntrySlotCreator slotCreator = new ScriptEntrySlotCreator(
		    this.debuggableScript, mainObj, debugLocationId);
	    ScriptSlotEntry[] entries = slotCreator.getChildrenEntry(
		    this._activation, rootScriptSlotEntryId);
	    Vector<ScriptSlotEntry> retEntries = null;
	    if (entries != null && entries.length > 0) {
		retEntries = new Vector<ScriptSlotEntry>(Arrays.asList(entries));
	    }
	    return retEntries;
	}

	public Object evalScript(String script)
	{
	    Object result = null;
	    // Rhino binds a Context to a thread, so this works only on the script thread, which is why
	    // evaluation goes through a queued unit; null is returned when no Context is bound.
	    Context ctx = Context.getCurrentContext();
	    if (ctx == null) {
		return null;
	    }
	    // Disable the debugger while evaluating the expression
	    Debugger debugger = ctx.getDebugger();
	    // With the debugger detached, the evaluated expression creates no frames and cannot block
	    // in waitForNext on the thread that is itself paused.
	    ctx.setDebugger(null, null);

	    if (script != null && script.length() > 0) {
		try {
		    result = ctx.evaluateString(_activation, script,
			    "eval-expr", 0, null);
		} catch (Exception ex) {
		    // Errors become a message string, so the caller still gets displayable text.
		    result = "Evaluation error : " + ex.getMessage();
		}
	    }

	    // Reattached with the workflow token id as its context data.
	    ctx.setDebugger(debugger, mainObj.getWorkflowTokenId());
	    return result;
	}

	// Used to provide data for the debugger.
	public void dumpCurrentVariables()
	{
	    StringBuffer buffer = new StringBuffer("Dump variable at line : "
		    + currentLine + "\n-- BEGIN DUMP --\n");
	    int count = debuggableScript.getParamAndVarCount();
	    // Dump 'this'
	    if (!debuggableScript.isTopLevel()) {
		buffer.append("this=" + _thisObj + "\n");
	    }
	    for (int i = 0; i < count; i++) {
		String name = debuggableScript.getParamOrVarName(i);
		Object val = _activation.get(name, null);
		buffer.append(name + "=" + toDisplayVariable(val) + "\n");
	    }
	    buffer.append("-- END DUMP --");
	    writeInfo(buffer.toString());
	}

	protected String toDisplayVariable(Object val)
	{
	    // Scriptable values show only their prototype's class name, not their contents.
	    if (val == null) {
		return "NULL";
	    }
	    if (val instanceof Undefined) {
		return "Undefined";
	    }
	    if (val instanceof Scriptable) {
		if (((Scriptable) val).getPrototype() != null) {
		    return ((Scriptable) val).getPrototype().getClassName();
		}
		return "Prototype";
	    }
	    return val.toString();
	}

	/*******************************************************************************
	 * Check if a breakpoint has been defined on the current line.
	 */
	protected boolean checkBreakpoint(Context ctx, int lineNumber)
	{
	    // Breakpoints are fetched again on every call, which means every checked line; a failed
	    // fetch is logged and counts as no breakpoint.
	    Collection<Breakpoint> bps = null;
	    try {
		bps = debuggerInvoker.retrieveBreakpoints(debuggingDunesObjectId,
			debuggingElement);
	    } catch (Exception ex) {
		log.debug("Unable to retrieve breakpoints", ex);
	    }
	    if (bps != null && bps.size() > 0) {
		for (Breakpoint breakpoint : bps) {
		    if (lineNumber == breakpoint.lineNumber
			    && breakpoint.isActive()) {
			log.debug("========= Breakpoint on line " + lineNumber
				+ " for item '" + mainObj.getElementName()
				+ "'");
			// As a side effect, a hit makes the session interactive, so later top-level lines
			// pause too.
			debugLocation.setInteractive(true);
			return true;
		    }
		}
	    }
	    return false;
	}

	private void displayScriptSlotEntries()
	{
	    try {
		log.debug("********************* ScriptSlotEntries dump - BEGIN ****************************");
		displayScriptSlotEntries(null, 0);
		log.debug("********************* ScriptSlotEntries dump - END ****************************");
	    } catch (Exception ex) {
		log.debug("Unable to display script slot entries", ex);
	    }
	}

	/**
	 * Depth first: each entry is printed, then its children one indent level deeper, starting from
	 * the null root parent.
	 */
	private void displayScriptSlotEntries(String parentId, int nbTabs)
		throws Exception
	{
	    List<ScriptSlotEntry> entries = getScriptSlotEntries(
		    debugLocation.getId(), parentId);
	    if (entries != null) {
		for (ScriptSlotEntry entry : entries) {
		    displayScriptSlotEntry(entry, nbTabs);
		    displayScriptSlotEntries(entry.getId(), nbTabs + 1);
		}
	    }
	}

	private void displayScriptSlotEntry(ScriptSlotEntry slotEntry, int nbTabs)
	{
	    StringBuffer text = new StringBuffer();
	    if (nbTabs > 0) {
		for (int ii = 0; ii < nbTabs; ii++) {
		    // Two tabs per nesting level.
		    text.append("\t\t");
		}
	    }
	    text
		    .append("Id:'" + slotEntry.getId() + "' - Key:'"
			    + slotEntry.getKey() + "' - Type:'"
			    + slotEntry.getType() + "' ---- [ParentId:'"
			    + slotEntry.getParentSlotEntryId() + "']");
	    log.debug(text.toString());
	}

	private void dumpVariables()
	{
	    log.debug("--DUMP VARIABLES:");
	    List<DebugVariable> bindings = mainObj.getDebugVariables();
	    if (bindings != null && bindings.size() > 0) {
		for (DebugVariable binding : bindings) {
		    log.debug("--\t" + binding.getName());
		}
	    }
	}
    }

    /**
     * This class permits to queue the requests gotten from other threads
     */
    public abstract class DebuggerUnit
    {
	public static final int STATE_IDLE = 0;

	public static final int STATE_RUNNING = 1;

	public static final int STATE_FINISHED = 2;

	/**
	 * Moves IDLE to RUNNING to FINISHED; it is set on the script thread and read by the waiting
	 * thread.
	 */
	protected int state = STATE_IDLE;

	protected Object unitLock = new Object();

	public abstract void executeUnit();

	public abstract Object getResult();

	public boolean isIdle()
	{
	    return state == STATE_IDLE;
	}

	public boolean isFinished()
	{
	    return state == STATE_FINISHED;
	}

	/**
	 * Waits in one-second slices and re-checks the state each time, so a notify sent before this
	 * thread waits delays it by at most a second.
	 */
	public void waitForFinished() throws InterruptedException
	{
	    while (!isFinished()) {
		synchronized (unitLock) {
		    unitLock.wait(1000);
		}
	    }
	}
    }

    public class DebuggerUnitSlotEntries extends DebuggerUnit
    {
	private ScriptingDebuggerFrame debuggerFrame;

	private String debugLocationId;

	private String rootScriptSlotEntryId;

	private List<ScriptSlotEntry> result = null;

	public DebuggerUnitSlotEntries(ScriptingDebuggerFrame aFrame,
		String aDebugLocationId, String aParentSlotEntryId)
	{
	    super();
	    debuggerFrame = aFrame;
	    debugLocationId = aDebugLocationId;
	    rootScriptSlotEntryId = aParentSlotEntryId;
	}

	@Override
	public void executeUnit()
	{
	    try {
		state = STATE_RUNNING;
		// Runs on the script thread, inside waitForNext.
		result = debuggerFrame.getScriptSlotEntries(debugLocationId,
			rootScriptSlotEntryId);
	    } catch (Exception ex) {
		result = null;
		log.debug("Unable to get script slot entries", ex);
	    } finally {
		// Done in finally, under unitLock, so the waiting thread is released even when the work
		// throws.
		synchronized (unitLock) {
		    state = STATE_FINISHED;
		    unitLock.notifyAll();
		}
	    }
	}

	@Override
	public List<ScriptSlotEntry> getResult()
	{
	    return result;
	}
    }

    public class DebuggerUnitEvalScript extends DebuggerUnit
    {
	private ScriptingDebuggerFrame debuggerFrame;

	private String script;

	private String result;

	public DebuggerUnitEvalScript(ScriptingDebuggerFrame aFrame,
		String aScript)
	{
	    super();
	    debuggerFrame = aFrame;
	    script = aScript;
	}

	@Override
	public void executeUnit()
	{
	    try {
		state = STATE_RUNNING;
		Object retObj = debuggerFrame.evalScript(script);
		// Converted here with ScriptEntrySlotCreator's static toDisplayVariable, not the frame's
		// own method.
		result = ScriptEntrySlotCreator.toDisplayVariable(retObj);
	    } catch (Exception ex) {
		result = null;
		log.debug("Unable to eval expression", ex);
	    } finally {
		synchronized (unitLock) {
		    state = STATE_FINISHED;
		    unitLock.notifyAll();
		}
	    }
	}

	@Override
	public String getResult()
	{
	    return result;
	}
    }

}
