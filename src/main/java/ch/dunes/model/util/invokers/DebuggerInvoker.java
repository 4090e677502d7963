/*
 * Forwards debugger requests to the MBean registered as dunes:name=Debugger on the server that
 * MBeanServerFactory.findMBeanServer(null) lists first when the invoker is constructed. If no
 * server is registered, the constructor's iterator().next() throws NoSuchElementException. Through
 * these calls, callers manage breakpoints, debug locations and attached scripting debuggers, step
 * or resume execution, evaluate scripts and read or write the DebugMode attribute, without
 * touching JMX themselves. Each public method builds the ObjectName, packs its arguments with a
 * parallel array of type-name strings, calls invoke, getAttribute or setAttribute, and casts the
 * result. Checked JMX exceptions become DunesMBeanException, with one fixed code per exception
 * type, identical in every method. Apart from the server reference nothing is stored, so this
 * class imposes no order of calls.
 */
package ch.dunes.model.util.invokers;

import ch.dunes.mbean.util.DunesMBeanException;
import ch.dunes.model.debugger.Breakpoint;
import ch.dunes.model.debugger.DebugLocation;
import ch.dunes.model.debugger.IScriptingDebugger;
import ch.dunes.model.debugger.ScriptSlotEntry;

import java.util.List;

import javax.management.Attribute;
import javax.management.AttributeNotFoundException;
import javax.management.InstanceNotFoundException;
import javax.management.InvalidAttributeValueException;
import javax.management.MBeanException;
import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.management.ReflectionException;

/**
 *  Invokes the MBean Debugger.
 */
public class DebuggerInvoker {

	//======================= Fields =========================

	private MBeanServer mbeanServer = null;

	//======================= Ctors ==========================

	public DebuggerInvoker() {

		//getting active MBeanServer
        mbeanServer = MBeanServerFactory.findMBeanServer(null).iterator().next();

	}

	//======================= Methods ========================

	public List<Breakpoint> retrieveAllBreakpoints() throws DunesMBeanException {

        // Unchecked failures are not caught here and reach the caller unchanged. These include the
        // RuntimeMBeanException that JMX uses to wrap a runtime exception thrown by the operation,
        // and a ClassCastException from the result cast.
        try {
            // The ObjectName is parsed again on every call from the same literal. Because that
            // literal is well formed, the MalformedObjectNameException branch is reached only if
            // the string is edited.
            ObjectName objName = new ObjectName("dunes:name=Debugger");
            // An operation without arguments is invoked with null for both params and signature,
            // which JMX treats as empty arrays. The cast to a generic List is unchecked, so a list
            // holding other element types fails only later, when an element is read as a
            // Breakpoint.
            return (List<Breakpoint>) mbeanServer.invoke(objName, "retrieveAllBreakpoints", null, null);
        } catch (MalformedObjectNameException ex) {
			// Each JMX exception type maps to one fixed code, repeated identically in every method
			// below, so a change to a code must be made in all of them. The caught exception is
			// kept as the cause.
			throw new DunesMBeanException(3L, ex);
        } catch (InstanceNotFoundException ex) {
			// Thrown when nothing is registered under this name on the chosen server.
			throw new DunesMBeanException(2L, ex);
        } catch (MBeanException ex) {
			// When the operation itself throws a checked exception, JMX wraps it in
			// MBeanException, so failures raised inside the debugger surface with this code.
			throw new DunesMBeanException(4L, ex);
        } catch (ReflectionException ex) {
			// ReflectionException covers failures to locate or call the operation, such as an
			// operation name or signature that matches nothing on the MBean.
			throw new DunesMBeanException(5L, ex);
        }
	}

	/**
	 * Fetches the breakpoints for one object id and element name. Both strings are sent unchanged,
	 * so how null or unknown values are treated depends on the operation.
	 */
	public List<Breakpoint> retrieveBreakpoints(String dunesObjectId, String elementName) throws DunesMBeanException {

        try {
            ObjectName objName = new ObjectName("dunes:name=Debugger");
            Object[] params = new Object[] { dunesObjectId, elementName };
            // The signature lists the declared parameter types in the same order as params. JMX
            // uses it to select the operation, so a mismatch in count or type produces a
            // ReflectionException and no conversion is attempted.
            String[] sig = new String[] { "java.lang.String", "java.lang.String" };
            return (List<Breakpoint>) mbeanServer.invoke(objName, "retrieveBreakpoints", params, sig);
        } catch (MalformedObjectNameException ex) {
			throw new DunesMBeanException(3L, ex);
        } catch (InstanceNotFoundException ex) {
			throw new DunesMBeanException(2L, ex);
        } catch (MBeanException ex) {
			throw new DunesMBeanException(4L, ex);
        } catch (ReflectionException ex) {
			throw new DunesMBeanException(5L, ex);
        }
	}

	/**
	 * Registers a breakpoint and returns the Breakpoint object that the operation produces. For
	 * example, addBreakpoint(id, type, "main", 12) sends the four values exactly as given.
	 */
	public Breakpoint addBreakpoint(String dunesObjectId, String dunesObjectType, String elementName, int lineNumber) throws DunesMBeanException {

        try {
            ObjectName objName = new ObjectName("dunes:name=Debugger");
            // lineNumber is autoboxed to Integer to fit into the Object array.
            Object[] params = new Object[] { dunesObjectId, dunesObjectType, elementName, lineNumber };
            // The last entry is "int", the primitive type name, so the call matches an operation
            // declaring an int parameter. Writing "java.lang.Integer" here would ask for a
            // different signature, even though the boxed value is the same.
            String[] sig = new String[] { "java.lang.String", "java.lang.String", "java.lang.String", "int" };
            return (Breakpoint) mbeanServer.invoke(objName, "addBreakpoint", params, sig);
        } catch (MalformedObjectNameException ex) {
			throw new DunesMBeanException(3L, ex);
        } catch (InstanceNotFoundException ex) {
			throw new DunesMBeanException(2L, ex);
        } catch (MBeanException ex) {
			throw new DunesMBeanException(4L, ex);
        } catch (ReflectionException ex) {
			throw new DunesMBeanException(5L, ex);
        }
	}

	/**
	 * Removes one breakpoint by id. Any value returned by the operation is discarded, and an
	 * unknown id surfaces only if the operation throws.
	 */
	public void removeBreakpoint(String breakpointId) throws DunesMBeanException {

        try {
            ObjectName objName = new ObjectName("dunes:name=Debugger");
            Object[] params = new Object[] { breakpointId };
            String[] sig = new String[] { "java.lang.String" };
            mbeanServer.invoke(objName, "removeBreakpoint", params, sig);
        } catch (MalformedObjectNameException ex) {
			throw new DunesMBeanException(3L, ex);
        } catch (InstanceNotFoundException ex) {
			throw new DunesMBeanException(2L, ex);
        } catch (MBeanException ex) {
			throw new DunesMBeanException(4L, ex);
        } catch (ReflectionException ex) {
			throw new DunesMBeanException(5L, ex);
        }
	}

	public void removeAllBreakpoints() throws DunesMBeanException {

        try {
            ObjectName objName = new ObjectName("dunes:name=Debugger");
            // Like the other operations without arguments, this one passes null for params and
            // signature.
            mbeanServer.invoke(objName, "removeAllBreakpoints", null, null);
        } catch (MalformedObjectNameException ex) {
			throw new DunesMBeanException(3L, ex);
        } catch (InstanceNotFoundException ex) {
			throw new DunesMBeanException(2L, ex);
        } catch (MBeanException ex) {
			throw new DunesMBeanException(4L, ex);
        } catch (ReflectionException ex) {
			throw new DunesMBeanException(5L, ex);
        }
	}

	/**
	 * enableBreakpoint and disableBreakpoint differ only in the operation name they send. Each
	 * takes a single breakpoint id and returns nothing.
	 */
	public void enableBreakpoint(String breakpointId) throws DunesMBeanException {

        try {
            ObjectName objName = new ObjectName("dunes:name=Debugger");
            Object[] params = new Object[] { breakpointId };
            String[] sig = new String[] { "java.lang.String" };
            mbeanServer.invoke(objName, "enableBreakpoint", params, sig);
        } catch (MalformedObjectNameException ex) {
			throw new DunesMBeanException(3L, ex);
        } catch (InstanceNotFoundException ex) {
			throw new DunesMBeanException(2L, ex);
        } catch (MBeanException ex) {
			throw new DunesMBeanException(4L, ex);
        } catch (ReflectionException ex) {
			throw new DunesMBeanException(5L, ex);
        }
	}

	public void disableBreakpoint(String breakpointId) throws DunesMBeanException {

        try {
            ObjectName objName = new ObjectName("dunes:name=Debugger");
            Object[] params = new Object[] { breakpointId };
            String[] sig = new String[] { "java.lang.String" };
            mbeanServer.invoke(objName, "disableBreakpoint", params, sig);
        } catch (MalformedObjectNameException ex) {
			throw new DunesMBeanException(3L, ex);
        } catch (InstanceNotFoundException ex) {
			throw new DunesMBeanException(2L, ex);
        } catch (MBeanException ex) {
			throw new DunesMBeanException(4L, ex);
        } catch (ReflectionException ex) {
			throw new DunesMBeanException(5L, ex);
        }
	}

	/**
	 * Returns every debug location through the same unchecked List cast as retrieveAllBreakpoints.
	 */
	public List<DebugLocation> retrieveAllDebugLocations() throws DunesMBeanException {

        try {
            ObjectName objName = new ObjectName("dunes:name=Debugger");
            return (List<DebugLocation>) mbeanServer.invoke(objName, "retrieveAllDebugLocations", null, null);
        } catch (MalformedObjectNameException ex) {
			throw new DunesMBeanException(3L, ex);
        } catch (InstanceNotFoundException ex) {
			throw new DunesMBeanException(2L, ex);
        } catch (MBeanException ex) {
			throw new DunesMBeanException(4L, ex);
        } catch (ReflectionException ex) {
			throw new DunesMBeanException(5L, ex);
        }
	}

	/**
	 * Looks up a location by workflow token id, while the stepping, evaluation and
	 * scripting-debugger methods below take a debug location id. The two kinds of id are separate
	 * parameters and nothing here converts one into the other.
	 */
	public DebugLocation retrieveDebugLocation(String workflowTokenId) throws DunesMBeanException {

        try {
            ObjectName objName = new ObjectName("dunes:name=Debugger");
            Object[] params = new Object[] { workflowTokenId };
            String[] sig = new String[] { "java.lang.String" };
            return (DebugLocation) mbeanServer.invoke(objName, "retrieveDebugLocation", params, sig);
        } catch (MalformedObjectNameException ex) {
			throw new DunesMBeanException(3L, ex);
        } catch (InstanceNotFoundException ex) {
			throw new DunesMBeanException(2L, ex);
        } catch (MBeanException ex) {
			throw new DunesMBeanException(4L, ex);
        } catch (ReflectionException ex) {
			throw new DunesMBeanException(5L, ex);
        }
	}

	/**
	 * Uses the same argument layout as addBreakpoint with workflowTokenId added in front. The
	 * signature therefore has five entries, with the primitive "int" still last, matching
	 * lineNumber.
	 */
	public DebugLocation addDebugLocation(String workflowTokenId, String dunesObjectId, String dunesObjectType, String elementName, int lineNumber) throws DunesMBeanException {

        try {
            ObjectName objName = new ObjectName("dunes:name=Debugger");
            Object[] params = new Object[] { workflowTokenId, dunesObjectId, dunesObjectType, elementName, lineNumber };
            String[] sig = new String[] { "java.lang.String", "java.lang.String", "java.lang.String", "java.lang.String", "int" };
            return (DebugLocation) mbeanServer.invoke(objName, "addDebugLocation", params, sig);
        } catch (MalformedObjectNameException ex) {
			throw new DunesMBeanException(3L, ex);
        } catch (InstanceNotFoundException ex) {
			throw new DunesMBeanException(2L, ex);
        } catch (MBeanException ex) {
			throw new DunesMBeanException(4L, ex);
        } catch (ReflectionException ex) {
			throw new DunesMBeanException(5L, ex);
        }
	}

	/**
	 * Removes one debug location by its id and discards any result.
	 */
	public void removeDebugLocation(String debugLocationId) throws DunesMBeanException {

        try {
            ObjectName objName = new ObjectName("dunes:name=Debugger");
            Object[] params = new Object[] { debugLocationId };
            String[] sig = new String[] { "java.lang.String" };
            mbeanServer.invoke(objName, "removeDebugLocation", params, sig);
        } catch (MalformedObjectNameException ex) {
			throw new DunesMBeanException(3L, ex);
        } catch (InstanceNotFoundException ex) {
			throw new DunesMBeanException(2L, ex);
        } catch (MBeanException ex) {
			throw new DunesMBeanException(4L, ex);
        } catch (ReflectionException ex) {
			throw new DunesMBeanException(5L, ex);
        }
	}

	public void removeAllDebugLocations() throws DunesMBeanException {

        try {
            ObjectName objName = new ObjectName("dunes:name=Debugger");
            // Clears all debug locations through an operation without arguments, passing null
            // arrays as elsewhere.
            mbeanServer.invoke(objName, "removeAllDebugLocations", null, null);
        } catch (MalformedObjectNameException ex) {
			throw new DunesMBeanException(3L, ex);
        } catch (InstanceNotFoundException ex) {
			throw new DunesMBeanException(2L, ex);
        } catch (MBeanException ex) {
			throw new DunesMBeanException(4L, ex);
        } catch (ReflectionException ex) {
			throw new DunesMBeanException(5L, ex);
        }
	}

	/**
	 * Returns the IScriptingDebugger attached to a debug location. A null result is passed through
	 * as null, while an object of another type causes a ClassCastException.
	 */
	public IScriptingDebugger retrieveScriptingDebugger(String debugLocationId) throws DunesMBeanException {

        try {
            ObjectName objName = new ObjectName("dunes:name=Debugger");
            Object[] params = new Object[] { debugLocationId };
            String[] sig = new String[] { "java.lang.String" };
            return (IScriptingDebugger) mbeanServer.invoke(objName, "retrieveScriptingDebugger", params, sig);
        } catch (MalformedObjectNameException ex) {
			throw new DunesMBeanException(3L, ex);
        } catch (InstanceNotFoundException ex) {
			throw new DunesMBeanException(2L, ex);
        } catch (MBeanException ex) {
			throw new DunesMBeanException(4L, ex);
        } catch (ReflectionException ex) {
			throw new DunesMBeanException(5L, ex);
        }
	}

	public void addScriptingDebugger(String debugLocationId, IScriptingDebugger scriptingDebugger) throws DunesMBeanException {

        try {
            ObjectName objName = new ObjectName("dunes:name=Debugger");
            Object[] params = new Object[] { debugLocationId, scriptingDebugger };
            // The signature names the interface, not the runtime class of scriptingDebugger, so
            // any implementation matches an operation declared with an IScriptingDebugger
            // parameter.
            String[] sig = new String[] { "java.lang.String", "ch.dunes.model.debugger.IScriptingDebugger" };
            mbeanServer.invoke(objName, "addScriptingDebugger", params, sig);
        } catch (MalformedObjectNameException ex) {
			throw new DunesMBeanException(3L, ex);
        } catch (InstanceNotFoundException ex) {
			throw new DunesMBeanException(2L, ex);
        } catch (MBeanException ex) {
			throw new DunesMBeanException(4L, ex);
        } catch (ReflectionException ex) {
			throw new DunesMBeanException(5L, ex);
        }
	}

	/**
	 * Detaches the scripting debugger from the given debug location. The argument layout matches
	 * retrieveScriptingDebugger.
	 */
	public void removeScriptingDebugger(String debugLocationId) throws DunesMBeanException {

        try {
            ObjectName objName = new ObjectName("dunes:name=Debugger");
            Object[] params = new Object[] { debugLocationId };
            String[] sig = new String[] { "java.lang.String" };
            mbeanServer.invoke(objName, "removeScriptingDebugger", params, sig);
        } catch (MalformedObjectNameException ex) {
			throw new DunesMBeanException(3L, ex);
        } catch (InstanceNotFoundException ex) {
			throw new DunesMBeanException(2L, ex);
        } catch (MBeanException ex) {
			throw new DunesMBeanException(4L, ex);
        } catch (ReflectionException ex) {
			throw new DunesMBeanException(5L, ex);
        }
	}

	/**
	 * goNextLine, goNextElement, resume, suspend, stepInto and stepReturn share one shape: a
	 * single debugLocationId argument, a "java.lang.String" signature and no return value. Only
	 * the operation name differs between them.
	 */
	public void goNextLine(String debugLocationId) throws DunesMBeanException {

        try {
            ObjectName objName = new ObjectName("dunes:name=Debugger");
            Object[] params = new Object[] { debugLocationId };
            String[] sig = new String[] { "java.lang.String" };
            // For a void operation, invoke returns null, so nothing is kept from the call.
            mbeanServer.invoke(objName, "goNextLine", params, sig);
        } catch (MalformedObjectNameException ex) {
			throw new DunesMBeanException(3L, ex);
        } catch (InstanceNotFoundException ex) {
			throw new DunesMBeanException(2L, ex);
        } catch (MBeanException ex) {
			throw new DunesMBeanException(4L, ex);
        } catch (ReflectionException ex) {
			throw new DunesMBeanException(5L, ex);
        }
	}

	public void goNextElement(String debugLocationId) throws DunesMBeanException {

        try {
            ObjectName objName = new ObjectName("dunes:name=Debugger");
            Object[] params = new Object[] { debugLocationId };
            String[] sig = new String[] { "java.lang.String" };
            mbeanServer.invoke(objName, "goNextElement", params, sig);
        } catch (MalformedObjectNameException ex) {
			throw new DunesMBeanException(3L, ex);
        } catch (InstanceNotFoundException ex) {
			throw new DunesMBeanException(2L, ex);
        } catch (MBeanException ex) {
			throw new DunesMBeanException(4L, ex);
        } catch (ReflectionException ex) {
			throw new DunesMBeanException(5L, ex);
        }
	}

	/**
	 * The method returns as soon as invoke returns, and no state is recorded here.
	 */
	public void resume(String debugLocationId) throws DunesMBeanException {

        try {
            ObjectName objName = new ObjectName("dunes:name=Debugger");
            Object[] params = new Object[] { debugLocationId };
            String[] sig = new String[] { "java.lang.String" };
            mbeanServer.invoke(objName, "resume", params, sig);
        } catch (MalformedObjectNameException ex) {
			throw new DunesMBeanException(3L, ex);
        } catch (InstanceNotFoundException ex) {
			throw new DunesMBeanException(2L, ex);
        } catch (MBeanException ex) {
			throw new DunesMBeanException(4L, ex);
        } catch (ReflectionException ex) {
			throw new DunesMBeanException(5L, ex);
        }
	}

	public void suspend(String debugLocationId) throws DunesMBeanException {

        try {
            ObjectName objName = new ObjectName("dunes:name=Debugger");
            Object[] params = new Object[] { debugLocationId };
            String[] sig = new String[] { "java.lang.String" };
            mbeanServer.invoke(objName, "suspend", params, sig);
        } catch (MalformedObjectNameException ex) {
			throw new DunesMBeanException(3L, ex);
        } catch (InstanceNotFoundException ex) {
			throw new DunesMBeanException(2L, ex);
        } catch (MBeanException ex) {
			throw new DunesMBeanException(4L, ex);
        } catch (ReflectionException ex) {
			throw new DunesMBeanException(5L, ex);
        }
	}

	public void stepInto(String debugLocationId) throws DunesMBeanException {

        try {
            ObjectName objName = new ObjectName("dunes:name=Debugger");
            Object[] params = new Object[] { debugLocationId };
            String[] sig = new String[] { "java.lang.String" };
            mbeanServer.invoke(objName, "stepInto", params, sig);
        } catch (MalformedObjectNameException ex) {
			throw new DunesMBeanException(3L, ex);
        } catch (InstanceNotFoundException ex) {
			throw new DunesMBeanException(2L, ex);
        } catch (MBeanException ex) {
			throw new DunesMBeanException(4L, ex);
        } catch (ReflectionException ex) {
			throw new DunesMBeanException(5L, ex);
        }
	}

	public void stepReturn(String debugLocationId) throws DunesMBeanException {

        try {
            ObjectName objName = new ObjectName("dunes:name=Debugger");
            Object[] params = new Object[] { debugLocationId };
            String[] sig = new String[] { "java.lang.String" };
            mbeanServer.invoke(objName, "stepReturn", params, sig);
        } catch (MalformedObjectNameException ex) {
			throw new DunesMBeanException(3L, ex);
        } catch (InstanceNotFoundException ex) {
			throw new DunesMBeanException(2L, ex);
        } catch (MBeanException ex) {
			throw new DunesMBeanException(4L, ex);
        } catch (ReflectionException ex) {
			throw new DunesMBeanException(5L, ex);
        }
	}

	/**
	 * Evaluates script text at the given debug location and returns the operation's result as a
	 * String. A null result is returned unchanged, while a result of another type causes a
	 * ClassCastException.
	 */
	public String evalScript(String debugLocationId, String script) throws DunesMBeanException {

        try {
            ObjectName objName = new ObjectName("dunes:name=Debugger");
            Object[] params = new Object[] { debugLocationId, script };
            String[] sig = new String[] { "java.lang.String", "java.lang.String" };
            return (String) mbeanServer.invoke(objName, "evalScript", params, sig);
        } catch (MalformedObjectNameException ex) {
			throw new DunesMBeanException(3L, ex);
        } catch (InstanceNotFoundException ex) {
			throw new DunesMBeanException(2L, ex);
        } catch (MBeanException ex) {
			throw new DunesMBeanException(4L, ex);
        } catch (ReflectionException ex) {
			throw new DunesMBeanException(5L, ex);
        }
	}

	/**
	 * Lists the slot entries below rootScriptSlotEntryId for a debug location. Like the other list
	 * results, the cast is unchecked and the elements are not verified here.
	 */
	public List<ScriptSlotEntry> getScriptSlotEntries(String debugLocationId, String rootScriptSlotEntryId) throws DunesMBeanException {

        try {
            ObjectName objName = new ObjectName("dunes:name=Debugger");
            Object[] params = new Object[] { debugLocationId, rootScriptSlotEntryId };
            String[] sig = new String[] { "java.lang.String", "java.lang.String" };
            return (List<ScriptSlotEntry>) mbeanServer.invoke(objName, "getScriptSlotEntries", params, sig);
        } catch (MalformedObjectNameException ex) {
			throw new DunesMBeanException(3L, ex);
        } catch (InstanceNotFoundException ex) {
			throw new DunesMBeanException(2L, ex);
        } catch (MBeanException ex) {
			throw new DunesMBeanException(4L, ex);
        } catch (ReflectionException ex) {
			throw new DunesMBeanException(5L, ex);
        }
	}

	/**
	 * Reads the DebugMode attribute through getAttribute rather than invoke, which adds
	 * AttributeNotFoundException to the failures that must be mapped.
	 */
	public String getDebugMode() throws DunesMBeanException {

        try {
            ObjectName objName = new ObjectName("dunes:name=Debugger");
            return (String) mbeanServer.getAttribute(objName, "DebugMode");
        } catch (MalformedObjectNameException ex) {
			throw new DunesMBeanException(3L, ex);
        } catch (InstanceNotFoundException ex) {
			throw new DunesMBeanException(2L, ex);
        } catch (MBeanException ex) {
			throw new DunesMBeanException(4L, ex);
        } catch (ReflectionException ex) {
			throw new DunesMBeanException(5L, ex);
        } catch (AttributeNotFoundException ex) {
			// Codes 7 and 8 occur only in the two attribute methods; every operation method uses
			// codes 2 to 5.
			throw new DunesMBeanException(7L, ex);
        }
	}

	/**
	 * Writes DebugMode as a single Attribute. The value is sent as given with no check here, so
	 * validation happens on the MBean side.
	 */
	public void setDebugMode(String value) throws DunesMBeanException {

        try {
            Attribute att = new Attribute("DebugMode", value);
            ObjectName objName = new ObjectName("dunes:name=Debugger");
            mbeanServer.setAttribute(objName, att);
        } catch (MalformedObjectNameException ex) {
			throw new DunesMBeanException(3L, ex);
        } catch (InstanceNotFoundException ex) {
			throw new DunesMBeanException(2L, ex);
        } catch (MBeanException ex) {
			throw new DunesMBeanException(4L, ex);
        } catch (ReflectionException ex) {
			throw new DunesMBeanException(5L, ex);
        } catch (AttributeNotFoundException ex) {
			throw new DunesMBeanException(7L, ex);
        } catch (InvalidAttributeValueException ex) {
			// An InvalidAttributeValueException thrown by the server for the DebugMode value is
			// reported with this code.
			throw new DunesMBeanException(8L, ex);
        }
	}

}
