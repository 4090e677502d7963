/*
 * Runs one workflow token on a worker thread and tracks its lifecycle in a set of flag fields. The
 * constructor checks both tokens and seeds a stack of attribute caches. run() calls execute(),
 * which connects a factory client in init(), builds the scripting object and hands control to a
 * WorkflowTokenRunner that is given this handler. When that returns or fails, a short-lived thread
 * records a cancel on the token and notifies a lock that execute() waits on for up to one second.
 * end() then disconnects and releases debugger and scripting state, while cancelWorkflow() sets
 * the canceled flag, pauses, then cancels the stored Future.
 */
package ch.dunes.workflow.engine.mbean.helper;

import ch.dunes.model.client.VSOFactoryClient;
import ch.dunes.model.debugger.DebugLocation;
import ch.dunes.model.users.VSOUser;
import ch.dunes.model.util.invokers.DebuggerInvoker;
import ch.dunes.model.util.invokers.NotificationCenterInvoker;
import ch.dunes.model.util.invokers.WorkflowEngineInvoker;
import ch.dunes.model.workflow.WorkflowToken;
import ch.dunes.model.workflow.WorkflowTokenContent;
import ch.dunes.net.NetworkPort;
import ch.dunes.scripting.common.ScriptInterruptedException;
import ch.dunes.scripting.server.script.MainScriptingObject;
import ch.dunes.util.DunesServerException;
import ch.dunes.util.ITerminate;
import ch.dunes.util.UserToken;
import ch.dunes.workflow.engine.mbean.IWorkflowItemRunner;
import ch.dunes.workflow.engine.mbean.ScriptExecutionException;
import ch.dunes.workflow.engine.mbean.ScriptWorkflowItemRunner;
import ch.dunes.workflow.engine.mbean.runner.WorkflowRunner;
import ch.dunes.workflow.engine.mbean.runner.WorkflowTokenRunner;

import java.util.Date;
import java.util.HashMap;
import java.util.Stack;
import java.util.concurrent.Future;

import org.jboss.logging.Logger;
import org.mozilla.javascript.Context;

/**
 * Implements Runnable so it can be handed to a thread or executor; the Future passed to setFuture
 * is what terminate() cancels through ITerminate.
 */
public class WorkflowHandler implements Runnable, ITerminate{

    private Logger log;

    /**
     * Volatile so terminate(), called from another thread, sees the value execute() writes; the
     * other flags are plain fields.
     */
    private volatile boolean isRunning 	= false;

    /**
     * Outcome flags set by execute() and through the public setters; the update thread started in
     * execute() reads isCanceled, isFailed and isCompleted to decide what to record.
     */
    private boolean isCompleted	= false;
    private boolean isCanceled	= false;
    private boolean isResumed	= false;
    private boolean isFailed	= false;		// set when the execution ends with an error
    private boolean isInitialized	= false;
    private boolean isInDebugMode	= false;
    private boolean isWaitingOnSignal  = false;
    private boolean isWaitingOnSignalFailed  = false;
    private boolean isWaitingOnSignalCompleted  = false;

    private IWorkflowItemRunner wfItemRunner;

    private VSOFactoryClient factory;

    private WorkflowToken workflowToken;
    private WorkflowTokenContent wfTokenContent;
    private UserToken userToken;

    private WorkflowLogger wfLogger;
    
    private WorkflowTokenRunner tokenRunner;

    private WorkflowEngineInvoker wfEngine;


    private MainScriptingObject mainScriptingObject;

    /**
     * Read once in the constructor; any value other than "true" in any letter case turns off
     * setAttributeToCache, while pushes, pops and reads keep working.
     */
    private final String ENABLE_WORKFLOW_CACHE_KEY = "com.vmware.workflow.cache.enabled";
    private final String ENABLE_WORKFLOW_CACHE_DEFAULT = "true";

    private boolean useCache = true;

    /**
     * Monitor shared by execute() and the update thread it starts: the thread notifies after
     * writing the token, and the finally block waits on it for at most one second.
     */
    private Object updateTokenLocker = new Object();

    /**
     * One attribute map per level; reads and writes touch only the top map, never the levels
     * beneath it.
     */
    private final Stack<HashMap<String,Object>> objectCacheStack = new Stack<HashMap<String,Object>>();
    
    private Future<?> future; // used to cancel the thread if needed.

    /**
     * Throws DunesServerException when either token is null; the workflow token kept here is
     * replaced by a fresh copy from the factory in init().
     */
    public WorkflowHandler(boolean resumed, WorkflowToken aToken, UserToken anUserToken, boolean debugMode) throws DunesServerException {

	log = Logger.getLogger(this.getClass().getName());

	isResumed = resumed;
	isInDebugMode = debugMode;
	try{
	    // A malformed value parses to false rather than throwing, so the catch only guards the
	    // property lookup itself; on such a failure useCache keeps its default of true.
	    this.useCache = Boolean.parseBoolean(System.getProperty(ENABLE_WORKFLOW_CACHE_KEY, ENABLE_WORKFLOW_CACHE_DEFAULT));
	}catch(Exception ex){
	    // ignore
	}

	if(aToken != null){
	    workflowToken = aToken;
	} else
	    throw new DunesServerException("No WorkflowToken");

	if(anUserToken != null){
	    userToken = anUserToken;
	} else
	    throw new DunesServerException("No UserToken");

	wfEngine = new WorkflowEngineInvoker();
	if(!resumed){
	    pushCache(new HashMap<String,Object>());
	}else {
	    // A resumed token gets one map per execution-stack element plus one, because the loop runs
	    // from zero to stackSize inclusive, e.g. 2 elements push 3 maps.
	    int stackSize = aToken.getExecutionStack().getElementCount();
	    for (int i = 0; i <= stackSize; i++) {
		pushCache(new HashMap<String,Object>());
	    }
	}

    }

    /**
     * Writes a canceling entry only when init() has already created the logger, then runs the
     * cancel sequence.
     */
    public void cancel(UserToken cancelUserToken) throws DunesServerException {

	if(wfLogger != null){
	    wfLogger.logWorkflowAction(WorkflowLogger.ACTION_CANCELING, null);
	}
	cancelWorkflow();

    }

    public void cancelWorkflow()
    {
    	// The flag is set before the one-second pause, so isNotCanceledNorWaitingOnSignal already
    	// reports the cancel during it; an interrupt during the sleep is swallowed and terminate()
    	// still runs.
    	isCanceled = true; 
    	try{
    	    Thread.sleep(1000);
    	}catch(Exception ex){
    	    // Ignore exception
    	}
    	terminate();
    }

    public void terminate() {
    	
    	// Does nothing unless execute() is in progress and a Future was supplied; cancel(true)
    	// interrupts the thread running the workflow.
    	if (isRunning()){
        	if (future != null){
        		log.info("Interrupting thread executing workflow '" + workflowToken.getTitle() + "'");
        		future.cancel(true);
        	}
    	}
    }

    /**
     * Anything escaping execute() is logged with the current item name and not rethrown, so the
     * worker thread ends normally.
     */
    public void run(){
	    try {
	    	execute();
	    } catch (Exception ex) {
	    	final String itemName = workflowToken.getCurrentItemDisplayName();
			log.warn("Error while executing workflow '" + workflowToken.getDisplayTitle() + "' item : " + itemName, ex);
	    	log.debug("Error while executing workflow '" + workflowToken.getDisplayTitle() + "'", ex);
	    }
    }
    
    /**
     * Synchronized on the handler, so overlapping calls on the same instance run one after the
     * other.
     */
    public synchronized void execute() {
    	try{
    		try {
    			if (isRunning())
    				log.warn("WorkflowHandler '" + workflowToken.getId() + "' is still running.");

    			isRunning = true;

    			// Must precede the scripting object, because init() creates the factory that
    			// getVSOFactory() returns; an init failure lands in the Throwable branch and marks
    			// the token failed.
    			init();

    			if(isResumed){
    				log.debug("Resuming workflow '"+ workflowToken.getTitle() + "' (" + workflowToken.getId() + ")...");
    			}else{
    				log.debug("Executing workflow token '"+ workflowToken.getTitle() + "' (" + workflowToken.getId() + ")...");			
    			}

    			// Enters a Rhino context only if this thread has none; end() exits it again.
    			if(Context.getCurrentContext() == null){
    				Context.enter();
    			}
    			mainScriptingObject = new MainScriptingObject(this.getVSOFactory(), this.getWorkflowToken().getId(), MainScriptingObject.MODE_WORKFLOW);
    			tokenRunner = new WorkflowTokenRunner(this);
    			// Runs the workflow on this thread, with this handler passed to the runner as its
    			// context.
    			tokenRunner.execute();
								  			

    		} catch(InterruptedException ex) {
    			
    			// Interruptions are only logged here: no failure state is written, and a cancel is
    			// recorded by the update thread below.
    			log.info("Workflow '" + workflowToken.getTitle() + "' (" + workflowToken.getId() +") has been interrupted.");

    		} catch(ScriptInterruptedException ex){

    			log.info("Workflow '" + workflowToken.getTitle() + "' has been interrupted by scripting.");

    		} catch (Throwable ex) {
		    	
    			log.warn("Error in execution of workflow '" + workflowToken.getTitle() + "'", ex);

    			// Any other error marks both handler and token failed, fills in a start date if
    			// the run never got one, and persists the state before writing the failure log
    			// entry.
    			isFailed = true;
    			workflowToken.setGlobalState("failed");
    			workflowToken.setCurrentItemState("failed");
    			if (workflowToken.getStartDate() == null ){
    				workflowToken.setStartDate(new Date());
    			}
    			workflowToken.setEndDate(new Date());

    			updateWorkflowTokenState();

    			String longDescription = null;
    			// Only these two exception types pass their message on as the long description;
    			// other errors log the plain action text.
    			if(ex instanceof DunesServerException || ex instanceof ScriptExecutionException){
    				longDescription = ex.getMessage();
    			}

    			if(wfLogger != null){
    				wfLogger.logWorkflowAction(WorkflowLogger.ACTION_FAILED, longDescription);
    			}
    			
    		}

    		// A new thread does not inherit this thread's interrupt status, so the cancel writes
    		// below still run after terminate() has interrupted execution.
    		new Thread(new Runnable() {

    		    public void run() {

    			if(isCanceled){

    			    if(Thread.currentThread().isInterrupted()){
    			    	log.warn("Thread has been interrupted, we won't be able to update the token");
    			    }

    			    log.debug("Execution of workflow '"+ workflowToken.getTitle() + "' has been canceled.");

		    		workflowToken.setGlobalState("canceled");
		    		workflowToken.setCurrentItemState("canceled");
		    		workflowToken.setEndDate(new Date());

		    		updateWorkflowTokenState();

    			    if(wfLogger != null){
    			    	wfLogger.logWorkflowAction(WorkflowLogger.ACTION_CANCELED, null);
    			    }

    			} else if (isFailed){
    			    log.debug("Workflow '"+ workflowToken.getTitle() + "' failed.");
    			} else if(isCompleted){
    			    log.debug("Workflow '"+ workflowToken.getTitle() + "' done.");
    			}

    			// If this notify comes before execute() starts waiting it is lost, and the wait
    			// simply times out after one second.
    			synchronized (updateTokenLocker) {
    			    updateTokenLocker.notify();
    			}
    		    }

    		}, "Update WorkflowToken '" + workflowToken.getDisplayTitle() + "'").start();

    	}finally{
    		synchronized (updateTokenLocker) {
    			try{
    				// Waits at most one second for the update thread, then cleans up whether or
    				// not it has finished.
    				updateTokenLocker.wait(1000);
    			} catch(InterruptedException ex2){
    				log.warn("Waiting on update token locker has been interrupted");
    			}			
    		}

    		end();
    		// Cleared only after end(), so terminate() can still cancel the Future while cleanup
    		// runs.
    		isRunning = false;
    	}
    }

    /**
     * Persists the token together with its content; failures are logged, not thrown, as in
     * updateWorkflowTokenState, which writes the token alone.
     */
    public void updateWorkflowToken(){
	try {
	    wfEngine.updateWorkflowToken(workflowToken, workflowToken.getWorkflowTokenContent());
	} catch (Exception ex) {
	    log.warn("Unable to update a workflow token / content", ex);
	}
    }

    public void updateWorkflowTokenState(){
	try {
	    wfEngine.updateWorkflowTokenState(workflowToken);
	} catch (Exception ex) {
	    log.warn("Unable to update a workflow token", ex);
	}
    }

    public MainScriptingObject getMainScriptingObject() {
	return mainScriptingObject;
    }

    public WorkflowToken getWorkflowToken() {
	return this.workflowToken;
    }

    public UserToken getUserToken(){
	return this.userToken;
    }

    public WorkflowLogger getWorkflowLogger(){
	return this.wfLogger;
    }

    public VSOFactoryClient getVSOFactory() {
	return this.factory;
    }

    public IWorkflowItemRunner getWorkflowItemRunner(){
	return this.wfItemRunner;
    }

    public boolean isCompleted() {
	return isCompleted;
    }

    public void setIsCompleted(boolean value) {
	this.isCompleted = value;
    }

    public boolean isCanceled() {
	return isCanceled;
    }

    public void setIsCanceled(boolean value) {
	this.isCanceled = value;
    }

    public boolean isResumed() {
	return isResumed;
    }

    public void setIsResumed(boolean value) {
	this.isResumed = value;
    }

    public boolean isFailed() {
	return isFailed;
    }

    public void setIsFailed(boolean value) {
	this.isFailed = value;
    }

    public boolean isInitialized() {
	return isInitialized;
    }

    public boolean isInDebugMode() {
	return isInDebugMode;
    }

    public boolean isWaitingOnSignal() {
        return isWaitingOnSignal;
    }

    public void setWaitingOnSignal(boolean isWaitingOnSignal) {
        this.isWaitingOnSignal = isWaitingOnSignal;
    }

    public boolean isWaitingOnSignalFailed() {
        return isWaitingOnSignalFailed;
    }

    public void setWaitingOnSignalFailed(boolean isWaitingOnSignalFailed) {
        this.isWaitingOnSignalFailed = isWaitingOnSignalFailed;
    }

    public boolean isWaitingOnSignalCompleted() {
        return isWaitingOnSignalCompleted;
    }

    public void setWaitingOnSignalCompleted(boolean isWaitingOnSignalCompleted) {
        this.isWaitingOnSignalCompleted = isWaitingOnSignalCompleted;
    }

    /**
     * Both return false once a cancel is requested or a signal wait is active; this one also
     * returns false after a failure.
     */
    public boolean isNotFailedNorCanceledNorWaitingOnSignal() {
	return !isFailed() && !isCanceled() && !isWaitingOnSignal();
    }

    public boolean isNotCanceledNorWaitingOnSignal() {
        return !isCanceled() && !isWaitingOnSignal();
    }

    /**
     * Reconnects the factory as the new user and, if a runner exists, has its workflow reloaded; a
     * connection failure throws after the old factory is already gone.
     */
    public void changeUserToken(UserToken newUserToken) throws DunesServerException {

	this.userToken = newUserToken;

	disconnectFactory();
	connectFactory();

	if(tokenRunner != null){
	    WorkflowRunner wfRunner = tokenRunner.getWorkflowRunner();
	    if(wfRunner != null){
		wfRunner.reloadWorkflow();
	    }
	}

    }

    public void pushCache(HashMap<String,Object> newCache){
	log.debug("pushCache");
	this.objectCacheStack.push(newCache);
    }

    /**
     * Never fails on an empty stack: it pushes an empty map and pops it straight back, returning a
     * fresh empty map.
     */
    public HashMap<String,Object> popCache(){
	log.debug("popCache");
	if(objectCacheStack.size()==0){
	    log.warn("Stack empty! Adding something to prevent crash");
	    objectCacheStack.push(new HashMap<String,Object>());
	}
	return objectCacheStack.pop();
    }

    /**
     * Returns null for an empty stack, an absent name or any error; only the top map is searched,
     * so a value set at an outer level is not found.
     */
    public Object getAttributeFromCache(String attributeName){
	try{
	    log.debug("getAttributeFromCache " + attributeName);
	    if(objectCacheStack.size()==0){
		log.warn("Stack empty! Adding something to prevent crash");
		return null;
	    }

	    return objectCacheStack.peek().get(attributeName);
	}
	catch (Exception e){
	    log.warn("Error when retriving item '" + attributeName + "' from Cache");
	    log.debug("Error when retriving item '" + attributeName + "' from Cache", e);
	    return null;
	}
    }

    public void setAttributeToCache(String attributeName, Object value){
	try {

	    // With caching turned off by the system property, writes are dropped silently, so later
	    // reads find nothing set through this method.
	    if(!useCache)
		return;

	    log.debug("setAttributeToCache " + attributeName);

	    if(objectCacheStack.size()==0){
		log.warn("Stack empty! Adding something to prevent crash");
		objectCacheStack.push(new HashMap<String,Object>()); 
	    }
	    objectCacheStack.peek().put(attributeName,value);
	} catch (Exception e) {
	    log.warn("Error when inserting item '" + attributeName + "' in Cache");
	    log.debug("Error when inserting item '" + attributeName + "' in Cache", e);
	}

    }

    /**
     * Connects to this server itself, using the address from jboss.bind.address and the JBoss port
     * joined as host:port; any failure is rethrown as DunesServerException carrying only the
     * message.
     */
    private void connectFactory() throws DunesServerException{
	try {
	    factory = new VSOFactoryClient(false);
	    factory.setNotificationEnabled(false);

	    String localServer = System.getProperty("jboss.bind.address");
	    int port = NetworkPort.getJbossServerPort();
	    String url = localServer + ":" + port;

	    factory.connectInternal(url, userToken);

	} catch (Exception ex) {
	    log.error("Cannot connect factory (Reason: " + ex.getMessage() + ")");
	    log.debug("Cannot connect factory", ex);
	    throw new DunesServerException(ex.getMessage());
	}
    }

    /**
     * Disconnect errors are swallowed and the field is nulled either way, so getVSOFactory()
     * returns null afterwards.
     */
    private void disconnectFactory(){
	if(factory != null){
	    try{
		factory.disconnect();
	    }catch(Exception ex){

	    }
	    factory = null;
	}
    }

    private void init() throws DunesServerException{
	try{


	    connectFactory();
	    // Replaces the constructor's token with the copy the factory returns for the same id;
	    // later state changes go to this object.
	    workflowToken = factory.getWorkflowTokenForId(workflowToken.getId());

	    log.debug("Initializing WorkflowHandler (" + workflowToken.getId() + ")");

	    wfItemRunner = new ScriptWorkflowItemRunner();

	    // Falls back to "Unknown" as the logged user name when the factory reports no user.
	    String username = "Unknown";
	    VSOUser vsoUser = factory.getVSOUser();
	    if(vsoUser != null){
		username = vsoUser.getDisplayName();
	    }

	    wfLogger = new WorkflowLogger(workflowToken,username);

	    isInitialized = true;

	    workflowToken.getWorkflowTokenContent();

	}catch (Exception ex){
	    log.warn("Unable to initialize a workflow handler", ex);
	    // The cause is logged here and not chained into the thrown exception.
	    throw new DunesServerException("Unable to initialize a workflow handler");
	}
    }

    /**
     * Each cleanup step has its own catch so one failure does not skip the rest: unregister the
     * handler, delete the token's debug location and notify listeners, then exit the scripting
     * object and the Rhino context.
     */
    private void end() {

		log.debug("Ending WorkflowHandler (" + workflowToken.getId() + ")");
	
		disconnectFactory();
	
		if(workflowToken != null){
		    try{
				wfEngine.removeWorkflowHandler(workflowToken.getId());
		    }catch(Exception ex){
		    	log.debug("Unable to remove WorkflowHandler",ex);
		    }
	
		    // Removing debug locations
		    try{
		    	
				DebuggerInvoker debugger = new DebuggerInvoker();
				DebugLocation debugLoc = debugger.retrieveDebugLocation(workflowToken.getId());
				if(debugLoc != null){
				    debugger.removeDebugLocation(debugLoc.getId());
				    NotificationCenterInvoker notifCenter = new NotificationCenterInvoker();
				    notifCenter.notifyDunesObjectDeleted(debugLoc);
				    notifCenter.notifyDunesParentObjectUpdated(workflowToken.getId());
				}
				
		    } catch(Exception ex){
		    	log.debug("Unable to remove DebugLocation",ex);
		    }
	    
		    try{
		    	
	        	if(mainScriptingObject != null){
	        		mainScriptingObject.exit();
	        		log.debug("MainScriptingObject exited");
	        	}

		    	if(Context.getCurrentContext() != null){
		    	    Context.exit();
		    	    log.debug("Context exited");
		    	}
    	
			} catch(Exception e){
		    	log.warn("Unable to Clean Scripting context",e);
			}
		}
    }

    protected void resetWaitingOnSignalFlags(){
    	isWaitingOnSignal = false;
    }

	/**
	 * @return the isRunning
	 */
	public boolean isRunning() {
		return isRunning;
	}

	/**
	 * Must be supplied for terminate() to interrupt anything; while it is null, cancelling only
	 * sets the flag.
	 */
	public void setFuture(Future<?> future) {
		this.future = future;
	}
}
