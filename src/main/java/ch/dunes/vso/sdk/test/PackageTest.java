/*
 * Tests object creation from scripts without the plugin factory. It builds a plain Rhino scope
 * with the model definitions and a "Log" object, wraps a test class, then evaluates a script that
 * constructs that class through Packages and logs it.
 */
package ch.dunes.vso.sdk.test;

import ch.dunes.scripting.jsmodel.Definitions;

import junit.framework.TestCase;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeJavaClass;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

public class PackageTest extends TestCase   
{
    @Override
    protected void setUp() throws Exception
    {
        super.setUp();
    }

    @Override
    protected void tearDown() throws Exception
    {
        super.tearDown();
    }
    
    protected void evaluateScript(String script, String source) throws Exception
    {
        Context cx = Context.enter() ;
        try {
        // A null argument gives standard objects with no custom root, unlike AbstractTest, which
        // uses RootScriptingObject.
        Scriptable scope = cx.initStandardObjects(null) ;
        Definitions.defineModelInScope(scope) ;
        
        // Load the test class
        defineClass("ch.dunes.vso.sdk.test.TestObject", scope) ;
        
        // Add Log
        LogObject log = new LogObject(scope) ;
        ScriptableObject.putProperty(scope, "Log", log) ;
        
        cx.evaluateString(scope, script, source, 0, null) ;       
        } finally {
        Context.exit() ;                
        }
    }

    protected void defineClass(String className, Scriptable scope)
    {
        try
        {
            // A missing class is only printed, so the script is still evaluated.
            new NativeJavaClass(scope, Class.forName(className)) ;
        }
        catch (ClassNotFoundException e)
        {
            e.printStackTrace();
        }
    }

    /** Simple test to initialise a bean dynamicly */
    public void testDynamic() throws Exception
    {
        StringBuffer script = new StringBuffer() ;
        // The script builds the object by its full package path through Packages.
        script.append("var test = new Packages.ch.dunes.vso.sdk.test.TestObject() ;\n") ;
        script.append("Log.log(\"Defined !!\") ;") ;
        script.append("Log.log(\"test : \"+test) ;\n") ;
        evaluateScript(script.toString(), "testDynamic") ;
    }
}
