/*
 * Finds and converts the objects of one plugin type, and holds that type's metadata. findForId,
 * findAll and findRelation call the matching fetch method, which gets a per-session
 * SDKDatasourceInvoker, checks it for an error and passes m_type to it. Each returned object's
 * class is then registered with the module against a finder. In Remote mode the object is
 * converted to a FinderResult by convertToResult. That conversion relies on state set up
 * beforehand: the id accessor compiled by setIdAccessor and the property list filled by
 * addFinderProperty. getAttributes and getEvents expose properties, relations and events in client
 * form.
 */
package ch.dunes.vso.sdk;

import ch.dunes.model.sdk.FinderAttribute;
import ch.dunes.model.sdk.FinderEvent;
import ch.dunes.model.sdk.FinderResult;
import ch.dunes.model.sdk.SDKFinderException;
import ch.dunes.model.sdk.SDKInitializationException;
import ch.dunes.model.sdk.SDKInventoryTab;
import ch.dunes.model.type.ConvertorContext;
import ch.dunes.reflection.Reflector;
import ch.dunes.reflection.ReflectorException;
import ch.dunes.reflection.ReflectorNullException;
import ch.dunes.util.IPropertyBean;
import ch.dunes.util.NoSuchPropertyException;
import ch.dunes.vso.sdk.api.HasChildrenResult;
import ch.dunes.vso.sdk.api.IPluginFactory;
import ch.dunes.vso.sdk.api.IPluginNotificationHandler;
import ch.dunes.vso.sdk.api.PluginExecutionException;
import ch.dunes.vso.sdk.api.QueryResult;
import ch.dunes.vso.sdk.api.SDKFinderProperty;
import ch.dunes.vso.sdk.policy.SDKFinderEvent;
import ch.dunes.vso.sdk.xml.AlreadyExistsException;
import ch.dunes.vso.sdk.xml.SDKInventoryChildren;

import java.beans.BeanInfo;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import org.jboss.logging.Logger;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * A finder built with the protected constructor has no datasource until setDatasource is called,
 * and every fetch, invalidate or command goes through getDatasourceInvoker, which dereferences it.
 */
public class SDKFinder {

   //--- Logger
   private Logger log = Logger.getLogger(SDKFinder.class);
   /**
    * Shared empty argument array for invoking zero-argument JavaBean read methods in
    * convertToResult.
    */
   protected static final Object[] noArgs = new Object[0];

   private String m_description;
   private String m_displayName;
   private String m_type;
   private String m_linkedScriptClass;
   protected String idAccessor;
   /**
    * Parsed form of idAccessor from Reflector.parseExpression. It is only replaced when a non-null
    * expression parses. convertToResult throws for plain objects while it is null.
    */
   protected Object idAccessorTree;
   /**
    * Kept in insertion order, with names unique through addFinderProperty. The order decides both
    * the attribute order in getAttributes and the evaluation order in convertToResult.
    */
   protected Vector<SDKFinderProperty> m_finderProperties = new Vector<SDKFinderProperty>();
   /**
    * Looked up by case-insensitive name in getRelationWithName. addFinderRelation does not reject
    * duplicates, so the first matching entry wins.
    */
   protected Vector<SDKFinderRelation> m_finderRelations = new Vector<SDKFinderRelation>();
   private String m_imageResourceName;
   private SDKModuleDescription m_module;
   /**
    * Lists the relations merged to answer the pseudo-relation "CHILDREN". When null, findRelation
    * returns null and hasChildrenInRelation answers No for it.
    */
   private SDKInventoryChildren inventoryChildren;
   private Vector<SDKFinderEvent> m_events = new Vector<SDKFinderEvent>();
   private String associatedJavaClassName;
   protected SDKDatasource datasource;
   private boolean m_hidden;
   private Vector<SDKFinderSorting> m_defaultSortings = new Vector<SDKFinderSorting>();
   private Vector<SDKInventoryTab> m_inventoryTabs = new Vector<SDKInventoryTab>();
   private String externalUrl;

   /**
    * The module supplies the full-type prefix, resource data and finder lookup by type. The
    * datasource supplies the per-session invoker.
    */
   public SDKFinder(SDKModuleDescription module, String type,
         SDKDatasource datasource) {
      m_module = module;
      m_type = type;
      this.datasource = datasource;
   }

   /**
    * Leaves datasource null for subclasses that set it later through setDatasource.
    */
   protected SDKFinder(SDKModuleDescription module, String type) {
      m_module = module;
      m_type = type;
   }

   /**
    * Empty here; a hook that subclasses may override to prepare before use.
    */
   public void initialize() throws SDKInitializationException {
   }

   /**
    * Empty here; the counterpart hook of initialize, synchronized on this finder.
    */
   public synchronized void uninitailize() {
   }

   public SDKModuleDescription getModule() {
      return m_module;
   }
   
   public String getType() {
      return m_type;
   }

   public void setDescription(String desc) {
      m_description = desc;
   }

   /**
    * @return Returns the idAccessor.
    */
   public String getIdAccessor() {
      return idAccessor;
   }

   /**
    * @param idAccessor The idAccessor to set.
    */
   public void setIdAccessor(String idAccessor) {
      // The string is stored even when it cannot be parsed. A parse failure only logs a warning
      // and keeps the previous tree.
      this.idAccessor = idAccessor;
      if (idAccessor != null) {
         compileIdAccessorTree();
      }
   }

   /**
    * Failures are logged, not thrown, so a bad expression shows up only later, when
    * convertToResult finds no tree.
    */
   protected void compileIdAccessorTree() {
      try {
         idAccessorTree = Reflector.parseExpression(idAccessor);
      } catch (ReflectorException e) {
         String error = "compileIdAccessorTree() --> Finder '" + this.getFullType() + "' id '" + idAccessor + "', unable to parse the expression";
         this.log.warn(error, e);
      }
   }

   /**
    * The class registration maps the returned object's runtime class to this finder in the module.
    * Outside Remote mode the raw plugin object is returned, and a null from the plugin passes
    * through unchanged.
    */
   public Object findForId(SDKSession session, String id, ConvertorContext context) throws SDKFinderException {
      Object obj = fetchObject(session, id);
      if (obj != null) {
         this.getModule().registerCachedFinderForClass(obj.getClass(), this);
         if (context.getMode() == ConvertorContext.Mode.Remote) {
            obj = this.convertToResult(obj);
         }
      }
      return obj;
   }

   /**
    * Fails in three ways: unknown session (null invoker), an invoker that reports an error, or an
    * exception from the plugin. In the last case only the message is kept and the cause is not
    * chained.
    */
   public Object fetchObject(SDKSession session, String id) throws SDKFinderException {
      SDKDatasourceInvoker ref = this.getDatasourceInvoker(session);
      if (ref != null) {
         if (ref.hasError()) {
            throw new SDKFinderException
               ("Unable to perform operation 'find('" + m_type + "', '" + id +
                     "')' on plugin '" + m_module.getModuleName() + "' reason : '" +
                     ref.getErrorMessage() + "'");
         }
         try {
            return ref.fetchObject(m_type, id);
         } catch (Exception e) {
            throw new SDKFinderException
               ("Unable to perform operation 'find('" + m_type + "', '" + id +
                     "')' on plugin '" + m_module.getModuleName() + "' reason : '" +
                     e.getMessage() + "'");
         }
      } else {
         throw new SDKFinderException
            ("SDK session '" + session + "' doesn't exists or was destroyed !");
      }

   }
   
   /**
    * A null result from fetchAll becomes an empty QueryResult with a total of 0. Otherwise the
    * same QueryResult is returned with its element list replaced by a new Vector. Each element
    * must be non-null, because its class is registered. A null element list is left as it is.
    */
   public QueryResult findAll(SDKSession session, String query, ConvertorContext context) throws SDKFinderException {
      QueryResult result = null;
      QueryResult primaryResult = this.fetchAll(session, query);
      if (primaryResult != null) {
         List elements = primaryResult.getElements();
         Vector newElements = new Vector();
         if (elements != null) {
            for (Iterator iter = elements.iterator(); iter.hasNext();) {
               Object element = iter.next();
               this.getModule().registerCachedFinderForClass(element.getClass(), this);

               if (context.getMode() == ConvertorContext.Mode.Remote) {
                  element = this.convertToResult(element);
               }
               newElements.add(element);
            }
            primaryResult.setElements(newElements);
         }

         result = primaryResult;
      } else {
         result = new QueryResult(new Vector(), 0L);
      }

      return result;
   }
   /**
    * An InvocationTargetException is unwrapped so the message names the plugin's own exception.
    * The SDKFinderExceptions thrown inside the try are caught by the generic handler and rewrapped
    * with the "Unable to execute 'fetchAll'" prefix.
    */
   public QueryResult fetchAll(SDKSession session, String query) throws SDKFinderException {
      try {
         SDKDatasourceInvoker ref = this.getDatasourceInvoker(session);
         if (ref != null) {
            if (ref.hasError()) {
               throw new SDKFinderException
                  ("Unable to perform operation 'fetchAll' on finder '" + this.getType()
                        + "' reason : " + ref.getErrorMessage());
            }
            return ref.fetchAll(m_type, query);
         } else {
            throw new SDKFinderException
               ("SDK session '" + session + "' doesn't exists, was destroyed, or is an internal user connection !");
         }
      } catch (InvocationTargetException ex) {
         Throwable targetException = ex.getTargetException();
         targetException.printStackTrace();
         throw new SDKFinderException
            ("Unable to execute 'fetchAll' for type : " + m_type + " : " + targetException);
      } catch (Exception ex) {
         throw new SDKFinderException("Unable to execute 'fetchAll' for type : " + m_type + " : " + ex);
      }
   }

   /**
    * For "CHILDREN", the results of each relation named in inventoryChildren are concatenated in
    * list order, and null sublists are skipped. For example, relations returning 2 and then 3
    * objects give 5, with the first relation's objects first. Any other name delegates to
    * _findRelation and may return null.
    */
   public List findRelation(SDKSession session, String parentId, String relationName, ConvertorContext context) throws SDKFinderException {
      Vector result;
      if (relationName.equals("CHILDREN")) {
         if (this.inventoryChildren == null) {
            return null;
         }
         result = new Vector();
         Vector<String> relationNames = this.inventoryChildren.getRlinkedRelations();
         for (Iterator iter = relationNames.iterator(); iter.hasNext();) {
            String rel = (String) iter.next();
            Vector tmp = this._findRelation(session, parentId, rel, context);
            if (tmp != null) {
               result.addAll(tmp);
            }
         }
      } else {
         result = this._findRelation(session, parentId, relationName, context);
      }

      return result;
   }

   /**
    * For "CHILDREN", each listed relation is queried in turn and the first Yes returns at once.
    * Otherwise Unknown wins over No. For example, [No, Unknown, No] gives Unknown, [No, Yes, …]
    * gives Yes without querying the rest, and an empty list gives No.
    */
   public HasChildrenResult hasChildrenInRelation(SDKSession session, String parentId, String relationName) throws SDKFinderException {

      HasChildrenResult result = HasChildrenResult.Unknown;
      boolean dunno = false;

      if ("CHILDREN".equals(relationName)) {
         if (this.inventoryChildren != null) {
            Vector<String> relationNames = this.inventoryChildren.getRlinkedRelations();
            for (Iterator iter = relationNames.iterator(); iter.hasNext();) {
               String rel = (String) iter.next();
               HasChildrenResult partial = this._hasChildrenInRelation(session, parentId, rel);
               if (partial == HasChildrenResult.Yes) {
                  return HasChildrenResult.Yes;
               } else if (partial == HasChildrenResult.Unknown) {
                  dunno = true;
               }
            }

            return dunno ? HasChildrenResult.Unknown : HasChildrenResult.No;
         } else {
            return HasChildrenResult.No;
         }
      } else {
         return this._hasChildrenInRelation(session, parentId, relationName);
      }
   }

   /**
    * Asks the plugin directly, with the same error wrapping as fetchAll. "CHILDREN" gets no
    * special handling here.
    */
   public HasChildrenResult _hasChildrenInRelation(SDKSession session, String parentId, String relationName) throws SDKFinderException {
      try {
         SDKDatasourceInvoker ref = this.getDatasourceInvoker(session);
         if (ref != null) {
            if (ref.hasError()) {
               throw new SDKFinderException
                  ("Unable to perform operation 'hasChildrenInRelation' on finder '" + this.getType()
                        + "' reason : " + ref.getErrorMessage());
            }
            return ref.hasChildrenInRelation(m_type, parentId, relationName);
         } else {
            throw new SDKFinderException
               ("SDK session '" + session + "' doesn't exists or was destroyed !");
         }
      } catch (InvocationTargetException ex) {
         Throwable targetException = ex.getTargetException();
         targetException.printStackTrace();
         throw new SDKFinderException
            ("Unable to execute 'hasChildrenInRelation' for type : " + m_type + " : " + targetException);
      } catch (Exception ex) {
         throw new SDKFinderException("Unable to execute 'hasChildrenInRelation' for type : " + m_type + " : " + ex);
      }
   }

   /**
    * Returns null for "CHILDREN" so that the pseudo-relation is expanded only by findRelation.
    */
   public Vector _findRelation(SDKSession session, String parentId, String relationName, ConvertorContext context) throws SDKFinderException {
      if (relationName.equals("CHILDREN")) {
         return null;
      }
      SDKFinderRelation finderRelation = getRelationWithName(relationName);
      if (finderRelation == null) {
         throw new SDKFinderException
            ("Finder '" + this.getType() + "' no relation named '"
                  + relationName + "' defined !");
      }
      String relationType = finderRelation.getType();
      // The relation's type names another finder in the same module. The elements belong to that
      // type, so they are registered with it and converted by it, not by this finder.
      SDKFinder relationFinder = m_module.getFinderWithType(relationType);
      if (relationFinder == null) {
         throw new SDKFinderException
            ("Finder '" + this.getType() + ", unable to find relation finder '"
                  + relationType + "' for relation named '" + relationName + "' defined !");
      }

      Vector result = null;
      Object[] all = this.fetchRelation(session, parentId, relationName);
      if (all != null) {
         result = new Vector(all.length);

         for (int i = 0; i < all.length; i++) {
            Object element = all[i];
            // A single null element aborts the whole call, and no partial list is returned.
            if (element == null) {
               throw new SDKFinderException("_findRelation() --> Plugin return null objects");
            }
            this.getModule().registerCachedFinderForClass(element.getClass(), relationFinder);

            if (context.getMode() == ConvertorContext.Mode.Remote) {
               element = relationFinder.convertToResult(element);
            }
            result.add(element);
         }
      }
      return result;
   }

   /**
    * Unlike fetchAll, SDKFinderExceptions raised inside the try are rethrown unchanged. The error
    * and missing-session messages therefore reach the caller without the "Unable to execute"
    * prefix.
    */
   public Object[] fetchRelation(SDKSession session, String parentId, String relationName) throws SDKFinderException {
      try {
         SDKDatasourceInvoker ref = this.getDatasourceInvoker(session);
         if (ref != null) {
            if (ref.hasError()) {
               throw new SDKFinderException
                  ("Unable to perform operation 'fetchRelation' on finder '" + this.getType()
                        + "' reason : " + ref.getErrorMessage());
            }
            return ref.fetchRelation(m_type, parentId, relationName);
         } else {
            throw new SDKFinderException
               ("SDK session '" + session + "' doesn't exists or was destroyed !");
         }
      } catch (InvocationTargetException ex) {
         Throwable targetException = ex.getTargetException();
         targetException.printStackTrace();
         throw new SDKFinderException
            ("Unable to execute 'fetchRelation' for type : " + m_type + " : " + targetException);
      } catch (SDKFinderException ex) {
         throw ex;
      } catch (Exception ex) {
         throw new SDKFinderException("Unable to execute 'fetchRelation' for type : " + m_type + " : " + ex);
      }
   }

   /**
    * The branches are tried in order: an existing FinderResult, then an IPropertyBean, then any
    * other object read by reflection. Null input gives null.
    */
   public FinderResult convertToResult(Object obj) throws SDKFinderException {
      if (obj == null) {
         return null;
      }

      if (obj instanceof FinderResult) {
         FinderResult other = (FinderResult) obj;
         // The full type is the module name, a colon and the finder type, for example module "mod"
         // and type "Host" give "mod:Host". The copy keeps the source id and properties but takes
         // this finder's type.
         String fullType = m_module.getModuleName() + ":" + m_type;
         FinderResult result = new FinderResult(fullType, other.getId());
         result.getProperties().putAll(other.getProperties());
         return result;
      }

      if (obj instanceof IPropertyBean) {
         IPropertyBean propertyBean = (IPropertyBean) obj;
         String fullType = m_module.getModuleName() + ":" + m_type;

         FinderResult result;

         try {
            // Uses the raw idAccessor string as a property name, not the compiled tree. A missing
            // property and a null id both fail the conversion.
            Object id = propertyBean.getProperty(this.getIdAccessor());
            if (id == null) {
               String error = "convertToResult() --> Finder '" + this.getFullType() + "' property ID '" + this.getIdAccessor() + "' is null for the IPropertyBean '" + propertyBean + "'";
               this.log.warn(error);
               throw new SDKFinderException(error);
            }
            result = new FinderResult(fullType, id.toString());
         } catch (NoSuchPropertyException e) {
            String error = "convertToResult() --> Finder '" + this.getFullType() + "' unable to find the ID property '" + this.getIdAccessor() + "' for the IPropertyBean '" + propertyBean + "'";
            this.log.warn(error);
            throw new SDKFinderException(error);
         }

         // Each remaining property is stored as a string, and a null value becomes an empty
         // string. For example, {name: "a", tags: a Set, size: null} yields name "a" and size "".
         for (String key : propertyBean.getProperties().keySet()) {
            Object value = propertyBean.getProperties().get(key);
            if (!(value instanceof Set)) { //ignore sets
               result.getProperties().setProperty(key, value != null ? value.toString() : "");
            }
         }
         return result;
      }

      try {
         String fullType = m_module.getModuleName() + ":" + m_type;
         // Introspection is done once per call, and the descriptors are reused for every finder
         // property below.
         BeanInfo beanInfo = Introspector.getBeanInfo(obj.getClass());

         Object id = null;
         try {
            if (idAccessorTree == null) {
               String error = "convertToResult() --> Finder '" + this.getFullType() + "' id '" + this.getIdAccessor() + "', unable to compile the expression";
               this.log.warn(error);
               throw new SDKFinderException(error);
            } else {
               id = Reflector.invokeExpressionOnTarget(idAccessorTree, obj);
               if (id == null) {
                  String error = "convertToResult() --> Finder '" + this.getFullType() + "' id '" + this.getIdAccessor() + "' is null for the Finder object '" + obj + "'";
                  this.log.warn(error);
                  throw new SDKFinderException(error);
               }
            }
         } catch (ReflectorException e) {
            String error = "convertToResult() --> Finder '" + this.getFullType() + "' unable to invoke expression '" + this.getIdAccessor() + "' on Finder object '" + obj + "', reason '" + e.getMessage() + "'";
            this.log.warn(error);
            throw new SDKFinderException(error);
         }

         FinderResult finderResult = new FinderResult(fullType, id.toString());

         for (Iterator iter = m_finderProperties.iterator(); iter.hasNext();) {
            SDKFinderProperty finderProperty = (SDKFinderProperty) iter.next();
            String beanProperty = finderProperty.getBeanProperty();
            String propertyAccessor = finderProperty.getPropertyAccessor();
            Object returned = null;

            boolean found = false;
            // When both are set, property-bean takes precedence over property-accessor.
            if (beanProperty != null && !beanProperty.equals("")) {
               PropertyDescriptor[] pDescs = beanInfo.getPropertyDescriptors();
               for (int i = 0; i < pDescs.length && !found; i++) {
                  PropertyDescriptor pDesc = pDescs[i];
                  // Only a descriptor with a read method matches, so a write-only property falls
                  // through to the field lookup.
                  if (pDesc.getName().equals(beanProperty) && pDesc.getReadMethod() != null) {
                     found = true;
                     try {
                        returned = pDesc.getReadMethod().invoke(obj, noArgs);
                     } catch (Exception e) {
                        String error = "convertToResult() --> Finder '" + this.getFullType() + "' : unable to invoke read method : '" + beanProperty + "'";
                        this.log.warn(error);
                        throw new SDKFinderException(error);
                     }
                  }
               }

               if (!found) {
                  try {
                     // getDeclaredField sees only fields declared on the object's runtime class,
                     // not inherited ones. A NoSuchFieldException is swallowed by the generic
                     // catch below and reported as not found.
                     Field field = obj.getClass().getDeclaredField(beanProperty);
                     if (field != null) {
                        found = true;
                        try {
                           returned = field.get(obj);
                        } catch (Exception e) {
                           String error = "convertToResult() --> Finder '" + this.getFullType() + "' : unable to get field : '" + beanProperty + "'";
                           this.log.warn(error);
                           throw new SDKFinderException(error);
                        }
                     }
                  } catch (SDKFinderException e) {
                     throw e;
                  } catch (Exception e) {
                     //Managed after
                  }
               }

               if (!found) {
                  String error = "convertToResult() --> Finder '" + this.getFullType() + "' : unable to find a getter method/attribute for property : '" + beanProperty + "'";
                  this.log.warn(error);
                  throw new SDKFinderException(error);
               }
            } else if (propertyAccessor != null && !propertyAccessor.equals("")) {
               try {
                  Object propertyAccessorTree = finderProperty.getPropertyAccessorTree();
                  if (propertyAccessorTree == null) {
                     String error = "convertToResult() --> Finder '" + this.getFullType() + "' property-accessor '" + propertyAccessor + "', unable to compile the expression";
                     this.log.warn(error);
                     throw new SDKFinderException(error);
                  } else {
                     returned = Reflector.invokeExpressionOnTarget(propertyAccessorTree, obj);
                  }
               } catch (ReflectorException e) {
                  // A null met along the accessor chain counts as an absent value rather than an
                  // error.
                  if (e instanceof ReflectorNullException) {
                     returned = null;
                  } else {
                     String error = "convertToResult() --> Finder '" + this.getFullType() + "' : unable to invoke '" + propertyAccessor + "'";
                     this.log.warn(error);
                     throw new SDKFinderException(error);
                  }
               }
            } else {
               String error = "convertToResult() --> Finder '" + this.getFullType() + "' : no 'property-bean' or 'property-accessor' defined for finder property name : " + finderProperty.getAttributeName();
               this.log.warn(error);
               throw new SDKFinderException(error);
            }
            // Null values are left out of the result, unlike the IPropertyBean branch, which
            // writes an empty string.
            if (returned != null) {
               String value = returned.toString();
               String key = finderProperty.getAttributeName();
               finderResult.put(key, value);
            }
         }
         return finderResult;
      } catch (Exception e) {
         String error = "convertToResult() --> Finder '" + this.getFullType() + "' : unexpected error '" + e + "'";
         this.log.warn(error, e);
         throw new SDKFinderException(error);
      }
   }

   public String getDescription() {
      return m_description;
   }

   /**
    * Writes the same field as setDescription.
    */
   public void setMescription(String description) {
      m_description = description;
   }

   public String getDisplayName() {
      return m_displayName;
   }

   public void setDisplayName(String name) {
      m_displayName = name;
   }

   /**
    * Linear search with an exact, case-sensitive match, returning null when nothing matches.
    * Relation lookup differs: there the match is case-insensitive.
    */
   public SDKFinderProperty getSDKPropertyWithName(String name) {
      Iterator iter = m_finderProperties.iterator();
      while (iter.hasNext()) {
         SDKFinderProperty fa = (SDKFinderProperty) iter.next();
         if (fa.getAttributeName().equals(name))
            return fa;
      }
      return null;
   }

   /**
    * A duplicate name leaves the list unchanged and throws AlreadyExistsException.
    */
   public void addFinderProperty(SDKFinderProperty property) throws AlreadyExistsException {
      SDKFinderProperty already = getSDKPropertyWithName(property.getAttributeName());
      if (already == null) {
         m_finderProperties.add(property);
      } else {
         throw new AlreadyExistsException(property.getAttributeName());
      }
   }

   /**
    * Visible properties come first as type 0, then every relation as type 1; hidden properties are
    * skipped, but relations have no hidden check. A possible result type is turned into a full
    * type when the module has a finder for it. For example, "Host" becomes "mod:Host" in module
    * "mod", and an unknown type is kept raw.
    */
   public FinderAttribute[] getAttributes() {
      Vector<FinderAttribute> attributes = new Vector<FinderAttribute>();
      int i = 0;
      for (Iterator iter = m_finderProperties.iterator(); iter.hasNext();) {
         SDKFinderProperty sdkFa = (SDKFinderProperty) iter.next();
         if (!sdkFa.isHidden()) {
            FinderAttribute fa = new FinderAttribute();
            fa.setName(sdkFa.getAttributeName());
            fa.setDisplayName(sdkFa.getDisplayName());
            fa.setDescription(sdkFa.getDescription());
            fa.setShowInDescription(sdkFa.isShowInDescription());
            fa.setShowInTable(sdkFa.isShowInColumn());
            fa.setType(0);

            if (sdkFa.getPossibleResultType() != null) {
               SDKFinder finder = m_module.getFinderWithType(sdkFa.getPossibleResultType());
               if (finder != null) {
                  fa.setPossibleResultType(finder.getFullType());
               } else {
                  fa.setPossibleResultType(sdkFa.getPossibleResultType());
               }
            }
            attributes.add(fa);
         }
         i++;
      }

      for (Iterator iter = m_finderRelations.iterator(); iter.hasNext();) {
         SDKFinderRelation sdkFr = (SDKFinderRelation) iter.next();
         FinderAttribute fa = new FinderAttribute();
         fa.setName(sdkFr.getName());
         fa.setDisplayName(sdkFr.getDisplayName());
         // The relation type is prefixed with the module name without checking that a finder for
         // it exists.
         fa.setRelationType(m_module.getModuleName() + ":" + sdkFr.getType());
         fa.setShowInDescription(sdkFr.isShowInDescription());
         fa.setType(1);
         attributes.add(fa);
         i++;
      }

      FinderAttribute[] result = new FinderAttribute[attributes.size()];
      return attributes.toArray(result);
   }

   public void setImageResourceName(String img) {
      m_imageResourceName = img;
   }

   /**
    * Returns null when no image resource name was set, and otherwise whatever the module returns
    * for that name.
    */
   public byte[] getImageData() {
      if (m_imageResourceName != null) {
         return m_module.getResourceData(m_imageResourceName);
      } else {
         return null;
      }
   }

   /**
    * @return Returns the linkedScriptClass.
    */
   public String getLinkedScriptClass() {
      return m_linkedScriptClass;
   }

   /**
    * @param scriptClass The linkedScriptClass to set.
    */
   public void setLinkedScriptClass(String scriptClass) {
      m_linkedScriptClass = scriptClass;
   }

   protected IPluginNotificationHandler createPluginNotificationHandler(SDKSession session) {
      return m_module.createPluginNotificationHandler(session);
   }

   /**
    * The three SAX callbacks are no-ops here; subclasses may override them to read their own
    * configuration elements.
    */
   public void processStartElement(String elm, Attributes att)
      throws SAXException {
   }

   public void processEndElement(String elm)
      throws SAXException {
   }

   public void characters(char[] chars, int start, int length)
      throws SAXException {
   }

   public String getKind() {
      return "Object";
   }

   /**
    * Returns null for an unknown or destroyed session, and the public callers turn that into an
    * SDKFinderException.
    */
   protected SDKDatasourceInvoker getDatasourceInvoker(SDKSession session) {
      return datasource.getDatasourceInvoker(session);
   }

   protected void setDatasource(SDKDatasource datasource) {
      this.datasource = datasource;
   }

   protected SDKDatasource getDatasource() {
      return this.datasource;
   }

   public void addFinderRelation(SDKFinderRelation relation) {
      this.m_finderRelations.add(relation);
   }

   /**
    * The first relation whose name matches ignoring case is returned, or null if none matches.
    */
   public SDKFinderRelation getRelationWithName(String name) {
      for (Iterator iterator = this.m_finderRelations.iterator(); iterator.hasNext();) {
         SDKFinderRelation fr = (SDKFinderRelation) iterator.next();
         if (fr.getName().equalsIgnoreCase(name))
            return fr;
      }
      return null;
   }

   /**
    * Returns the internal vector itself, so changes made by the caller affect this finder.
    */
   public Collection<SDKFinderRelation> getFinderRelations() {
      return this.m_finderRelations;
   }

   public String getFullType() {
      return this.m_module.getModuleName() + ":" + this.getType();
   }

   public SDKInventoryChildren getInventoryChildren() {
      return inventoryChildren;
   }

   public void setInventoryChildren(SDKInventoryChildren inventoryChildren) {
      this.inventoryChildren = inventoryChildren;
   }

   public String getAssociatedJavaClassName() {
      return associatedJavaClassName;
   }

   public void setAssociatedJavaClassName(String associatedJavaClassName) {
      this.associatedJavaClassName = associatedJavaClassName;
   }

   public void addEvent(SDKFinderEvent finderEvent) {
      m_events.add(finderEvent);
   }

   public Vector<SDKFinderEvent> getFinderEvents() {
      return m_events;
   }

   /**
    * Each call builds fresh FinderEvent objects from the stored SDK events, in the order they were
    * added.
    */
   public FinderEvent[] getEvents() {
      Vector<FinderEvent> events = new Vector<FinderEvent>();
      int i = 0;
      for (Iterator iter = m_events.iterator(); iter.hasNext();) {
         SDKFinderEvent sdkEvent = (SDKFinderEvent) iter.next();
         FinderEvent fe = sdkEvent.createFinderEvent();
         events.add(fe);
         i++;
      }
      FinderEvent[] result = new FinderEvent[events.size()];
      return events.toArray(result);
   }

   /**
    * Errors raised by the plugin command itself are not wrapped here and propagate as thrown,
    * which includes PluginExecutionException.
    */
   public void executePluginCommand(SDKSession session, String cmd) throws SDKFinderException, PluginExecutionException {
      SDKDatasourceInvoker ref = this.getDatasourceInvoker(session);
      if (ref != null) {
         if (ref.hasError()) {
            throw new SDKFinderException
               ("Unable to perform operation 'executePluginCommand' on finder '" + this.getType()
                     + "' reason : " + ref.getErrorMessage());
         } else {
            ref.executePluginCommand(cmd);
         }
      } else {
         throw new SDKFinderException
            ("SDK session '" + session + "' doesn't exists or was destroyed !");
      }
   }

   /**
    * Returns null for an unknown session and, unlike the other invoker users, does not check the
    * invoker's error state.
    */
   public IPluginFactory getPluginFactoryForSession(SDKSession session) {
      SDKDatasourceInvoker ref = this.getDatasourceInvoker(session);
      if (ref != null) {
         return ref.getPluginFactory();
      }
      return null;
   }

   public void setHidden(boolean hidden) {
      m_hidden = hidden;
   }

   public boolean isHidden() {
      return m_hidden;
   }

   public void addFinderSorting(SDKFinderSorting sorting) {
      m_defaultSortings.add(sorting);
   }

   public List<SDKFinderSorting> getDefaultSortings() {
      return m_defaultSortings;
   }

   public void addInventoryTab(SDKInventoryTab tab) {
      m_inventoryTabs.add(tab);
   }

   public List<SDKInventoryTab> getInventoryTabs() {
      return m_inventoryTabs;
   }

   /**
    * Follows the same checks as fetchObject. A plugin exception is rewrapped with only its
    * message.
    */
   public void invalidateForId(SDKSession session, String id) throws SDKFinderException {
      SDKDatasourceInvoker ref = this.getDatasourceInvoker(session);
      if (ref != null) {
         if (ref.hasError()) {
            throw new SDKFinderException
               ("Unable to perform operation 'invalidateForId('" + m_type + "', '" + id +
                     "')' on plugin '" + m_module.getModuleName() + "' reason : '" +
                     ref.getErrorMessage() + "'");
         }
         try {
            ref.invalidate(m_type, id);
         } catch (Exception e) {
            throw new SDKFinderException
               ("Unable to perform operation 'invalidateForId('" + m_type + "', '" + id +
                     "')' on plugin '" + m_module.getModuleName() + "' reason : '" +
                     e.getMessage() + "'");
         }
      } else {
         throw new SDKFinderException
            ("SDK session '" + session + "' doesn't exists or was destroyed !");
      }
   }


   /**
    * Unlike invalidateForId, an exception from the plugin's invalidateAll is not caught and
    * propagates unwrapped.
    */
   public void invalidateAll(SDKSession session) throws SDKFinderException {
      SDKDatasourceInvoker ref = this.getDatasourceInvoker(session);
      if (ref != null) {
         if (ref.hasError()) {
            throw new SDKFinderException
               ("Unable to perform operation 'invalidateAll' on finder '" + this.getType()
                     + "' reason : " + ref.getErrorMessage());
         }
         ref.invalidateAll();
      } else {
         throw new SDKFinderException
            ("SDK session '" + session + "' doesn't exists or was destroyed !");
      }
   }

   public String getExternalUrl() {
      return externalUrl;
   }

   public void setExternalUrl(String externalUrl) {
      this.externalUrl = externalUrl;
   }

   /**
    * Converts the list in place and returns the same list, and a null list is returned as null.
    * Locking the list keeps its size stable against other code that synchronizes on it. A failing
    * element stops the loop, leaving earlier entries converted and later ones raw.
    */
   public List convertToResults(List result) throws SDKFinderException {
      if (result != null) {
         synchronized (result) {
            for (int i = 0; i < result.size(); i++) {
               Object fr = this.convertToResult(result.get(i));
               result.set(i, fr);
            }
         }
      }
      return result;
   }
}
