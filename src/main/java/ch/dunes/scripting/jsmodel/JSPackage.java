/*
 * Wraps a package model object for scripts: name, description, version, id, the package's contents
 * as arrays of wrappers, and deletion through the model's factory. JSMapper.wrapObjectInScope
 * reaches createInstance here by reflection.
 */
package ch.dunes.scripting.jsmodel;

import ch.dunes.model.IVSOFactory;
import ch.dunes.model.configuration.ConfigurationElement;
import ch.dunes.model.dunes.PolicyTemplate;
import ch.dunes.model.dunes.ScriptModule;
import ch.dunes.model.resource.ResourceElement;
import ch.dunes.model.webview.WebView;
import ch.dunes.model.workflow.Workflow;

import java.util.Collection;
import java.util.Iterator;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.EvaluatorException;
import org.mozilla.javascript.Scriptable;

public class JSPackage extends JSObject {

   private static final long serialVersionUID =1;

   /**
    * Builds the object through the script constructor registered under JS_NAME, so the class must
    * already be defined in scope, as defineInScope does. The model object is attached after
    * construction. A null argument gives null. Any failure, including having no current Context,
    * becomes an EvaluatorException.
    */
   public static JSPackage createInstance(Scriptable scope, Object vh) throws EvaluatorException {
      if (vh == null)
         return null;
      Context ctx = Context.getCurrentContext();
      JSPackage myObject = null;
      try {
          Object[] args = { vh };
          myObject = (JSPackage) ctx.newObject(scope, JS_NAME, args);
          myObject.setModelObject(vh);
      } catch (Exception e) {
          throw new EvaluatorException("Cannot create Package object : " + e);
      }
      return myObject;
   }

   /**
    * Must equal getClassName, because defineInScope registers the constructor under it and
    * createInstance looks the constructor up by it.
    */
   public static final String JS_NAME = "Package";

   public String getClassName() {
      return JS_NAME;
   }

   /**
    * Assumes the wrapped object is a Package; anything else throws ClassCastException here.
    */
   private ch.dunes.model.pkg.Package getPackage() {
      return (ch.dunes.model.pkg.Package) m_dbObject;
   }

   public String jsGet_name() {
      return getPackage().getName();
   }

   public String jsGet_description() {
      return getPackage().getDescription();
   }


   /**
    * Each element is wrapped on its own, then the array is wrapped. Three templates give a
    * three-slot array filled in iteration order. A null or empty collection leaves result null,
    * and that null is what gets passed on.
    */
   public Object jsGet_policyTemplates() {
      Collection<PolicyTemplate> all = this.getPackage().getPolicyTemplates();
      JSPolicyTemplate[] result = null;
      if (all != null && all.size() > 0) {
         int ii = 0;
         result = new JSPolicyTemplate[all.size()];
         Iterator<PolicyTemplate> iter = all.iterator();
         while (iter.hasNext()) {
            PolicyTemplate elt = iter.next();
            result[ii] = (JSPolicyTemplate) Definitions.newScriptableObject(this, elt);
            ii++;
         }
      }
      return Definitions.newScriptableObject(this, result);
   }


  /**
   * Follows the same pattern as policyTemplates, with script modules.
   */
  public Object jsGet_scriptModules() {
     Collection<ScriptModule> all = this.getPackage().getScriptModules();
     JSScriptModule[] result = null;
     if (all != null && all.size() > 0) {
        int ii = 0;
        result = new JSScriptModule[all.size()];
        Iterator<ScriptModule> iter = all.iterator();
        while (iter.hasNext()) {
           ScriptModule elt = iter.next();
           result[ii] = (JSScriptModule) Definitions.newScriptableObject(this, elt);
           ii++;
        }
     }
     return Definitions.newScriptableObject(this, result);
  }

   /**
    * The script property name is all lowercase, unlike the other collection getters.
    */
   public Object jsGet_webviews() {
      Collection<WebView> all = getPackage().getWebViews();
      JSWebView[] result = null;
      if (all != null && all.size() > 0) {
         int ii = 0;
         result = new JSWebView[all.size()];
         Iterator<WebView> iter = all.iterator();
         while (iter.hasNext()) {
            WebView elt = iter.next();
            result[ii] = (JSWebView) Definitions.newScriptableObject(this, elt);
            ii++;
         }
      }
      return Definitions.newScriptableObject(this, result);
   }

   public Object jsGet_workflows() {
      Collection<Workflow> all = this.getPackage().getWorkflows();
      JSWorkflow[] result = null;
      if (all != null && all.size() > 0) {
         int ii = 0;
         result = new JSWorkflow[all.size()];
         Iterator<Workflow> iter = all.iterator();
         while (iter.hasNext()) {
            Workflow elt = iter.next();
            result[ii] = (JSWorkflow) Definitions.newScriptableObject(this, elt);
            ii++;
         }
      }
      return Definitions.newScriptableObject(this, result);
   }

   /**
    * Follows the same pattern, with resource elements.
    */
   public Object jsGet_resourceElements() {
      Collection<ResourceElement> all = this.getPackage().getResourceElements();
      JSResourceElement[] result = null;
      if (all != null && all.size() > 0) {
         int ii = 0;
         result = new JSResourceElement[all.size()];
         Iterator<ResourceElement> iter = all.iterator();
         while (iter.hasNext()) {
            ResourceElement elt = iter.next();
            result[ii] = (JSResourceElement) Definitions.newScriptableObject(this, elt);
            ii++;
         }
      }
      return Definitions.newScriptableObject(this, result);
   }

   /**
    * Follows the same pattern, with configuration elements.
    */
   public Object jsGet_configurationElements() {
      Collection<ConfigurationElement> all = this.getPackage().getConfigurationElements();
      JSConfigurationElement[] result = null;
      if (all != null && all.size() > 0) {
         int ii = 0;
         result = new JSConfigurationElement[all.size()];
         Iterator<ConfigurationElement> iter = all.iterator();
         while (iter.hasNext()) {
            ConfigurationElement elt = iter.next();
            result[ii] = (JSConfigurationElement) Definitions.newScriptableObject(this, elt);
            ii++;
         }
      }
      return Definitions.newScriptableObject(this, result);
   }





   /**
    * Gives "Package : <name>". If reading the name throws anything, for instance with no model
    * object, the result is just "Package".
    */
   public String jsGet_valueOf() {
      String ret = JS_NAME;
      try {
         ret += " : " + this.getPackage().getName();
      } catch (Throwable e) {
      }
      return ret;
   }


    public String jsGet_id() {
      return this.getID();
    }

   /**
    * Deletes through the package's own factory. Any exception is logged at debug level and
    * rethrown as an EvaluatorException carrying its message, so the calling script sees the
    * failure.
    */
   public void jsFunction_remove() {
      try {
         ((IVSOFactory) this.getPackage().getFactory()).deletePackage(this.getPackage());
      } catch (Exception ex) {
         log.debug("Unable to remove package", ex);
         throw new EvaluatorException("Unable to remove package, reason : " + ex.getMessage());
      }
   }

    /**
     * Read straight from the model, and fails if no package is attached.
     */
    public String jsGet_version() {
        return this.getPackage().getVersion();
    }

}
