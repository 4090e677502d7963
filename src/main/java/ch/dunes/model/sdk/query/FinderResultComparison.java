/*
 * Evaluates OGNL expressions against a set of named FinderResult values and reduces the outcome to
 * a boolean. The static initializer registers custom accessors with OgnlRuntime once, so every
 * OGNL evaluation of a FinderResult in the JVM goes through OgnlPropertyAccessorForFinderResult.
 * The constructor copies the caller's values into ognlMap and binds the current result under
 * "__current", and setThis can rebind it later. An expression is either parsed once by
 * setExpression and then evaluated by computeResult(), or passed as text to computeResult(String)
 * on each call; both rewrite "#this." references first.
 */
package ch.dunes.model.sdk.query;

import ch.dunes.model.IObjectFactory;
import ch.dunes.model.client.VSOFactoryClient;
import ch.dunes.model.ognl.DunesActionCall;
import ch.dunes.model.ognl.DunesActionCall_ognl;
import ch.dunes.model.ognl.RootOgnlContext;
import ch.dunes.model.sdk.FinderResult;
import ch.dunes.model.type.ConvertorContext;
import ch.dunes.model.type.OgnlInvoker;
import ch.dunes.reflection.Reflector;
import ch.dunes.reflection.ReflectorException;
import ch.dunes.reflection.ReflectorNullException;

import java.util.Hashtable;
import java.util.Map;

import ognl.MethodAccessor;
import ognl.Ognl;
import ognl.OgnlException;
import ognl.OgnlRuntime;

import org.jboss.logging.Logger;

/**
 * Class used to evaluate an OGNL expression using {@link FinderResult}
 *
 *
 */
public class FinderResultComparison {

	protected static Logger log = Logger.getLogger(FinderResultComparison.class);

	/**
	 * Variables visible to expressions as #name; it is a Hashtable, so no key or value may be
	 * null.
	 */
	private Map<String, Object> ognlMap;
	private IObjectFactory factory;
	/**
	 * Context key that holds the current result; convertExpression rewrites "#this." to
	 * "#__current." so expressions can reach it.
	 */
	protected static final String thisVariableName = "__current";
	
	/**
	 * While this is null, both computeResult methods skip evaluation and return false.
	 */
	private Object thisFinderResult;
	/**
	 * Parsed tree set by setExpression and read only by computeResult().
	 */
	private Object ognlExpression;

	static {
		// Runs once when the class loads; a RuntimeException from createDunesActionCallAccessor
		// here makes class initialization fail.
		loadMapping();
	}

	public FinderResultComparison(Map values, IObjectFactory factory) {
		this(values, factory, null);
	}

	public FinderResultComparison(	Map<String, ? extends Object> values,
	                              	IObjectFactory factory,
									FinderResult thisFinderResult) {

		this.thisFinderResult = thisFinderResult;
		this.factory = factory;

		ognlMap = new Hashtable<String, Object>();
		// putAll throws NullPointerException if values holds a null key or value, because
		// Hashtable rejects nulls.
		ognlMap.putAll(values);
		if (thisFinderResult != null) {
			ognlMap.put(thisVariableName, thisFinderResult);
		}
	}

	public static void loadMapping() {
		OgnlPropertyAccessorForFinderResult propertyAccessor = new OgnlPropertyAccessorForFinderResult();
		// The same object serves as property and method accessor, so both "#r.key" and "#r.key()"
		// forms reach it.
		OgnlRuntime.setPropertyAccessor(FinderResult.class, propertyAccessor);
		OgnlRuntime.setMethodAccessor(FinderResult.class, propertyAccessor);
		OgnlRuntime.setMethodAccessor(RootOgnlContext.class, new RootOgnlContext());
		OgnlRuntime.setMethodAccessor(DunesActionCall.class, createDunesActionCallAccessor());
	}

	public static MethodAccessor createDunesActionCallAccessor() {
		try {
			// The system property lets another MethodAccessor class replace DunesActionCall_ognl;
			// it needs a public no-argument constructor.
			String className = System.getProperty("ch.dunes.scripting.ognl-action-call.class");
			if (className == null) {
				className = DunesActionCall_ognl.class.getName();
			}
			// Any failure, such as an unknown class name or a class that is not a MethodAccessor,
			// is logged and turned into a RuntimeException.
			return (MethodAccessor) Class.forName(className).newInstance();
		} catch (Exception e) {
			log.error("Unable to create class for DunesActionCall Mapping in OGNL, reason : " + e.getMessage(), e);
			throw new RuntimeException("Error while creating OGNL DunesActionCall accessor class");
		}
	}

	/**
	 * Set OGNL Expression
	 * @param expression
	 * @throws ReflectorException
	 */
	public void setExpression(String expression) throws ReflectorException {
		try {
			// If parsing fails the handler decides whether to throw; if it returns normally,
			// ognlExpression keeps its previous value.
			ognlExpression = Ognl.parseExpression(convertExpression(expression));
		} catch (OgnlException e) {
			Reflector.ognlExceptionHandler(e);
		}
	}

	/**
	 * Compute expression and return the boolean result
	 * 
	 * @return  boolean
	 */
	public boolean computeResult() {

		// setExpression must have been called first.
		if (this.ognlExpression == null) {
			throw new NullPointerException("expression is null");
		}

		try {
			Object result = null;
			// Without a current result nothing is evaluated, result stays null and the method
			// returns false.
			if (thisFinderResult != null) {
				result = OgnlInvoker.getValue(this.ognlExpression, factory, ognlMap, false, new ConvertorContext(ConvertorContext.Mode.Remote));
			}

			// Only a Boolean or a String becomes a boolean; a String counts as true only when it
			// equals "true" ignoring case, so "yes" or a number gives false.
			if (result instanceof Boolean) {
				return ((Boolean) result).booleanValue();
			}
			if (result instanceof String) {
				return Boolean.parseBoolean((String) result);
			}
			return false;
		} catch (OgnlException oe) {
			try {
				Reflector.ognlExceptionHandler(oe);
				return false;
			} catch (ReflectorNullException rne) {
				return false;
			} catch (ReflectorException re) {
				log.error("computeResult() --> ", re);
				return false;
			}
		} catch (Exception e) {
			log.error("computeResult() --> ", e);
			return false;
		}
	}

	protected String convertExpression(String expression) {
		if (expression != null) {
			// Example: "#this.key == 'x'" becomes "#__current.key == 'x'"; only the form with a
			// following dot is rewritten, so a bare "#this" keeps its OGNL meaning.
			if (expression.indexOf("#" + "this.") != -1) {
				Logger log = Logger.getLogger(this.getClass());

				log.debug("Deprecated use of '#this' is a 'matching excpresion' presentation attribute : '" + expression	+ "'");
				expression = expression.replace("#" + "this.", "#" + thisVariableName + ".");
			}
		}
		return expression;
	}
	
	/**
	 * Compute expression and return the boolean result
	 * 
	 * @return  boolean
	 */
	public boolean computeResult(String expression) throws IllegalArgumentException {

		if (expression == null) {
			throw new NullPointerException("expression is null");
		}

		// Unlike computeResult(), the text is handed to OgnlInvoker unparsed on every call, after
		// the same "#this." rewrite.
		final String expr = convertExpression(expression);

		try {
			Object result = null;
			if (thisFinderResult != null) {
				result = OgnlInvoker.getValue(expr, factory, ognlMap, false, new ConvertorContext(ConvertorContext.Mode.Remote));
			}

			if (result instanceof Boolean) {
				return ((Boolean) result).booleanValue();
			}
			if (result instanceof String) {
				return Boolean.parseBoolean((String) result);
			}
			return false;
		} catch (OgnlException oe) {
			try {
				Reflector.ognlExceptionHandler(oe);
				return false;
			} catch (ReflectorNullException rne) {
				return false;
			} catch (ReflectorException re) {
				log.error("computeResult() --> ", re);
				return false;
			}
		} catch (Exception e) {
			log.error("computeResult() --> ", e);
			return false;
		}
	}

	/**
	 * Also stores the result in ognlMap, which as a Hashtable throws NullPointerException for a
	 * null argument.
	 */
	public void setThis(FinderResult finderResult) {
		this.thisFinderResult = finderResult;
		ognlMap.put(thisVariableName, finderResult);
	}
	
	/**
	 * Demonstration: evaluates comparisons against three results, with fr3 as the current one
	 * reached through the rewritten "#this.", then calls an action through the accessor from
	 * createDunesActionCallAccessor with a client factory placed under "__vsoFactory".
	 */
	public static void main(String[] args) {

		
		FinderResult fr1 = new FinderResult("custom", "001");
		fr1.put("key", "myValue");

		FinderResult fr2 = new FinderResult("custom", "002");
		fr2.put("key", "other");

		FinderResult fr3 = new FinderResult("custom", "003");
		fr3.put("key", "blabla");
		
		Hashtable map = new Hashtable();
		map.put("r1", fr1);
		map.put("r2", fr2);
		
		FinderResultComparison rc = new FinderResultComparison(map, null, fr3);
		
		boolean res = rc.computeResult("#r1.get('key') == 'myValue'");
		System.out.println("RESULT 1 : " + res);		
		
		res = rc.computeResult("#r2.key =='other'");
		System.out.println("RESULT 2 : " + res);
		
		res = rc.computeResult("#this.key== 'blabla'");
		System.out.println("RESULT 3 : " + res);
		
		res = rc.computeResult("#this.key=='bibli'");
		System.out.println("RESULT 4 : " + res);

		try {
			res = rc.computeResult("#this.key=='bibli'==3");
			System.out.println("RESULT 5 : " + res);
		} catch(Exception e) {
			System.out.println("RESULT 5 : " + e.getMessage());
		}	
		
		try {
			map.put("__vsoFactory", new VSOFactoryClient(true));		
			MethodAccessor ma = createDunesActionCallAccessor();		
			Object o = Ognl.getValue("callName('test','test',#r1)", map, ma);
			System.out.println("RESULT 6 : " + o);
			
		} catch(Exception e) {
			System.out.println("RESULT 6 : " + e.getMessage());
		}	
		
		
	}

}
