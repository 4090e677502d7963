/*
 * Finds a public method by name whose declared parameter types accept the given types, unlike
 * Class.getMethod, which needs exact types. getBestMatchingMethod scans the class's public methods
 * and uses areParametersMatching to compare each candidate's signature position by position. main
 * contrasts the two lookups on setTest.
 */
package ch.dunes.reflection;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

public class MethodFinder {
	
	/**
	 * Try to find the method with its name, and the formal class of its
	 * declared parameter. Returns the first public method whose declared
	 * parameter types accept the given types.
	 * 
	 * @param objectClass
	 *            the Class to find the method on
	 * @param name
	 *            the name of the method
	 * @param parameterTypes
	 *            the FORMAL types of the parameter for the method
	 * 
	 * @return the Java Method Object
	 */
	public static Method getBestMatchingMethod(Class objectClass, String name, Class[] parameterTypes) throws NoSuchMethodException {

		if(parameterTypes == null) {
			// A null type array is treated as a call with no arguments, so only zero-parameter
			// methods match.
			parameterTypes = new Class[0];
		}
		
		Method currentMethod = null;
		// getMethods includes inherited public methods, so superclass and interface methods are
		// candidates too.
		Method[] allMethods = objectClass.getMethods();

		for (int i = 0; i < allMethods.length; i++) {
			currentMethod = allMethods[i];
			if (!currentMethod.getName().equals(name))
				continue;
			if (!Modifier.isPublic(currentMethod.getModifiers()))
				continue;
			// So after all that, the name and the access are ok !, this is a
			// good Method !
			if (areParametersMatching(parameterTypes, currentMethod.getParameterTypes())) {
				// The first acceptable method wins; when several overloads accept the types, which
				// one that is depends on the order of getMethods, which Java does not specify.
				return currentMethod;
			}
		}
		throw new NoSuchMethodException("Cannot find method : '" + name + "' for class : '" + objectClass + "' with thos declared parameters");
	}

	/**
	 * @param parameterTypeWanted
	 *            - the types that are wanted as the parameters of the method call
	 * @param parameterTypesDeclared
	 *            the types that are declared on the callable method
	 * 
	 * @return true if the types can be used for calling
	 */
	public static boolean areParametersMatching(Class[] parameterTypeWanted, Class[] parameterTypesDeclared) {
		if (parameterTypeWanted.length != parameterTypesDeclared.length) {
			return false;
		}

		for (int i = 0; i < parameterTypesDeclared.length; i++) {
			Class declaredSingleType = parameterTypesDeclared[i];
			Class wantedSingleType = parameterTypeWanted[i];

			// isAssignableFrom is what allows widening: a declared Comparable accepts a wanted
			// Integer, but a declared primitive int does not accept Integer.
			if (!wantedSingleType.equals(declaredSingleType) && !declaredSingleType.isAssignableFrom(wantedSingleType)) {
				return false;
			}

		}
		// If it went thru, then everything is ok !:-)
		return true;
	}

	/*
	 * Stuff to test things ;-)
	 */

	public void setTest(Comparable test) {
		System.out.println("Integer set : " + test);
	}

	public static void main(String[] args) {

		try {
			System.out.println("This doesn't work 'cause Interface parameter definition");
			MethodFinder finder = new MethodFinder();
			Class[] parameterTypes = new Class[] { Integer.class };
			// getMethod needs an exact match, and setTest declares Comparable, so this throws
			// NoSuchMethodException and its stack trace is printed.
			Method useMe = finder.getClass().getMethod("setTest", parameterTypes);
			useMe.invoke(finder, new Integer(101));
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			System.out.println("This one does its job :)");
			MethodFinder finder = new MethodFinder();
			Class[] parameterTypes = new Class[] { Integer.class };
			// Succeeds because Comparable is assignable from Integer, and the call prints "Integer
			// set : 101".
			Method useMe = MethodFinder.getBestMatchingMethod(finder.getClass(), "setTest", parameterTypes);
			useMe.invoke(finder, new Integer(101));
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
}
