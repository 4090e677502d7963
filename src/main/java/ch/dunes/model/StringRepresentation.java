/*
 * Marshals a value as a type name plus a string and converts it back on demand through the shared
 * TypeConverter. Only type and stringValue are serialized; the converted object is a transient
 * cache that is rebuilt after deserialization. toParam packs the pair into one URL-encoded
 * "type,value" token, and getFromUrlParameter parses such a token back into the pair. encodeType
 * percent-encodes the dunesName attribute inside a value.
 */
package ch.dunes.model;

import ch.dunes.model.client.IVSOFactoryClient;
import ch.dunes.model.sdk.FinderResult;
import ch.dunes.model.type.ConvertorContext;
import ch.dunes.model.type.ConvertorException;
import ch.dunes.model.type.TypeConverter;
import ch.dunes.model.type.UnsupportedTypeException;
import ch.dunes.util.IPropertyBean;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;

import org.jboss.logging.Logger;

/**
 * Object for supporting string-object conversion (marshalling).
 */
public class StringRepresentation implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Converter type name used to parse stringValue; it is "string" for a null value set through
	 * setObjectValue.
	 */
	private String type;

	private String stringValue;

	/**
	 * Cached result of getObjectValue; transient, so it is dropped on serialization.
	 */
	private transient Object objectValue;

	/**
	 * True once objectValue matches type and stringValue. The setters of type or string reset it
	 * to false.
	 */
	private transient boolean objectLoaded;

	public static final Logger log = Logger
			.getLogger(StringRepresentation.class);

	/**
	 * Constructor from type and string value.
	 * 
	 * @param type
	 *            Type of the object (empty for String values).
	 * @param stringValue
	 *            String representation.
	 */
	public StringRepresentation(String type, String stringValue) {
		// No conversion happens here; the object value is computed only on the first
		// getObjectValue.
		this.type = type;
		this.stringValue = stringValue;
	}

	/**
	 * Constructor from object value.
	 * 
	 * @param objectValue
	 *            Value.
	 * @throws UnsupportedTypeException
	 */
	public StringRepresentation(Object objectValue)
			throws UnsupportedTypeException, ConvertorException {
		// The string and type are derived immediately, so conversion errors surface from the
		// constructor.
		this.setObjectValue(objectValue);
	}

	/**
	 * Create a new StringRepresentation from an urlParameter (using
	 * {@link #getFromUrlParameter}), and if it fails, use this parameter
	 * directly as a StringRepresentation(objectType, thisParam)
	 * 
	 * @param objectType
	 * @param urlParameter
	 * @param iVSOFactoryClient
	 */
	public static StringRepresentation getFromUrlParameterOrStringValue(
			String objectType, String urlParameter,
			IVSOFactoryClient iVSOFactoryClient) {
		Object dunesObjectValue = null;
		StringRepresentation res;
		// The result of the trial conversion is discarded; it only checks that the parameter
		// parses and converts in Remote mode.
		try {
			res = getFromUrlParameter(urlParameter);
			res
					.fetchObjectValue(iVSOFactoryClient, new ConvertorContext(
							ConvertorContext.Mode.Remote));
		} catch (ConvertorException e) {
			log.trace("Error when trying to convert urlParameter ('"
					+ urlParameter + "') to '" + objectType + "'.", e);
			// Falls back to the caller's type with the raw parameter as the value. This also
			// covers a null parameter, which yields a null stringValue.
			res = new StringRepresentation(objectType, urlParameter);
		} catch (UnsupportedTypeException e) {
			log.debug("Error when trying to convert urlParameter ('"
					+ urlParameter + "') to '" + objectType + "'.", e);
			res = new StringRepresentation(objectType, urlParameter);
		}
		return res;
	}

	/**
	 * Create a new StringRepresentation from a type and a String representing
	 * the object value (as produced by {@link #toParam}).
	 * 
	 * @param urlParameter
	 * @throws ConvertorException
	 */
	public static StringRepresentation getFromUrlParameter(String urlParameter)
			throws ConvertorException {
		Object dunesObjectValue = null;
		// A null parameter is rejected before decoding.
		if (urlParameter == null) {
			throw new ConvertorException("urlParameter is empty");
		}
		String stringRepresentation;
		try {
			// Decoding turns "+" into a space and undoes %XX escapes, which reverses what toParam
			// produced.
			stringRepresentation = URLDecoder.decode(urlParameter, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			String msg = "String representation cannot be decoded (urlParameter: "
					+ urlParameter + ")";
			log.warn(msg, e);
			throw new ConvertorException(msg, e);
		} catch (Exception e) {
			// Fall back to the raw parameter when it cannot be decoded
			log
					.warn("Error when trying to decode url parameter. "
							+ e.getMessage());
			// URLDecoder throws IllegalArgumentException on a malformed escape, so "string,100%"
			// is kept as is and parses to type "string" with value "100%".
			stringRepresentation = urlParameter;
		}
		// The limit of 2 splits only at the first comma, so "string,a,b" gives type "string" and
		// value "a,b".
		String t[] = stringRepresentation.split(",", 2);
		String typeStr = t[0];
		if (t.length < 2) {
			String msg = "String representation in bad format (urlParameter: "
					+ urlParameter + ")";
			log.trace(msg);
			throw new ConvertorException(msg);
		}
		// Only the value goes through encodeType; the type is taken unchanged.
		String valueStr = encodeType(t[1]);
		return new StringRepresentation(typeStr, valueStr);
	}

	/**
	 * Returns the object value, converted from the string value on first
	 * access and cached afterwards.
	 * 
	 * @param objectFactory
	 *            Factory used for the conversion.
	 * @return The object value.
	 * @throws UnsupportedTypeException
	 * @throws ConvertorException
	 */
	public Object getObjectValue(IObjectFactory objectFactory)
			throws UnsupportedTypeException, ConvertorException {
		// The flag is set before converting, so if toObject throws, objectValue stays null and
		// later calls return that null without converting again.
		if (!objectLoaded) {
			objectLoaded = true;
			objectValue = TypeConverter.getSharedConverter().toObject(type,
					stringValue, objectFactory);
		}
		return objectValue;
	}

	/**
	 * Converts the string value to an object value, without caching it.
	 * 
	 * @param objectFactory
	 *            Factory used for the conversion.
	 * @param cc
	 *            Conversion context.
	 * @return The object value.
	 * @throws UnsupportedTypeException
	 * @throws ConvertorException
	 */
	public Object fetchObjectValue(IObjectFactory objectFactory,
			ConvertorContext cc) throws UnsupportedTypeException,
			ConvertorException {
		// Always converts anew with the given context and never touches the objectValue or
		// objectLoaded cache.
		return TypeConverter.getSharedConverter().toObject(type, stringValue,
				objectFactory, cc);
	}

	/**
	 * Method for setting the object value. The conversion to string is done
	 * immediately.
	 * 
	 * @param objectValue
	 *            Object value.
	 * @throws UnsupportedTypeException
	 */
	public void setObjectValue(Object objectValue)
			throws UnsupportedTypeException, ConvertorException {
		this.objectLoaded = true;
		if (objectValue != null) {
			// The string is produced with the best-matching converter type. For FinderResult and
			// IPropertyBean values, type is then replaced by the object's own type, so the stored
			// type can differ from the one used to convert.
			this.type = TypeConverter.getSharedConverter()
					.getBestMatchingTypeForObject(objectValue);
			this.stringValue = TypeConverter.getSharedConverter().toString(
					this.type, objectValue);
			if (objectValue instanceof FinderResult) {
				this.type = ((FinderResult) objectValue).getType();
			} else if (objectValue instanceof IPropertyBean) {
				this.type = ((IPropertyBean) objectValue).getType();
			}
			this.objectValue = objectValue;
		} else {
			// A null value is stored as type "string" with the "__NULL__" marker instead of a null
			// string.
			this.type = "string";
			this.stringValue = "__NULL__";
			this.objectValue = null;
		}
	}

	/**
	 * @return The string value.
	 */
	public String getStringValue() {
		return stringValue;
	}

	/**
	 * Sets the string value. The object value will be parsed from the string
	 * value when accessed.
	 * 
	 * @param stringValue
	 *            The string value.
	 */
	public void setStringValue(String stringValue) {
		// Clearing the flag makes the next getObjectValue convert the new string.
		this.objectLoaded = false;
		this.stringValue = stringValue;
	}

	/**
	 * @return the type of the object.
	 */
	public String getType() {
		return type;
	}

	/**
	 * Sets the object type. The object value will be parsed from the string
	 * value when accessed.
	 * 
	 * @param type
	 *            the type of the object.
	 */
	public void setType(String type) {
		// Changing the type invalidates the cached object in the same way as setStringValue.
		this.objectLoaded = false;
		this.type = type;
	}

	/**
	 * Encode the representation of a string representation of an object as a
	 * String, to be included in a list of parameters (the list of parameters
	 * will be separated by ',' so the string representation of the object must
	 * be URL encoded (e.g. all the spaces replaced by %20 etc.). Using
	 * {@link URLEncoder#encode} should be fine
	 */
	public String toParam() {
		// Get the type
		String ptype = getType();
		// Get the variable value
		String pvalue = getStringValue();
		// Transform parameter value to its url encoded parameter value
		// (necessary for special chars)
		String parameter = ptype + "," + pvalue;
		try {
			// Encodes the whole "type,value" token, so its comma becomes %2C and a space becomes
			// "+". For example, "string,a b" becomes "string%2Ca+b", which getFromUrlParameter
			// decodes back. If the encoding fails, the unencoded token is returned.
			parameter = URLEncoder.encode(parameter, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return parameter;
	}

	public String toJson(IObjectFactory objectFactory)
			throws ConvertorException, UnsupportedTypeException {
		// Converts fresh in Remote mode through fetchObjectValue, so the cached objectValue is not
		// used here.
		Object objectValue1 = fetchObjectValue(objectFactory,
				new ConvertorContext(ConvertorContext.Mode.Remote));
		return ObjectToJson.getSharedInstance().convertToJson(objectValue1);
	}

	/*
	 * Percent-encodes the value of the dunesName attribute found in the given
	 * string.
	 * 
	 * @param msg String to be converted
	 * 
	 * @return String with the dunesName value encoded, or the input unchanged
	 * if no dunesName value is found
	 */
	public static String encodeType(String msg) {
		String r = msg;
		final String str = "dunesName='";

		// Only the first occurrence of the marker is located and read.
		int i_debut = msg.indexOf(str);

		if (i_debut < 0) {
			log
					.debug("encodeType(): cannot find " + str + " in "
							+ msg);
			return r;
		}
		// On recopie tout ce qui est apres le str
		String x = msg.substring(i_debut + str.length());
		// On ne cherche plus que jusqu'au '
		int i_fin = x.indexOf("'");
		// Without a closing quote there is no value to delimit, so the input is returned
		// unchanged.
		if (i_fin < 0) {
			log.debug("encodeType(): cannot find ' in "
					+ x);
			return r;
		}
		x = x.substring(0, i_fin);

		String xx_no_encoded = x;

		// "%" must be escaped first, otherwise the escapes added below would be encoded again. For
		// example, "a%b c" becomes "a%25b%20c", not "a%2525b%20c".
		x = x.replaceAll("%", "%25");

		x = x.replaceAll(" ", "%20");
		x = x.replaceAll(" ", "%20");

		x = x.replaceAll("=", "%3D");
		x = x.replaceAll(",", "%2C");
		x = x.replaceAll("&", "%26");
		x = x.replaceAll("<", "%3C");
		x = x.replaceAll(">", "%3E");
		// replaceAll takes a regex, so backslash and other metacharacters need escaping in the
		// pattern, while the replacement strings contain no "$" or "\".
		x = x.replaceAll("\\\\", "%5C");

		x = x.replaceAll("#", "%23");
		x = x.replaceAll("\\{", "%7B");
		x = x.replaceAll("\\}", "%7D");
		x = x.replaceAll("\\|", "%7C");
		x = x.replaceAll("\\^", "%5E");
		x = x.replaceAll("~", "%7E");
		x = x.replaceAll("\\[", "%5B");
		x = x.replaceAll("\\]", "%5D");
		x = x.replaceAll("`", "%60");
		x = x.replaceAll(";", "%3B");
		x = x.replaceAll("\\$", "%24");

		// String.replace is literal and replaces every occurrence of the marker followed by the
		// original value, not just the first one.
		r = msg.replace(str + xx_no_encoded, // String par laquelle on
												// remplace
				str + x);

		return r;
	}

}
