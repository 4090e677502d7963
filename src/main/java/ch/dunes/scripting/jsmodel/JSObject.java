/*
 * Base class for the script wrappers. It holds the wrapped model object, derives an id from it,
 * and uses that id for script equality and isSame. It finds a factory from the model object or
 * from the enclosing scopes, and gives the model object back to Rhino through Wrapper.unwrap.
 */
package ch.dunes.scripting.jsmodel;

import ch.dunes.model.IModelObject;
import ch.dunes.model.IVSOFactory;
import ch.dunes.util.IDHolder;
import ch.dunes.util.ObjectCompare;

import org.jboss.logging.Logger;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Wrapper;

public abstract class JSObject extends ScriptableObject implements Wrapper {

   /**
    * Stays null until a subclass's createInstance calls setModelObject after construction.
    */
   protected Object m_dbObject = null;

   protected Logger log = Logger.getLogger(this.getClass());

   protected void setModelObject(Object h) {
      m_dbObject = h;
   }

   public Object getDatabaseObject() {
      return m_dbObject;
   }

    public String jsGet_id() {
      return this.getID();
    }

   /**
    * Uses the IDHolder id when there is one, otherwise this wrapper's hashCode as a string. Two
    * wrappers of a non-IDHolder object therefore usually compare as different.
    */
   protected String getID() {
      if (m_dbObject instanceof IDHolder)
         return ((IDHolder) m_dbObject).getId();
      return this.hashCode() + "";
   }

    public boolean jsFunction_isSame(Object other) {
      if (other instanceof JSObject) {
         String thisId = this.getID();
         String otherId = ((JSObject) other).getID();
         return ObjectCompare.equals(thisId, otherId);
      } else {
         return super.equals(other);
      }

    }

   /**
    * Prefers the model object's own factory. Otherwise it walks parent scopes up to the first
    * IScriptingRoot, and returns null if it reaches the top without finding one.
    */
   public IVSOFactory getFactory() {
      if (m_dbObject instanceof IModelObject) {
         return (IVSOFactory) ((IModelObject) m_dbObject).getFactory();
      }
      Scriptable root = this;
      while (root !=null) {
         if (root instanceof IScriptingRoot) {
            return ((IScriptingRoot) root).getVSOFactoryClient();
         }
         root = root.getParentScope();
      }
      return null;
   }

   /**
    * For a JSPackage this gives "Package:" followed by toString().
    */
   public Object getDefaultValue(Class typeHint) {
      return this.getClassName() + ":" + this.toString();
   }

    protected Object equivalentValues(Object value) {
        // Used to evaluate f.ex. obj1 == obj2
        if (value instanceof JSObject) {
            if (ObjectCompare.equals(((JSObject) value).getID(), this.getID())) {
                return Boolean.TRUE;
            } else {
                return Boolean.FALSE;
            }
        } else {
            return super.equivalentValues(value);
        }
    }

    // ****** Wrapper methods

    public Object unwrap() {
        return this.getDatabaseObject();
    }

    /**
     * Makes script instanceof true for any object whose class name matches, for example any two
     * "Package" wrappers.
     */
    public boolean hasInstance(Scriptable instance) {
        if (instance.getClassName().equals(this.getClassName())) {
            return true;
        }
        return super.hasInstance(instance);
    }

    // Exposes the 'className' property on js level
    public Object get(String name, Scriptable start) {
        if (name.equals("className") ) {
            return this.getClassName();
        }
        return super.get(name, start);
    }

}
