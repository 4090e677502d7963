/*
 * Detects whether a scripted property differs between two objects. It reflectively calls
 * jsGet_<name> on each object and compares the two results with ObjectCompare.equals. When they
 * differ, a Changes entry holding the target and the new value is added to the caller's
 * collection. Failures are logged, not thrown.
 */
package ch.dunes.scripting.jsmodel;

import ch.dunes.util.ObjectCompare;

import java.beans.IntrospectionException;
import java.lang.reflect.Method;
import java.util.Collection;

import org.jboss.logging.Logger;

public class ChangesHelper {

	private static Object[] getChange(Object oldObj, Object newObj, String pMeth) throws IntrospectionException { 
		String meth = "jsGet_" + pMeth;
		try {
			Method mOld = oldObj.getClass().getMethod(meth, null);
			Method mNev = newObj.getClass().getMethod(meth, null);
			Object vOld = mOld.invoke(oldObj, null);
			Object vNev = mNev.invoke(newObj, null);
			if (ObjectCompare.equals(vOld, vNev)) {
				return null;
			}
		
			// The value is wrapped in an array so that a changed value of null can be told apart
			// from the null that means no change.
			return new Object[] { vNev };
		} catch (Exception e) {
			// Any reflection failure surfaces as IntrospectionException, including a missing
			// getter and a null object.
			throw new IntrospectionException ("Could not compare objects for changes : " + e);
		}
	}
	
	public static void checkChanges(Collection col, Object old, Object nev, String meth, String target) {
		try {
		Object [] ret = getChange(old, nev, meth);
		if (ret != null) {
			ch.dunes.scripting.jsmodel.Changes changes = new ch.dunes.scripting.jsmodel.Changes (target, ret[0]);
			col.add(changes);
		}} catch (IntrospectionException e) {
			Logger.getLogger(ChangesHelper.class).error("Unable to check changes " + meth + " on +" + target , e);
		}
	}
}
