package ch.dunes.model;

import ch.dunes.model.client.VSOFactoryClient;
import ch.dunes.model.dunes.DunesObject;
import ch.dunes.model.dunes.IDunesObjectFinder;
import ch.dunes.model.dunes.ScriptModule;
import ch.dunes.model.dunes.ScriptModuleCategory;
import ch.dunes.model.dunes.ScriptModuleHelper;
import ch.dunes.model.fileattachment.FileAttachment;
import ch.dunes.model.fileattachment.IFileAttachmentFactory;
import ch.dunes.model.sdk.FinderResult;
import ch.dunes.model.sdk.SDKFinderException;
import ch.dunes.model.sdk.SDKNoSuchTypeException;
import ch.dunes.model.task.ITaskFactory;
import ch.dunes.model.type.ConvertorContext;
import ch.dunes.query.DunesQuery;
import ch.dunes.query.DunesQueryResult;
import ch.dunes.query.QueryExpressionEqual;
import ch.dunes.util.DunesServerException;
import ch.dunes.util.MalformedURIException;
import ch.dunes.util.URI;

import java.io.UnsupportedEncodingException;
import java.rmi.RemoteException;

import javax.ejb.ObjectNotFoundException;

/**
 * 
 * Static fuctions to create and resolve object-URIs
 * 
 * This class is not meant to be instantiated and contains only static functions
 * and variables.
 * 
 */
public class URIGenerator {

	
	/**
	 * Scheme prefix; every builder starts its buffer with PROTOCOL + "://".
	 */
	public static final String PROTOCOL = "dunes";

	/**
	 * Host part of every URI built here; fromUri checks the host only for Task URIs.
	 */
	public static final String DUNES_PROVIDER = "service.dunes.ch";
	public static final String VMWARE_PROVIDER = "service.vmware.com";
	public static final String MICROSOFT_PROVIDER = "service.micrososft.com";
	
	/**
	 * Service name for objects found through the type SDK; fromUri sends it to findForId, with
	 * uri.getDunesObjectName() as the type.
	 */
	public static final String SDK_OBJECT =	"CustomSDKObject";
	
	/**
	 * Create an URI for a custom object
	 * @param sdkObjectType The typ of the object as named in the type SDK
	 * @param id The ID of the object
	 * @return The URI pointing to the custom object
	 */
	public static URI toUri(String sdkObjectType, String id) {
		StringBuffer sb = new StringBuffer(PROTOCOL + "://");
		sb.append(DUNES_PROVIDER + "/" + SDK_OBJECT);
		appendAttribute(sb, "id", id);
		appendAttribute(sb, "dunesName", sdkObjectType);
		
		URI uri = null;
		try {
			// On MalformedURIException the method returns null, so callers must handle a null
			// result.
			uri = new URI(sb.toString());
		} catch (MalformedURIException e) {
			e.printStackTrace();
		}
		
		return uri;
	}
	
	/**
	 * Create an URI for an object supporting the action interface
	 * @param id The ID of the object
	 * @param name The name of the action
	 * @param category The category of the action
	 * @return The URI pointing to the custom action
	 */
	public static URI createUriForScriptModule(String id, String name, String category) {
		StringBuffer sb = new StringBuffer(PROTOCOL + "://");
		// Script modules are always written under service "Action"; fromUri resolves that service
		// by name and category, not by id.
		sb.append(DUNES_PROVIDER + "/" + "Action");
		appendAttribute(sb, "id", id);
		appendAttribute(sb, "dunesName", "Action");
		appendAttribute(sb, "name", name);
		// Each value must be non-null, since appendAttribute calls replaceAll on it.
		appendAttribute(sb, "category", category);
		
		URI uri = null;
		try {
			uri = new URI(sb.toString());
		} catch (MalformedURIException e) {
			e.printStackTrace();
		}
		
		return uri;
	}
	
	
	
	/**
	 * Generate an URI for an model object
	 * 
	 * @param object The object to create the URI for.
	 * @return The URI to the object.
	 * @throws UnsupportedEncodingException Thrown if the model object
	 *             specified is not supported by the URI resolver.
	 */
	public static URI toUri(Object object) throws UnsupportedEncodingException {
		// The buffer is created before the type checks; the ScriptModule branch returns early and
		// does not use it.
		StringBuffer sb = new StringBuffer(PROTOCOL + "://");
		// Branches are tested in order, so an object matching several of these types takes the
		// first one; DunesObject is last.
		if (object instanceof ScriptModule) {
			// The module's category must be non-null, because its name becomes the category
			// attribute.
			return createUriForScriptModule(((ScriptModule) object).getId(), ((ScriptModule) object).getName(), ((ScriptModule) object).getScriptModuleCategory().getName());
		}
		else if (object instanceof ch.dunes.model.pkg.Package) {
			sb.append(DUNES_PROVIDER + "/" + ((ch.dunes.model.pkg.Package) object).getDunesObjectName());
			appendAttribute(sb, "id", ((ch.dunes.model.pkg.Package) object).getId());
			appendAttribute(sb, "dunesName", ((ch.dunes.model.pkg.Package) object).getDunesObjectName());
			appendAttribute(sb, "name", ((ch.dunes.model.pkg.Package) object).getName());
		}
		else if (object instanceof ScriptModuleCategory) {
			// Categories go under service "Module", which fromUri resolves by the name attribute
			// alone.
			sb.append(DUNES_PROVIDER + "/" + "Module");
			appendAttribute(sb, "id", ((ScriptModuleCategory) object).getId());
			appendAttribute(sb, "dunesName", "Module");
			appendAttribute(sb, "name", ((ScriptModuleCategory) object).getName());
		}
		else if (object instanceof FinderResult) {
			sb.append(DUNES_PROVIDER + "/" + SDK_OBJECT);
			appendAttribute(sb, "id", ((FinderResult) object).getId());
			appendAttribute(sb, "dunesName", ((FinderResult) object).getType());
		}
		else if (object instanceof FileAttachment) {
			// No dunesName is added here; fromUri resolves the service name FileAttachment by id
			// only, through IFileAttachmentFactory.
			sb.append(DUNES_PROVIDER + "/" + ((FileAttachment) object).getDunesObjectName());
			appendAttribute(sb, "id", ((FileAttachment) object).getId());
			appendAttribute(sb, "mimetype", ((FileAttachment) object).getMimeType());
			appendAttribute(sb, "name", ((FileAttachment) object).getName());
		}
		else if (object instanceof DunesObject) {
			sb.append(DUNES_PROVIDER + "/" + ((DunesObject) object).getDunesObjectName());
			appendAttribute(sb, "id", ((DunesObject) object).getId());
			appendAttribute(sb, "dunesName", ((DunesObject) object).getDunesObjectName());
		}
		else {
			// A null argument also lands here, because instanceof is false for null.
			throw new UnsupportedEncodingException("Cannot create URI");
		}
		
		// The string is parsed only after a branch has filled the buffer; the early return and the
		// throw skip this step.
		URI uri = null;
		try {
			uri = new URI(sb.toString());
		} catch (MalformedURIException e) {
			e.printStackTrace();
		}

		return uri;
	}

	/**
	 * Resolve the object an URI points to, using the given factory.
	 */
	public static Object fromUri(URI uri, IObjectFactory factory, ConvertorContext convertorContext) throws RemoteException,
			DunesServerException, ObjectNotFoundException {
		// The id is read before the factory check, so a null uri throws before the "Factory is
		// null" message.
		String id = uri.getId();
		if (factory == null) {
			throw new NullPointerException ("Factory is null");
		}
		// Each branch returns only when the factory has the needed interface; otherwise control
		// falls through to the ObjectNotFoundException at the end.
		if (uri.getServiceName().equals("Task")) {
			// Task is the only service whose host is checked; a Task URI from another host falls
			// through and fails.
			if (uri.getURI().getHost().equals(DUNES_PROVIDER)) {
				if (factory instanceof ITaskFactory) {
					return ((ITaskFactory) factory).getTaskForId(id);
				}
			}
		}
		else if (uri.getServiceName().equals("Policy")) {
			if (factory instanceof IDunesObjectFinder) {
				return ((IDunesObjectFinder) factory).getPolicyForId(id);
			}
		}
		else if (uri.getServiceName().equals("PolicyTemplate")) {
			if (factory instanceof IDunesObjectFinder) {
				return ((IDunesObjectFinder) factory).getPolicyTemplateForId(id);
			}
		}
		else if (uri.getServiceName().equals("ScriptModule") || uri.getServiceName().equals("Action")) {
			if (factory instanceof IDunesObjectFinder) {
				// Name and category come from the query map; a missing key gives null, which is
				// passed on to findScriptModule.
				String name = (String) uri.getQuery().get("name");
				String category = (String) uri.getQuery().get("category");
				return (ScriptModule) ScriptModuleHelper.findScriptModule((IDunesObjectFinder) factory, category, name);
			}
		}
		else if (uri.getServiceName().equals("Package")) {
			if (factory instanceof IDunesObjectFinder) {
				String name = (String) uri.getQuery().get("name");
				return ((IDunesObjectFinder) factory).getPackageForName(name);
			}
		}
		else if (uri.getServiceName().equals("ScriptModuleCategory")  || uri.getServiceName().equals("Module")) {
			if (factory instanceof IDunesObjectFinder) {
				String name = (String) uri.getQuery().get("name");
				return ((IDunesObjectFinder) factory).getScriptModuleCategoryForName(name);
			}
		}
		else if (uri.getServiceName().equals("Workflow")) {
			if (factory instanceof IDunesObjectFinder) {
				return ((IDunesObjectFinder) factory).getWorkflowForId(id);
			}
		}
		else if (uri.getServiceName().equals("WorkflowToken")) {
			if (factory instanceof IDunesObjectFinder) {
				return ((IDunesObjectFinder) factory).getWorkflowTokenForId(id);
			}
		}
		else if (uri.getServiceName().equals("WebView")) {
			if (factory instanceof IDunesObjectFinder) {
				return ((IDunesObjectFinder) factory).getWebViewForId(id);
			}
		}
		else if (uri.getServiceName().equals("ResourceElement")) {
			if (factory instanceof IDunesObjectFinder) {
				return ((IDunesObjectFinder) factory).getResourceElementForId(id);
			}
		}
		else if (uri.getServiceName().equals("ConfigurationElement")) {
			if (factory instanceof IDunesObjectFinder) {
				return ((IDunesObjectFinder) factory).getConfigurationElementForId(id);
			}
		}
		else if (uri.getServiceName().equals("LogEvent")) {
			if (factory instanceof VSOFactoryClient) {
				return ((VSOFactoryClient) factory).getLogFactory().getLogEventForId(id);
			}
		}
		else if (uri.getServiceName().equals(SDK_OBJECT)) {
			if (factory instanceof IDunesObjectFinder) {
				String typeName = uri.getDunesObjectName();
				try {
					// SDK errors are turned into ObjectNotFoundException, so callers see one
					// exception type for lookup failures.
					return ((IDunesObjectFinder) factory).findForId(typeName, id, convertorContext);
				} catch (SDKNoSuchTypeException e) {
					throw new ObjectNotFoundException("Unknown type : " + typeName);
				} catch (SDKFinderException e) {
					throw new ObjectNotFoundException("Unable to find object : " + e.getMessage());
				}
			}
		}
		else if (uri.getServiceName().equals("FileAttachment")) {
			if (factory instanceof IFileAttachmentFactory) {
				return ((IFileAttachmentFactory) factory).getFileAttachment(id);
			}
		}
		else {
			//try to find the object with the uri name from typ sdk
			if (factory instanceof IDunesObjectFinder) {
				// Any other service name is treated as a type name and searched by an equality
				// match on id.
				DunesQuery dunesQuery = new DunesQuery(new QueryExpressionEqual("id", id), 1L);
				DunesQueryResult result = ((IDunesObjectFinder) factory).findForQuery(uri.getServiceName(), dunesQuery);
				// An object is returned only when the total count is exactly 1; zero matches or
				// several give null instead of an exception, unlike the named branches.
				if (result != null && result.getTotalCount() == 1) {
					return result.getElements().get(0);
				}
				else {
					return null;
				}
				
			}
		}

		// Reached when the service matched a branch whose factory type check failed, or when a
		// Task URI has another host.
		throw new ObjectNotFoundException("Cannot fetch object from uri : " + uri);
	}

	/**
	 * Escape an attribute value and add it to the URI
	 * @param sb
	 * @param name
	 * @param value
	 */
	public static void appendAttribute(StringBuffer sb, String name, String value) {
		// escape the value
		// % = %25
		value = value.replaceAll("%", "%25");
		// Percent signs are replaced before everything else; if they came later, the % that these
		// steps insert would be escaped again, and "a b" would become "a%2520b" instead of
		// "a%20b".
		value = value.replaceAll(" ", "%20");
		value = value.replaceAll("=", "%3D");
		value = value.replaceAll(",", "%2C");
		value = value.replaceAll("&", "%26");
		value = value.replaceAll("<", "%3C");
		value = value.replaceAll(">", "%3E");
		// replaceAll takes a regex, so "\\\\" matches one backslash, and {, }, |, ^, [, ], $ are
		// escaped to be matched literally.
		value = value.replaceAll("\\\\", "%5C");
		value = value.replaceAll("#", "%23");
		value = value.replaceAll("\\{", "%7B");
		value = value.replaceAll("\\}", "%7D");
		value = value.replaceAll("\\|", "%7C");
		value = value.replaceAll("\\^", "%5E");
		value = value.replaceAll("~", "%7E");
		value = value.replaceAll("\\[", "%5B");
		value = value.replaceAll("\\]", "%5D");
		value = value.replaceAll("`", "%60");
		value = value.replaceAll(";", "%3B");
		value = value.replaceAll("\\$", "%24");

		// The whole buffer is searched, so any "?" already in it makes the next attribute start
		// with "&".
		if (sb.indexOf("?") == -1) {
			sb.append("?" + name + "='" + value + "'");
		}
		else {
			sb.append("&" + name + "='" + value + "'");
		}
	}
	
	/**
	 * Prints a sample custom-object URI built by toUri(String, String).
	 */
	public static void main(String[] args) {
		URI uri = toUri("T-System:OS", "win2003");
		System.out.println("URI : " + uri);
	}
}
