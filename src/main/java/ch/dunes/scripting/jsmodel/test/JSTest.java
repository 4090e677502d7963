/*
 * Checks how a script sees a Java-side null: a bare JSTest instance serves as the top-level scope,
 * gets the model definitions and a null TESTME, then a short script replaces TESTME after a null
 * comparison, with prints before and after.
 */
package ch.dunes.scripting.jsmodel.test;

import ch.dunes.scripting.jsmodel.Definitions;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.EvaluatorException;
import org.mozilla.javascript.ScriptableObject;

public class JSTest extends ScriptableObject
{
    public static void main(String[] args)
    {
        Context ctx = Context.enter();
        JSTest root = new JSTest() ;
        System.out.println("root before : "+root) ;
        Definitions.defineModelInScope(root) ;
        // Stored as Java null, so the script's TESTME == null test is true and the second print
        // shows "Null String".
        ScriptableObject.putProperty(root, "TESTME", null) ;
        String jssrc ="if (TESTME == null) {TESTME = \"Null String\";} else {TESTME = \"NOT Null String\";}" ;
        Object p ;
        try
        {
            p = ScriptableObject.getProperty(root, "TESTME") ;
            System.out.println("RET(1) : "+p) ;           
            ctx.evaluateString(root, jssrc, "TEST", 0, null) ;
            p = ScriptableObject.getProperty(root, "TESTME") ;
            System.out.println("RET(2) : "+p) ;           
        }
        catch (EvaluatorException e)
        {
            e.printStackTrace();
        }        
        Context.exit() ;
    }
    
    public String getClassName()
    {
        return "JSTest";
    }
    
}
