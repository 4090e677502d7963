/*
 * Lets OGNL read FinderResult entries as properties and falls back to relation lookups through an
 * SDK factory found in the OGNL context. getProperty first reads the entry by name; only when that
 * is null and a factory is present under "__vsoFactory" does it ask the factory for related
 * objects, collapsing the list to one element unless the type describes the relation as to-many.
 * callMethod routes argument-free method calls to getProperty, and all other method and static
 * calls are refused.
 */
package ch.dunes.model.sdk.query;

import ch.dunes.model.client.IVSOFactoryClient;
import ch.dunes.model.sdk.FinderResult;
import ch.dunes.model.sdk.SDKTypeDescription;
import ch.dunes.model.type.ConvertorContext;

import java.util.List;
import java.util.Map;

import ognl.MethodAccessor;
import ognl.MethodFailedException;
import ognl.NoSuchPropertyException;
import ognl.OgnlException;
import ognl.PropertyAccessor;

/**
 * Ognl mapping class used to evaluate OGNL expression in result of finder
 *
 */
public class OgnlPropertyAccessorForFinderResult implements PropertyAccessor, MethodAccessor {

	/**
	 * Context key that must hold an IVSOFactoryClient for relation lookups to happen; any other
	 * value there is ignored.
	 */
	public final static String SDK_FACTORY_NAME = "__vsoFactory";

	/* (non-Javadoc)
	 * @see ognl.PropertyAccessor#getProperty(java.util.Map, java.lang.Object, java.lang.Object)
	 */
	public Object getProperty(Map ognlContext, Object target, Object name) throws OgnlException {
		IVSOFactoryClient sdkFactory = null;
		final Object factoryValue = (ognlContext != null) ? ognlContext.get(SDK_FACTORY_NAME) : null;
		if (factoryValue instanceof IVSOFactoryClient) {
			sdkFactory = (IVSOFactoryClient) factoryValue;
		}
				
		try {
			FinderResult fr = (FinderResult) target;
			// A ClassCastException for a non-FinderResult target or a non-String name is caught
			// below and rethrown as NoSuchPropertyException.
			Object value = fr.get((String) name);
			
			if (sdkFactory != null) {
				if (value == null) {
					
					String relationName = (String) name;
					// Example: "_Relation_Owner" drops its 10-character prefix and becomes
					// "Relation:Owner" before the lookup.
					if (relationName.startsWith("_Relation_")) {
						relationName = "Relation:" + relationName.substring(10);
					}
					List result = sdkFactory.findRelation(
							fr.getType(),
							fr.getId(),
							relationName,
							ConvertorContext.REMOTE_CONTEXT);
				
					value = result;
					// do not return a list with a single element
					// if the relation is not 1-* or*-*
					SDKTypeDescription sdkTypeDescription = sdkFactory.getSDKTypeDescription(fr.getType());
					// Without a type description the whole list is returned, even for a relation
					// that is not to-many.
					if (sdkTypeDescription != null) {
						// For a relation that is not to-many, an empty list gives null and
						// otherwise only the first element is kept.
						if (! sdkTypeDescription.isToManyRelation(relationName)) {
							if (result.size() > 0) {
								value = result.get(0);
							} else {
								value = null;
							}
						}
					}
				}
			}

			return value;
		} catch (Exception e) {
			throw new NoSuchPropertyException(target, String.valueOf(name), e);
		}
	}

	/* (non-Javadoc)
	 * @see ognl.PropertyAccessor#setProperty(java.util.Map, java.lang.Object, java.lang.Object, java.lang.Object)
	 */
	public void setProperty(Map ognlContext, Object target, Object name, Object value) throws OgnlException {
		try {
			FinderResult fr = (FinderResult) target;
			// The value must be a String; anything else fails the cast and becomes
			// NoSuchPropertyException.
			fr.put((String) name, (String) value);
		} catch (Exception e) {
			throw new NoSuchPropertyException(target, String.valueOf(name), e);
		}
	}

	/* (non-Javadoc)
	 * @see ognl.MethodAccessor#callMethod(java.util.Map, java.lang.Object, java.lang.String, java.lang.Object[])
	 */
	public Object callMethod(Map ognlContext, Object target, String methodName, Object[] args) throws MethodFailedException {
		// Example: "#r.getName()" reads the entry keyed "getName()", or tries a relation of that
		// name when the entry is null.
		if (args == null || args.length == 0) {
			try {
				return getProperty(ognlContext, target, methodName + "()");
			} catch (OgnlException oe) {
				throw new MethodFailedException(this, "Calling method '" + methodName + "' on SDKObject (" + target + ") result an error", oe);
			}
		} else {
			throw new MethodFailedException(this, "Calling method '" + methodName + "' on SDKObject (" + target + ") is not allowed with arguments", null);
		}
	}

	/* (non-Javadoc)
	 * @see ognl.MethodAccessor#callStaticMethod(java.util.Map, java.lang.Class, java.lang.String, java.lang.Object[])
	 */
	public Object callStaticMethod(Map ognlContext, Class targetClass, String methodName, Object[] args) throws MethodFailedException {
		// Always throws, so static calls on FinderResult can never run in expressions.
		throw new MethodFailedException(this, "Calling static method '" + methodName + "' on SDKObject is not allowed", null);
	}

}
