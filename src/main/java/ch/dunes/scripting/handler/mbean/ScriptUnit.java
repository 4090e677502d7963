/*
 * A ScriptUnit holds one script, its named inputs and the names of outputs to read back, and runs
 * it once inside a MainScriptingObject. executeScript turns each input into a property of the
 * scripting object, runs the script, and converts the requested properties back into
 * ScriptProperty values. Its finally block then marks the unit finished, wakes threads waiting on
 * locker, and deletes the input properties and any temporary function. State only moves from idle
 * to running to finished. Other threads poll isIdle or isFinished, or block in waitForFinished,
 * and then read getOutputs, hasError and getErrorMessage.
 */
package ch.dunes.scripting.handler.mbean;

import ch.dunes.model.IObjectFactory;
import ch.dunes.model.type.ConvertorContext;
import ch.dunes.model.type.ConvertorException;
import ch.dunes.model.type.TypeConverter;
import ch.dunes.model.type.UnsupportedTypeException;
import ch.dunes.scripting.common.ScriptProperty;
import ch.dunes.scripting.server.script.MainScriptingObject;
import ch.dunes.util.UserToken;
import ch.dunes.workflow.engine.mbean.AttributesConverterHelper;

import java.util.Vector;

import org.jboss.logging.Logger;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;

public class ScriptUnit {

    /**
     * A unit is idle at construction, running once executeScript starts, and finished in its
     * finally block, whether or not the script failed.
     */
    public enum State {

        idle, running, finished
    }
    private Logger log;
    /**
     * Volatile so that threads polling isIdle or isFinished see the change without holding locker.
     */
    private volatile State state;
    private String script;
    private ScriptProperty[] args;
    private String[] desiredReturn;
    private ScriptProperty[] out;
    private String identifier;
    /**
     * Holds the exception caught in executeScript. When it is set, out stays null and hasError
     * returns true.
     */
    private Exception error;
    private String functionName;
    private String actionFullName;
    /**
     * Monitor used only to signal the finished state to threads blocked in waitForFinished.
     */
    private Object locker;

    public ScriptUnit(UserToken user, String script, ScriptProperty[] args, String[] desiredReturn) {
        this.log = Logger.getLogger(getClass());
        this.functionName = null;
        this.actionFullName = null;
        this.locker = new Object();
        this.state = State.idle;
        this.script = script;
        this.desiredReturn = desiredReturn;
        this.args = args;
        // A null args becomes an empty array, so buildParamsList and populateInputs can iterate
        // over it without a null check.
        if (args == null) {
            this.args = new ScriptProperty[0];
        }
    }

    public ScriptUnit(UserToken user, String script,
            ScriptProperty[] args, String[] desiredReturn,
            String functionName, String actionFullName) {
        this(user, script, args, desiredReturn);
        this.functionName = functionName;
        // Runs after this(...) has normalised args, because buildFunctionScript reads both script
        // and args to wrap the body.
        if (functionName != null) {
            this.script = buildFunctionScript();
        }

        this.actionFullName = actionFullName;
        // identifier is set only here; the four-argument constructor leaves it null, and that
        // value is passed on to mainScriptingObject.executeScript.
        this.identifier = actionFullName;
    }

    /**
     * Execute the script associated with this unit in mainScriptObject.
     * 
     * @param mainScriptingObject the scripting environment in wich scripts are executed
     */
    public synchronized void executeScript(MainScriptingObject mainScriptingObject,
            IObjectFactory factory) {
        String[] toClean = null;
        try {
            // Set inside the try, so a failure of the null check below still ends with the unit in
            // the finished state.
            state = State.running;

            if (mainScriptingObject == null) {
                throw new NullPointerException("Main scripting object cannot be null");
            }

            // Push action log
            if (actionFullName != null) {
                mainScriptingObject.pushAdditionalLogInfo(actionFullName);
            }

            // initial vars
            toClean = populateInputs(mainScriptingObject, factory);

            // execute script
            mainScriptingObject.executeScript(script, identifier);

            // genertate an argument object.
            out = populateOutputs(mainScriptingObject, desiredReturn);
        } catch (Exception ex) {
            // Any exception, including a conversion failure in populateInputs or populateOutputs,
            // is stored here instead of being thrown, and callers read it through hasError.
            error = ex;
        } finally {
            // Waiters are released before the input properties and the function are deleted from
            // the scripting object.
            synchronized (locker) {
                state = State.finished;
                locker.notifyAll();
            }
            // remove all data
            if (toClean != null) {
                for (String string : toClean) {
                    mainScriptingObject.delete(string);
                }
            }

            // remove all temp functions
            if (isFunction()) {
                Logger.getLogger(getClass()).debug("--Deleting '" + functionName + "' from context");
                mainScriptingObject.delete(functionName);
            }
        }

    }

    /**
     * Returns only names that exist as properties after the run, so the result can be shorter than
     * desiredReturn. A null desiredReturn gives an empty array. An undefined value is logged and
     * then converted.
     */
    private ScriptProperty[] populateOutputs(MainScriptingObject mainScriptingObject, String[] desiredReturn) throws ConvertorException, UnsupportedTypeException {
        Vector<ScriptProperty> results = new Vector<ScriptProperty>();
        if (desiredReturn != null) {
            for (String desired : desiredReturn) {

                if (ScriptableObject.hasProperty(mainScriptingObject, desired)) {
                    Object other = ScriptableObject.getProperty(mainScriptingObject, desired);
                    if (other instanceof Undefined) {
                        log.warn(String.format("Execution of action %s returned a javascript 'undefined' value. Perhaps a return statement is missing in this action? Will be converted to null.", actionFullName));
                    }
                    other = AttributesConverterHelper.convertFromScripting(other, new ConvertorContext());

                    ScriptProperty sp = ScriptProperty.createScriptProperty(desired, other);
                    results.add(sp);
                }

            }
        }
        ScriptProperty[] ret = new ScriptProperty[results.size()];
        return results.toArray(ret);
    }

    /**
     * Converts each non-null value from its string form, using the property's type and the
     * factory, and sets it as an external property. A null value is set with setProperty instead.
     * Arguments with a null name are skipped. Returns the names it set so executeScript can delete
     * them afterwards.
     */
    private String[] populateInputs(MainScriptingObject mainScriptingObject, IObjectFactory factory) throws ConvertorException, UnsupportedTypeException {

        if (args == null) {
            return new String[0];
        }

        Vector<String> changed = new Vector<String>();

        for (ScriptProperty sp : args) {
            if (sp.getName() != null) {

                String sValue = sp.getValue();

                if (sValue != null) {
                    // the value of the property is not null
                    // convert it to an Object using the right converter
                    Object value = TypeConverter.getSharedConverter().toObject(sp.getType(), sValue, factory);
                    mainScriptingObject.setExternalProperty(sp.getName(), value);
                } else {
                    // the value of the property is null
                    // set it with a null object
                    mainScriptingObject.setProperty(sp.getName(), null);
                }
                // The name is recorded even when its value was null, so cleanup removes that
                // property too.
                changed.add(sp.getName());
            }
        }

        String[] ret = new String[changed.size()];

        return changed.toArray(ret);
    }

    public boolean isIdle() {
        return state == State.idle;
    }

    public boolean isFinished() {
        return state == State.finished;
    }

    /**
     * Each wait is capped at 3000 ms and the loop checks the state again. A notifyAll sent before
     * this thread enters wait therefore delays it by at most one timeout.
     */
    public void waitForFinished() throws InterruptedException {
        while (!isFinished()) {
            synchronized (locker) {
                locker.wait(3000);
            }
        }
    }

    public ScriptProperty[] getOutputs() {
        return out;
    }

    public boolean hasError() {
        return error != null;
    }

    /**
     * Returns "Unknown error" when no error was stored or when the stored exception has a null
     * message.
     */
    public String getErrorMessage() {
        if (error != null && error.getMessage() != null) {
            return error.getMessage();
        }
        return "Unknown error";
    }

    public boolean isFunction() {
        return functionName != null;
    }

    /**
     * With functionName "f", args named a and b, and script "return a+b;", the result is "function
     * f(a, b) {\nreturn a+b;\n}\n_retVal = f(a, b);\n".
     */
    private String buildFunctionScript() {
        // build the params list
        String paramsList = buildParamsList();

        StringBuffer functionString = new StringBuffer("function ");
        functionString.append(functionName);
        functionString.append("(");
        functionString.append(paramsList);
        functionString.append(") {\n");
        functionString.append(script);
        functionString.append("\n}\n");
        // The call's result is stored in the scripting property _retVal, which populateOutputs
        // returns only if that name is among the desired returns.
        functionString.append("_retVal = ");
        functionString.append(functionName);
        functionString.append("(");
        functionString.append(paramsList);
        functionString.append(");\n");
        return functionString.toString();
    }

    /**
     * Joins the argument names with ", ". With no arguments it returns an empty string, which
     * gives the call "f()".
     */
    private String buildParamsList() {
        StringBuffer paramsList = new StringBuffer();
        for (int ii = 0; ii < args.length; ii++) {
            if (args != null && args.length > 0) {
                paramsList.append(args[ii].getName());
                if (ii < args.length - 1) {
                    paramsList.append(", ");
                }
            }
        }
        return paramsList.toString();
    }
}
