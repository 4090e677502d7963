/*
 * Exposes a ConfigurationElementCategory to scripts as a tree node: its name, description and
 * path, its direct elements and subcategories, its parent, and every element in its whole subtree.
 * Each collection accessor copies the model collection into a typed wrapper array in iteration
 * order. It then hands that array to Definitions.newScriptableObject to become a script value.
 * jsGet_allConfigurationElements first has fillConfigurationElements flatten the subtree, then
 * wraps the result the same way. Instances come from createInstance and read their model through
 * the shared m_dbObject field.
 */
package ch.dunes.scripting.jsmodel;

import ch.dunes.model.configuration.ConfigurationElement;
import ch.dunes.model.configuration.ConfigurationElementCategory;

import java.util.Collection;
import java.util.Iterator;
import java.util.Vector;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.EvaluatorException;
import org.mozilla.javascript.Scriptable;

/**
 * Javascript representation for ConfigurationElementCategory objects.
 */
public class JSConfigurationElementCategory extends JSObject
{
  private static final long serialVersionUID = 1L;
  public static final String JS_NAME = "ConfigurationElementCategory";

  public static JSObject createInstance(
    Scriptable scope, Object object) throws EvaluatorException
  {
    JSObject result = null;
    // A null model object yields null instead of an empty wrapper.
    if (object == null) return null;
    Context context = Context.getCurrentContext();
    Object construct = null;
    try {
      // The object is built through the scope's constructor registered as JS_NAME, then the model
      // object is bound to it explicitly.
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

  private ConfigurationElementCategory getConfigurationElementCategory()
  {
    return (ConfigurationElementCategory)m_dbObject;
  }

  public String jsGet_name()
  {
    return getConfigurationElementCategory().getName();
  }

  public String jsGet_description()
  {
    return getConfigurationElementCategory().getDescription();
  }

  public String jsGet_path()
  {
    return getConfigurationElementCategory().getPath();
  }
  
  public Object jsGet_configurationElements()
  {
    Collection configurationElements = getConfigurationElementCategory().getConfigurationElements();
    JSConfigurationElement[] result = null;
    // A null or empty collection leaves result null, and that null array is what gets converted;
    // jsGet_subCategories follows the same rule.
    if (configurationElements != null && configurationElements.size() > 0)
    {
      result = new JSConfigurationElement[configurationElements.size()];
      Iterator iterator = configurationElements.iterator();
      int i = 0;
      while (iterator.hasNext())
      {
        result[i] = (JSConfigurationElement)Definitions.newScriptableObject(this, (ConfigurationElement)iterator.next());
        i++;
      }
    }
    return Definitions.newScriptableObject(this, result);
  }

  public Object jsGet_subCategories()
  {
    Collection configurationElementCategorys = getConfigurationElementCategory().getConfigurationElementCategorys();
    JSConfigurationElementCategory[] result = null;
    if (configurationElementCategorys != null && configurationElementCategorys.size() > 0)
    {
      result = new JSConfigurationElementCategory[configurationElementCategorys.size()];
      Iterator iterator = configurationElementCategorys.iterator();
      int i = 0;
      while (iterator.hasNext())
      {
        result[i] = (JSConfigurationElementCategory)Definitions.newScriptableObject(this, (ConfigurationElementCategory)iterator.next());
        i++;
      }
    }
    return Definitions.newScriptableObject(this, result);
  }
  
  public JSConfigurationElementCategory jsGet_parent()
  {
    return (JSConfigurationElementCategory)Definitions.newScriptableObject(this, getConfigurationElementCategory().getParentConfigurationElementCategory());
  }
  
  /**
   * Collects the elements of this category and all its descendants into a Vector, then wraps them.
   * Unlike the direct accessors, it always builds an array, which is empty when the subtree holds
   * no elements.
   */
  public Object jsGet_allConfigurationElements()
  {
    Collection result = new Vector();
    fillConfigurationElements(result, getConfigurationElementCategory());
    JSConfigurationElement[] elements = new JSConfigurationElement[result.size()];
    Iterator iterator = result.iterator();
    int index = 0;
    while (iterator.hasNext())
    {
      elements[index] = (JSConfigurationElement)Definitions.newScriptableObject(this, (ConfigurationElement)iterator.next());
      index ++;
    }
    return Definitions.newScriptableObject(this, elements);
  }
  
  /**
   * Walks the tree depth first and adds a category's own elements before recursing into each
   * subcategory in iteration order. For a category A holding a1 with a subcategory B holding b1,
   * the result is [a1, b1]. Duplicates are kept, since result is a plain collection.
   */
  private void fillConfigurationElements(
    Collection result, ConfigurationElementCategory category)
  {
    result.addAll(category.getConfigurationElements());
    Iterator iterator = category.getConfigurationElementCategorys().iterator();
    while (iterator.hasNext())
    {
      fillConfigurationElements(result, (ConfigurationElementCategory)iterator.next());
    }
  }
}
