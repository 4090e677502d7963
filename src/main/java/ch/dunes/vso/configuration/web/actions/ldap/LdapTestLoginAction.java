/*
 * Runs a login test with the test user from the current LDAP settings and reports the outcome as a
 * page message. prepare takes the Config_Ldap from the "ldap" configuration entry and execute
 * calls testLogin on it. Failure texts pass through convert, which strips NUL characters before
 * they are shown.
 */
package ch.dunes.vso.configuration.web.actions.ldap;

import ch.dunes.vso.configuration.web.commons.BaseAction;
import ch.dunes.vso.configuration.web.commons.ConfigurationEntry;
import ch.dunes.vso.configuration.web.commons.Message;
import ch.dunes.vso.configuration.web.commons.VSOConfiguration;
import ch.dunes.vso.configuration.web.commons.ldap.Config_Ldap;

import com.opensymphony.xwork2.ModelDriven;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;

import org.apache.log4j.Logger;

public class LdapTestLoginAction extends BaseAction implements ModelDriven<Config_Ldap> {
    
    private static Logger log = Logger.getLogger(LdapTestLoginAction.class);
    
    private static final long serialVersionUID = 1L;
    private Config_Ldap cl = null;
    private String testResult;

    /** 
     * Prepare method for LDAP test. Sets LDAP configuration
     */
    public void prepare() throws Exception {
        super.prepare();
        
        VSOConfiguration vc = getConfig();
        ConfigurationEntry ce = vc.getConfigurationEntry("ldap");
        this.cl = (Config_Ldap)ce.getConfigElement();
    }
    
    /**
     * Test LDAP login using given testuser
     */
    public String execute() throws Exception {
        log.debug("Executing LdapTestLoginAction");
        
        // Without a test user name no test runs and "input" sends the user back to the form. With
        // one, both outcomes return "success" and differ only in message level.
        if (cl.getTestUsername() != null ) {
            
            String result = cl.testLogin();
            
            // set message based on result of LDAP test

            if (result.startsWith("User logged in successfully")) {
            	
                addMessage(Message.NOTICE, result);
                
            } else {
                
                String newResult = convert(result);
                addMessage(Message.ERROR, newResult);

            }
            
            return "success";
            
            
        } else {
            
            return "input";
            
        }
        
    }
    
    /**
     * Remove all null characters from input
     * 
     * @param value
     * @return convertedMessage
     */
    public static String convert(String value) {
    	StringReader reader   = new StringReader(value);
    	StringWriter writer   = new StringWriter();
    	try {
    		// Reads one character at a time until read returns -1 at the end of input, logging
    		// each character code at info level.
    		for (int c = reader.read() ; c != -1 ; c = reader.read()) {
    			log.info(c +" ");
    			// Example: "bad\0pw" becomes "badpw"; a string without NUL characters comes back
    			// unchanged.
    			if (c != 0) {
    				writer.append((char)c);
    			}
    		}
    	} catch (IOException e) {
    		log.warn("Error converting LDAP result message");
    		// On a read failure the untouched input is returned, so a message is still shown.
    		return value;
    	}

    	return writer.toString();
    }

    public Config_Ldap getModel() {
        return cl;
    }
    
    public String getTestResult() {
        return this.testResult;
    }
    
    public void setTestResult(String testResult) {
        this.testResult = testResult;
    }
}
