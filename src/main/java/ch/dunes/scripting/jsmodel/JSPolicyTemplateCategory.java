/*
 * Presents a PolicyTemplateCategory tree to scripts: its name, description and path, its own
 * templates, its direct subcategories, its parent, and every template in the whole subtree. Each
 * collection getter copies the model collection into a typed array, wrapping each item with
 * Definitions.newScriptableObject, and then wraps the array the same way. The private recursive
 * fillPolicyTemplates gathers the subtree for allPolicyTemplates.
 */
package ch.dunes.scripting.jsmodel;

import ch.dunes.model.dunes.PolicyTemplate;
import ch.dunes.model.dunes.PolicyTemplateCategory;

import java.util.Collection;
import java.util.Iterator;
import java.util.Vector;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.EvaluatorException;
import org.mozilla.javascript.Scriptable;

public class JSPolicyTemplateCategory extends JSObject {

	private static final long serialVersionUID = 1L;
	public static final String JS_NAME = "PolicyTemplateCategory";
	
	public static JSPolicyTemplateCategory createInstance(Scriptable scope, Object dbElemObject)
	throws EvaluatorException {
		if (dbElemObject==null)
			return null;
		Context cx = Context.getCurrentContext();
		JSPolicyTemplateCategory js = null;
		try {
			js = (JSPolicyTemplateCategory)cx.newObject(scope, JSPolicyTemplateCategory.JS_NAME, new Object[]{dbElemObject});
			js.setModelObject(dbElemObject);
		} catch(Exception e) {
			throw new EvaluatorException("Cannot create PolicyTemplateCategory object : " + e);
		}
		return js;
	}
	
	private PolicyTemplateCategory getPolicyTemplateCategory() {
		return (PolicyTemplateCategory)m_dbObject;
	}
	
	public String jsGet_name() {
		return getPolicyTemplateCategory().getName();
	}

	public String jsGet_description() {
		return getPolicyTemplateCategory().getDescription();
	}
	
	public String jsGet_path() {
		return getPolicyTemplateCategory().getPath();
	}
	
	/**
	 * The array is sized from col.size() before iterating, so the collection must not change
	 * during the loop. Each cast requires Definitions to map a PolicyTemplate to a
	 * JSPolicyTemplate.
	 */
	public Object jsGet_policyTemplates() {
		Collection col = getPolicyTemplateCategory().getPolicyTemplates();
		JSPolicyTemplate[] items = new JSPolicyTemplate[col.size()];
		Iterator it = col.iterator();
		int i = 0;
		while(it.hasNext()) {
			items[i] = (JSPolicyTemplate)Definitions.newScriptableObject(this, ((PolicyTemplate)it.next()));
			i++;
		}
		return Definitions.newScriptableObject(this, items);
	}

	/**
	 * Lists direct children only; an empty collection gives an empty array rather than null.
	 */
	public Object jsGet_subCategories() {
		Collection col = getPolicyTemplateCategory().getPolicyTemplateCategorys();
		JSPolicyTemplateCategory[] items = new JSPolicyTemplateCategory[col.size()];
		Iterator it = col.iterator();
		int i = 0;
		while(it.hasNext()) {
			items[i] = (JSPolicyTemplateCategory)Definitions.newScriptableObject(this, ((PolicyTemplateCategory)it.next()));
			i++;
		}
		return Definitions.newScriptableObject(this, items);
	}

	public JSPolicyTemplateCategory jsGet_parent() {
		return (JSPolicyTemplateCategory)Definitions.newScriptableObject(this, getPolicyTemplateCategory().getParentPolicyTemplateCategory());
	}
	
	/**
	 * Collects into a Vector first because the subtree size is known only after the walk ends,
	 * then converts the result as the other getters do.
	 */
	public Object jsGet_allPolicyTemplates() {
		Collection col = new Vector<PolicyTemplate>();
		fillPolicyTemplates(col, getPolicyTemplateCategory());
		JSPolicyTemplate[] items = new JSPolicyTemplate[col.size()];
		Iterator it = col.iterator();
		int i = 0;
		while(it.hasNext()) {
			items[i] = (JSPolicyTemplate)Definitions.newScriptableObject(this, ((PolicyTemplate)it.next()));
			i++;
		}
		return Definitions.newScriptableObject(this, items);		
	}
		
	/**
	 * Walks depth-first, adding a category's own templates before its children's. A category
	 * holding t1, with subcategory B holding t2 and B's subcategory C holding t3, yields t1, t2,
	 * t3. A template reached twice is added twice, since a Vector keeps duplicates.
	 */
	private void fillPolicyTemplates(Collection<PolicyTemplate> col, PolicyTemplateCategory pc) {
		col.addAll(pc.getPolicyTemplates());
		Iterator it = pc.getPolicyTemplateCategorys().iterator();
		while(it.hasNext()) {
			fillPolicyTemplates(col, (PolicyTemplateCategory)it.next());
		}
	}
	
	public String getClassName() {
		return JS_NAME;
	}
	
}
