/*
 * Exposes TestObject to a Rhino script as the constructor Gogol and runs a short script. The
 * script creates an instance, reads and writes its name field, reads the static cName through both
 * the instance and the constructor, and calls echo, printing each value through a Log object.
 * evaluateScript builds a fresh scope on every call and adds the model definitions, the wrapper
 * and Log before evaluating the text.
 */
package ch.dunes.vso.sdk.test;

import ch.dunes.scripting.jsmodel.Definitions;
import ch.dunes.vso.sdk.DynamicWrapper;

import junit.framework.TestCase;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

  public class WrapperTest extends TestCase  {

	   /* (non-Javadoc)
	    * @see junit.framework.TestCase#setUp()
	    */
	   protected void setUp() throws Exception {
	      super.setUp();
	   }

	   /* (non-Javadoc)
	    * @see junit.framework.TestCase#tearDown()
	    */
	   protected void tearDown() throws Exception {
	      super.tearDown();
	   }

	   /**
	    * Evaluates java script
	    */
	   protected void evaluateScript(String script,String sourceName) throws Exception {
	       // Context.enter binds a Rhino context to the current thread, and the matching
	       // Context.exit below must run on that same thread.
	       Context cx = Context.enter();
	       try {
	       Scriptable scope = cx.initStandardObjects(null);
	       Definitions.defineModelInScope(scope) ;
	       // Gogol and Log have to be in scope before evaluation, since the script refers to both
	       // by name.
	       this.defineDynamicObject(scope);
	       // define a Log object for test
	       ScriptableObject.putProperty(scope, "Log", new LogObject(scope));
	       // evaluate script
	       cx.evaluateString(scope, script, sourceName, 0, null);
	       } finally {
	           Context.exit() ;
	       }
	   
	   }
	   
	   protected void defineDynamicObject(Scriptable scope) {
		   try {
			   DynamicWrapper.defineWrapper(scope, "Gogol", Class.forName("ch.dunes.vso.sdk.test.TestObject"),null);
		   } catch (ClassNotFoundException e) {
			   // If the class cannot be loaded, the error is only printed, and the script then
			   // fails at new Gogol because that name is undefined.
			   e.printStackTrace();
		   }
	   }
	   
	   /**
	    * Test
	    * @throws Exception
	    */
	   public void testDynamic() throws Exception {
		
		   StringBuffer buffer = new StringBuffer();
		   buffer.append("var elm = new Gogol('grrr') ;\n");
		   buffer.append("Log.log(\"Defined !!\") ;");
		   buffer.append("Log.log(\"elm : \"+elm) ;\n");
		   buffer.append("Log.log(\"Gogol : \"+Gogol) ;\n");
		   buffer.append("Log.log(\"elm.name : \"+elm.name) ;\n");
		   buffer.append("elm.name = 'hello' ;\n");
		   buffer.append("Log.log(\"elm.name : \"+elm.name) ;\n");
		   buffer.append("Log.log(\"Gogol.name : \"+Gogol.name) ;\n");
		   buffer.append("Log.log(\"elm.cName : \"+elm.cName) ;\n");
		   buffer.append("Log.log(\"Gogol.cName : \"+Gogol.cName) ;\n");
		   buffer.append("Log.log(\"elm.echo('lol') : \"+elm.echo('lol')) ;\n");
		   this.evaluateScript(buffer.toString(),"testDynamic");
	   }
	   
}
