/*
 * Evaluates OGNL expressions against a target object and calls methods by name, turning every
 * failure into the ReflectorException family. Syntax errors become ReflectorParsingException,
 * missing properties and failed methods become ReflectorInvokingException, and null sources become
 * ReflectorNullException. An expression can be parsed once with parseExpression and its tree
 * evaluated many times through the Object overload of invokeExpressionOnTarget.
 * invokeMethodOnTarget bypasses OGNL and uses plain reflection with the arguments' exact runtime
 * classes.
 */
package ch.dunes.reflection;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;

import ognl.ExpressionSyntaxException;
import ognl.InappropriateExpressionException;
import ognl.MethodFailedException;
import ognl.NoSuchPropertyException;
import ognl.Ognl;
import ognl.OgnlException;

/**
 * This one will be the class to do the reflection stuff on.
 *
 */
public class Reflector {

	/**
	 * ognlExceptionHandler classifies an OgnlException whose message starts with this text as a
	 * null-source error.
	 */
	public final static String sourceIsNullText = "source is null";

	/**
	 * Re Throws the Exception depending on OGNL
	 * 
	 * @throws ReflectorException
	 */
	public static void ognlExceptionHandler(Exception e) throws ReflectorException {
		
		// Every branch throws, so later checks run only when earlier ones fail; subtype checks
		// come before the generic message test so they take priority.
		if(e instanceof OgnlException) {
			OgnlException ognlException = (OgnlException)e;
			// Is it a parsing exception ?
			if(ognlException instanceof ExpressionSyntaxException) {
				throw new ReflectorParsingException("ExpressionSyntaxException : " + ognlException.getMessage(), ognlException.getReason());
			}
			if(ognlException instanceof InappropriateExpressionException) {
				throw new ReflectorParsingException("InappropriateExpressionException : " + ognlException.getMessage(), ognlException.getReason());
			}
			// Is it a  error while invoking tha method stuff
			if(ognlException instanceof NoSuchPropertyException) {
				throw new ReflectorInvokingException("NoSuchPropertyException : " + ognlException.getMessage(), ognlException.getReason());
			}
			if(ognlException instanceof MethodFailedException) {
				throw new ReflectorInvokingException("MethodFailedException : " + ognlException.getMessage(), ognlException.getReason());
			}
			// Null source or any other OGNL error
			if(ognlException.getMessage().startsWith(Reflector.sourceIsNullText)) {
				throw new ReflectorNullException(ognlException.getMessage(), ognlException.getCause());
			} else {
				throw new ReflectorException(ognlException.getMessage(), ognlException.getCause());
			}
			
		} else if(e instanceof NullPointerException) {
			// Plain NullPointerExceptions map to the same null category as OGNL's null-source
			// messages.
			throw new ReflectorNullException(e.getMessage(), e.getCause());
			
		} else if(e instanceof Exception) {
			// Passes e's cause, not e itself, so the new exception's chain starts at whatever e
			// wrapped, which may be null.
			throw new ReflectorException(e.getMessage(), e.getCause());
			
		}
		
	}
	
	/**
	 * Use the expression and call the like method invocation
	 * 
	 * @param expression
	 * @param target
	 * @return the resulting object.
	 * 
	 * @throws ReflectorException
	 */
	public static Object invokeExpressionOnTarget(String expression, Object target) throws ReflectorException {
		try {
			return Ognl.getValue(expression, target);
		} catch (Exception e) {
			// For type and constraints of the Class/Method to be more like Reflection
			// after, the Excpetion are thrown !
			Reflector.ognlExceptionHandler(e);
		}
		// Reached only if the handler returns, which it never does for an exception caught here.
		return null;
	}

	/**
	 * Use the expression and call the like method invocation
	 * 
	 * @param expression
	 * @param target
	 * @param context
	 * @return
	 * @throws ReflectorException
	 */
	public static Object invokeExpressionOnTarget(String expression, Object target, Map context) throws ReflectorException {
		try {
			// The map is handed to OGNL as the evaluation context, so its entries are reachable as
			// #variables in the expression.
			return Ognl.getValue(expression, context, target);
		} catch (Exception e) {
			// For type and constraints of the Class/Method to be more like Reflection
			// after, the Excpetion are thrown !
			Reflector.ognlExceptionHandler(e);
		}
		return null;
	}

	/**
	 * Use the expression and call the like method invocation
	 * 
	 * @param expression
	 * @param target
	 * @return
	 * @throws ReflectorException
	 */
	public static Object invokeExpressionOnTarget(Object expression, Object target) throws ReflectorException {
		try {
			// Accepts the tree returned by parseExpression, avoiding a reparse on each evaluation.
			return Ognl.getValue(expression, target);
		} catch (Exception e) {
			// For type and constraints of the Class/Method to be more like Reflection
			// after, the Excpetion are thrown !
			Reflector.ognlExceptionHandler(e);
		}
		return null;
	}

	/**
	 * Parse the expression given to act as a compiled stuff so that it's ready
	 * to invoke !
	 * As this is OGNL API, the return is OGNL, so it's Object, so it should never
	 * be used as the return of one of the invokeExpressionOnTarget method
	 * 
	 * @param expression
	 * @return
	 * @throws ReflectorException
	 */
	public static Object parseExpression(String expression) throws ReflectorException {
		try {
			return Ognl.parseExpression(expression);
		} catch (Exception e) {
			Reflector.ognlExceptionHandler(e);
		}
		return null;
	}
	
	
	/**
	 * Invoking the method on the target passed and using the arguments passed
	 * to find the right calling method
	 * 
	 * @param name
	 * @param target
	 * @param params
	 * @return
	 */
	public static Object invokeMethodOnTarget(String name, Object target, Object[] params) throws InvocationTargetException, ReflectorException {
		if (target == null) {
			// A null target yields null rather than an exception.
			return null;
		}

		Object result = null;
		try {
			Class[] paramsClass = null;
			// Null or empty params leaves paramsClass null, which getMethod treats as no
			// parameters.
			if (params != null && params.length > 0) {
				paramsClass = new Class[params.length];
				for (int i = 0; i < params.length; i++) {
					// Uses exact runtime classes, so an Integer argument will not find a method
					// declared with Comparable or int; a null element throws a
					// NullPointerException that the catch below wraps.
					paramsClass[i] = params[i].getClass();
				}
			}

			Method method = target.getClass().getMethod(name, paramsClass);

			if (method == null) {
				throw new InvocationTargetException(null, "No such method exception <<"+name+">>");
			}
			return method.invoke(target, params);
				
		} catch (Exception e) {
			// Every failure, including an exception thrown by the invoked method itself, reaches
			// the caller as a ReflectorParsingException that keeps the original as its cause.
			throw new ReflectorParsingException("Error while dynamically invoking method '" + name + "' on target '" + target.getClass().getName() + "' " +
					"\nNative Exception is : " + e, e);
		}
		
	}
	
}
