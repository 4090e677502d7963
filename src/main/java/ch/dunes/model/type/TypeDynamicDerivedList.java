/*
 * Resolves a named relation of a source object into a related object or list at read time. The
 * source is either already a FinderResult, or the shared TypeConverter turns it into a URI string
 * that is looked up through the factory. The result's type and id then drive a findRelation call,
 * which uses the relation name as the invocation. Array-like types keep the whole list, and other
 * types keep only its first element.
 */
package ch.dunes.model.type;

import ch.dunes.model.IObjectFactory;
import ch.dunes.model.IVSOFactory;
import ch.dunes.model.client.IVSOFactoryClient;
import ch.dunes.model.sdk.FinderResult;
import ch.dunes.model.sdk.SDKTypeRelation;
import ch.dunes.reflection.ReflectorException;
import ch.dunes.util.URI;

import java.lang.reflect.InvocationTargetException;
import java.util.List;

import org.jboss.logging.Logger;

public class TypeDynamicDerivedList extends TypeDerivedList {

    /**
     * The relation name is used both as the attribute name and as the invocation that is later
     * passed to findRelation.
     */
    public TypeDynamicDerivedList(SDKTypeRelation relation) {
        super(relation.getRelationName(), relation.getType(), relation.getRelationName(), relation.getDisplayName());
    }

    @Override
    public Object getDerivedValue(IObjectFactory factory, Object source) throws InvocationTargetException,
            ReflectorException {
        FinderResult result = null;
        // Any failure in the conversion or the lookup is only logged, which leaves result null so
        // the method returns null.
        if (!(source instanceof FinderResult)) {
            try {
                String type = TypeConverter.getSharedConverter().getBestMatchingTypeForObject(source);
                String serverInvocation = TypeConverter.getSharedConverter().toString(type, source, new ConvertorContext());
                URI uri = new URI(serverInvocation);
                result = (FinderResult) ((IVSOFactory) factory).findForId(uri.getDunesObjectName(), uri.getId(), ConvertorContext.REMOTE_CONTEXT);
            } catch (Exception ex) {
                Logger.getLogger(getClass()).warn("Connect convert to URI : " + source);
            }
        } else {
            result = (FinderResult) source;
        }
        if (result != null) {
            final FinderResult finderResult = result;
            // The factory must be both an IVSOFactory and an IVSOFactoryClient, since both casts
            // are made on it.
            final IVSOFactoryClient client = (IVSOFactoryClient) factory;

            try {
                List list = client.findRelation(finderResult.getType(), finderResult.getId(), getInvocation(), ConvertorContext.REMOTE_CONTEXT);
                // A type starting with "[" returns the whole list; otherwise an empty list yields
                // null and a longer one yields its first entry.
                if (getType().startsWith("[")) {
                    return list;
                } else {
                    return list.size() > 0 ? list.get(0) : null;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return null;
    }
}
