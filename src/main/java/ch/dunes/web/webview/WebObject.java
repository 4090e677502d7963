package ch.dunes.web.webview;

import ch.dunes.model.IVSOFactory;
import ch.dunes.model.StringRepresentation;
import ch.dunes.model.sdk.FinderResult;
import ch.dunes.model.sdk.ModuleInfo;
import ch.dunes.model.task.Task;
import ch.dunes.model.type.ConvertorContext;
import ch.dunes.model.type.ConvertorException;
import ch.dunes.model.type.TypeConverter;
import ch.dunes.model.type.UnsupportedTypeException;
import ch.dunes.model.workflow.Workflow;
import ch.dunes.model.workflow.WorkflowCategory;
import ch.dunes.model.workflow.WorkflowInput;
import ch.dunes.model.workflow.WorkflowToken;
import ch.dunes.stats.CallTracer;
import ch.dunes.util.URI;

import java.util.ArrayList;
import java.util.HashMap;

import ognl.Ognl;
import ognl.OgnlException;

import org.apache.hivemind.ApplicationRuntimeException;
import org.jboss.logging.Logger;

/**
 * Wrapper exposing properties of an object to the webview components.
 */
public class WebObject {
	private static final Logger log = Logger.getLogger(WebObject.class);

	/** Object. */
	private Object object;

	/** prefix prepended to the DOM id */
	private String domIdPrefix;

	public WebObject(Object pObject) {
		if (pObject == null) {
			String errMsg = "Cannot Instantiate WebObject with a null object";
			log.error(errMsg);
			throw new ApplicationRuntimeException(errMsg);
		}
		object = pObject;
	}

	public WebObject(String urlParameter, IVSOFactory factory) {

		// Every exit must end the watcher, so each catch block ends it before rethrowing.
		CallTracer.CallWatcher watcher = WebApplication.getWebApplication()
				.beginNewWatcher("new WebObject()");

		String errMsg;
		try {
			StringRepresentation strRepr = StringRepresentation.getFromUrlParameter(urlParameter);
			// A parameter that yields no representation leaves object null without an error,
			// unlike the other constructor.
			if (strRepr != null) {
				object = strRepr.fetchObjectValue(factory, new ConvertorContext(ConvertorContext.Mode.Remote));
			}
		} catch (UnsupportedTypeException e) {
			errMsg = "Component error: Impossible to retrieve object .";
			log.error(errMsg);
			watcher.end();
			throw new ApplicationRuntimeException(errMsg);
		} catch (ConvertorException e) {
			errMsg = "Component error: Impossible to convert object .";
			log.error(errMsg);
			watcher.end();
			throw new ApplicationRuntimeException(errMsg);
		}

		watcher.end();
	}

	public StringRepresentation getStringRepresentation()
			throws UnsupportedTypeException, ConvertorException {
		return new StringRepresentation(getObject());
	}

	public String getType() throws UnsupportedTypeException,
			ConvertorException {
		return getStringRepresentation().getType();
	}

	public String getStringValue() throws UnsupportedTypeException,
			ConvertorException {
		return getStringRepresentation().getStringValue();
	}

	/**
	 * @return me or a new FinderResult associated to this Object.
	 */
	public FinderResult getFinderResult(IVSOFactory factory) {

		// A FinderResult is returned as is, without a factory lookup.
		if (getObject() instanceof FinderResult) {
			return (FinderResult) getObject();
		}

		CallTracer.CallWatcher w = WebApplication.getWebApplication()
				.beginNewWatcher("WebObject.getFinderResult");

		FinderResult finderResult = null;

		try{
			StringBuffer buff = new StringBuffer();
			ConvertorContext cc=ConvertorContext.REMOTE_CONTEXT;
			// The object is written to its string form, and that string is parsed as a URI to
			// extract the id for findForId. Any failure is logged, the watcher is still ended, and
			// null is returned.
			TypeConverter.getSharedConverter().toString(buff, getType(),getObject(),cc);	


			String id= new URI(buff.toString()).getId();

			finderResult = (FinderResult) factory.findForId(getType(),id , ConvertorContext.REMOTE_CONTEXT);

		}catch (Exception e) {
			log.error("Error when converting the object : " + getObject()
					+ " in FinderResult");
		}

		w.end();

		return finderResult;
	}

	/**
	 * Get a named property of this object, evaluated as an OGNL expression.
	 * 
	 * @param name
	 *            the expression of the property to get
	 * @param valueIfNotFound
	 *            the value returned if the property is null or cannot be
	 *            evaluated
	 * @return the value of the property contained in the root object passed in
	 *         the constructor.
	 */
	public Object get(String name, String valueIfNotFound) {
		// The lookup order is: the custom mapping for the object's type, then "toParam" (any
		// case), then the local getters evaluated on this wrapper, then OGNL on the wrapped
		// object. A null result or any OGNL error yields valueIfNotFound. Every path ends the
		// watcher.
		Object result = null;
		CallTracer.CallWatcher w = WebApplication.getWebApplication()
				.beginNewWatcher("WebObject.get");
		if (hasCustomGetter(name)) {
			try {
				// Custom paths are evaluated on this wrapper, so "object.name" reads the name
				// property of getObject().
				result = Ognl.getValue(getCustomGetter(name), this);
			} catch (OgnlException e) {
				String errMsg = "Invalid mapping for property '" + name
						+ "' to '" + getCustomGetter(name) + " ' for object "
						+ getObject().toString() + " of class "
						+ getObject().getClass() + "\n";
				log.error(errMsg);
				w.end();
				return valueIfNotFound;
			}
		} else if (name.equalsIgnoreCase("toParam")) {
			result = toParam();
		} else if (getLocalGetter().contains(name)) {
			try {
				result = Ognl.getValue(name, this);
			} catch (OgnlException e) {
				String errMsg = "OgnlException exception with property '"
						+ name + "' for object " + toParam() + "\n";
				log.error(errMsg);
				w.end();
				return valueIfNotFound;
			}
		} else {
			try {
				result = Ognl.getValue(name, getObject());
			} catch (OgnlException e) {
				String errMsg = "Inexistant Property '" + name
						+ "' for object " + toParam() + "\n";
				log.error(errMsg);
				w.end();
				return valueIfNotFound;
			}
		}
		w.end();

		if (result == null) {
			return valueIfNotFound;
		}

		return result;
	}

	public Object get(String name) {
		return get(name, null);
	}

	/**
	 * Reads a property and, if it is a date-string, returns it re-formatted in
	 * the output date-format.
	 * 
	 * @param name
	 *            name of the property holding the date-string
	 * @param inputDateFormat
	 *            type of date-format in which the input date-string is
	 *            expressed, or null for default.
	 * @param outputDateFormat
	 *            date-format in which the date-string should be re-formatted,
	 *            or null for default.
	 * 
	 * @return an output date-string, re-formatted in accordance with the
	 *         output date-format, or the property value if it is not a string
	 */
	public Object getFormatedDate(String name, String inputDateFormat,
			String outputDateFormat) {
		Object anObj = get(name);

		if (anObj instanceof String) {
			return UtilWebviewComponent.getFormatedDate((String) anObj,
					inputDateFormat, outputDateFormat);
		}

		return anObj;
	}

	/**
	 * @return Array of properties names we do not want OGNL to process
	 */
	private ArrayList<String> getLocalGetter() {
		// A new list is built on every call.
		ArrayList<String> names = new ArrayList<String>();
		names.add("domId");
		names.add("domClass");
		names.add("type");
		return names;
	}

	/**
	 * @return HashMap of ognl paths for properties who must not be given to
	 *         Ognl directly
	 */
	private HashMap<String, String> getCustomOgnlGetters() {
		HashMap<String, String> names = new HashMap<String, String>();

		Object object = getObject();

		// we can accept mapping to be put null
		if (object == null) {
			return names;
		}

		// Virtual machine and folder types are matched by substring of the class name, not by
		// instanceof. Any class whose name contains, for example, "VimFolder" matches.
		String className = object.getClass().toString();

		/*
		 * {propertyName, ognlPath}
		 */
		
		if (object instanceof FinderResult) {

			names.put("id", "object.dunesId");
			names.put("displayName", "object.name");
			
		} else if(object instanceof Workflow) {
			
			names.put("displayName", "object.name");
			
		} else if(object instanceof WorkflowToken) {
			
			names.put("displayName", "object.displayTitle");
			names.put("state", "object.globalState");
			
		} else if(object instanceof WorkflowInput) {
			
			names.put("displayName", "object.displayTitle");
			
		} else if(object instanceof WorkflowCategory) {
			
			names.put("displayName", "object.name");
			
		} else if(object instanceof Task) {
			
			names.put("displayName", "object.name");
			
		} else if(object instanceof ModuleInfo) {
			
			names.put("displayName", "object.moduleDisplayName");
			names.put("description", "object.moduleDescription");
			names.put("version", "object.moduleVersion");		
			
		} else if (className.contains("VimVirtualMachine")
				|| className.contains("Vi4VirtualMachine")
				|| className.contains("Vi35VirtualMachine")) {			
			names.put("displayName", "object.name");
			names.put("state", "object.runtime.powerState.value");
		} else if (className.contains("VimFolder")
				|| className.contains("Vi4Folder")
				|| className.contains("Vi35Folder")) {
			names.put("displayName", "object.name");
		} else {
			log.debug("No custom rules found for object "
					+ getObject().toString());
		}

		return names;
	}

	public boolean hasCustomGetter(String name) {
		return getCustomOgnlGetters().containsKey(name);
	}

	public String getCustomGetter(String name) {
		return getCustomOgnlGetters().get(name);
	}

	public String getDomId() throws OgnlException {
		// A null id gives the prefix followed by "null".
		if (getDomIdPrefix() != null) {
			return getDomIdPrefix() + get("id");
		} else {
			return (String) get("id");
		}

	}

	public String getDomClass() throws OgnlException {
		String state = null;
		// A state is appended after an underscore; for example, type "Vm" with state "poweredOn"
		// gives "Vm_poweredOn" before the camel-case transform. A non-string state causes a
		// ClassCastException, which is caught and treated as no state.
		String result = (String) get("type");
		try {
			state = (String) get("state");
		} catch (Exception e) {
			state = null;
			log.debug("This object has no 'state' properties.");
		}
		if (state != null) {
			result = result.concat("_" + state);
		}
		return WebviewHelper.transformToCamelFormat(result);
	}

	public String toParam() {
		return WebviewHelper.objectToParam(getObject());
	}

	public String getDomIdPrefix() {
		return domIdPrefix;
	}

	public void setDomIdPrefix(String domIdPrefix) {
		this.domIdPrefix = domIdPrefix;
	}

	public Object getObject() {
		return object;
	}

	public void setObject(Object object) {
		this.object = object;
	}
}
