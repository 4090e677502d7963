package ch.dunes.scripting.server.script;

import ch.dunes.model.client.IVSOFactoryClient;
import ch.dunes.model.client.VSOFactoryClient;
import ch.dunes.scripting.jsmodel.Definitions;
import ch.dunes.scripting.jsmodel.IScriptingRoot;
import ch.dunes.scripting.server.locking.LockingSystem;
import ch.dunes.util.URI;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Stack;

import org.jboss.logging.Logger;
import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.JavaScriptException;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

//------------------------------------------------------------------------------

public class MainScriptingObject extends ScriptableObject implements IScriptingRoot {

	static {
		// initialize the definitions
		Definitions.getSharedDefinition().addMapper(new ServerScriptMapper());
	}

	public String getName() {
		return _name;
	}

	public void setName(String name) {
		_name = name;
	}

	public MainScriptingObject getSubScope() {
		return subScope;
	}

	public void setSubScope(MainScriptingObject subScope) {
		this.subScope = subScope;
	}

	public boolean isEvaluatingScript() {
		return evaluatingScript;
	}

	public void setEvaluatingScript(boolean evaluatingScript) {
		this.evaluatingScript = evaluatingScript;
	}

	/**
	 * Mode values are passed on to SystemObject.
	 */
	public static final int MODE_GENERAL = 0;
	public static final int MODE_POLICY = 1;
	public static final int MODE_WORKFLOW = 2;

	protected Logger log = Logger.getLogger(getClass());

	private VSOFactoryClient factory;
	private String identifier = "general";
	private URI originUri;
	private String logIdentifier;
	private int m_mode;
	private String dunesObjectId;
	private String dunesObjectType;
	private String elementName;
	private String workflowTokenId;
	private List<DebugVariable> debugVariables;
	private Stack<String> additionalLogInfo;

	private boolean evaluatingScript;

	// the sub scope if any
	private MainScriptingObject subScope = null;
	// the variable to remove
	private Set<String> varToRemove;

	private String _name = "Main ";

	// ------------------------------------------------------------------------------

	/**
	 * Builds a new local Main scripting object
	 */
	public MainScriptingObject(VSOFactoryClient factory, String id, int mode, Scriptable parent) {
		// The local constructor skips Context tuning, the class shutter and model definition; it
		// relies on the parent scope for them.
		_name = "Local";
		this.factory = factory;
		log.debug("[** SCRIPT **] Creating New Local Scripting Object !");
		identifier = id;
		this.m_mode = mode;
		this.additionalLogInfo = new Stack<String>();
		this.varToRemove = new HashSet<String>();
		setParentScope(parent);
	}

	// ------------------------------------------------------------------------------

	/**
	 * Builds a new generic scripting object
	 */
	public MainScriptingObject(VSOFactoryClient factory, String id, int mode) {
		this.factory = factory;
		log.debug("[** SCRIPT **] Creating New Main Scripting Object !");
		identifier = id;
		this.m_mode = mode;
		this.additionalLogInfo = new Stack<String>();

		// Interpreted mode (-1) must be set first: Rhino accepts a maximum interpreter stack depth
		// only when not compiling to bytecode.
		Context.getCurrentContext().setOptimizationLevel(-1);
		Context.getCurrentContext().setMaximumInterpreterStackDepth(1500);
		Context.getCurrentContext().setGeneratingDebug(true);
		Context.getCurrentContext().setGeneratingSource(true);

		// Standard objects are sealed, so scripts cannot redefine them on this scope.
		Context.getCurrentContext().initStandardObjects(this, true);
		// ------------------------------------------------------------
		if (!Boolean.getBoolean("com.vmware.scripting.javascript.allow-native-object")) {
			try {
				log.debug("Found 'com.vmware.scripting.javascript.allow-native-object' property to false, java class usage removed from scripting");
				InputStream in = null;
				// try to open physical file instead of library one
				String filePath = System.getProperty("com.vmware.scripting.rhino-class-shutter-file");
				// A file named by this property takes precedence; if it does not exist, the
				// bundled resource list is used instead.
				if (filePath != null) {
					File f = new File(filePath);
					if (f.exists()) {
						in = new FileInputStream(f);
					} else {
						log.error("Cannot find rhino js shutter class file at location : " + f.getAbsolutePath());
					}
				}
				// load the class file
				if (in == null) {
					in = getClass().getResourceAsStream(PATTERN_CLASSSHUTER_FILE);
				}

				PatternClassShutter shutter = PatternClassShutter.initWithInputStream(in);
				in.close();
				// A Rhino Context accepts its class shutter only once, so the flag stored on the
				// Context prevents a second set when another main object is built on it.
				if (Context.getCurrentContext().getThreadLocal("hasShutter") == null) {
					Context.getCurrentContext().setClassShutter(shutter);
					Context.getCurrentContext().putThreadLocal("hasShutter", Boolean.TRUE);
				}
			} catch (IOException e) {
				// Without a shutter, scripts can still reach Java classes.
				log.warn("Class shutter unable to load, java classes allowed in the scripting");
			}
		} else {
			log.debug("Found 'com.vmware.scripting.javascript.allow-native-object' property to true, java class usage allowed from scripting");

		}
		// -------------------------------------------------------------

		Definitions.defineModelInScope(this);

		// init the variable removal
		this.varToRemove = new HashSet<String>();
	}

	public void exit() {
		// un - define the model object in the scripting
		Definitions.undefineModelInScope(this);
	}

	protected void reportError() {

	}

	// ------------------------------------------------------------------------------

	public void setProperty(String name, Object val) {
		// A null value is stored as a null property, not deleted.
		if (val != null) {
			ScriptableObject.putProperty(this, name, val);
		} else {
			ScriptableObject.putProperty(this, name, null);
		}
	}

	/**
	 * Sets the external property.
	 * 
	 * @param name
	 * @param val
	 */
	public void setExternalProperty(String name, Object val) {
		if (name != null) {
			if (val == null) {
				setProperty(name, null);
			} else {
				// Non-null values are wrapped through Definitions before being stored; a null name
				// is ignored.
				Object other = Definitions.newScriptableObject(this, val);
				setProperty(name, other);
			}
		}
	}

	// ------------------------------------------------------------------------------

	public void removeProperty(String name) {
		ScriptableObject.deleteProperty(this, name);
	}

	// ------------------------------------------------------------------------------

	public boolean hasProperty(String name) {
		return ScriptableObject.hasProperty(this, name);
	}

	// ------------------------------------------------------------------------------

	public Object executeScriptFile(File path, String information) throws FileNotFoundException, IOException, JavaScriptException {
		if (information == null) {
			information = "File : '" + path.getAbsolutePath() + "'";
		}

		Context ctx = Context.enter();

		Object result;
		try {
			// Standard objects are initialised on this object before the file is evaluated in it.
			Scriptable scope = ctx.initStandardObjects(this);
			FileReader reader = new FileReader(path);
			try {
				result = ctx.evaluateReader(scope, reader, information, 0, null);
			} finally {
				reader.close();
			}
		} finally {
			Context.exit();
		}

		return result;
	}

	// ------------------------------------------------------------------------------

	public Object executeScript(String script, String information) throws JavaScriptException {
		return executeScript(script, information, this);
	}

	/**
	 * Execute the script in the provided scope.
	 */
	public Object executeScript(String script, String information, Scriptable scope) throws JavaScriptException {
		// Enters a Context only when the thread has none and exits only that one, so calls made
		// from a running script reuse the caller's context.
		boolean local = false;
		Context ctx = Context.getCurrentContext();

		if (ctx == null) {
			ctx = Context.enter();
			local = true;
		}

		Object result = null;

		try {
			// A null or empty script is not evaluated and yields null.
			if (script != null && script.length() > 0) {
				// evaluate the script properly
				result = ctx.evaluateString(scope, script, information, 0, null);
			} else {
				log.debug("Empty script, nothing to execute.");
			}
		} finally {
			if (local) {
				Context.exit();
			}
		}
		return result;
	}

	/**
	 * Overriding the base behavior.
	 */
	public void put(String name, Scriptable start, Object value) {
		// Only for the top-level scope while a script is evaluating: values go onto this object
		// whatever start is, and names are recorded for clean(); functions are not recorded, so
		// defined functions survive clean().
		if (this.evaluatingScript && getParentScope() == null) {
			// while evaluating a script, undeclared variables are put on this
			// global scope and remembered to be cleaned later
			// bypass It for function
			boolean mustBeRemoved = true;
			if (value != null && (value instanceof BaseFunction)) {
				mustBeRemoved = false;
			}
			if (mustBeRemoved) {
				log.debug("Adding variable '" + name + "' to var to clean on the Global Scope. To prevent this, use 'var " + name + " = ...' ; instead");
				this.varToRemove.add(name);
			}
			super.put(name, this, value);
		} else {
			super.put(name, start, value);
		}

	}

	/**
	 * Remove the variable to remove.
	 */
	public void clean() {
		// Deletes every recorded name, then forgets them, so a second clean() does nothing.
		Iterator<String> it = this.varToRemove.iterator();
		while (it.hasNext()) {
			String var = it.next();
			this.delete(var);
		}
		this.varToRemove.clear();
	}

	/**
	 * Executes the script as the body of a condition function and returns the result of calling it.
	 */
	public Object executeConditionFunction(String script, String information) throws JavaScriptException {
		Object result = null;
		// surround the script with a function
		StringBuffer functionString = new StringBuffer("function __condition() {" + script + "} __condition() ;");

		boolean local = false;
		Context cx = Context.getCurrentContext();

		if (cx == null) {
			cx = Context.enter();
			local = true;
		}

		Scriptable scope = this;
		try {
			// The null or empty check is on the raw script, not the wrapper; such a script yields
			// null.
			if (script != null && script.length() > 0) {
				// evaluate the script properly
				result = cx.evaluateString(scope, functionString.toString(), information, 0, null);
			} else {
				log.debug("Empty script, nothing to execute.");
			}
		} finally {
			if (local) {
				Context.exit();
			}
		}

		return result;
	}

	/**
	 * Return the className of this object
	 */
	public String getClassName() {
		return "Main";
	}

	/**
	 * Return a Scriptable object property.
	 */
	public Object get(String name, Scriptable start) {

		// Each read builds a new object, so two reads of these names give different instances
		// carrying the log info current at that moment; these names override any stored property
		// of the same name.
		if (name.equals(SystemObject.SYSTEM_JS_NAME)) {
			return new SystemObject(this.factory, this, this.getIdentifier(), m_mode, peekAdditionalLogInfo());
		}

		if (name.equals(ServerObject.SERVER_JS_NAME)) {
			return new ServerObject(this.factory, this, getLogIdentifier(), getOriginUri());
		}

		if (name.equals(DebugObject.DEBUG_JS_NAME)) {
			return new DebugObject(this.factory, this, getLogIdentifier(), getOriginUri());
		}

		if ("LockingSystem".equals(name)) {
			return LockingSystem.getInstance();
		}

		return super.get(name, start);
	}

	/**
	 * Gets the factory.
	 * 
	 * @return the factory
	 */
	public VSOFactoryClient getFactory() {
		return this.factory;
	}

	/**
	 * Return the main ID as registered in the script system.
	 */
	public String jsGet_mainId() {
		return getIdentifier();
	}

	public String getIdentifier() {
		return identifier;
	}

	/**
	 * Sets the log id.
	 * 
	 * @param id
	 */
	public void setLogIdentifier(String id) {
		this.logIdentifier = id;
	}

	/**
	 * @return the logIdentifier, or the identifier if none is set
	 */
	public String getLogIdentifier() {
		// Falls back to the identifier until a log identifier is set.
		if (this.logIdentifier == null) {
			return getIdentifier();
		} else {
			return this.logIdentifier;
		}
	}

	public void reportError(String ownerString, Exception ex) {
		// Logs at error level with mode 0, whatever this object's mode is.
		SystemObject system = new SystemObject(this.factory, this, this.getIdentifier(), MODE_GENERAL, this.peekAdditionalLogInfo());
		// write the log
		String txt = "Unknown error reported";
		if (ex != null) {
			if (ex instanceof RhinoException) {
				txt = ((RhinoException) ex).getMessage();
			} else if (ex instanceof JavaScriptException) {
				txt = ((JavaScriptException) ex).getLocalizedMessage();
			} else {
				// Only messages of non-Rhino exceptions are prefixed with the owner string.
				txt = ownerString + " : " + ex.toString();
			}
		}
		system.error(txt);
	}

	/**
	 * @return the mode
	 */
	public int getMode() {
		return this.m_mode;
	}

	/**
	 * @return the originUri
	 */
	public URI getOriginUri() {
		return this.originUri;
	}

	/**
	 * @param originUri
	 *            the originUri to set
	 */
	public void setOriginUri(URI originUri) {
		this.originUri = originUri;
	}

	/**
	 * Duplicates the main scripting object (identifier, mode, logIdentifier and originUri copied)
	 * 
	 * @return the duplicate
	 */
	public MainScriptingObject duplicate() {
		// Built with the local constructor, so Context setup and model definition are not
		// repeated; subScope, debug variables, element, object and workflow fields are not copied,
		// and the name becomes "Local".
		MainScriptingObject result = new MainScriptingObject(getFactory(), getIdentifier(), getMode(), this.getParentScope());
		result.originUri = this.originUri;
		result.identifier = this.identifier;
		result.m_mode = this.m_mode;
		result.logIdentifier = this.logIdentifier;
		return result;
	}

	public static MainScriptingObject findInScope(Scriptable scope) {
		if (scope instanceof MainScriptingObject) {
			return (MainScriptingObject) scope;
		}
		// walk up the scope hierarchy
		Scriptable parent = scope.getParentScope();
		while (parent != null && !(parent instanceof MainScriptingObject)) {
			parent = parent.getParentScope();
		}
		if (parent instanceof MainScriptingObject) {
			return (MainScriptingObject) parent;
		}
		return null;
	}

	/**
	 * @see ch.dunes.scripting.jsmodel.IScriptingRoot#getVSOFactoryClient()
	 */
	public IVSOFactoryClient getVSOFactoryClient() {
		return this.factory;
	}

	/**
	 * Sets the factory client.
	 */
	public void setVSOFactoryClient(VSOFactoryClient newFactory) {
		this.factory = newFactory;
	}

	public void reportUncatchedException(String ownerString, Exception ex) {
		// Same message selection as reportError, but written with log rather than error.
		SystemObject system = new SystemObject(this.factory, this, this.getIdentifier(), MODE_GENERAL, this.peekAdditionalLogInfo());
		// write the log
		String txt = "Unknown error reported";
		if (ex != null) {
			if (ex instanceof RhinoException) {
				txt = ((RhinoException) ex).getMessage();
			} else if (ex instanceof JavaScriptException) {
				txt = ((JavaScriptException) ex).getLocalizedMessage();
			} else {
				txt = ownerString + " : " + ex.toString();
			}
		}
		system.log(txt);
	}

	/**
	 * Gets the dunesObjectType.
	 * 
	 * @return the dunesObjectType
	 */
	public String getDunesObjectType() {
		return this.dunesObjectType;
	}

	/**
	 * Sets the dunesObjectType.
	 * 
	 * @param value
	 *            value to set
	 */
	public void setDunesObjectType(String value) {
		this.dunesObjectType = value;
	}

	/**
	 * Gets the dunesObjectId.
	 * 
	 * @return the dunesObjectId
	 */
	public String getDunesObjectId() {
		return this.dunesObjectId;
	}

	/**
	 * Sets the dunesObjectId.
	 * 
	 * @param value
	 *            value to set
	 */
	public void setDunesObjectId(String value) {
		this.dunesObjectId = value;
	}

	/**
	 * Gets the elementName.
	 * 
	 * @return the elementName
	 */
	public String getElementName() {
		return this.elementName;
	}

	/**
	 * Sets the elementName.
	 * 
	 * @param value
	 *            value to set
	 */
	public void setElementName(String value) {
		this.elementName = value;
	}

	/**
	 * Gets the workflowTokenId.
	 * 
	 * @return the workflowTokenId
	 */
	public String getWorkflowTokenId() {
		return this.workflowTokenId;
	}

	/**
	 * Sets the workflowTokenId.
	 * 
	 * @param value
	 *            value to set
	 */
	public void setWorkflowTokenId(String value) {
		this.workflowTokenId = value;
	}

	/**
	 * Gets the debugVariable list
	 * 
	 * @return the debugVariables
	 */
	public List<DebugVariable> getDebugVariables() {
		return this.debugVariables;
	}

	/**
	 * Sets the debugVariable list.
	 * 
	 * @param value
	 *            the debugVariables to set
	 */
	public void setDebugVariables(List<DebugVariable> value) {
		this.debugVariables = value;
	}

	public String peekAdditionalLogInfo() {
		// An empty stack gives null instead of throwing EmptyStackException.
		return (!this.additionalLogInfo.isEmpty()) ? this.additionalLogInfo.peek() : null;
	}

	public String popAdditionalLogInfo() {
		return (!this.additionalLogInfo.isEmpty()) ? this.additionalLogInfo.pop() : null;
	}

	public void pushAdditionalLogInfo(String value) {
		this.additionalLogInfo.push(value);
	}

	public static final String PATTERN_CLASSSHUTER_FILE = "PatternClassShutter.list";
}
