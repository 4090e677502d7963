/*
 * Builds base URLs for this server's web endpoints. The public finders build them from JVM system
 * properties through getDefaultBaseURL and append a fixed application path. getBaseURL is another
 * route that reads the address and port from the web connector MBeans registered in JMX.
 */
package ch.dunes.scripting.server.script;

import ch.dunes.scripting.jsmodel.JSWorkflow;

import java.util.Iterator;
import java.util.Set;

import javax.management.AttributeNotFoundException;
import javax.management.InstanceNotFoundException;
import javax.management.MBeanException;
import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.management.ReflectionException;

import org.jboss.logging.Logger;

public class WebServerHelper {


	private static String WEBAPPNAME_3_0 = JSWorkflow.WEBAPPNAME_3_0;
	private static Logger log = Logger.getLogger(WebServerHelper.class);
	
	
	private static String getBaseURL(boolean secure) throws MalformedObjectNameException, NullPointerException, AttributeNotFoundException, InstanceNotFoundException, MBeanException, ReflectionException{
		String url = null;


		ObjectName oName = new ObjectName("jboss.web:type=Connector,*");
		Set mbeans;
		// Takes the first MBean server found, so at least one must be registered.
		MBeanServer mbeanServer = MBeanServerFactory.findMBeanServer(null).iterator().next();
		mbeans = mbeanServer.queryNames(oName, null);
		if (mbeans.size() > 0)
		{

			Iterator iter = mbeans.iterator();
			while (iter.hasNext())
			{
				ObjectName oNameWeb; 
				String scheme, protocol; 
				oNameWeb = (ObjectName) iter.next();
				protocol = (String) mbeanServer.getAttribute(oNameWeb,"protocol");
				scheme = (String) mbeanServer.getAttribute(oNameWeb,"scheme");
				if (secure && protocol != null && protocol.startsWith("HTTP") && "https".equals(scheme))
				{
					Number portNumber;
					String serverAddress;	
					portNumber = (Number) mbeanServer.getAttribute(oNameWeb,"port");
					serverAddress = (String) mbeanServer.getAttribute(oNameWeb,"address");
					url = "https://"+serverAddress+":"+portNumber;
					break;
				}
				if (!secure && protocol != null && protocol.startsWith("HTTP") && "http".equals(scheme)){

					Number portNumber;
					String serverAddress;	
					portNumber = (Number) mbeanServer.getAttribute(oNameWeb,"port");
					serverAddress = (String) mbeanServer.getAttribute(oNameWeb,"address");
					url = "http://"+serverAddress+":"+portNumber;
					break;
				}
			}
		}

		return url;

	}
	
	private static String getDefaultBaseURL(boolean secure){
		String url; 
		if(secure){
			url = "https://"+System.getProperty("jboss.bind.address")+":"+
			System.getProperty("ch.dunes.https-server.port");			
		}else{
			url = "http://"+System.getProperty("jboss.bind.address")+":"+
			System.getProperty("ch.dunes.http-server.port");			
		}
		return url;
	}
	
	
	public static String findBaseUrl(boolean secure){
		String url = null;
		try{
			// Appends the path of the send-custom-event endpoint; on any exception it logs and
			// returns null.
			url = getDefaultBaseURL(secure) + "/vmware-vmo-webcontrol/SendCustomEvent";
		}catch(Exception e ){
			log.error("Send custom event HTTP connector not found",e);
			url = null;
		}
		return url;
	}

	public static String findWebOperatorBaseUrl(boolean secure){
		String url = null;
		try{
			// Appends the web operator application name taken from JSWorkflow.
			url = getDefaultBaseURL(secure) + "/"+WEBAPPNAME_3_0;
		}catch(Exception e ){
			log.error("VS-O Web Operator connector not found",e);
			url = null;
		}
		return url;
	}

}
