/*
 * Linear search that returns the first element whose reflective getValue() returns a string equal
 * to pName, or null if none matches. Elements that throw, including a null getValue result, are
 * printed and skipped.
 */
package ch.dunes.scripting.jsmodel;

import java.lang.reflect.Method;

public class EnumerationHelper {

	public static Object findObject(Object[] pList, String pName) {
		for (int i=0; i<pList.length; i++) {
			Object obj = pList[i];
			try {
				Method m = obj.getClass().getMethod("getValue", null);
				String objVal = (String)m.invoke(obj, null);
				if (!objVal.equals(pName)) {
					continue;
				}
				return obj;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return null;
	}
}
