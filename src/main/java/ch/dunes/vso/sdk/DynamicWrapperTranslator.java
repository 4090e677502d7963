/*
 * Parses a scripting method pattern such as "name(type,type)" into a Java method name and optional
 * argument type codes, then uses reflection to pick a public Java method that fits it. The
 * constructor parses the pattern once. isMatching checks the name, applies the annotation rule in
 * strict mode, and compares argument codes through isMatchingSignature and isMatchingType. The two
 * find methods scan a class's public methods, keeping static ones for prototypes and instance ones
 * otherwise, and return the first hit. getDescription rebuilds the pattern text for log messages.
 */
package ch.dunes.vso.sdk;

import ch.dunes.vso.sdk.api.ScriptingAttribute;
import ch.dunes.vso.sdk.api.ScriptingFunction;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.StringTokenizer;
import java.util.Vector;

import org.jboss.logging.Logger;
import org.mozilla.javascript.Scriptable;

public class DynamicWrapperTranslator {
	
    protected static Logger log = Logger.getLogger(DynamicWrapperTranslator.class);

	
	/**
	 * Argument type codes parsed from the pattern. It is null when the pattern has no
	 * parenthesised list, so any parameter list matches; an empty array matches only methods
	 * without parameters.
	 */
	private String[] args;
	private String javaName;
	private String preferedResult;
	/**
	 * When true, isMatching rejects methods that carry neither the ScriptingFunction nor the
	 * ScriptingAttribute annotation.
	 */
	private boolean isStrict;
	
	public DynamicWrapperTranslator(String pattern, String preferedResult, boolean isStrict) 
	{
		this.isStrict = isStrict;
		// Fills javaName and args; a null pattern fails here with a NullPointerException from
		// indexOf.
		this.parseSignature(pattern);
		this.preferedResult = preferedResult;
	}
	
	public String getJavaName()
	{
		return javaName;
	}
	
	/**
	 * Returns true only when the name equals javaName, the strict-mode annotation rule passes, and
	 * args is null or fits the parameter list. For example, "add(int,o)" matches add(int, String)
	 * but not add(long, String), because "int" neither names long nor starts with "l".
	 */
	public boolean isMatching(Method method) {
		boolean ok = true;
		if (method.getName().equals(this.getJavaName()))
		{
			if (this.isStrict==true)
			{
				// Strict mode: limit method calls to annotated ones.
				if (method.getAnnotation(ScriptingFunction.class)!=null)
				{
					Class<?>[] paramTypes = method.getParameterTypes();
					if (paramTypes!=null)
					{
						String[] types = new String[paramTypes.length];
						for (int i=0; i<paramTypes.length; i++)
						{
							if (paramTypes[i]!=null)
							{
								types[i] = getTypeStrCode(paramTypes[i]);
							}
						}
					}
					
				}
				else if (method.getAnnotation(ScriptingAttribute.class)==null)
				{
					// Neither annotation is present, so strict mode refuses the method.
					ok = false;
				}
			}
			else
			{
				// Permissive mode: all methods with a matching name are callable.
				if (method.getAnnotation(ScriptingFunction.class)!=null)
				{
					Class<?>[] paramTypes = method.getParameterTypes();
					if (paramTypes!=null)
					{
						String[] types = new String[paramTypes.length];
						for (int i=0; i<paramTypes.length; i++)
						{
							if (paramTypes[i]!=null)
							{
								types[i] = getTypeStrCode(paramTypes[i]);
							}
						}
					}
					
				}
			}
			if (ok==true)
			{
				// A null args means the pattern named no parameter list, so the name check alone
				// decides.
				if (args==null)
				{
					ok = true;
				}
				else
				if (isMatchingSignature(method))
				{
					ok = true;
				}
				else
				{
					ok = false;
				}
			}
		}
		else
		{
			ok = false;
		}
		return ok;
	}

	private boolean isMatchingSignature(Method method) {
		Class[] paramTypes = method.getParameterTypes();
		// Arity must match exactly before parameters are compared position by position; the first
		// mismatch returns false without logging.
		if (paramTypes.length==args.length)
		{
			for (int i=0;i<paramTypes.length;i++)
			{
				if (isMatchingType(args[i], paramTypes[i])==false)
					return false;
			}
		}
		else		
		{
			log.debug("SDK method bad number of arguments : " + this.getDescription());
			return false;
		}
		log.debug("SDK method Matching method : " + this.getDescription());
		return true;
	}

	/**
	 * Accepts a code equal to the full or simple class name, for example "java.lang.String" or
	 * "String". Otherwise only the first letter counts: i, s, l, f, d, b, h and c for the eight
	 * primitives, and o or O for any other type. isAssignableFrom with a primitive argument holds
	 * only for that same primitive, so a boxed type such as Integer falls into the o/O branch.
	 */
	private boolean isMatchingType(String typeCode, Class<?> type) {
		if (type.getName().equals(typeCode))
		{
			return true;
		}
		if (type.getSimpleName().equals(typeCode))
		{
			return true;
		}
		if (type.isAssignableFrom(int.class))
		{
			if (typeCode.startsWith("i"))
				return true;
		}
		else		
		if (type.isAssignableFrom(short.class))
		{
			if (typeCode.startsWith("s"))
				return true;
		}
		else
		if (type.isAssignableFrom(long.class))
		{
			if (typeCode.startsWith("l"))
				return true;
		}
		else
		if (type.isAssignableFrom(float.class))
		{
			if (typeCode.startsWith("f"))
				return true;
		}
		else
		if (type.isAssignableFrom(double.class))
		{
			if (typeCode.startsWith("d"))
				return true;
		}
		else
		if (type.isAssignableFrom(boolean.class))
		{
			if (typeCode.startsWith("b"))
				return true;
		}
		else
		if (type.isAssignableFrom(byte.class))
		{
			if (typeCode.startsWith("h")) 
				return true;
		}	
		else
		if (type.isAssignableFrom(char.class))
		{
			if (typeCode.startsWith("c")) 
				return true;
		}	
		else
		{
			if (typeCode.startsWith("o"))
				return true;
			if (typeCode.startsWith("O"))
				return true;
		}
		return false;
		
	}

	/**
	 * Maps a parameter type to the same one-letter codes that isMatchingType accepts, with "o" for
	 * every non-primitive type.
	 */
	private String getTypeStrCode(Class<?> type) {
		if (type.isAssignableFrom(int.class))
		{
			return "i";
		}
		else		
		if (type.isAssignableFrom(short.class))
		{
			return "s";
		}
		else
		if (type.isAssignableFrom(long.class))
		{
			return "l";
		}
		else
		if (type.isAssignableFrom(float.class))
		{
			return "f";
		}
		else
		if (type.isAssignableFrom(double.class))
		{
			return "d";
		}
		else
		if (type.isAssignableFrom(boolean.class))
		{
			return "b";
		}
		else
		if (type.isAssignableFrom(byte.class))
		{
			 return "h";
		}	
		else
		if (type.isAssignableFrom(char.class))
		{
			return "c";
		}	
		return "o";
	}

	/**
	 * Splits at the first '(' and the first ')'. "find( int , o )" gives javaName "find" and args
	 * {"int","o"}. "find()" gives an empty array, while "find" or "find(int" leaves args null.
	 * StringTokenizer drops empty tokens, so "a,,b" yields two codes.
	 */
	private void parseSignature(String pattern) {
		int index = pattern.indexOf('(');
		if (pattern.indexOf('(')==-1)
		{
			javaName = pattern;
		}
		else
		{
			javaName = pattern.substring(0, index);
			// arguments...
			int end = pattern.indexOf(')');
			if (end!=-1)
			{
				String argsText = pattern.substring(index+1, end);
				if (argsText.length()>0)
				{
					StringTokenizer tokenizer = new StringTokenizer(argsText, ",");
					args = new String[tokenizer.countTokens()];
					int i = 0;
					while (tokenizer.hasMoreTokens())
					{
						args[i] = tokenizer.nextToken().trim();
						i++;
					}
				}
				else
				{
					args = new String[0];
				}
			}
		}
	}

	/**
	 * For a prototype only public static methods qualify, otherwise only public instance methods.
	 * When several overloads match, the first in getMethods order is returned, an order the
	 * reflection API does not fix. Returns null when none matches.
	 */
	public Method findMethodForClass(Class javaClass, boolean prototype) {
		Method[] methods = javaClass.getMethods();
		Vector all = new Vector();
		for (int i=0; i<methods.length; i++)
		{
			Method method = methods[i];
			int mod = method.getModifiers();
			if (this.isMatching(method))
			{
				if (prototype)
				{
					if (Modifier.isStatic(mod) && Modifier.isPublic(mod))
					{
						all.add(method);
					}
				}
				else
				{
					if (Modifier.isStatic(mod)==false && Modifier.isPublic(mod))
					{
						all.add(method);
					}					
				}			
			}
		}
		if (all.size()>0)
			return (Method) all.get(0);
		return null;
	}	

	/**
	 * Takes the class from the wrapped object's runtime class when one is held, otherwise from the
	 * wrapper's declared class. It reads prototype mode from the wrapper, then runs the same scan
	 * as findMethodForClass. A Scriptable that is not a DynamicWrapper gets a RuntimeException.
	 */
	public Method findMethodForScritable(Scriptable thisObj) {
		Class javaClass = null;
		boolean prototype = true;
		if (thisObj instanceof DynamicWrapper)
		{
			if (((DynamicWrapper)thisObj).getJavaObject()!=null)
			{
				javaClass = ((DynamicWrapper)thisObj).getJavaObject().getClass();
			}
			else
			{
				javaClass = ((DynamicWrapper)thisObj).getWrappedClass();
			}
			prototype = ((DynamicWrapper)thisObj).isPrototype();
	
			Method[] methods = javaClass.getMethods();
			Vector all = new Vector();
			for (int i=0; i<methods.length; i++)
			{
				Method method = methods[i];
				int mod = method.getModifiers();
				if (this.isMatching(method))
				{
					if (prototype)
					{
						if (Modifier.isStatic(mod) && Modifier.isPublic(mod))
						{
							all.add(method);
						}
					}
					else
					{
						if (Modifier.isStatic(mod)==false && Modifier.isPublic(mod))
						{
							all.add(method);
						}					
					}			
				}
			}
			if (all.size()>0)
				return (Method) all.get(0);
			return null;
		}
		throw new RuntimeException("Cannot find method for a non Wrapped Object !");
	}

	public String getDescription() {
		// Rebuilds the pattern as name(code,code) without spaces, e.g. "find(int,o)". A null args
		// and an empty args both print "find()".
		StringBuffer buffer = new StringBuffer(this.getJavaName() + "(");
		if (args!=null)
		{
			for (int i=0; i<args.length; i++)
			{
				String arg = args[i];
				buffer.append(arg);
				if (i<(args.length-1))
				{
					buffer.append(",");
				}
			}
		}
		buffer.append(")");
		return buffer.toString();
	}

	public String getPreferedResultType() {
		return preferedResult;
	}
	

	
}
