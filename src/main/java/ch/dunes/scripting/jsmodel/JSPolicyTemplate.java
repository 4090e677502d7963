package ch.dunes.scripting.jsmodel;

import ch.dunes.model.Attribute;
import ch.dunes.model.client.IVSOFactoryClient;
import ch.dunes.model.dunes.IDunesObjectFactory;
import ch.dunes.model.dunes.Policy;
import ch.dunes.model.dunes.PolicyItem;
import ch.dunes.model.dunes.PolicyItemObject;
import ch.dunes.model.dunes.PolicyItemSchedule;
import ch.dunes.model.dunes.PolicyTemplate;
import ch.dunes.model.dunes.PolicyTemplateCategory;
import ch.dunes.model.dunes.VersionHistoryHelper;
import ch.dunes.model.dunes.VersionHistoryItem;
import ch.dunes.model.dunes.xml.XmlPolicyContentWriter;
import ch.dunes.util.RecurrencePattern;
import ch.dunes.util.UserToken;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.EvaluatorException;
import org.mozilla.javascript.Scriptable;

/** 
 * This class create a JSPolicyTemplate object in the JavaScript engine. It allows
 * a controlled access to PolicyTemplate object.
 * 
 */
public class JSPolicyTemplate extends JSObject {

	private static final long serialVersionUID = 1L;

	public static final String JS_NAME = "PolicyTemplate";

	/**
	 * Create a JSObject for a model object. The object is added to the
	 * JavaScript scope. Nothing is created if the object passed is null
	 *  
	 * @param scope The JavaScript scope
	 * @param vh The model object to inject
	 * @return The PolicyTemplate object if vh was non null
	 * @throws EvaluatorException In case of problem
	 */
	public static JSPolicyTemplate createInstance(Scriptable scope, Object vh) 
	throws EvaluatorException {

        if (vh == null) {
        	return null;
        }

        Context ctx = Context.getCurrentContext();
        JSPolicyTemplate myObject = null;
        try {
        	Object args[] = { vh }; 
            myObject = (JSPolicyTemplate) ctx.newObject(scope, JS_NAME, args);
            myObject.setModelObject(vh);
        } catch (Exception e) {
        	throw new EvaluatorException("Cannot create PolicyTemplate object : " + e);
        }

        return myObject;
	}

	private PolicyTemplate getPolicyTemplate() {
		return (PolicyTemplate)m_dbObject;
	}

	/**
	 * Getter of the name JavaScript property
	 * @return The name of the PolicyTemplate instance
	 */
	@SuppressWarnings("unused")
	public String jsGet_name() {
		return getPolicyTemplate().getName();
	}

	/**
	 * Getter of the description JavaScript property
	 * @return The description of the PolicyTemplate instance
	 */
	@SuppressWarnings("unused")
	public String jsGet_description() {
		return getPolicyTemplate().getDescription();
	}

	@SuppressWarnings("unused")
	public String jsGet_version() {
		return getPolicyTemplate().getVersion();
	}
	
	@SuppressWarnings("unused")
	public Object jsGet_versionHistoryItems() {
		Collection<VersionHistoryItem> all = getPolicyTemplate().getVersionHistory().getVersionHistoryItems();
		// The array is sized from the collection before iterating. The cast below assumes each
		// VersionHistoryItem wraps as a JSVersionHistoryItem.
		JSVersionHistoryItem [] result = new JSVersionHistoryItem[all.size()];
		
		int i = 0;
		for (Iterator<VersionHistoryItem> iter = all.iterator() ; iter.hasNext() ; ) {
			VersionHistoryItem vhi = iter.next();
			Object obj = Definitions.newScriptableObject(this, vhi);
			result[i] = (JSVersionHistoryItem)obj;
			i++;
		}
		
		return Definitions.newScriptableObject(this, result);
	}

	public String getClassName() {
		return JS_NAME;
	}

	/**
	 * JavaScript method creating a policy from this template
	 * @param name the name of the new policy
	 * @param properties The objects to inject, by tag
	 * @return The new policy instance
	 * @throws EvaluatorException In case of problem
	 */
	@SuppressWarnings("unused")
	public JSPolicy jsFunction_apply(String name, Object properties) throws EvaluatorException {
		
		// A null name defaults to "Instance of " followed by the template name.
		if (name == null) {
			name = "Instance of " + getPolicyTemplate().getName();
		}
		
		Hashtable table = null;
		
		// Only JSProperties or Hashtable are read. Anything else, null included, counts as no
		// properties.
		if (properties instanceof JSProperties) {
			table = ((JSProperties)properties).getHashtable();
		} else if (properties instanceof Hashtable) {
			table = (Hashtable)properties;
		} else {
			table = new Hashtable();
		}
		
        // Controlling args 
        for (Enumeration tableEnum = table.keys(); tableEnum.hasMoreElements() ;) {  
        	// Every key is checked against the template before anything is created. An unknown tag
        	// aborts with nothing inserted.
        	String tag = tableEnum.nextElement().toString();
        	if (getPolicyTemplate().forTag(tag) == null) {
        		throw new EvaluatorException("Unable to set tag '" + tag + "' to policy, tag not exist");
        	}
        }
		
		try {
			PolicyTemplate policyTemplateToApply = getPolicyTemplate();
			IVSOFactoryClient factory = (IVSOFactoryClient) policyTemplateToApply.getFactory();

			// Once insertPolicy succeeds, a later failure leaves the inserted policy in place and
			// only reports an EvaluatorException.
			Policy policy = new Policy(null, null);

			// The policy
			policy.setName(name);
			policy.setAllowedOperations(policyTemplateToApply.getAllowedOperations());
			policy.setDescription(policyTemplateToApply.getDescription());
			// New policies are always held by "server".
			policy.holderId = "server";
			String pt = "pt=" + policyTemplateToApply.getName();
			// This trims two characters at a time while the length is over 50. For example, 52
			// characters become 50, but 53 become 51 and then 49.
			while (pt.length() > 50) {
				pt = pt.substring(0, pt.length() - 2);
			}
			policy.setObjectName(pt);
			UserToken token = factory.getUserToken();

			// Credentials
			policy.setRunningUserName(token.getUserName());
			// The password is encoded before it is stored on the policy.
			String encoded = UserToken.encodePassword(new String(token.getPassword()));
			policy.setRunningPassword(encoded);

			policy = factory.insertPolicy(policy);
			
			XmlPolicyContentWriter writer = new XmlPolicyContentWriter();
			// The template content is written to XML and set on the new policy. It is then loaded,
			// so forTag below finds the template's items.
			String xml = writer.getXmlContentFromPolicyGeneric(policyTemplateToApply, true);
			policy.setXmlContent(xml);
			policy.getPolicyContent().setObfuscationOwner(policyTemplateToApply.getPolicyContent().getObfuscationOwner()); 
			
			policy.loadContent();
			
			for (Enumeration tableEnum = table.keys(); tableEnum.hasMoreElements() ;) {
				String k = tableEnum.nextElement().toString();
				Object val = table.get(k);
				// Object items take the converted value. Schedule items change only if the value
				// converts to a RecurrencePattern, and other kinds are left untouched. A
				// conversion failure stops the apply and is reported to the script.
				PolicyItem item = policy.forTag(k);
				if (item instanceof PolicyItemObject) {
					try {
						val = Definitions.toJavaObject( val);
						((PolicyItemObject)item).setObject(val);
					} catch (UnsupportedEncodingException e) {
						throw e;
					}
				} else if (item instanceof PolicyItemSchedule) {
					try {
						val = Definitions.toJavaObject( val);
						if (val instanceof RecurrencePattern) {
							RecurrencePattern pattern = (RecurrencePattern)val;
							((PolicyItemSchedule)item).setRecurrentPattern(pattern);
						}
					} catch (ParseException e) {
						throw e;
					}
				}
			}
			
			// The content is saved once, after all tag values are applied.
			policy.savePolicyContent();
			// The policy gets the template's last version, or "0.0.0" if the template has none,
			// recorded under the token's user.
			VersionHistoryItem ptvh = VersionHistoryHelper.getLastVersion((IDunesObjectFactory)policy.getFactory(),
					policyTemplateToApply);
			if (ptvh != null) {
				VersionHistoryHelper.setLastVersion((IDunesObjectFactory)policy.getFactory(), 
						policy,
						ptvh.getVersion(),
                        "Policy applied in script",
                        token.getUserName());
			} else {
				VersionHistoryHelper.setLastVersion((IDunesObjectFactory)policy.getFactory(), 
						policy,
						"0.0.0",
                        "Policy applied in script",
                        token.getUserName());
			} 
			// The cast assumes a Policy always wraps as a JSPolicy.
			return (JSPolicy) Definitions.newScriptableObject(this, policy);
		} catch (Exception ex) {
			log.debug("Error while applying policy template", ex);
			throw new EvaluatorException("Unable to apply policy teamplate, reason :" + ex.getMessage());
		}
	}

	/**
	 * Getter for the getObjectByTag JavaSCript method
	 * @param value The tag to look for
	 * @return A scriptable object for the object of this tag 
	 * @throws EvaluatorException If the tag doesn't exist or isn't an object item
	 */
	@SuppressWarnings("unused")
	public Object jsFunction_getObjectByTag(String value) throws EvaluatorException {
		log.debug("++jsFunction_getObjectByTag(" + value + ")");
		Collection<PolicyItem> items = getPolicyTemplate().getPolicyItems();
		Iterator<PolicyItem> iter = items.iterator();
		while (iter.hasNext()) {
			PolicyItem item = iter.next();
			// The first matching tag decides the result. A matching schedule item throws even if a
			// later item with the same tag is an object item.
			if (item.getTag().equals(value)) {
				if (item instanceof PolicyItemObject) {
					Object real = ((PolicyItemObject) item).getObject();
					log.debug("++Policy item : " + real);
					return Definitions.newScriptableObject(this, real);
				} else {
					throw new EvaluatorException("Cannot manage schedule items");
				}
			}
		}
		throw new EvaluatorException("No such tag");
	}

	/**
	 * Getter for the forTag JavaSCript method
	 * @param value The tag to look for
	 * @return A scriptable object for the object of this tag 
	 * @throws EvaluatorException If the tag doesn't exist or isn't an object item
	 */
	@SuppressWarnings("unused")
	public Object jsFunction_forTag(String value) throws EvaluatorException {
		return jsFunction_getObjectByTag(value);
	}

	/**
	 * JavaScript getter for the valueOf property
	 * @see JSObject#jsGet_valueOf()
	 * @return The typical value of the object
	 */
	@SuppressWarnings("unused")
	public String jsGet_valueOf() {
		String ret = JS_NAME;
		try {
			ret += " : " + getPolicyTemplate().getName();
		} catch (Throwable e) {
		}
		return ret;
	}

	/**
	 * JavaScript getter method for the getAttribute JavaScript function
	 * @param key The name of the attribute to get
	 * @return The JavaScriptObject corresponding to the key or null if not exist
	 * @throws EvaluatorException In case of problem
	 */
	@SuppressWarnings("unused")
	public Object jsFunction_getAttribute(String key) throws EvaluatorException {

		try {
			// The first attribute with this name wins. "Not found" returns null, and any failure
			// is reported as an EvaluatorException.
			Collection<Attribute> attributes = getPolicyTemplate().getAttributes();
			Iterator<Attribute> i = attributes.iterator(); 
			while (i.hasNext()) {
				Attribute attribute = i.next();
				if (attribute.getName().equals(key)) {
					Object val = attribute.getValue(getPolicyTemplate().getFactory());
					return Definitions.newScriptableObject(this, val);
				}
			}
			// Not found
			return null;
		} catch (Exception ex) {
			log.debug("Error while reading attribute", ex);
			throw new EvaluatorException("Unable to get attribute '" + key + "', reason :" + ex.getMessage());
		}
	}

	public String jsGet_currentVersion() {
		VersionHistoryItem ptvh = VersionHistoryHelper.getLastVersion((IDunesObjectFactory)getPolicyTemplate().getFactory(),
				getPolicyTemplate());
		if (ptvh != null) {
			return ptvh.getVersion();
		}

		// This reads "0" when there is no history, while apply records "0.0.0" for a template
		// without history.
		return "0";
	}
	
	@SuppressWarnings("unused")
	public Object jsGet_policyTemplateCategory() {
		// The content is loaded on every read, before the category is taken.
		getPolicyTemplate().loadContent();
		PolicyTemplateCategory c = 
			getPolicyTemplate().getPolicyTemplateCategory();
		return Definitions.newScriptableObject(this, c);
	}
    
    @SuppressWarnings("unused")
	public String jsGet_id() {
		return getID();
	}
}
