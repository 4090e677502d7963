/*
 * Renders the action side of a chooser. It turns the selected object into a JavaScript call that
 * hands a display name and a serialized value back to the parent window. It also drives the
 * ChooserArray page used to build array values. Array values travel as one string joined with
 * WebformParameter.STRING_VALUES_SEPARATOR, and each piece is turned back into an object through
 * StringRepresentation and the visitor's factory. The listeners fetch the ChooserArray page from
 * the request cycle and then either rebuild its list and activate it, or reset its state.
 */
package ch.dunes.vso.web.webform.components.editors;

import ch.dunes.login.ldap.LdapGroup;
import ch.dunes.login.ldap.LdapUser;
import ch.dunes.model.ServerDunesObject;
import ch.dunes.model.StringRepresentation;
import ch.dunes.model.authorization.AuthorizationElement;
import ch.dunes.model.authorization.AuthorizationReference;
import ch.dunes.model.configuration.ConfigurationElement;
import ch.dunes.model.dunes.DunesObject;
import ch.dunes.model.dunes.Policy;
import ch.dunes.model.dunes.PolicyGeneric;
import ch.dunes.model.dunes.PolicyTemplate;
import ch.dunes.model.dunes.PolicyTemplateCategory;
import ch.dunes.model.dunes.ScriptModule;
import ch.dunes.model.dunes.ScriptModuleCategory;
import ch.dunes.model.resource.ResourceElement;
import ch.dunes.model.resource.ResourceElementCategory;
import ch.dunes.model.sdk.FinderResult;
import ch.dunes.model.sdk.ModuleInfo;
import ch.dunes.model.task.Task;
import ch.dunes.model.type.ArrayConvertor;
import ch.dunes.model.type.ConvertorContext;
import ch.dunes.model.type.ConvertorException;
import ch.dunes.model.type.UnsupportedTypeException;
import ch.dunes.model.webview.WebView;
import ch.dunes.model.workflow.Workflow;
import ch.dunes.model.workflow.WorkflowCategory;
import ch.dunes.model.workflow.WorkflowToken;
import ch.dunes.vso.web.FactoryException;
import ch.dunes.vso.web.webform.WebformParameter;
import ch.dunes.web.webview.WebVisitor;
import ch.dunes.web.webview.components.WidgetComponent;

import java.util.ArrayList;
import java.util.Date;

import org.apache.tapestry.IRequestCycle;
import org.apache.tapestry.annotations.Parameter;
import org.jboss.logging.Logger;

/**
 * Component to call the chooser editor.
 *
 * @web.component
 */
public abstract class ChooserSelectPart extends WidgetComponent{

	private static Logger log = Logger.getLogger(ChooserSelectPart.class);

	/**
	 *
	 * @return Object
	 * @web.parameter
	 */
	@Parameter(name="selectedObject", required=false)
	public abstract Object getSelectedObject();

	/**
	 *
	 * @return boolean
	 * @web.parameter
	 */
	@Parameter(name="isNotClickable", required=true)
	public abstract boolean isNotClickable();

	/**
	 *
	 * @return String
	 * @web.parameter
	 */
	@Parameter(name="type", required=true)
	public abstract String getType();

	/**
	 *
	 * @return String
	 * @web.parameter
	 */
	@Parameter(name="paramName", required=true)
	public abstract String getParamName();

	/**
	 *
	 * @return String
	 * @web.parameter
	 */
	@Parameter(name="formId", required=true)
	public abstract String getFormId();

	/**
	 * Used to know if the chooser has been called within a dialog box for arrays.
	 * @return boolean
	 * @web.parameter
	 */
	@Parameter(name="arrayChooser", required=true)
	public abstract boolean isArrayChooser();

	/**
	 *
	 * @return String
	 * @web.parameter
	 */
	@Parameter(name="arrayValues", required=false)
	public abstract String getArrayValues();

	/**
	 *
	 * @return String
	 * @web.parameter
	 */
	@Parameter(name="cancelArrayValues", required=false)
	public abstract String getCancelArrayValues();


	public ChooserSelectPart() {
	}

	/**
	 * Method for objects types in arrays. Call this method in order to cancel the
	 * ChooserArray editor.
	 * @param cycle The current cicle request.
	 */
	public void cancelArrayChooser (IRequestCycle cycle){
		// Cancelling restores the list decoded from arrayValues without adding the selection. The
		// counter is set to that list's size before the page is activated again.
		ChooserArray chooser = (ChooserArray) cycle.getPage("vco:ChooserArray");
		ArrayList<Object> list = getArrayFromChooserArray(getArrayValues());
		chooser.setArrayValues(list);
		chooser.setArrayCounter(list.size());
		// activate switches rendering to the ChooserArray page for this request.
		cycle.activate(chooser);
	}

	/**
	 * Method for objects types in arrays. Call this method in order to close the ChooserArray
	 * editor when you're done.
	 * @param cycle The current cicle request.
	 */
	public void closeArrayChooser (IRequestCycle cycle){
		ChooserArray chooser = (ChooserArray) cycle.getPage("vco:ChooserArray");
		ArrayList<Object> list = getArrayFromChooserArray(getArrayValues());
		// Same as cancelling, plus the current selection appended at the end. The selection may be
		// null because selectedObject is optional. With two stored values the counter becomes 3.
		list.add(getSelectedObject());
		chooser.setArrayValues(list);
		chooser.setArrayCounter(list.size());
		cycle.activate(chooser);
	}

	/**
	 * Method to close the chooser and reset its values.
	 * @param cycle IRequestCycle
	 */
	public void close (IRequestCycle cycle){
		// Resets the ChooserArray page without activating any page. Unlike cancel, it also marks
		// the page as changed.
		ChooserArray chooser = (ChooserArray) cycle.getPage("vco:ChooserArray");
		chooser.setSelectedLink(null);
		chooser.setArrayCounter(0);
		chooser.setChanged(true);
		// The list is cleared in place rather than replaced, so getArrayValues must already return
		// a list here.
		chooser.getArrayValues().clear();
		chooser.setEditorValue(null);
		chooser.setNotRightFormat(false);
		chooser.setAlreadyInArray(false);
	}

	/**
	 * Simple Method do delete all selected value
	 * @param cycle
	 */
	public void cancel (IRequestCycle cycle){
		// Same reset as close, but the changed flag is left as it was.
		ChooserArray chooser = (ChooserArray) cycle.getPage("vco:ChooserArray");
		chooser.setSelectedLink(null);
		chooser.setArrayCounter(0);
		chooser.getArrayValues().clear();
		chooser.setEditorValue(null);
		chooser.setNotRightFormat(false);
		chooser.setAlreadyInArray(false);
	}

	/**
	 * Method to get the method to send to the parent window. This method makes the
	 * difference between ModuleInfo objects and other type of objects. It
	 * also set the name of the object that will be displayed in the parent window.
	 * @return String
	 */
	public String getOnClickMethodName (){
		// Builds the JavaScript call text. The object name is escaped with convertToJsString,
		// while the serialized value is inserted as returned by toParam.
		String method = null;
		String objectName = "";
		StringRepresentation repr = null;
		String stringValue = "";

		if (this.getSelectedObject() != null){
			// A ModuleInfo sends only its display name and an empty value, and is addressed by the
			// parameter name. Every other object is addressed by the form id.
			if (this.getSelectedObject() instanceof ModuleInfo){
				method = "onClickButton('"+getParamName()+"','"+convertToJsString(((ModuleInfo)this.getSelectedObject()).getModuleDisplayName())+"','')";
			} else {
				// The instanceof chain is tested top to bottom and the first match picks the name
				// getter. A type that also extends a later branch's type must therefore stay above
				// it. Anything unmatched falls to the last branch, which casts it to DunesObject.
				if (this.getSelectedObject() instanceof FinderResult){
					FinderResult fr = (FinderResult)this.getSelectedObject();
					repr = getStringRepresentation(fr);
					objectName = ((FinderResult)this.getSelectedObject()).getDisplayName();
				} else if (this.getSelectedObject() instanceof Task) {
					Task task = (Task)this.getSelectedObject();
					objectName = task.getName();
					repr = getStringRepresentation(task);
				} else if (this.getSelectedObject() instanceof LdapGroup) {
					LdapGroup ldapG = (LdapGroup)this.getSelectedObject();
					objectName = ldapG.getCommonName();
					repr = getStringRepresentation(ldapG);
				} else if (this.getSelectedObject() instanceof LdapUser) {
					LdapUser ldapU = (LdapUser)this.getSelectedObject();
					objectName = ldapU.getCommonName();
					repr = getStringRepresentation(ldapU);
				} else if (this.getSelectedObject() instanceof Policy) {
					Policy policy = (Policy)this.getSelectedObject();
					objectName = policy.getName();
					repr = getStringRepresentation(policy);
				} else if (this.getSelectedObject() instanceof ScriptModule) {
					ScriptModule smodule = (ScriptModule)this.getSelectedObject();
					objectName = smodule.getName();
					repr = getStringRepresentation(smodule);
				} else if (this.getSelectedObject() instanceof Workflow) {
					Workflow workflow = (Workflow)this.getSelectedObject();
					objectName = workflow.getName();
					repr = getStringRepresentation(workflow);
				} else if (this.getSelectedObject() instanceof ScriptModuleCategory) {
					ScriptModuleCategory obj = (ScriptModuleCategory)this.getSelectedObject();
					objectName = obj.getName();
					repr = getStringRepresentation(obj);
				} else if (this.getSelectedObject() instanceof WorkflowCategory) {
					WorkflowCategory obj = (WorkflowCategory)this.getSelectedObject();
					objectName = obj.getName();
					repr = getStringRepresentation(obj);
				} else if (this.getSelectedObject() instanceof WorkflowToken) {
					WorkflowToken obj = (WorkflowToken)this.getSelectedObject();
					objectName = obj.getName();
					repr = getStringRepresentation(obj);
				} else if (this.getSelectedObject() instanceof ch.dunes.model.pkg.Package) {
					ch.dunes.model.pkg.Package obj = (ch.dunes.model.pkg.Package)this.getSelectedObject();
					objectName = obj.getName();
					repr = getStringRepresentation(obj);
				} else if (this.getSelectedObject() instanceof AuthorizationElement) {
					AuthorizationElement obj = (AuthorizationElement)this.getSelectedObject();
					objectName = obj.getName();
					repr = getStringRepresentation(obj);
				} else if (this.getSelectedObject() instanceof ResourceElement) {
					ResourceElement obj = (ResourceElement)this.getSelectedObject();
					objectName = obj.getName();
					repr = getStringRepresentation(obj);
				} else if (this.getSelectedObject() instanceof ConfigurationElement) {
					ConfigurationElement obj = (ConfigurationElement)this.getSelectedObject();
					objectName = obj.getName();
					repr = getStringRepresentation(obj);
				} else if (this.getSelectedObject() instanceof PolicyGeneric) {
					PolicyGeneric obj = (PolicyGeneric)this.getSelectedObject();
					objectName = obj.getName();
					repr = getStringRepresentation(obj);
				} else if (this.getSelectedObject() instanceof PolicyTemplate) {
					PolicyTemplate obj = (PolicyTemplate)this.getSelectedObject();
					objectName = obj.getName();
					repr = getStringRepresentation(obj);
				} else if (this.getSelectedObject() instanceof WebView) {
					WebView obj = (WebView)this.getSelectedObject();
					objectName = obj.getName();
					repr = getStringRepresentation(obj);
				} else if (this.getSelectedObject() instanceof ServerDunesObject) {
					ServerDunesObject obj = (ServerDunesObject)this.getSelectedObject();
					objectName = obj.getDisplayName();
					repr = getStringRepresentation(obj);
				} else if (this.getSelectedObject() instanceof PolicyTemplateCategory) {
					PolicyTemplateCategory obj = (PolicyTemplateCategory)this.getSelectedObject();
					objectName = obj.getName();
					repr = getStringRepresentation(obj);
				} else if (this.getSelectedObject() instanceof AuthorizationReference) {
					// Authorization references are named by their relation name instead of a plain
					// name.
					AuthorizationReference obj = (AuthorizationReference)this.getSelectedObject();
					objectName = obj.getRelationName();
					repr = getStringRepresentation(obj);
				}else if (this.getSelectedObject() instanceof ResourceElementCategory) {
					ResourceElementCategory obj = (ResourceElementCategory)this.getSelectedObject();
					objectName = obj.getName();
					repr = getStringRepresentation(obj);
				}
				else {
					DunesObject obj = (DunesObject)this.getSelectedObject();
					objectName = obj.getDunesObjectName();
					repr = getStringRepresentation(obj);
				}
				if (repr != null)
					stringValue = repr.toParam();
				method = "onClickButton('"+getFormId()+"','"+convertToJsString(objectName)+"','"+stringValue+"')";
			}
		} else {
			// With no selection the generated call only closes the window.
			method = "self.close();";
		}
		return method;
	}

	/**
	 * Get the method to send to the parent window for array choosers. It tells
	 * whether the element type is SecureString.
	 * @return String
	 */
	public String getOnClickMethodNameArray (){
		String type = getType();
		if (type.startsWith("Array/"))
			type = type.substring("Array/".length(), type.length());
		// The second argument is the literal text true or false, compared case-sensitively. For
		// example, "Array/SecureString" yields onClickButtonForArray('<formId>','true').
		return "onClickButtonForArray('"+getFormId()+"','"+(type.equals("SecureString"))+"')";
	}

	/**
	 * Return the method when the cancel button is pressed for array of chooser value.
	 * @return String
	 */
	public String getOnClickMethodNameCancel(){
		String method = null;
		// The element type is derived as in the other array helpers, with the "Array/" prefix
		// removed.
		String type = getType();
		if (type.startsWith("Array/"))
			type = type.substring("Array/".length(), type.length());
		Object o[] = null;
		String text = null;

		// Each separated piece is rebuilt into an object only to produce display text. The joined
		// string itself is passed back unchanged as the value. A piece that fails in any branch is
		// logged and skipped, so the display can list fewer items than the value holds.
		if (getCancelArrayValues() != null && !getCancelArrayValues().equals("")){
			ArrayList<Object> list = new ArrayList<Object>();
			o = getCancelArrayValues().split(WebformParameter.STRING_VALUES_SEPARATOR);
			for (int i = 0; i < o.length; i ++){
				// Simple types, matched ignoring case, wrap the raw piece in a
				// StringRepresentation and read its value back through the visitor's getFactory.
				if (type.equalsIgnoreCase("boolean") || type.equalsIgnoreCase("number") ||
						type.equalsIgnoreCase("SecureString") || type.equalsIgnoreCase("string")){
					try {
						StringRepresentation repr = new StringRepresentation(o[i]);
						Object object = repr.getObjectValue(getWebVisitor().getFactory());
						list.add(object);
					} catch (Exception e) {
						log.error("Error when trying to get the StringRepresentation from the object : " + o[i] + "." + e.getMessage());
					}
				} else {
					// A Date piece must decode to a String holding epoch milliseconds; otherwise
					// the cast or parse throws and the piece is skipped. The value is shown via
					// Date.toString in the server's default time zone, so a decoded "0" becomes
					// the epoch instant.
					if (type.equalsIgnoreCase("Date")){
						try {
							StringRepresentation repr = new StringRepresentation(o[i]);
							Object object = repr.getObjectValue(getWebVisitor().getFactory());
							Long timeLong = Long.parseLong((String)object);
							Date dateObject = new Date(timeLong.longValue());
							list.add(dateObject.toString());
						} catch (Exception e) {
							log.error("Error when trying to get the StringRepresentation from the object : " + o[i] + "." + e.getMessage());
						}
					} else {
						try {
							// Every other type is read as a URL parameter and fetched in remote
							// mode.
							StringRepresentation rep = StringRepresentation.getFromUrlParameter((String) o[i]);
							Object object = rep.fetchObjectValue(getWebVisitor().getFactory(), new ConvertorContext(ConvertorContext.Mode.Remote));
							list.add(object);
						} catch (FactoryException e) {
							log.error("Error when trying to get the factory");
						} catch (UnsupportedTypeException e) {
							log.error("Component error: Impossible to retrieve object with " + (String)o[i]);
						} catch (ConvertorException e) {
							log.error("Component error: Impossible to convert object with " + (String)o[i]);
						}
					}
				}
			}
			Object[] obj = new Object[list.size()];
			list.toArray(obj);
			// ArrayConvertor builds one display string from whatever pieces converted.
			text = (new ArrayConvertor()).toDisplayValue(obj);
			// Both the display text and the raw joined value are escaped with convertToJsString.
			method = "onClickButton('"+getFormId()+"','"+convertToJsString(text)+"','"+convertToJsString(getCancelArrayValues())+"')";
		} else {
			// With nothing to restore, the field is reset to the 'Choose...' label and an empty
			// value.
			method = "onClickButton('"+getFormId()+"','Choose...','')";
		}
		return method;
	}

	/**
	 * Get the StringRepresentation from a persistent object.
	 * @param obj Object
	 * @return StringRepresentation
	 */
	public StringRepresentation getStringRepresentation(Object obj){
		// Returns null when the object's type is unsupported or cannot be converted; both cases
		// are only logged.
		StringRepresentation repr = null;
		try {
			repr = new StringRepresentation(obj);
		} catch (UnsupportedTypeException e) {
			log.error("Component error: Impossible to retrieve object .");
		} catch (ConvertorException e) {
			log.error("Component error: Impossible to convert object .");
		}
		return repr;
	}

	/**
	 * Test if the parameter type is an array.
	 * @return boolean
	 */
	public boolean isArray(){
		String type = getType();
		// A missing type is treated as not an array instead of failing.
		if (type == null)
			return false;
		if (type.startsWith("Array/"))
			return true;
		return false;
	}

	/**
	 * Convert the separated values of the chooser array into a list of objects.
	 * Values that cannot be fetched are kept as strings.
	 * @param chooserArrayValues
	 * @return ArrayList<Object>
	 */
	public ArrayList<Object> getArrayFromChooserArray(String chooserArrayValues){
		ArrayList<Object> list = new ArrayList<Object>();

		// Null or empty input gives an empty mutable list, which closeArrayChooser then appends to
		// and both listeners count.
		if (chooserArrayValues != null && !chooserArrayValues.equals("")){
			String values[] = chooserArrayValues.split(WebformParameter.STRING_VALUES_SEPARATOR);
			String type = getType();
			if (type.startsWith("Array/"))
				type = type.substring("Array/".length(), type.length());

			for (int i = 0; i < values.length; i ++){
				try
				{
					Object o = null;
					// The visitor is looked up again for each piece. The piece is parsed for the
					// element type and fetched in remote mode through the user factory.
					WebVisitor visitor = WebVisitor.getWebVisitor(getRequestCycle());
					o = StringRepresentation.getFromUrlParameterOrStringValue(type, values[i], visitor.getUserFactory()).fetchObjectValue(visitor.getUserFactory(), new ConvertorContext(ConvertorContext.Mode.Remote));
					// A piece that fetches to null is kept as its raw string, so it still takes a
					// slot in the list.
					if (o == null)
						list.add(values[i]);
					else
						list.add(o);
				} catch (UnsupportedTypeException e){
					// Unsupported types are logged and the piece is dropped.
					log.error("Unsupported error when trying to convert string to '"
							+ type + "' value.", e);
				} catch (ConvertorException e){
					// Conversion failures are logged at debug level and also drop the piece.
					log.debug("Error when trying to convert string to '"
							+ type + "' value.", e);
				} catch (Exception e){
					// Any other exception, such as a failed factory lookup, keeps the raw string.
					// This catch must follow the specific ones, because Java rejects a catch whose
					// exception an earlier clause already covers.
					log.debug("Error when trying to get the factory.", e);
					list.add(values[i]);
				}
			}
			return list;
		} else {
			return list;
		}
	}
}
