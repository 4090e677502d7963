/*
 * Lists the scriptable properties of a Rhino Scriptable from the public methods of its runtime
 * class, inherited ones included. Each method named "jsGet_" plus a suffix contributes that
 * suffix, and the names come back sorted.
 */
package ch.dunes.scripting.server.script;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Collections;
import java.util.Vector;

import org.mozilla.javascript.Scriptable;

public class ScriptablePropertiesExtractor {
	
	public static String[] extractsGetters(Scriptable scriptable) {
		Vector propVector = new Vector();
		Method[] methods = scriptable.getClass().getMethods();
		for (int m=0; m<methods.length; m++) {
			Method scriptMethod = methods[m];
			if (Modifier.isPublic(scriptMethod.getModifiers())) {
				String methodeName = scriptMethod.getName();
				// The length check skips a method named exactly "jsGet_"; e.g. "jsGet_name" yields
				// "name".
				if ((methodeName.length() > "jsGet_".length()) && methodeName.startsWith("jsGet_")) {
					propVector.add(methodeName.substring("jsGet_".length()));
				}
			}
		}
		Collections.sort(propVector);
		String[] actions = new String[propVector.size()];
		propVector.toArray(actions);		
		return actions;		
	}
}
