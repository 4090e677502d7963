/*
 * Rhino scriptable object that prints strings, and whose constructor exposes log and error as
 * script functions. The scope passed in becomes its parent scope.
 */
package ch.dunes.vso.sdk.test;

import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

/**
 * Scriptable logging object printing to the standard streams.
 */
public class LogObject extends ScriptableObject
{

    public String getClassName()
    {
        return "System";
    }

    public void jsFunction_stdout(String s)
    {
        System.out.println(s);
    }

    public LogObject(Scriptable scope)
    {
        setParentScope(scope);       
        // Binds script functions to this class's methods of the same names; DONTENUM keeps them
        // out of property enumeration.
        defineFunctionProperties(new String[] { "error","log", }, LogObject.class, DONTENUM);
    }
  
    public void log(String s)
    {
        // Log the string
        System.out.println(s);
    }
  
    public void error(String s)
    {
        // Log the string
        System.err.println(s);
    }
}
