/*
 * Maps model and Java classes to the Rhino wrapper classes that scripts see, and registers those
 * wrappers in a scope. loadMapper fills a table from source class to wrapper class, plus a list of
 * stand-alone wrappers that have no source class. defineInScope registers every wrapper class in a
 * scope, and undefineInScope deletes them again by script class name. wrapObjectInScope looks up
 * the wrapper for an object's class and calls that wrapper's static createInstance. loadMapper
 * must run before the other calls: until then both collections are empty, nothing gets defined and
 * every wrap returns null.
 */
package ch.dunes.scripting.jsmodel;

import ch.dunes.model.Attribute;
import ch.dunes.model.StringRepresentation;
import ch.dunes.model.authorization.AuthorizationElement;
import ch.dunes.model.authorization.AuthorizationReference;
import ch.dunes.model.client.LogQuery;
import ch.dunes.model.configuration.ConfigurationElement;
import ch.dunes.model.configuration.ConfigurationElementCategory;
import ch.dunes.model.dunes.LogEvent;
import ch.dunes.model.dunes.Policy;
import ch.dunes.model.dunes.PolicyTemplate;
import ch.dunes.model.dunes.PolicyTemplateCategory;
import ch.dunes.model.dunes.ScriptModule;
import ch.dunes.model.dunes.ScriptModuleParameter;
import ch.dunes.model.dunes.VersionHistoryItem;
import ch.dunes.model.fileattachment.MimeAttachment;
import ch.dunes.model.resource.ResourceElement;
import ch.dunes.model.resource.ResourceElementCategory;
import ch.dunes.model.sdk.FinderResult;
import ch.dunes.model.sdk.ModuleInfo;
import ch.dunes.model.sdk.SDKTypeDescription;
import ch.dunes.model.task.Task;
import ch.dunes.model.type.NotFoundObject;
import ch.dunes.model.webview.WebView;
import ch.dunes.model.workflow.Workflow;
import ch.dunes.model.workflow.WorkflowCategory;
import ch.dunes.model.workflow.WorkflowItem;
import ch.dunes.model.workflow.WorkflowItemCustomCondition;
import ch.dunes.model.workflow.WorkflowItemEnd;
import ch.dunes.model.workflow.WorkflowItemGenericCondition;
import ch.dunes.model.workflow.WorkflowItemInput;
import ch.dunes.model.workflow.WorkflowItemLink;
import ch.dunes.model.workflow.WorkflowItemSubElements;
import ch.dunes.model.workflow.WorkflowItemTask;
import ch.dunes.model.workflow.WorkflowItemWaitingEvent;
import ch.dunes.model.workflow.WorkflowItemWaitingTimer;
import ch.dunes.model.workflow.WorkflowToken;
import ch.dunes.query.DunesQueryResult;
import ch.dunes.scripting.event.JSEvent;
import ch.dunes.scripting.event.JSEventGauge;
import ch.dunes.scripting.event.JSEventSchedule;
import ch.dunes.scripting.event.JSEventTrigger;
import ch.dunes.scripting.event.PolicyEvent;
import ch.dunes.scripting.event.PolicyEventGauge;
import ch.dunes.scripting.event.PolicyEventSchedule;
import ch.dunes.scripting.event.PolicyEventTrigger;
import ch.dunes.vso.sdk.api.PluginTrigger;

import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import org.jboss.logging.Logger;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

public class JSMapper implements ScriptingMapper {

   /**
    * Keys are source classes and values are wrapper classes. Only wrapper classes reached through
    * here are ever picked by wrapObjectInScope.
    */
   private Hashtable<Class, Class> m_classTable = new Hashtable<Class, Class>();
   /**
    * Wrapper classes that are defined in and deleted from scopes like the others, but never chosen
    * by wrapObjectInScope.
    */
   private Vector<Class> m_standAloneObjects = new Vector<Class>();

   protected Logger log = Logger.getLogger(getClass());


   /**
    * Only adds entries. Hashtable.put replaces an existing key, but Vector.add appends, so calling
    * loadMapper again without unloadMapper lists each stand-alone class twice.
    */
   private void init() {
      m_classTable.put(Policy.class, JSPolicy.class);
      m_classTable.put(PolicyTemplate.class, JSPolicyTemplate.class);
      m_classTable.put(PolicyTemplateCategory.class, JSPolicyTemplateCategory.class);
      m_classTable.put(WebView.class, JSWebView.class);
      m_classTable.put(WorkflowToken.class, JSWorkflowToken.class);
      m_classTable.put(Workflow.class, JSWorkflow.class);
      m_classTable.put(WorkflowCategory.class, JSWorkflowCategory.class);
      m_classTable.put(WorkflowItem.class, JSWorkflowItem.class);
      m_classTable.put(WorkflowItemTask.class, JSWorkflowItemTask.class);
      m_classTable.put(WorkflowItemCustomCondition.class, JSWorkflowItemCustomCondition.class);
      m_classTable.put(WorkflowItemGenericCondition.class, JSWorkflowItemGenericCondition.class);
      m_classTable.put(WorkflowItemEnd.class, JSWorkflowItemEnd.class);
      m_classTable.put(WorkflowItemLink.class, JSWorkflowItemLink.class);
      m_classTable.put(WorkflowItemSubElements.class, JSWorkflowItemSubElements.class);
      m_classTable.put(WorkflowItemInput.class, JSWorkflowItemInput.class);
      m_classTable.put(Task.class, JSTask.class);
      m_classTable.put(ScriptModule.class, JSScriptModule.class);
      m_classTable.put(ScriptModuleParameter.class, JSParameter.class);
      m_classTable.put(VersionHistoryItem.class, JSVersionHistoryItem.class);
      m_classTable.put(Attribute.class, JSAttribute.class);
      m_classTable.put(MimeAttachment.class, JSMimeAttachment.class);
      m_classTable.put(StringRepresentation.class, JSStringRepresentation.class);
      m_classTable.put(ConfigurationElement.class, JSConfigurationElement.class);
      m_classTable.put(ConfigurationElementCategory.class, JSConfigurationElementCategory.class);
      m_classTable.put(ResourceElement.class, JSResourceElement.class);
      m_classTable.put(ResourceElementCategory.class, JSResourceElementCategory.class);

      m_classTable.put(AuthorizationReference.class, JSAuthorizationReference.class);
      m_classTable.put(AuthorizationElement.class, JSAuthorizationElement.class);

      m_classTable.put(ch.dunes.model.pkg.Package.class, JSPackage.class);

      m_classTable.put(LogEvent.class, JSLogEvent.class);
      m_classTable.put(ModuleInfo.class, JSSDKModuleDescription.class);
      m_classTable.put(SDKTypeDescription.class, JSSDKTypeDescription.class);


      // Plain JDK types are mapped too, so a script that receives one of these gets its wrapper
      // rather than the raw Java object.
      m_classTable.put(java.io.File.class, JSFile.class);
      m_classTable.put(java.net.URL.class, JSUrl.class);
      m_classTable.put(Process.class, JSCommand.class);
      m_classTable.put(java.io.FileReader.class, JSFileReader.class);
      m_classTable.put(java.io.FileWriter.class, JSFileWriter.class);
      // This class goes on the stand-alone list rather than into the table. defineInScope
      // defines it, and undefineInScope deletes it along with the other stand-alone classes.
      m_standAloneObjects.add(JSLogFileWriter.class);
      m_classTable.put(java.util.Iterator.class, JSIterator.class);
      // Lookup compares exact runtime class names, so only a java.util.Hashtable maps to
      // JSProperties. A subclass such as java.util.Properties has a different name and gets no
      // wrapper here.
      m_classTable.put(Hashtable.class, JSProperties.class);


      m_classTable.put(ch.dunes.util.UserToken.class, JSCredential.class);

      m_classTable.put(ch.dunes.login.ldap.LdapGroup.class, JSLdapGroup.class);
      m_classTable.put(ch.dunes.login.ldap.LdapUser.class, JSLdapUser.class);

      m_classTable.put(DunesQueryResult.class, JSQueryResult.class);
      m_classTable.put(LogQuery.class, JSLogQuery.class);
      m_classTable.put(FinderResult.class, JSFinderResult.class);

      m_classTable.put(NotFoundObject.class, JSNotFound.class);

      // Policy events are wrapped by the event-package wrappers, one wrapper per event kind.
      m_classTable.put(PolicyEvent.class, JSEvent.class);
      m_classTable.put(PolicyEventSchedule.class, JSEventSchedule.class);
      m_classTable.put(PolicyEventTrigger.class, JSEventTrigger.class);
      m_classTable.put(PolicyEventGauge.class, JSEventGauge.class);

      m_classTable.put(PluginTrigger.class, JSTrigger.class);

      // Some objects are not mapped to any model object; they are
      // registered separately as stand-alone objects
      m_standAloneObjects.add(JSFileHelper.class);
      m_standAloneObjects.add(JSZipWriter.class);

      m_classTable.put(WorkflowItemWaitingEvent.class, JSWorkflowItemWaitingEvent.class);
      m_classTable.put(WorkflowItemWaitingTimer.class, JSWorkflowItemWaitingTimer.class);

   }

   /**
    * Scans every key and compares class names instead of calling get, so a class with the same
    * name from another class loader still matches. Superclasses and interfaces are not consulted:
    * an exact name is required, and null is returned when nothing matches.
    */
   public Class scriptableClassForClass(Class c) {
      Enumeration<Class> keys = m_classTable.keys();
      while (keys.hasMoreElements()) {
         Class clazz = keys.nextElement();
         if (clazz.getName().equals(c.getName())) {
            return m_classTable.get(clazz);
         }
      }
      return null;
   }

   public void defineInScope(Scriptable scope) {
      Class clazz = null;
      try {
         Iterator<Class> keys = m_classTable.values().iterator();
         while (keys.hasNext()) {
            clazz = keys.next();
            // The third argument seals the defined constructor and prototype so scripts cannot
            // modify them. Because the try covers both loops, the first class that fails stops
            // every later definition.
            ScriptableObject.defineClass(scope, clazz, true);
         }
         // Import also the stand-alone objects
         for (Class clazz2 : m_standAloneObjects) {
            ScriptableObject.defineClass(scope, clazz2, true);
         }
      } catch (Exception ex) {
         log.error("Init JS Object ERROR : '" + clazz + "'");
         log.error("Cannot initialize", ex);
      }
   }

   /**
    * undefineInScope
    *
    * @param scope Scriptable
    */
   public void undefineInScope(Scriptable scope) {
      Class clazz = null;
      try {
         Iterator keys = m_classTable.values().iterator();
         while (keys.hasNext()) {
            clazz = (Class) keys.next();
            // Each wrapper class needs a public no-argument constructor, because a throwaway
            // instance is built only to read getClassName, the name under which defineClass stored
            // it in the scope.
            Scriptable obj = (Scriptable) clazz.newInstance();
            String name = obj.getClassName();
            ScriptableObject.deleteProperty(scope, name);
         }
         for (Class clazz2 : m_standAloneObjects) {
            // clazz is kept current here, so a failure logs the stand-alone class that caused it.
            clazz = clazz2;
            Scriptable obj2 = (Scriptable) clazz2.newInstance();
            ScriptableObject.deleteProperty(scope, obj2.getClassName());
         }
      } catch (Exception ex) {
         log.error("Unable to undefine object in scope : '" + clazz + "'");
         log.error("Unable to undefine object in scope", ex);
      }
   }



   /**
    * Finds the wrapper's public static createInstance(Scriptable, Object) by reflection and
    * invokes it with a null receiver. For a ch.dunes.model.pkg.Package this calls
    * JSPackage.createInstance(scope, pkg). Returns null when no wrapper is mapped or when the call
    * throws. A null source fails at getClass before any lookup.
    */
   public Scriptable wrapObjectInScope(Scriptable scope, Object source) {
      Class clazz = scriptableClassForClass(source.getClass());
      if (clazz != null) {
         ScriptableObject result = null;
         try {
            Class[] params = {Scriptable.class, Object.class };
            Method m = clazz.getMethod("createInstance", params);
            Object[] args = {scope, source };
            result = (ScriptableObject) m.invoke(null, args);
         } catch (Exception e) {
            log.error("ERROR : " + clazz, e);
            result = null;
         }
         return result;
      }
      return null;
   }

  /**
   * Must run before defineInScope and wrapObjectInScope can do anything.
   */
  public void loadMapper() {
    log.info("Initialize Standard Scripting Objects");
    this.init();
  }

  /**
   * Both the table and m_standAloneObjects are cleared, so the next loadMapper starts afresh.
   */
  public void unloadMapper() {
    log.info("Un-Initialize Standard Scripting Objects");
    m_classTable.clear();
    m_standAloneObjects.clear();
  }




}
