/*
 * Static helpers that attach key/value custom properties to model objects. An object is identified
 * by an id and a type taken from its URI string form, kept in a Holder. Lookups query
 * "CustomProperty" records through the factory's findForQuery, matching refObjId, refObjType and
 * propKey with equality terms joined by AND. A typical path is createHolder on a script value,
 * then fetchCustomProperty or getAllKeys with that holder.
 */
package ch.dunes.scripting.server.script;

import ch.dunes.model.CustomProperty;
import ch.dunes.model.IVSOFactory;
import ch.dunes.model.URIGenerator;
import ch.dunes.model.client.VSOFactoryClient;
import ch.dunes.model.type.ConvertorContext;
import ch.dunes.model.type.ConvertorException;
import ch.dunes.model.type.TypeConverter;
import ch.dunes.model.type.UnsupportedTypeException;
import ch.dunes.query.DunesQuery;
import ch.dunes.query.DunesQueryResult;
import ch.dunes.query.QueryAnd;
import ch.dunes.query.QueryElement;
import ch.dunes.query.QueryExpressionEqual;
import ch.dunes.util.DunesServerException;
import ch.dunes.util.MalformedURIException;
import ch.dunes.util.URI;

import java.io.UnsupportedEncodingException;
import java.rmi.RemoteException;
import java.util.Collection;
import java.util.List;
import java.util.Vector;

public class CustomPropertyHelper {
  
  /**
   * Id and object type of a target, copied from its URI. They are used as the refObjId and
   * refObjType query terms.
   */
  public static class Holder {
    public String id;
    public String type;  
    
    public Holder(URI uri) {
      this.id = uri.getId();
      this.type = uri.getDunesObjectName(); 
    }
  }
  
  /**
   * The best matching type is found through the shared TypeConverter. The object is then written
   * out in that type's string form and parsed as a URI. A null type or a string that is not a
   * valid URI both surface as UnsupportedEncodingException.
   */
  public static Holder createHolder(Object target) throws UnsupportedEncodingException, UnsupportedTypeException, ConvertorException {
    String type = TypeConverter.getSharedConverter().getBestMatchingTypeForObject(target);
    if (type==null)  {
      throw new UnsupportedEncodingException("No type found");
    }
    StringBuffer buff = new StringBuffer();
    // the target is converted to its URI string form first
    TypeConverter.getSharedConverter().toString(buff, type, target, new ConvertorContext());
    String uriString = buff.toString();
    try {
      URI uri = new URI(uriString);
      return new Holder(uri);
    } catch (MalformedURIException e) {
      throw new UnsupportedEncodingException("Not convertible");
    }
  }
  
  /**
   * Matches on id, type and key together. When several records match, the first element of the
   * result is returned; when none match, the result is null.
   */
  public static CustomProperty fetchCustomProperty(IVSOFactory factory, Holder holder,String key) throws RemoteException, DunesServerException {
    QueryElement elm1 = new QueryExpressionEqual("refObjId", holder.id);
    QueryElement elm2 = new QueryAnd(elm1, new QueryExpressionEqual("refObjType", holder.type));
    QueryElement elm3 = new QueryAnd(elm2, new QueryExpressionEqual("propKey", key)); 
    DunesQuery query = new DunesQuery(elm3);
    DunesQueryResult result = factory.findForQuery("CustomProperty", query);
    if (result.getElements() != null && result.getElements().size() > 0){
      return (CustomProperty) result.getElements().get(0);
    }
    
    return null;
  }
  
  /**
   * A null element list gives an empty array. Keys are returned in result order, and duplicates
   * are kept.
   */
  public static String[] getAllKeys(VSOFactoryClient factory, Holder holder) throws RemoteException, DunesServerException {
    QueryElement elm1 = new QueryExpressionEqual("refObjId", holder.id);
    QueryElement elm2 = new QueryAnd(elm1, new QueryExpressionEqual("refObjType", holder.type));
    DunesQuery query = new DunesQuery(elm2);
    DunesQueryResult result = factory.findForQuery("CustomProperty", query);
    if (result.getElements() == null) {
      return new String[0] ;
    }
    
    // Iterate over the result and build a key list
    Vector<String> keys = new Vector<String>();
    for (Object obj : result.getElements()) {
      CustomProperty cp = (CustomProperty)obj;
      keys.add(cp.getKey());
    }
    
    String[] ret = new String[keys.size()];
    keys.toArray(ret);
    return ret;
  }
  
  /**
   * Each matching property is invalidated before its owner is read. The vector holds one owner per
   * property, so an owner with several matches can appear more than once.
   */
  public static Vector getObjectsWithCustomPropertyKey(VSOFactoryClient factory, String key) throws RemoteException, DunesServerException {
    QueryElement elm = new QueryExpressionEqual("propKey", key);
    DunesQuery query = new DunesQuery(elm);
    DunesQueryResult result = factory.findForQuery("CustomProperty", query);
    if (result.getElements() == null) {
      return new Vector();
    }
    Vector values = new Vector();
    for (Object obj : result.getElements()) {
      CustomProperty cp = (CustomProperty)obj;
      cp.invalidate();
      values.add(cp.getOwner());
    }
    
    return values;
  }
    
    
  
  /**
   * Builds URI strings from each property's owner type and id without reading the owner object. A
   * null element list gives an empty array.
   */
  public static String[] getObjectsURIWithCustomPropertyKey(VSOFactoryClient factory, String key) throws RemoteException, DunesServerException {
    QueryElement elm = new QueryExpressionEqual("propKey", key);
    DunesQuery query = new DunesQuery(elm);
    DunesQueryResult result = factory.findForQuery("CustomProperty", query);
    if (result.getElements() == null) {
      return new String[0];
    }
    List<String> values = new Vector<String>();
    for (CustomProperty customProperty: (Collection<CustomProperty>) result.getElements()) {
      values.add(URIGenerator.toUri(customProperty.getOwnerType(), customProperty.getOwnerId()).toString());
    }
    String[] ret = new String[values.size()];
    values.toArray(ret);
    return ret;
  }

    
  /**
   * Unlike the key helpers above, the element list is returned as the query gives it, so it may be
   * null.
   */
  public static List getAllCustomPropertyForObject(VSOFactoryClient factory, Holder holder) throws RemoteException, DunesServerException {
    QueryElement elm1 = new QueryExpressionEqual("refObjId", holder.id);
    QueryElement elm2 = new QueryAnd(elm1, new QueryExpressionEqual("refObjType", holder.type));
    DunesQuery query = new DunesQuery(elm2);
    DunesQueryResult result = factory.findForQuery("CustomProperty", query);
    return result.getElements();
  }

  /**
   * Matches on object type only, across all objects of that type and all keys.
   */
  public static List getAllCustomPropertyForType(VSOFactoryClient factory, String type) throws RemoteException, DunesServerException {
    QueryElement elm1 = new QueryExpressionEqual("refObjType", type);
    DunesQuery query = new DunesQuery(elm1);
    DunesQueryResult result = factory.findForQuery("CustomProperty", query);
    return result.getElements();
  }
  
}
