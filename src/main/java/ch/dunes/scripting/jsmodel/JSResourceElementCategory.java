/*
 * Presents a ResourceElementCategory tree to scripts: its name, description and path, its direct
 * resource elements and subcategories, its parent, and every resource element in the subtree.
 * Collection getters wrap each model item with Definitions.newScriptableObject into a typed array
 * and then wrap the array the same way. The private recursive fillResourceElements gathers the
 * subtree for allResourceElements. Items are wrapped anew on each property read.
 */
package ch.dunes.scripting.jsmodel;

import ch.dunes.model.resource.ResourceElement;
import ch.dunes.model.resource.ResourceElementCategory;

import java.util.Collection;
import java.util.Iterator;
import java.util.Vector;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.EvaluatorException;
import org.mozilla.javascript.Scriptable;

public class JSResourceElementCategory extends JSObject {

	private static final long serialVersionUID = 1L;
	public static final String JS_NAME = "ResourceElementCategory";
	
	public static JSObject createInstance(Scriptable scope, Object dbElemObject)
	throws EvaluatorException {
		if (dbElemObject==null)
			return null;
		Context cx = Context.getCurrentContext();
		JSObject js = null;
		try {
			js = (JSObject)cx.newObject(scope, JSResourceElementCategory.JS_NAME, new Object[]{dbElemObject});
			js.setModelObject(dbElemObject);
		} catch(Exception e) {
			throw new EvaluatorException("Cannot create ResourceElementCategory object : " + e);
		}
		return js;
	}

	/* (non-Javadoc)
	 * @see org.mozilla.javascript.Scriptable#getClassName()
	 */
	public String getClassName() {
		return JS_NAME;
	}
	
	private ResourceElementCategory getResourceElementCategory() {
		return (ResourceElementCategory)m_dbObject;
	}
	
	public String jsGet_name() {
		return getResourceElementCategory().getName();
	}

	public String jsGet_description() {
		return getResourceElementCategory().getDescription();
	}
	
	public String jsGet_path() {
		return getResourceElementCategory().getPath();
	}
	
	/**
	 * A null or empty collection leaves items null, so Definitions receives null instead of an
	 * empty array. This differs from allResourceElements, which always passes an array, possibly
	 * of length zero.
	 */
	public Object jsGet_resourceElements() {
		Collection col = getResourceElementCategory().getResourceElements();
		JSResourceElement[] items = null;
		if (col!=null && col.size()>0) {
			items = new JSResourceElement[col.size()];
			Iterator it = col.iterator();
			int i = 0;
			while(it.hasNext()) {
				// The cast requires Definitions to map a ResourceElement to a JSResourceElement;
				// the array was sized from col.size(), so the collection must not change during
				// the loop.
				items[i] = (JSResourceElement)Definitions.newScriptableObject(this, ((ResourceElement) it.next()));
				i++;
			}
		}
		return Definitions.newScriptableObject(this, items);
	}

	/**
	 * Same null-for-empty rule as resourceElements, applied to direct child categories only.
	 */
	public Object jsGet_subCategories() {
		Collection col = getResourceElementCategory().getResourceElementCategorys();
		JSResourceElementCategory[] items = null;
		if (col!=null && col.size()>0) {
			items = new JSResourceElementCategory[col.size()];
			Iterator it = col.iterator();
			int i = 0;
			while(it.hasNext()) {
				items[i] = (JSResourceElementCategory)Definitions.newScriptableObject(this, ((ResourceElementCategory)it.next()));
				i++;
			}
		}
		return Definitions.newScriptableObject(this, items);
	}

	public JSResourceElementCategory jsGet_parent() {
		return (JSResourceElementCategory)Definitions.newScriptableObject(this, getResourceElementCategory().getParentResourceElementCategory());
	}
	
	/**
	 * Gathers into a Vector because the total is known only after the walk, then sizes the array
	 * from it.
	 */
	public Object jsGet_allResourceElements() {
		Collection col = new Vector<ResourceElement>();
		fillResourceElements(col, getResourceElementCategory());
		JSResourceElement[] items = new JSResourceElement[col.size()];
		Iterator it = col.iterator();
		int i = 0;
		while(it.hasNext()) {
			items[i] = (JSResourceElement)Definitions.newScriptableObject(this, ((ResourceElement) it.next()));
			i++;
		}
		return Definitions.newScriptableObject(this, items);		
	}
		
	/**
	 * Walks depth-first, adding a category's own elements before its children's. A root with r1,
	 * child A with r2 and A's child B with r3 gives r1, r2, r3. Elements reached twice stay
	 * duplicated in the Vector.
	 */
	private void fillResourceElements(Collection<ResourceElement> col, ResourceElementCategory pc) {
		col.addAll(pc.getResourceElements());
		Iterator it = pc.getResourceElementCategorys().iterator();
		while(it.hasNext()) {
			fillResourceElements(col, (ResourceElementCategory)it.next());
		}
	}	
}
