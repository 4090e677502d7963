/*
 * Rhino function bound to a DynamicWrapper. When a script calls it with an attribute name, it asks
 * the wrapper's factory, cast to SDKModuleDescription, for that attribute of the wrapped Java
 * object in finder-result-attribute form. Every failure reaches the script as an
 * EvaluatorException.
 */
package ch.dunes.vso.sdk;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.EvaluatorException;
import org.mozilla.javascript.Scriptable;

/**
 * <p>Scriptable method allowing getting a value of an attribute (or property) as a FinderResultAttribute
 * compatible object, computed by the SDKModuleDescription wrapped by the owner {@link DynamicWrapper}.</p>
 * 
 * <p>This method takes one argument, the name of the attribute.</p>
 */
public class ToFinderResultAttributeMethod extends BaseFunction
{
	private DynamicWrapper owner ;
	
	/**
	 * Constructor
	 * @param owner Scriptable object the attribute value belongs to.
	 */
	public ToFinderResultAttributeMethod(DynamicWrapper owner)
	{
		this.owner = owner ;
	}
	
	@Override
	public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args)
	{
		try
		{
			// Only the first argument is used; extra arguments are ignored.
			if (args == null || args.length <= 0)
				throw new EvaluatorException("ConditionElement.TO_FINDER_RESULT_METHOD , wrong argument count") ;
			
			String propName = args[0].toString() ;
			return ((SDKModuleDescription)owner.getWrappedFactory()).getFinderResultAttributeValue(owner.getJavaObject(), propName) ;			
		}
		catch (Exception e)
		{
			// This catch also catches the argument-count EvaluatorException thrown above, so the
			// script sees that message prefixed with "_finderResultAttribute called with error :
			// ". A failed cast of the factory or a null first argument ends up here the same way.
			throw new EvaluatorException("_finderResultAttribute called with error : " + e.getMessage()) ;
		}
	}
}
