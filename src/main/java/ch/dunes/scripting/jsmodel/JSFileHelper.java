/*
 * Minimal scriptable class whose static test function returns its argument prefixed with four ">"
 * characters, to check that scripts run.
 */
package ch.dunes.scripting.jsmodel;

import org.mozilla.javascript.ScriptableObject;

/**
 * Default JS class to allow testing if running script
 * back-end is working.
 */
public class JSFileHelper extends ScriptableObject
{
  public static final String JS_NAME = "FileHelper";

  public static String jsStaticFunction_test(String arg)
  {
    return ">>>>"+arg;
  }

  public String getClassName()
  {
    return JS_NAME;
  }
}
