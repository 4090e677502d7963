/*
 * Gives scripts a Log object whose stdout and stderr functions print a line to the matching Java
 * stream.
 */
package ch.dunes.scripting.jsmodel.test;

import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

public class LogObject extends ScriptableObject
{
    public void jsFunction_stdout(String line)
    {
        System.out.println(line) ;
    }
    
    /**
     * defineFunctionProperties installs the public stderr and stdout methods as function
     * properties, DONTENUM so for-in skips them.
     */
    public LogObject(Scriptable s)
    {
        super();
        setParentScope(s) ;
        String[] jsfunc={"stderr","stdout"}       ;
        defineFunctionProperties(jsfunc,LogObject.class,DONTENUM)           ;                
    }
    
    
    public String getClassName()
    {
        return "Log";
    }
  
    public void stdout(String line)
    {
        System.out.println(line) ;
    }
    
    public void stderr(String line)
    {
        System.err.println(line) ;        
    }
}
