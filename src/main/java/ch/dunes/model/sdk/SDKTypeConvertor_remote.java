/*
 * Converts between FinderResult objects and their URI strings, and is the converter that
 * SDKModuleConverterHelper registers for module types. Both directions refuse a context in Server
 * mode. toObject parses the URI and asks the factory for the object by its dunes object name and
 * id; a miss becomes a NotFoundObject that keeps the original string. toString writes a
 * FinderResult's URI, or a NotFoundObject's original string, so an unresolved value is written
 * back unchanged. For display it shows the name property, or the id when no name is set.
 */
package ch.dunes.model.sdk;

import ch.dunes.model.IObjectFactory;
import ch.dunes.model.IVSOFactory;
import ch.dunes.model.URIGenerator;
import ch.dunes.model.type.Convertor;
import ch.dunes.model.type.ConvertorContext;
import ch.dunes.model.type.ConvertorException;
import ch.dunes.model.type.Displayable;
import ch.dunes.model.type.NotFoundObject;
import ch.dunes.util.MalformedURIException;
import ch.dunes.util.URI;

public class SDKTypeConvertor_remote implements Convertor, Displayable {

	/**
	 * Not available in server mode.
	 * 
	 * @see ch.dunes.model.type.Convertor#toObject(java.lang.String,
	 *      ch.dunes.model.IObjectFactory,
	 *      ch.dunes.model.type.ConvertorContext)
	 */
	public Object toObject(String s, IObjectFactory factory, ConvertorContext context) throws ConvertorException {
		
		
		if (context.getMode()==ConvertorContext.Mode.Server) {
			throw new ConvertorException("Context mode '"+context.getMode()+"' is not available");
		}
		
		Object o = null;
		try {
			// Null or empty input yields null without calling the factory.
			if (s == null || "".equals(s)) {
				return o;
			}
			
			// Transform into simulation URI
			URI uri = new URI(s);
			String id = uri.getId();
			String className = uri.getDunesObjectName();
			// The factory must be an IVSOFactory; a ClassCastException is caught below and
			// wrapped. The lookup always uses REMOTE_CONTEXT, whatever context the caller gave.
			o = ((IVSOFactory)factory).findForId(className, id, ConvertorContext.REMOTE_CONTEXT);
		
			if (o == null) {
				o = new NotFoundObject(className, s);
			}
		}
		catch (MalformedURIException e) {
			// The parse error is not attached as the cause; only the offending string is reported.
			throw new ConvertorException("Corrupted data : '"+s+"'");
		}
		catch (Exception e) {
			// Wraps any other failure, including ones from findForId, keeping the original as the
			// cause.
			throw new ConvertorException("Cannot convert to object , reason : "+e.getMessage(),e);
		}
		return o;
	}

	/**
	 * Not available in server mode.
	 * 
	 * @see ch.dunes.model.type.Convertor#toString(java.lang.StringBuffer,
	 *      java.lang.Object, ch.dunes.model.type.ConvertorContext)
	 */
	public void toString(StringBuffer buffer, Object o, ConvertorContext context) throws ConvertorException {
		if (context.getMode()==ConvertorContext.Mode.Server) {
			throw new ConvertorException("Context mode '"+context.getMode()+"' is not available");
		}
		
		if (o instanceof FinderResult) {
			String id = ((FinderResult)o).getId();
			
			URI uri = URIGenerator.toUri(((FinderResult) o).getType(), id);
			buffer.append(uri.toString());
		}
		else if (o instanceof NotFoundObject) {
			buffer.append(((NotFoundObject) o).getOriginalStringRepresentation());
		}
		else {
			// A null value also lands here, with a message ending in "null".
			throw new ConvertorException("Not a FinderResult Object : " + o);
		}
	}

	/**
	 * Returns the given value unchanged.
	 * 
	 * @see ch.dunes.model.type.Displayable#toDisplayValue(java.lang.String)
	 */
	public String toDisplayValue(String vsoValue) {
		return vsoValue;
	}

	/**
	 * Returns the name of the FinderResult, or its id if it has no name
	 * 
	 * @param o
	 */
	public String toDisplayValue(Object o) 
	{
		String ret = null;
		if (o != null) {
			// Returns null for null input; any non-null value must be a FinderResult, or the cast
			// throws ClassCastException.
			ret = ((FinderResult)o).get("name");
			if (ret == null) {
				ret = ((FinderResult)o).getId();
			}
		}
		return ret;
	}
	
}
