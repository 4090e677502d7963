/*
 * Finds the name of a workflow attribute or parameter that best fits a requested name and type, so
 * that a binding can be pre-filled. The public method runs two passes, exact then loose. Each pass
 * scans the workflow's attributes first, then either its input or its output parameters. The first
 * candidate whose type string equals the requested type and whose name fits the pass wins. Null
 * means nothing fit in either pass.
 */
package ch.dunes.gui.workflow.editor.plugin;

import ch.dunes.model.Attribute;
import ch.dunes.model.dunes.ScriptModuleParameter;
import ch.dunes.model.workflow.Workflow;

import java.util.Collection;
import java.util.Iterator;

public class NameMatcherHelper {

	/**
	 * Try to match the most relevant parameter from wf attributes and parameters.
	 * An exact (case insensitive) match is searched first, then a prefix/suffix match.
	 * 
	 * @return the most matching parameter
	 */
	public static String findBestMatchingParameter(Workflow wf, String name, String type, boolean checkOutput) {
		// Pass 0 looks for a case-insensitive exact name and pass 1 for a prefix/suffix name, so
		// any exact hit wins over every loose one, whatever collection it is in.
		for (int i = 0; i < 2; i++) {
			String ret = _findBestMatchingParameter(wf, name, type, checkOutput, i);
			if(ret != null)
				return ret;
		}
		return null;
	}

	/**
	 * Within one pass, attributes are checked before parameters, and each collection in its own
	 * iteration order. So for "vmName", an attribute "vm" matched in pass 1 wins over a parameter
	 * "vmNameOld" that is also loose.
	 */
	private static String _findBestMatchingParameter(Workflow wf, String name, String type, boolean checkOutput, int pass) {
		Collection col = wf.getAttributes();
		Iterator iter = col.iterator();

		while (iter.hasNext()) {
			Attribute att = (Attribute) iter.next();
			
			boolean typeOk = false;
			// Type must not be null, since equals is called on it; the type comparison is exact
			// and case-sensitive.
			if (type.equals(att.getTypeAsString())) {
				typeOk = true;
			}
			if (typeOk) {
				if (pass == 0 && name.equalsIgnoreCase(att.getName())) {
					// Pass 0 returns the attribute's own spelling, e.g. "vm" when "VM" is
					// requested.
					return att.getName();
				}
				if (pass == 1 && isMatchingName(name, att.getName())) {
					return att.getName();
				}
			}
		}
		// checkOutput picks the out parameters instead of the in parameters. The attributes are
		// scanned either way.
		if (!checkOutput) {
			col = wf.getParameters();
		} else {
			col = wf.getOutParameters();
		}

		if (col != null) {
			Iterator iter1 = col.iterator();

			while (iter1.hasNext()) {
				ScriptModuleParameter att = (ScriptModuleParameter) iter1.next();
				
				boolean typeOk = false;
				if (type.equals(att.getType())) {
					typeOk = true;
				}
				if (typeOk) {
					if (pass == 0 && name.equalsIgnoreCase(att.getName())) {
						return att.getName();
					}
					if (pass == 1 && isMatchingName(name, att.getName())) {
						return att.getName();
					}
				}
			}
		}
		return null;
	}

	/**
	 * The test is case-insensitive and goes both ways, prefix or suffix. For example "vmName"
	 * against "VM" is true, because "vmname" starts with "vm", and "name" against "vmName" is
	 * true, because "vmname" ends with "name".
	 */
	private static boolean isMatchingName(String param, String workflowParam) {
		if (param.toLowerCase().endsWith(workflowParam.toLowerCase())) {
			return true;
		}
		if (param.toLowerCase().startsWith(workflowParam.toLowerCase())) {
			return true;
		}
		if(workflowParam.toLowerCase().endsWith(param.toLowerCase())) {
			return true;
		}
		if(workflowParam.toLowerCase().startsWith(param.toLowerCase())) {
			return true;
		}
		return false;
	}

}
