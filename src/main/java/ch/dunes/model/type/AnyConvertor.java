/*
 * Converts values of unknown static type to and from a self-describing string "type#payload",
 * handing the payload to the shared TypeConverter under the named type. toString asks the
 * converter for the best matching type name, writes it and the separator, then lets the converter
 * append the value. toObject splits at the first separator and reverses this. A null string, or
 * one with no separator, is instead tried as a URI resolved through URIGenerator, falling back to
 * the raw string when it is no URI. POJO payloads are refused in remote mode.
 */
package ch.dunes.model.type;

import ch.dunes.model.IObjectFactory;
import ch.dunes.model.URIGenerator;
import ch.dunes.util.MalformedURIException;
import ch.dunes.util.URI;

import org.jboss.logging.Logger;

public class AnyConvertor implements Convertor {
	private static final String TYPESEP = "#";

	/**
	 * @see ch.dunes.model.type.Convertor#toObject(java.lang.String,
	 *      ch.dunes.model.IObjectFactory,
	 *      ch.dunes.model.type.ConvertorContext)
	 */
	public Object toObject(String strValue, IObjectFactory factory, ConvertorContext context)
			throws ConvertorException {

		// First, try to check URIs
		if (strValue == null || strValue.indexOf(TYPESEP) == -1) {
			Object result = null;
			try {				
				// Try de decode uri...
				URI uri = new URI(strValue);
				try {					
					result = URIGenerator.fromUri(uri, factory, context);
				} catch (Exception e) {
					// Text that parses as a URI but cannot be resolved yields null, not the raw
					// string.
					Logger.getLogger(getClass()).warn("Unable to resolve URI '" + strValue + "'", e);
					result = null;
				}
			} catch (MalformedURIException e) {
				// not an URI, keep the raw string
				result = strValue;
			}

			return result;
		}

		// Only the first separator splits, so "pojo#a#b" gives type "pojo" and payload "a#b";
		// later separators stay in the payload.
		int localResult = strValue.indexOf(TYPESEP);
		String className = strValue.substring(0, localResult);
		String subStr = strValue.substring(localResult + 1);

		try {
			if (className.equalsIgnoreCase("pojo")) {
				if (context.getMode() == ConvertorContext.Mode.Remote) {
					// POJOS are not handled in remote operations...
					return null;
				} else {
					// Normalises case variants such as "POJO" to lower case before the lookup.
					className = "pojo";
					return TypeConverter.getSharedConverter().toObject(className, subStr, factory, context);
				}
			} else {
				return TypeConverter.getSharedConverter().toObject(className, subStr, factory, context);
			}
		} catch (UnsupportedTypeException e) {
			throw new ConvertorException("Unable to convert any type (" + className + ")");
		}
	}

	/**
	 * @see ch.dunes.model.type.Convertor#toString(java.lang.StringBuffer,
	 *      java.lang.Object, ch.dunes.model.type.ConvertorContext)
	 */
	public void toString(StringBuffer strBuffer, Object objValue, ConvertorContext context)
			throws ConvertorException {
		String className = TypeConverter.getSharedConverter().getBestMatchingTypeForObject(objValue);

		try {
			if ("any".equalsIgnoreCase(className)) {
				Logger.getLogger(getClass()).debug("Try to convert an object of class '" + objValue.getClass() + "' with any-convertor");
			}

			// Values with no match, or only the generic "any" match, are written under "pojo" so
			// that toObject sends them down the pojo path.
			if (className == null || "any".equalsIgnoreCase(className)) {
				// Probably a POJO
				className = "pojo";
			}

			strBuffer.append(className + TYPESEP);
			TypeConverter.getSharedConverter().toString(strBuffer, className, objValue, context);
		} catch (UnsupportedTypeException e) {
			throw new ConvertorException("Unable to convert to any : " + className);
		}
	}
}
