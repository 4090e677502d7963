package ch.dunes.vso.sdk;

import ch.dunes.model.IObjectFactory;
import ch.dunes.model.IVSOFactory;
import ch.dunes.model.URIGenerator;
import ch.dunes.model.sdk.FinderResult;
import ch.dunes.model.type.Convertor;
import ch.dunes.model.type.ConvertorContext;
import ch.dunes.model.type.ConvertorException;
import ch.dunes.model.type.NotFoundObject;
import ch.dunes.util.MalformedURIException;
import ch.dunes.util.URI;

/**
 * The server side twin of SDKTypeConvertor_remote, registered by ModulesFactory for each plug-in
 * type: a URI string becomes the plug-in's own object, found by the plug-in of the factory's
 * session; a plug-in object (or its FinderResult) is written as its URI. A miss keeps the string
 * as a NotFoundObject, which is written back unchanged.
 */
public class SDKTypeConvertor_server implements Convertor {

	private final ModulesFactory modulesFactory;

	public SDKTypeConvertor_server(ModulesFactory modulesFactory) {
		this.modulesFactory = modulesFactory;
	}

	public Object toObject(String s, IObjectFactory factory, ConvertorContext context) throws ConvertorException {
		if (s == null || "".equals(s)) {
			return null;
		}
		try {
			URI uri = new URI(s);
			String type = uri.getDunesObjectName();
			String sessionID = (factory instanceof IVSOFactory) ? ((IVSOFactory) factory).getSessionID() : null;
			Object o = modulesFactory.findForId(sessionID, type, uri.getId(), context);
			return o != null ? o : new NotFoundObject(type, s);
		} catch (MalformedURIException e) {
			throw new ConvertorException("Corrupted data : '" + s + "'");
		} catch (Exception e) {
			throw new ConvertorException("Cannot convert to object , reason : " + e.getMessage(), e);
		}
	}

	public void toString(StringBuffer buffer, Object o, ConvertorContext context) throws ConvertorException {
		if (o instanceof NotFoundObject) {
			buffer.append(((NotFoundObject) o).getOriginalStringRepresentation());
			return;
		}
		try {
			FinderResult result = (o instanceof FinderResult) ? (FinderResult) o : modulesFactory.convertToFinderResult(o);
			if (result == null) {
				throw new ConvertorException("Not a plug-in object : " + o);
			}
			buffer.append(URIGenerator.toUri(result.getType(), result.getId()).toString());
		} catch (ConvertorException e) {
			throw e;
		} catch (Exception e) {
			throw new ConvertorException("Cannot convert object '" + o + "' , reason : " + e.getMessage(), e);
		}
	}
}
