/*
 * Gathers the variables a workflow offers for binding (input parameters, output parameters and
 * attributes) and adds new ones to the workflow. fillBindingVariables turns them into
 * BindingVariable objects, filtered by direction and by type through isTypeMatching.
 * getNextVariable reuses fillBindingVariables to find a name that no existing variable holds.
 * getAllBindingVariablesForWorkflow indexes all of them by name. Every method works on the
 * Workflow passed in and keeps no state of its own.
 */
package ch.dunes.gui.workflow.editor;

import ch.dunes.model.Attribute;
import ch.dunes.model.dunes.ScriptModuleParameter;
import ch.dunes.model.workflow.Workflow;

import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

public class WorkflowVariablesHelper {

	/**
	 * Appends to matching, or to a new Vector when it is null, and returns that same collection.
	 * Inputs come from getParameters and outputs from getOutParameters, and attributes are added
	 * after them in both cases. A null typeMatching accepts every entry.
	 */
	public static Collection fillBindingVariables(Workflow wf, Collection matching, String typeMatching, boolean isInput) {
		if(matching == null) matching = new Vector();
		if(isInput) {
			Collection params = wf.getParameters();
			if(params != null && params.size() > 0) {
				Iterator iter = params.iterator();
				while(iter.hasNext()) {
					ScriptModuleParameter param = (ScriptModuleParameter)iter.next();
					if(isTypeMatching(param.getType(), typeMatching))
						matching.add(BindingVariable.createInputParameterBinding(param));
				}
			}
		}
		else {
			Collection params = wf.getOutParameters();
			if(params != null && params.size() > 0) {
				Iterator iter = params.iterator();
				while(iter.hasNext()) {
					ScriptModuleParameter param = (ScriptModuleParameter)iter.next();
					if(isTypeMatching(param.getType(),typeMatching))
						matching.add(BindingVariable.createOutputParameterBinding(param));
				}
			}                    
		}
		Collection attribs = wf.getAttributes();
		if(attribs != null && attribs.size() > 0) {
			Iterator iter = attribs.iterator();
			while(iter.hasNext()) {
				Attribute att = (Attribute)iter.next();
				// For output bindings read-only attributes are skipped; for input bindings they
				// are offered like the rest.
				if(!isInput && att.isReadOnly())
					continue;
				if(isTypeMatching(att.getTypeAsString(),typeMatching))
					matching.add(new BindingVariable(att));
			}
		}

		return matching;
	}
	
	/**
	 * Compares case-insensitively, and a null desired type or "any" on either side matches. Array
	 * types lose one "Array/" prefix on both sides and recurse, so "Array/Array/string" against
	 * "Array/any" becomes "Array/string" against "any" and matches. "Array/string" against
	 * "string" falls to the plain comparison and fails.
	 */
	public static boolean isTypeMatching(String type, String desiredType) {
		if(desiredType == null) return true;
		if (type == null) return false;

		if (type.equalsIgnoreCase("any")) return true;
		if (desiredType.equalsIgnoreCase("any")) return true;

		if(desiredType.startsWith("Array/") && type.startsWith("Array/")) {
			String subDesiredType = desiredType.substring("Array/".length());
			String subType = type.substring("Array/".length());
			return isTypeMatching(subType,subDesiredType);
		}

		if (type == null && desiredType == null) return true;

		if (type == null && desiredType != null) return false;
		if (type != null && desiredType == null) return false;

		return type.equalsIgnoreCase(desiredType);
	}         

	public static void addInputParameterToWrofklow(Workflow wf, ScriptModuleParameter param) {
		Collection c = wf.getParameters();
    	// With no collection yet, a fresh Vector is installed first so the add below goes into the
    	// collection the workflow was given.
    	if(c == null) {
        	c = new Vector();
            wf.setParameters(c);
        }
        c.add(param);
    }

	public static void addOutputParameterToWrofklow(Workflow wf, ScriptModuleParameter param) {
		Collection c = wf.getOutParameters();
    	if(c == null) {
        	c = new Vector();
            wf.setOutParameters(c);
        }
        c.add(param);
    }
	
	public static void addAttributeToWorkflow(Workflow wf, Attribute att) {
		Collection c = wf.getAttributes();
    	if(c == null) {
        	c = new Vector();
            wf.setAttributes(c);
        }
        c.add(att);
	}

	/**
	 * Returns base, or "var" when base is null, with the smallest counter appended that avoids a
	 * case-insensitive clash with any existing variable. The base itself is tried first. With
	 * "var" and "VAR1" taken, "var" clashes, so i becomes 1 and arg becomes "var1". That also
	 * clashes, so i becomes 2 and the free name "var2" is returned.
	 */
	public static String getNextVariable(Workflow wf, String base) {
		String arg = base;
		int i = 0;
		boolean ok = true;
		if(arg == null) {
			arg = "var";
		}
		base = arg;
		Collection already = fillBindingVariables(wf,null,null, true);
		Collection already2 = fillBindingVariables(wf,null,null, false);
		already.addAll(already2);
		do {

			ok = true;
			Iterator iter = already.iterator();
			while(iter.hasNext()) {
				BindingVariable bv = (BindingVariable)iter.next();
				if(arg.equalsIgnoreCase(bv.getName())) {
					ok = false;
					break;
				}
			}

			i++;
			if(!ok) {
				arg = base + i;
			}
		}
		while(!ok);

		return arg;
	}

	/**
	 * Inputs are stored first, then outputs, then attributes, so where names are shared the later
	 * put replaces the earlier binding.
	 */
	public static Hashtable getAllBindingVariablesForWorkflow(Workflow workflow) {
		Hashtable all = new Hashtable();
			
		Collection params = workflow.getParameters();
		if(params != null && params.size() > 0) {
			Iterator iter = params.iterator();
			while(iter.hasNext()) {
				ScriptModuleParameter param = (ScriptModuleParameter)iter.next();
				all.put(param.getName(), BindingVariable.createInputParameterBinding(param));
			}
		}
		
		params = workflow.getOutParameters();
		if(params != null && params.size() > 0) {
			Iterator iter = params.iterator();
			while(iter.hasNext()) {
				ScriptModuleParameter param = (ScriptModuleParameter)iter.next();
				all.put(param.getName(), BindingVariable.createOutputParameterBinding(param));
			}
		}
	
		Collection attribs = workflow.getAttributes();
		if(attribs != null && attribs.size() > 0) {
			Iterator iter = attribs.iterator();
			while(iter.hasNext()) {
				Attribute att = (Attribute)iter.next();
				all.put(att.getName(), BindingVariable.createPAttributeBinding(att));
			}
		}
		return all;
	}


}
