/*
 * JUnit tests that each assemble a short script in a StringBuffer and pass it to evaluateScript,
 * which rebuilds the scope on every call from the standard objects, the model definitions and a
 * Log object, so no script state carries from one test to the next. None asserts a result: a test
 * fails only when evaluation throws, and values to check by eye go through Log.stdout.
 */
package ch.dunes.scripting.jsmodel.test;

import ch.dunes.scripting.jsmodel.Definitions;

import junit.framework.TestCase;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

public class ScriptTesting extends TestCase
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
	 * Context.enter binds a context to the current thread and Context.exit releases it;
	 * evaluateString takes the name shown in error messages and 0 as the starting line number.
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
	
	public void testCPUControls() throws Exception
	{
	    StringBuffer sb = new StringBuffer() ;
	    // The three control tests set the same min, max, shares and affinity values, so a setter
	    // that throws on one of them surfaces as an exception from evaluateScript.
	    sb.append("var test = new CPUControls() ;") ;
	    sb.append("test.min = 10 ;") ;
	    sb.append("test.max = 100 ;") ;
	    sb.append("test.shares = 1000 ;") ;
	    sb.append("test.affinity = \"0,1\" ;") ;	    
	    evaluateScript(sb.toString(), "testCPUControls") ;
	}
	
	public void testMemoryControls() throws Exception
	{
	    StringBuffer sb = new StringBuffer() ;
	    sb.append("var test = new MemoryControls() ;") ;
	    sb.append("test.min = 10 ;") ;
	    sb.append("test.max = 100 ;") ;
	    sb.append("test.shares = 1000 ;") ;
	    sb.append("test.affinity = \"0,1\" ;") ;	    
	    evaluateScript(sb.toString(), "testCPUControls") ;
	}	
	
	public void testNetworkControls() throws Exception
	{
	    StringBuffer sb = new StringBuffer() ;
	    sb.append("var test = new NetworkControls() ;") ;
	    sb.append("test.min = 10 ;") ;
	    sb.append("test.max = 100 ;") ;
	    sb.append("test.shares = 1000 ;") ;
	    sb.append("test.affinity = \"0,1\" ;") ;	    
	    evaluateScript(sb.toString(), "testCPUControls") ;
	}
	
	public void testUrl() throws Exception
	{
	    StringBuffer sb = new StringBuffer() ;
	    sb.append("var test = new URL(\"http://www.vendor.example\") ;") ;
	    sb.append("var ret = test.getContent() ;") ;	    
	    evaluateScript(sb.toString(), "testUrl") ;	    
	}
	
	public void testString() throws Exception
	{
	    StringBuffer sb = new StringBuffer() ;
	    sb.append("var str = \"TEST\" ;") ;
        // "TEST".indexOf("TE") matches at the start, so b is 0.
        sb.append("var b = str.indexOf(\"TE\") ;") ;	    
	    evaluateScript(sb.toString(), "testString") ;	    
	}		
	
	public void testDate() throws Exception
	{
	    StringBuffer sb = new StringBuffer() ;
	    sb.append("var date1 = new Date() ;\n") ;
	    // The doubled semicolon is only an empty statement and does not change what the script
	    // does.
	    sb.append("var date2 = new Date(\"20040928141218+0200\") ; ;") ;
	    evaluateScript(sb.toString(), "testString") ;	    
	}
	
	public void testStaticString() throws Exception
	{
	    StringBuffer sb = new StringBuffer() ;
	    sb.append("var a = new String() ;\n") ;
	    evaluateScript(sb.toString(), "testStaticString") ;
	}	
	
	public void testIndexOf() throws Exception
    {
        StringBuffer sb = new StringBuffer() ;
        sb.append("var text = \"hello\" ;\n") ;
        // In "hello" the substring "lo" starts at index 3, so the logged line reads "index : 3".
        sb.append("var i = text.indexOf(\"lo\") ;\n") ;
        sb.append("Log.stdout(\"index : \"+i) ;\n") ;
        evaluateScript(sb.toString(), "testStaticString") ;
    }	
	
	public void testIterator() throws Exception
    {
        StringBuffer sb = new StringBuffer() ;
        sb.append("var elms = new Array(3) ;\n") ;
        sb.append("elms[0] = 'One' ;\n") ;
        sb.append("elms[1] = 'Two' ;\n") ;
        sb.append("elms[2] = 'Tree' ;\n") ;
        // The Iterator wraps the three-element array; the loop reads hasNext and next as
        // properties, not calls, so it ends only if reading next advances the iterator until
        // hasNext turns false.
        sb.append("var iter = new Iterator(elms) ;\n") ;
        sb.append("Log.stdout(\"ITER : \"+iter) ;\n") ;
        sb.append("while (iter.hasNext) {Log.stdout(\"ELM : \"+iter.next) ;\n} ;\n") ;
        evaluateScript(sb.toString(), "testIterator") ;
    }
	
	public void testEquals() throws Exception
    {
        StringBuffer sb = new StringBuffer() ;
        sb.append("var elms = new Array(3) ;\n") ;
        sb.append("elms[0] = 'One' ;\n") ;
        sb.append("elms[1] = 'Two' ;\n") ;
        sb.append("elms[2] = 'Tree' ;\n") ;
        // Runs the same array-and-iterator script as testIterator, under the same script name.
        sb.append("var iter = new Iterator(elms) ;\n") ;
        sb.append("Log.stdout(\"ITER : \"+iter) ;\n") ;
        sb.append("while (iter.hasNext) {Log.stdout(\"ELM : \"+iter.next) ;\n} ;\n") ;
        evaluateScript(sb.toString(), "testIterator") ;
    }		
	
}
