/*
 * Forwards SDK-module requests to the JMX MBean named by a fixed object name, on whichever MBean
 * server the platform factory lists first. Most public methods pack their arguments with a
 * parallel array of parameter class names, call invokeMBean and cast the reply. getAvailableTypes
 * and getAllModuleInfo read MBean attributes through getMBeanAttribute instead. Exceptions a
 * method declares are unwrapped from MBeanException and rethrown; other failures are logged as
 * warnings and turned into null, 0 or a plain return. No state is shared beyond the logger and the
 * object name set in the constructor.
 */
package ch.dunes.model.ejb.server.helper;

import ch.dunes.mbean.util.DunesMBeanException;
import ch.dunes.model.sdk.FinderAttribute;
import ch.dunes.model.sdk.FinderEvent;
import ch.dunes.model.sdk.FinderResult;
import ch.dunes.model.sdk.ModuleInfo;
import ch.dunes.model.sdk.SDKFinderException;
import ch.dunes.model.sdk.SDKModuleExecuteCommandException;
import ch.dunes.model.sdk.SDKModuleLicenseException;
import ch.dunes.model.sdk.SDKNoSuchTypeException;
import ch.dunes.model.type.ConvertorContext;
import ch.dunes.query.DunesQueryResult;
import ch.dunes.util.UserToken;

import java.util.List;

import javax.management.MBeanException;
import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.management.RuntimeMBeanException;

import org.jboss.logging.Logger;

/**
 * SDKInterface Helper
 */
public class SDKModulesHelper
{
    /**
     * Named after the runtime class, so a subclass would log under its own name.
     */
    private Logger log = Logger.getLogger(this.getClass().getName());

   /**
    * Target of every invoke and attribute read; assigned once in the constructor and never changed
    * afterwards.
    */
   private ObjectName m_sdkModulesObjectName;

   /**
    * The name is a constant literal, so every instance targets the same MBean; the checked
    * exception is declared only because the ObjectName constructor declares it.
    */
   public SDKModulesHelper() throws MalformedObjectNameException
   {
      m_sdkModulesObjectName = new ObjectName("dunes:name=ScriptingSDK");
   }

    /**
     * The server is looked up again on each call, not cached. findMBeanServer(null) returns every
     * server in this JVM and the first one is used; if none exists, next() throws
     * NoSuchElementException, which the callers' generic catch logs. JMX picks the operation by op
     * name plus the sign class names, so sign must list the target's parameter types in order.
     * Exceptions pass through unchanged so callers can tell an MBeanException thrown by the
     * operation from any other failure.
     */
    private Object invokeMBean(String op, Object[] args, String[] sign) throws Exception
    {
        MBeanServer server = MBeanServerFactory.findMBeanServer(null).iterator().next();
        return server.invoke(m_sdkModulesObjectName, op, args, sign); 
    }

   /**
    * An MBeanException from the attribute getter is unwrapped, so the getter's own exception
    * reaches the caller. Any other failure is wrapped in DunesMBeanException with the attribute
    * name in the message; this includes a missing server and a RuntimeMBeanException, which is not
    * a subclass of MBeanException. The throw inside the first catch is not caught again by the
    * second.
    */
   private Object getMBeanAttribute(String name) throws Exception 
   {
       try{
          MBeanServer server = MBeanServerFactory.findMBeanServer(null).iterator().next();
          return server.getAttribute(m_sdkModulesObjectName, name); 
        }
        catch(MBeanException ex)
        {
            throw ex.getTargetException();
        }
        catch(Exception ex)
        {
            throw new DunesMBeanException(5L,"Unable to get attribute  '"+name+"'",ex);
        }
   }

    /**
     * The four class names in sign follow the order of args. Because JMX matches on the declared
     * signature, a null query or context still reaches the same operation.
     */
    public DunesQueryResult find(String sessionID, String type,String query,ConvertorContext context) throws SDKNoSuchTypeException, SDKFinderException
    {
      try {
         String op ="find";
         Object[] args = {sessionID,type,query,context};
         String[] sign = {String.class.getName(),String.class.getName(),String.class.getName(),ConvertorContext.class.getName()};
         return (DunesQueryResult) invokeMBean(op, args, sign);  
      }
        catch(MBeanException ex) {
            // Only the two declared SDK exceptions escape; any other checked exception thrown
            // inside the operation is logged and the method falls through to return null.
            Exception internal = ex.getTargetException();
            if (internal instanceof SDKNoSuchTypeException) 
                throw (SDKNoSuchTypeException) internal;

            if (internal instanceof SDKFinderException) 
                throw (SDKFinderException) internal;

            log.warn("Unable to invoke method : -find",internal);
        } catch(RuntimeMBeanException ex) {
            Exception internal = (Exception) ex.getTargetException();
            if (internal instanceof IllegalArgumentException) 
                throw new SDKNoSuchTypeException(internal.getMessage());
            log.warn("Unable to invoke method : -find",internal);
        } catch (Exception e) {
            log.warn("(Unexcepted) Unable to invoke method : -find("+type+")",e);
        }

      // Reached only after a logged failure, so null means the call failed, not that nothing
      // matched; callers must check for it.
      return null;
    }

    /**
     * The reply is cast to a raw List; a reply of another type raises ClassCastException, which
     * the generic catch logs before null is returned. An IllegalArgumentException from the
     * operation is logged here, not rethrown as in find.
     */
    public List findRelation(String sessionID, String parentType,String parentId,String relationName, ConvertorContext context) throws SDKNoSuchTypeException, SDKFinderException
    {
        try {
            String op = "findRelation";
            Object[] args = {sessionID,parentType,parentId,relationName,context};
            String[] sign = {String.class.getName(),String.class.getName(),String.class.getName(),String.class.getName(),ConvertorContext.class.getName()};
            return (List) invokeMBean(op, args, sign);
        } catch(MBeanException ex) {
            Exception internal = ex.getTargetException();
            if (internal instanceof SDKNoSuchTypeException) 
                throw (SDKNoSuchTypeException) internal;   

            if (internal instanceof SDKFinderException) 
                throw (SDKFinderException) internal;   

            log.warn("Unable to invoke method : -findRelation ("+parentType+","+relationName+") ",internal);
        }catch (Exception e) {
            log.warn("Unexcepted) Unable to invoke method : -findRelation",e);
        }

      return null;
    }

    /**
     * The reply is unboxed from Integer. A null reply causes a NullPointerException that is
     * logged, so 0 is returned both for "no children" and for any logged failure, and callers
     * cannot tell the two apart.
     */
    public int hasChildrenInRelation(String sessionID, String parentType,String parentId,String relationName) throws SDKNoSuchTypeException, SDKFinderException
    {
        try {
            String op = "hasChildrenInRelation";
            Object[] args = {sessionID,parentType,parentId,relationName};
            String[] sign = {String.class.getName(),String.class.getName(),String.class.getName(),String.class.getName()};
            return ((Integer) invokeMBean(op, args, sign)).intValue();
        } catch(MBeanException ex) {
            Exception internal = ex.getTargetException();
            if (internal instanceof SDKNoSuchTypeException) 
                throw (SDKNoSuchTypeException) internal;   

            if (internal instanceof SDKFinderException) 
                throw (SDKFinderException) internal;   

            log.warn("Unable to invoke method : -hasChildrenInRelation("+parentType+","+relationName+") ",internal);
        }catch (Exception e) {
            log.warn("Unexcepted) Unable to invoke method : -hasChildrenInRelation",e);
        }

      return 0;
    }

   /**
    * Returns normally even when the session could not be created for a reason other than the two
    * declared exceptions; the only trace is the warning in the log.
    */
   public void createSDKSession(String id, UserToken user) throws SDKNoSuchTypeException, SDKFinderException
   {
       try {
         String op = "createSDKSession";
         Object[] args = {id,user};
         String[] sign = {String.class.getName(),UserToken.class.getName()};
         invokeMBean(op, args, sign);    
      } catch(MBeanException ex) {
         Exception internal = ex.getTargetException();
         if (internal instanceof SDKNoSuchTypeException) 
             throw (SDKNoSuchTypeException) internal;   

         if (internal instanceof SDKFinderException) 
             throw (SDKFinderException) internal;   

         log.warn("Unable to invoke method : -createSDKSession("+id+")",internal);
      }catch (Exception e) {
         log.warn("(Unexcepted) Unable to invoke method : -createSDKSession",e);
      }
   }

   /**
    * As with creation, an undeclared failure is only logged, so a caller cannot tell whether the
    * session was actually removed.
    */
   public void destroySDKSession(String id) throws SDKNoSuchTypeException, SDKFinderException
   {
        try {
         String op = "destroySDKSession";
         Object[] args = {id};
         String[] sign = {String.class.getName()};
         invokeMBean(op, args, sign);
      }catch(MBeanException ex) {
         Exception internal = ex.getTargetException();
         if (internal instanceof SDKNoSuchTypeException) 
             throw (SDKNoSuchTypeException) internal;   

         if (internal instanceof SDKFinderException) 
             throw (SDKFinderException) internal;   

         log.warn("Unable to invoke method : -destroySDKSession("+id+")",internal);
      }catch (Exception e) {
         log.warn("Unexcepted) Unable to invoke method : -destroySDKSession",e);
      }
   }

    /**
     * The reply is returned uncast, so its type is whatever the MBean operation produces; null
     * again stands for a logged failure.
     */
    public Object findForId(String sessionID,String type,String id, ConvertorContext context) throws SDKNoSuchTypeException, SDKFinderException
    {
      try {
         String op = "findForId";
         Object[] args = {sessionID, type,id,context};
         String[] sign = {String.class.getName(),String.class.getName(),String.class.getName(),ConvertorContext.class.getName()};
         return invokeMBean(op, args, sign);
      }catch(MBeanException ex) {
          Exception internal = ex.getTargetException();
          if (internal instanceof SDKNoSuchTypeException) 
              throw (SDKNoSuchTypeException) internal;   

          if (internal instanceof SDKFinderException) 
              throw (SDKFinderException) internal;   

          log.warn("Unable to invoke method : -findForId("+type+")",internal);
      }catch (Exception e) {
          if (type != null)
              log.warn("(Unexcepted) Unable to invoke method : -findForId("+type+")",e);
          else
              log.warn("(Unexcepted) Unable to invoke method : -findForId(null)",e);
      }


      return null;
    }

    /**
     * Reads an attribute rather than invoking an operation. Every failure, including
     * DunesMBeanException from getMBeanAttribute, is caught here, so this method never throws and
     * returns null instead.
     */
    public String[] getAvailableTypes()
    {
       try {
           String att = "AvailableTypes";
           return (String[]) getMBeanAttribute(att);
      }catch (Exception e) {
            log.warn("Unable to invoke method : -getAvailableTypes",e);
      }
      return null;
    }

    /**
     * Only SDKNoSuchTypeException is rethrown; an SDKFinderException from the operation is logged
     * like any other failure and the method returns null.
     */
    public FinderAttribute[] getAttributesForType(String sessionID,String type) throws SDKNoSuchTypeException
    {
       try {
            String op = "getAttributesForType";
            Object[] args = {sessionID,type};
            String[] sign = { String.class.getName(), String.class.getName()};
            return (FinderAttribute[]) invokeMBean(op, args, sign);
      }catch(MBeanException ex) {
            Exception internal = ex.getTargetException();
            if (internal instanceof SDKNoSuchTypeException) 
                throw (SDKNoSuchTypeException) internal;   

            log.warn("Unable to invoke method : -getAttributesForType",internal);
        }catch (Exception e) {
            log.warn("Unexcepted) Unable to invoke method : -getAttributesForType",e);

        }
      return null;
    }

    /**
     * Unlike getAttributesForType, no session ID is sent, so the operation's signature here is a
     * single String.
     */
    public FinderEvent[] getEventsForType(String type) throws SDKNoSuchTypeException
    {
       try {
            String op = "getEventsForType";
            Object[] args = {type};
            String[] sign = { String.class.getName()};
            return (FinderEvent[]) invokeMBean(op, args, sign);
      }catch(MBeanException ex)  {
            Exception internal = ex.getTargetException();
            if (internal instanceof SDKNoSuchTypeException) 
                throw (SDKNoSuchTypeException) internal;   

            log.warn("Unable to invoke method : -getEventsForType",internal);
      }catch (Exception e) {
            log.warn("Unexcepted) Unable to invoke method : -getEventsForType",e);
      }

      return null;
   }

    /**
     * Returns the raw bytes from the MBean, or null after a logged failure; the data is not
     * examined or copied here.
     */
    public byte[] getImageDataForType(String type) throws SDKNoSuchTypeException
    {
       try {
            String op = "getImageDataForType";
            Object[] args = {type};
            String[] sign = { String.class.getName()};
            return (byte[]) invokeMBean(op, args, sign);
      }catch(MBeanException ex)  {
            Exception internal = ex.getTargetException();
            if (internal instanceof SDKNoSuchTypeException) 
                throw (SDKNoSuchTypeException) internal;   

            log.warn("Unable to invoke method : -getImageDataForType",internal);
        }catch (Exception e) {
            log.warn("Unexcepted ! Unable to invoke method : -getImageDataForType",e);
        }

      return null;
    }

   /**
    * An attribute read like getAvailableTypes: every exception is swallowed and logged, and null
    * is returned.
    */
   public ModuleInfo[] getAllModuleInfo()
   {
       try {
            String att = "AllModuleInfo";
            return (ModuleInfo[]) getMBeanAttribute(att);
      }catch (Exception e) {
            log.warn("Unable to invoke method : -getAllModuleInfo",e);
      }
      return null;
    }

   /**
    * Only SDKModuleExecuteCommandException reaches the caller; any other failure of the command is
    * logged with the plugin name and command, then the method returns normally.
    */
   public void executePluginCommand(String sessionID,String pluginName, String cmd) throws SDKModuleExecuteCommandException
   {
       try {
            String op = "executePluginCommand";
            Object[] args = {sessionID,pluginName,cmd};
            String[] sign = { String.class.getName(),String.class.getName(),String.class.getName()};
            invokeMBean(op, args, sign);
      }catch(MBeanException ex)  {
            Exception internal = ex.getTargetException();
            if (internal instanceof SDKModuleExecuteCommandException) 
                throw (SDKModuleExecuteCommandException) internal;   

            log.warn("Unable to invoke method : -executePluginCommand("+pluginName+","+cmd+")",internal);
        }catch (Exception e) {
            log.warn("Unexcepted ! Unable to invoke method : -executePluginCommand",e);
        }
   }

   /**
    * String[].class.getName() yields the JVM array form "[Ljava.lang.String;", which is how JMX
    * names an array parameter type, so the operation is found by that name.
    */
   public void registerPluginLicenses(String pluginName,String[] licenses) throws SDKModuleLicenseException
   {
       try {
           String op ="registerPluginLicenses";
           Object[] args = {pluginName,licenses};
           String[] sign = {String.class.getName(),String[].class.getName()};
           invokeMBean(op, args, sign);
       }catch(MBeanException ex)  {
          Exception internal = ex.getTargetException();
          if (internal instanceof SDKModuleLicenseException) 
              throw (SDKModuleLicenseException) internal;   

          log.warn("Unable to invoke method : -registerPluginLicenses",internal);
       }catch (Exception e) {
           log.warn("Unexcepted ! Unable to invoke method : -registerPluginLicenses",e);
       }
   }

      /**
       * Both SDK exceptions are rethrown; the log line carries the type and id so a failed
       * invalidation can be traced to its object.
       */
      public void invalidateSDKObject(String sessionID,String type, String id) throws SDKNoSuchTypeException, SDKFinderException
      {
          try {
              String op = "invalidateSDKObject";
              Object[] args = {sessionID,type,id};
              String[] sign = {String.class.getName(),String.class.getName(),String.class.getName()};
              invokeMBean(op, args, sign);
          } catch(MBeanException ex) {
            Exception internal = ex.getTargetException();
            if (internal instanceof SDKNoSuchTypeException) 
                throw (SDKNoSuchTypeException) internal;   

            if (internal instanceof SDKFinderException) 
                throw (SDKFinderException) internal;   

            log.warn("Unable to invoke method : -invalidateSDKObject ("+type+","+id+") ",internal);
        }catch (Exception e) {
            log.warn("Unexcepted) Unable to invoke method : -invalidateSDKObject",e);
        }
      }

      /**
       * Follows the same pattern as invalidateSDKObject, but for a whole plugin rather than a
       * single typed object.
       */
      public void invalidateSDKPlugin(String sessionID, String plugin) throws SDKNoSuchTypeException, SDKFinderException
      {
          try {
              String op = "invalidateSDKPlugin";
              Object[] args = {sessionID,plugin};
              String[] sign = {String.class.getName(),String.class.getName()};
              invokeMBean(op,args,sign);
          } catch(MBeanException ex) {
              Exception internal = ex.getTargetException();
              if (internal instanceof SDKNoSuchTypeException) 
                  throw (SDKNoSuchTypeException) internal;   

              if (internal instanceof SDKFinderException) 
                  throw (SDKFinderException) internal;   

              log.warn("Unable to invoke method : -invalidateSDKPlugin ("+plugin+") ",internal);
          }catch (Exception e) {
              log.warn("Unexcepted) Unable to invoke method : -invalidateSDKPlugin",e);
          }
      }

   /**
    * The signature declares java.lang.Object, so an argument of any class, or null, goes to the
    * same operation; the reply is returned uncast.
    */
   public Object convertToFinderResult(Object ret) throws SDKNoSuchTypeException, SDKFinderException
   {
        try {
            String op ="convertToFinderResult";
            Object[] args = {ret};
            String[] sign = {java.lang.Object.class.getName()};
            return invokeMBean(op, args, sign);
        } catch(MBeanException ex) {
            Exception internal = ex.getTargetException();
            if (internal instanceof SDKNoSuchTypeException) 
                throw (SDKNoSuchTypeException) internal;   

            if (internal instanceof SDKFinderException) 
                throw (SDKFinderException) internal;   

            log.warn("Unable to invoke method : -convertToFinderResult",internal);
        }catch (Exception e) {
            log.warn("Unexcepted) Unable to invoke method : -convertToFinderResult",e);
        }

        return null;
   }

   /**
    * The cast to List<FinderResult> is unchecked, so the element types are not verified here; a
    * wrong element type would surface only when a caller reads the list.
    */
   public List<FinderResult> convertToFinderResults(List source) throws SDKNoSuchTypeException, SDKFinderException
   {
        try {
            String op = "convertToFinderResults";
            Object[] args = {source};
            String[] sign = {List.class.getName()};
            return (List<FinderResult>) invokeMBean(op, args, sign);
        } catch(MBeanException ex) {
            Exception internal = ex.getTargetException();
            if (internal instanceof SDKNoSuchTypeException) 
                throw (SDKNoSuchTypeException) internal;   

            if (internal instanceof SDKFinderException) 
                throw (SDKFinderException) internal;   

            log.warn("Unable to invoke method : -convertToFinderResults ",internal);
        }catch (Exception e) {
            log.warn("Unexcepted) Unable to invoke method : -convertToFinderResults",e);
        }

        // As in the other lookups, null here means a logged failure and not an empty conversion
        // result.
        return null;
    }
}
