/*
 * JUnit test running a script that drives the model's SSHCommand type; evaluateScript builds a
 * fresh scope from the standard objects, the model definitions and a Log object, then evaluates
 * the source in it.
 */
package ch.dunes.scripting.jsmodel.test;

import ch.dunes.scripting.jsmodel.Definitions;

import junit.framework.TestCase;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

public class SSHTesting extends TestCase
{
	
	protected void setUp() throws Exception
	{
		super.setUp();
	}

	protected void tearDown() throws Exception
	{
		super.tearDown();
	}

	/**
	 * There are no assertions, so the test fails only if entering, defining or evaluating throws;
	 * script errors propagate from evaluateString to JUnit.
	 */
	protected void evaluateScript(String script,String name)  throws Exception
	{
	    Context cx = Context.enter();
	    try {
	    Scriptable scope = cx.initStandardObjects(null) ;
        Definitions.defineModelInScope(scope) ;
        ScriptableObject.putProperty(scope, "Log", new LogObject(scope)) ;        	                
        cx.evaluateString(scope, script, name, 0, null) ;
        } finally {
        Context.exit() ;
        }
	}
	
	public void testSSH() throws Exception
	{
	    StringBuffer sb = new StringBuffer() ;
	    sb.append("var test = new SSHCommand(\"10.0.0.11\",\"testuser\",\"<password>\") ;") ;	    
	    sb.append("test.cmd = \"ls -al\" ;") ;
	    sb.append("test.executeAndLog(\"/temp/js_test.log\") ;") ;
	    sb.append("var result = test.output ;") ;	    
	    evaluateScript(sb.toString(), "testUrl") ;	    
	}	
	
}
