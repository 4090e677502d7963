/*
 * Wraps a ConfigurationElement model object so scripts can read its name, description, version,
 * version history, attributes and category, and can change its attributes. createInstance builds
 * the script object by its registered class name and then binds the model object. Every accessor
 * reaches the element through getConfigurationElement, which casts the shared m_dbObject field.
 * Readers of attribute, history and category data call loadContent first. The mutating functions
 * load the content, change the attribute collection in place, then call saveContent. Failures
 * other than EvaluatorException are rethrown as EvaluatorException, so scripts always see a script
 * error.
 */
package ch.dunes.scripting.jsmodel;

import ch.dunes.model.Attribute;
import ch.dunes.model.IVSOFactory;
import ch.dunes.model.configuration.ConfigurationElement;
import ch.dunes.model.dunes.VersionHistoryItem;
import ch.dunes.model.type.TypeConverter;
import ch.dunes.util.DunesServerException;

import java.rmi.RemoteException;
import java.util.Collection;
import java.util.Iterator;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.EvaluatorException;
import org.mozilla.javascript.Scriptable;

/**
 * Javascript representation for ConfigurationElement objects.
 */
public class JSConfigurationElement extends JSObject
{
  private static final long serialVersionUID = 1L;
  public static final String JS_NAME = "ConfigurationElement";

  public static JSObject createInstance(
    Scriptable scope, Object object) throws EvaluatorException
  {
    JSObject result = null;
    // A null model object yields null instead of an empty wrapper.
    if (object == null) return null;
    Context context = Context.getCurrentContext();
    Object construct = null;
    try {
      // The object is built through the scope's constructor registered as JS_NAME, and the model
      // object is bound again afterwards so the wrapper holds it whatever the constructor did with
      // the argument.
      result = (JSObject)context.newObject(scope, JS_NAME, new Object[] {object});
      result.setModelObject(object);
    } catch (Exception e){
      throw new EvaluatorException("Cannot create "+JS_NAME+" object : "+e);
    }
    return result;
  }

  @Override
  public String getClassName()
  {
    return JS_NAME;
  }

  private ConfigurationElement getConfigurationElement()
  {
    return (ConfigurationElement)m_dbObject;
  }

  public String jsGet_name()
  {
    return getConfigurationElement().getName();
  }

  public String jsGet_description()
  {
    return getConfigurationElement().getDescription();
  }

  public String jsGet_version()
  {
    return getConfigurationElement().getVersion();
  }

  /**
   * Loads the content, then wraps each history item in iteration order into an array sized from
   * the collection, and converts that array into a script value.
   */
  public Object jsGet_versionHistoryItems()
  {
    getConfigurationElement().loadContent();
    Collection items = getConfigurationElement().getVersionHistory().getVersionHistoryItems();
    JSVersionHistoryItem[] versions = new JSVersionHistoryItem[items.size()];
    Iterator iter = items.iterator();
    int i = 0;
    while(iter.hasNext()) {
      versions[i] = (JSVersionHistoryItem)Definitions.newScriptableObject(this, (VersionHistoryItem)iter.next());
      i++;
    }
    return Definitions.newScriptableObject(this, versions);

  }

  public Object jsGet_attributes()
  {
    getConfigurationElement().loadContent();
    Collection attributes = getConfigurationElement().getAttributes();
    JSAttribute[] attribs = null;
    // A null or empty attribute collection leaves attribs null, and that null is what gets passed
    // to Definitions.newScriptableObject.
    if (attributes != null && attributes.size() > 0) {
      Iterator iterator = attributes.iterator();
      int i = 0;
      attribs = new JSAttribute[attributes.size()];
      while(iterator.hasNext()) {
        attribs[i] = (JSAttribute)Definitions.newScriptableObject(this, (Attribute)iterator.next());
        // Each attribute wrapper gets the element's own factory, so later attribute operations go
        // through the factory that loaded this element.
        attribs[i].setFactory((IVSOFactory)getConfigurationElement().getFactory());
        i++;
      }
    }
    return Definitions.newScriptableObject(this, attribs);
  }

  public Object jsFunction_getAttributeWithKey(String name)
  {
    getConfigurationElement().loadContent();
    JSAttribute result = null;
    Attribute attr = getConfigurationElement().getAttributeWithKey(name);
    if (attr != null) {
      result = (JSAttribute)Definitions.newScriptableObject(this, attr);
      // Unlike jsGet_attributes, the single-attribute wrapper takes this wrapper's factory rather
      // than the element's.
      result.setFactory(getFactory());
    }
    return result;
  }

  /**
   * Updates the first attribute whose name equals key, or, if none matches, appends a new
   * attribute whose type TypeConverter picks from the converted value; either way the element
   * content is saved. For example, setting "port" when no attribute of that name exists adds a
   * "port" attribute typed after the converted value. key must be non-null, because key.equals is
   * called on it.
   */
  public void jsFunction_setAttributeWithKey(String key, Object value)
  {
    try {
      getConfigurationElement().loadContent();
      boolean attributeFound = false;
      getConfigurationElement().setConfigStatus(1);
      Iterator iter = getConfigurationElement().getAttributes().iterator();
      while (iter.hasNext()) {
        Attribute attr = (Attribute)iter.next();
        if (key.equals(attr.getName())) {
          attributeFound = true;
          // The script value is converted to a Java object before it is stored in the attribute.
          attr.setValue(Definitions.toJavaObject(value));
          getConfigurationElement().saveContent();
          setConfigStatus(1);
          // Stops at the first match, so when several attributes share a name only the first one
          // changes.
          break;
        }
      }
      if (!attributeFound) {
        Object javaValue = Definitions.toJavaObject(value);
        Attribute attr = new Attribute(key, TypeConverter.getSharedConverter().getBestMatchingTypeForObject(javaValue));
        attr.setValue(javaValue);
        getConfigurationElement().getAttributes().add(attr);
        getConfigurationElement().saveContent();
      }
    } catch (EvaluatorException ee) {
      throw ee;
    } catch (Exception e) {
      throw new EvaluatorException("Cannot set attribute"+e.getMessage());
    }
  }

  /**
   * Finds the first attribute with the given name, removes it and saves. A missing name throws an
   * EvaluatorException naming the attribute, and the first catch rethrows it as is.
   */
  public void jsFunction_removeAttributeWithKey(String name)
  {
    try {
      getConfigurationElement().loadContent();
      boolean attributeFound = false;
      Attribute attributeToBeRemoved = null;
      Iterator iter = getConfigurationElement().getAttributes().iterator();
      while (iter.hasNext()) {
        Attribute attr = (Attribute)iter.next();
        if (name.equals(attr.getName())) {
          attributeFound = true;
          attributeToBeRemoved = attr;
          break;
        }
      }
      if (attributeFound) {
        getConfigurationElement().getAttributes().remove(attributeToBeRemoved);
        getConfigurationElement().saveContent();
      } else {
        throw new EvaluatorException("Attribute '"+name+"' doesn't exist");
      }
    } catch (EvaluatorException ee) {
      throw ee;
    } catch (Exception e) {
      throw new EvaluatorException("Cannot set attribute"+e.getMessage());
    }
  }

  /**
   * Sends an update to the factory only when the status differs from the element's current one, so
   * repeating the same status causes no factory call.
   */
  private void setConfigStatus(int status) throws RemoteException, DunesServerException
  {
    if(status != getConfigurationElement().getConfigStatus())
    {
      getConfigurationElement().setConfigStatus(status);
      getFactory().updateConfigurationElementOnly(getConfigurationElement());
    }
  }

  public Object jsGet_configurationElementCategory()
  {
    // Loads the content before reading the category, as the other readers do, then wraps the
    // category for the script.
    getConfigurationElement().loadContent();
    return Definitions.newScriptableObject(this, getConfigurationElement().getConfigurationElementCategory());
  }
}
