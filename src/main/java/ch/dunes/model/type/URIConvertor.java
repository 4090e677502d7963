/*
 * Converts between URI strings and model objects for the type system, and produces display text
 * for both. Parsing resolves the URI through URIGenerator. An object that cannot be found is
 * wrapped in a NotFoundObject that keeps the original string, so writing it back yields the same
 * text.
 */
package ch.dunes.model.type;

import ch.dunes.model.IObjectFactory;
import ch.dunes.model.ModelObjectInfo;
import ch.dunes.model.URIGenerator;
import ch.dunes.util.MalformedURIException;
import ch.dunes.util.URI;

import java.io.UnsupportedEncodingException;

import javax.ejb.ObjectNotFoundException;

public class URIConvertor implements Convertor, Displayable {

    public URIConvertor() {
        super();
    }

    @Override
    public Object toObject(String uriValue, IObjectFactory factory, ConvertorContext convertorContext) throws ConvertorException {
        try {
            URI uri = null;
            String name = null;
            try {
                uri = new URI(uriValue);
                name = uri.getDunesObjectName();
                Object result = URIGenerator.fromUri(uri, factory, convertorContext);
                if (result != null) {
                    return result;
                } else {
                    return new NotFoundObject(name, uriValue);
                }
            } catch (MalformedURIException e) {
                return null;
            } catch (ObjectNotFoundException e) {
                return new NotFoundObject(name, uriValue);
            }
        } catch (Exception e) {
            throw new ConvertorException("Cannot convert URI : " + uriValue);
        }
    }

    @Override
    public void toString(StringBuffer buffer, Object value, ConvertorContext convertorContext) throws ConvertorException {
        // A null value appends nothing and leaves the buffer unchanged.
        if (value == null) {
            return;
        }
        try {
            if (value instanceof NotFoundObject) {
                NotFoundObject obj = (NotFoundObject) value;
                buffer.append(obj.getOriginalStringRepresentation());
            } else {
                URI uri = URIGenerator.toUri(value);
                buffer.append(uri.toString());
            }

        } catch (UnsupportedEncodingException e) {
            throw new ConvertorException("Cannot convert object to URI : " + value);
        }
    }

    @Override
    public String toDisplayValue(String uriValue) {
        URI uri = null;
        Object obj = null;
        try {
            uri = new URI(uriValue);
        } catch (MalformedURIException e) {
            uri = null;
        }
        if (uri != null) {
            // A parsable URI shows as its service name and id separated by " : "; unparsable text
            // is returned as given.
            return uri.getServiceName() + " : " + uri.getId();
        } else {
            return uriValue;
        }
    }

    @Override
    public String toDisplayValue(Object value) {
        // Object display names come from the shared ModelObjectInfo.
        return ModelObjectInfo.getSharedInfo().getDisplayableName(value);
    }

}
