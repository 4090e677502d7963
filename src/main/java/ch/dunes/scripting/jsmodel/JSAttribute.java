/*
 * Script wrapper for an Attribute model object under the JS class name Attribute, exposing its
 * name, description, type and value as script properties. The value getter needs the IVSOFactory
 * given through setFactory. That field is transient, so it is not kept across serialization.
 * Failures in the value getter are logged at debug level and resurfaced to the script as
 * EvaluatorException carrying only the cause's message.
 */
package ch.dunes.scripting.jsmodel;

import ch.dunes.model.Attribute;
import ch.dunes.model.IVSOFactory;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.EvaluatorException;
import org.mozilla.javascript.Scriptable;

/**
 * JSAttribute is a wrapper for the Attribute object for the JS frontend.
 */
public class JSAttribute extends JSObject implements Scriptable  {

  public static final String JS_NAME = "Attribute";

  private transient IVSOFactory factory;

  /**
   * Creates a link to a Java Attribute instance
   */
  public static JSObject createInstance(Scriptable scope, Object modelObject)
      throws EvaluatorException {
    if (modelObject == null) {
      return null;
    }
    Context ctx = Context.getCurrentContext();
    JSObject jsition = null;

    try {
      // Attribute must already be defined in scope; the model goes in as the constructor argument
      // and is then attached again through setModelObject.
      jsition = (JSObject) ctx.newObject(scope, JS_NAME, new Object[]{ modelObject });
      jsition.setModelObject(modelObject);
    }
    catch( Exception ex ) {
      throw new EvaluatorException("Cannot create Attribute object : " + ex );
    }
    return jsition;
  }

  private Attribute getParameter() {
    // Casts the inherited model field; a model that is not an Attribute fails here on the first
    // property access.
    return (Attribute) m_dbObject;
  }

  /*=======================================================================
        JS getter/setter methods
  =======================================================================*/

  public String jsGet_name()
  {
    return getParameter().getName();
  }

  public String jsGet_description()
  {
    return getParameter().getDescription();
  }

  public String jsGet_type() { return getParameter().getType(); }

  public Object jsGet_value() {
    try
    {
      return Definitions.newScriptableObject(this, getParameter().getValue(factory));
    }
    catch ( Exception ex )
    {
      log.debug("Unable to get attribute value", ex);
      throw new EvaluatorException("Unable to get attribute value : " + ex.getMessage() );
    }
  }

  /**
   * Returns the JS name of that object.
   */
  public String getClassName() {
    return JS_NAME;
  }

  public IVSOFactory getFactory() {
    return factory;
  }

  public void setFactory(IVSOFactory factory) {
    this.factory = factory;
  }

}
