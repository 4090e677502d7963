package ch.dunes.vso.configuration.web.commons.network;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Properties;

import javax.naming.CommunicationException;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import org.apache.log4j.Logger;

public class ChoosePortsHelper {
	
	private static Logger log = Logger.getLogger(ChoosePortsHelper.class);

	/**
	 * @param   bindAddress       the address to which the socket is to be bound.
	 * @param   port             the port number.
	 * @throws  SecurityException if a security manager exists and its
	 *             <code>checkListen</code> method doesn't allow the operation.
	 * @throws  IllegalArgumentException if the port parameter is outside
	 *          the specified range of valid port values, which is between
	 *              0 and 65535, inclusive.
	 * @return <code>true</code> if the port could be bound on the address,
	 * <code>false</code> otherwise
	 * @see java.net.ServerSocket#ServerSocket(int, int, InetAddress)    
	 */
	public static boolean checkPort (InetAddress bindAddress, int port){
		boolean result = false;
        if (bindAddress==null){
        	return false;
        }
		try{
			ServerSocket ss = 
			   new ServerSocket (port, 50, bindAddress);
			 ss.close();
			 result = true;
		}
		catch(IOException e){
			//Port occupé
			result = false;
		}
		return result;
	}
	
	/**
	 * @param 	host the ip address of the server to be tested
	 * @param 	port the JNDI port of the server to be tested
	 * @return <code>true</code> if the server could be reached,
	 * <code>false</code> otherwise
	 */
	public static boolean checkConnectionVersion12(String host, String port){
		log.debug("Checking connection to " + host + ":" + port);
		InitialContext jndiContext = null;
		try {
			jndiContext = getServerJndiContext(host + ":" + port);				
            log.debug("JNDI Connect to : " + jndiContext.getEnvironment().get("java.naming.provider.url"));

			Object ref = jndiContext.lookup("vma/PolicyFactory");
			log.debug("Connected to " + ref);
			return true;
		} catch (CommunicationException e) {
			Throwable root = e.getRootCause();
			log.debug("Communication exception: ");
			if(root instanceof ClassNotFoundException){
				//OK, nothing to to
				log.debug("ClassNotFoundException: OK");
				return true;				
			}
			else{
				log.debug("Error while checking connection", e);
			}
		} catch (NamingException e) {
			log.debug("Error while checking connection", e);
		} finally {
			closeContext(jndiContext);
		}

		return false; 
	}

	/**
	 * @param 	host the ip address of the server to be tested
	 * @param 	port the JNDI port of the server to be tested
	 * @return <code>true</code> if the server could be reached,
	 * <code>false</code> otherwise
	 */
	public static boolean checkConnection(String host, String port){
		log.debug("Checking connection to " + host + ":" + port);
		InitialContext jndiContext = null;
		try {
			jndiContext = getServerJndiContext(host + ":" + port);				

            log.debug("JNDI Connect to : " + jndiContext.getEnvironment().get("java.naming.provider.url"));

			Object ref = jndiContext.lookup("vso");
			log.debug("Connected to " + ref);
			return true;
		} catch (CommunicationException e) {
			Throwable root = e.getRootCause();
			log.debug("Communication exception: ");

			if(root instanceof ClassNotFoundException){
				//OK, nothing to to
				log.debug("ClassNotFoundException: OK");
				return true;				
			}
			else{
				log.error("Error while checking connection", e);
			}
		} catch (NamingException e) {
			log.error("Error while checking connection", e);
		} finally {
			closeContext(jndiContext);
		}

		return false; 
	}
    /**
     * Obtain an InitialContext for looking up ejb services deployed in a server.
     */
    private static InitialContext getServerJndiContext(String url) throws NamingException
    {         
       Properties props = new Properties();

       // Setting the InitialContextFactory
       String initial = System.getProperty(Context.INITIAL_CONTEXT_FACTORY,
             "org.jnp.interfaces.NamingContextFactory");
       props.setProperty(Context.INITIAL_CONTEXT_FACTORY, initial);
       // Setting the factories of url-package
       String pkgs = System.getProperty(Context.URL_PKG_PREFIXES,
             "org.jboss.naming:org.jnp.interfaces");
       props.setProperty(Context.URL_PKG_PREFIXES, pkgs); 
       // Setting the provider url
       if (url != null)
           props.setProperty(Context.PROVIDER_URL, url);

       return new InitialContext(props);
    }	

    private static void closeContext(InitialContext ctx) {
        if (ctx == null) {
            return;
        }
        try {
            ctx.close();
        } catch (NamingException e) {
            log.debug("Error while closing JNDI context", e);
        }
    }

}
