/*
 * Orders objects by the Comparable value that Reflector.invokeExpressionOnTarget returns for the
 * stored expression on each object, and leaves the actual ordering to ObjectCompare.compare. A
 * null object, or a failed reflection call, leaves that side's value as null.
 */
package ch.dunes.util;

import ch.dunes.reflection.Reflector;
import ch.dunes.reflection.ReflectorException;

import java.util.Comparator;

public class DynamicComparator implements Comparator {
	private String methodName;
	
	public DynamicComparator(String methodName){
		this.methodName = methodName;
	}
	
	@SuppressWarnings("unchecked")
	public int compare(Object o1, Object o2) {
		Comparable fieldValue1 = null;
		Comparable fieldValue2 = null;

		try {
			if (o1 != null) {
				// A result that does not implement Comparable makes this cast throw
				// ClassCastException, which the catch below does not handle.
				fieldValue1 = (Comparable) Reflector
						.invokeExpressionOnTarget(methodName, o1);
			}

			if (o2 != null) {
				fieldValue2 = (Comparable) Reflector
						.invokeExpressionOnTarget(methodName, o2);
			}
		} catch (ReflectorException e) {
			// After a reflection failure the values stay null, and the pair is still passed to
			// ObjectCompare.
			e.printStackTrace();
		}

		return ObjectCompare.compare(fieldValue1, fieldValue2);
	}

}
