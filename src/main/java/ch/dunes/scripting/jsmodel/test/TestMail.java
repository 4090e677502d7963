/*
 * JUnit test running a script that builds a MailMessage, sets its SMTP host, sender, recipient and
 * content type, reads an HTML body from a file and sends it; evaluateScript gives each run a new
 * scope with the standard objects, model definitions and a Log object.
 */
package ch.dunes.scripting.jsmodel.test;

import ch.dunes.scripting.jsmodel.Definitions;

import junit.framework.TestCase;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

public class TestMail extends TestCase
{

	
	protected void setUp() throws Exception
	{
		super.setUp();
	}

	protected void tearDown() throws Exception
	{
		super.tearDown();
	}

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
	
	public void testMail() throws Exception
	{
		StringBuffer sb = new StringBuffer() ;
		sb.append("var email = new MailMessage() ;\n") ;						
		sb.append("email.smtpHost = \"smtp.vendor.example\" ;\n") ;
		sb.append("email.fromAddress = \"sender@vendor.example\" ;\n") ;
		sb.append("email.toAddress = \"recipient@vendor.example\" ;\n") ;
		sb.append("email.contentType = \"text/html\" ;\n") ;
		String body = "<H1>Title</H1><p><b>my name : </b> <a href='http://www.vendor.example'>Vendor</a>" ;		
		// The file is opened before readAll and closed once read; the body passed to sendMessage
		// is this script variable, not the Java body string above.
		sb.append("var file = new FileReader(\"I:/Tmp/test-mail.html\") ;\n") ;
		sb.append("file.open() ;\n") ;
		sb.append("var body = file.readAll() ;\n") ;
		sb.append("file.close() ;\n") ;		
		sb.append("email.sendMessage(\"Testing HTML\",body) ;\n") ;
		evaluateScript(sb.toString(), "testMail") ;				
	}
}
