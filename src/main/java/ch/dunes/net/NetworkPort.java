package ch.dunes.net;

/**
 * Contains the most significant network ports (is read from the System properties,
 * default vlkes are predfined).
 *
 */
public class NetworkPort {

	/*
	 * <br/>This preference can be changed. (e.g. -Dch.dunes.net.jboss-server.port=17271)
	 * <br/>The Server name can be changed. (e.g. -Dch.dunes.net.jboss-server.name="server.example")
	 */
	private static final String PROPERTY_JBOSS_SERVER_PORT = "ch.dunes.net.jboss-server.port";
	private static final int DEFAULT_JBOSS_SERVER_PORT   	 = 8230;

	/*
	 * <br/>This preference can be changed. (e.g. -Dch.dunes.net.sops-agent.port=17271)
	 * <br/>The Server name can be changed. (e.g. -Dch.dunes.net.jboss-server.name="server.example")
	 */
	private static final String PROPERTY_SOPS_AGENT_PORT = "ch.dunes.net.sops-agent.port";
	private static final int DEFAULT_SOPS_AGENT_PORT   	 = 8230;

	/**
	 * This is the port to reach the server agent which sends the uri (RMI Server, JMS Server) on the server side.
	 */
	private static final String PROPERTY_SERVER_URI_BOOT_PORT_SERVER = "ch.dunes.net.boot.uri.port.server";
	private static final int DEFAULT_SERVER_URI_BOOT_PORT_SERVER = 20772;

	/**
	 * This is the port to ask the server agent which sends the uri (RMI Server, JMS Server) on the client side.
	 */
	private static final String PROPERTY_SERVER_URI_BOOT_PORT_CLIENT = "ch.dunes.net.boot.uri.port.client";
	private static final int DEFAULT_SERVER_URI_BOOT_PORT_CLIENT = 20771;


	/**
	 * This is the port used to reach the RMI server for remote actions.
	 */
	private static final String PROPERTY_SERVER_RMI_PORT = "ch.dunes.net.rmi-server.port";
	private static final int DEFAULT_SERVER_RMI_PORT = 8240;

	/**
	 * This is the port used to reach the RMI agent for remote actions.
	 */
	private static final String PROPERTY_AGENT_RMI_PORT = "ch.dunes.net.rmi-agent.port";
	private static final int DEFAULT_AGENT_RMI_PORT = DEFAULT_SERVER_RMI_PORT;

	/**
	 * This is the port used to reach the JMS UIL server for remote actions.
	 */
	private static final String PROPERTY_SERVER_JMS_UIL_PORT = "ch.dunes.net.jms-uil-server.port";
	private static final int DEFAULT_SERVER_JMS_UIL_PORT = 8250;

	/**
	 * This is the port used to reach the JMS UIL agent for remote actions.
	 */
	private static final String PROPERTY_AGENT_JMS_UIL_PORT = "ch.dunes.net.jms-uil-agent.port";
	private static final int DEFAULT_AGENT_JMS_UIL_PORT = DEFAULT_SERVER_JMS_UIL_PORT;


	/**
	 * This is the port used to reach the file browser on the server.
	 */
	private static final String PROPERTY_SERVER_FILE_BROWSER_PORT = "ch.dunes.net.filebrowser.port";
	private static final int DEFAULT_SERVER_FILE_BROWSER_PORT = 8270;

	/**
	 * This is the port of the DISCOVER SERVER.
	 */
	private static final String PROPERTY_SERVER_DISCOVER_PORT = "ch.dunes.net.discover.port";
	private static final int DEFAULT_SERVER_DISCOVER_PORT = 8280;
	
	/**
	 * This is the VMWare authd port.
	 */
	private static final String PROPERTY_VMWARE_AUTHD_PORT = "com.vmware.net.authd.port";
	private static final int DEFAULT_VMWARE_AUTHD_PORT  = 902;
	
	
	/**
	 * This is the port of the HTTP server.
	 */
	private static final String PROPERTY_SERVER_HTTP_PORT = "ch.dunes.http-server.port";
	private static final int DEFAULT_SERVER_HTTP_PORT = 8280;
	
	
	public static int getJbossServerPort()   {
		int jbossServerPort = DEFAULT_JBOSS_SERVER_PORT;
		String jbossServerPortString = System.getProperty(PROPERTY_JBOSS_SERVER_PORT);
		if (jbossServerPortString!=null) {
			try {
				jbossServerPort=Integer.parseInt(jbossServerPortString);
			} catch (NumberFormatException ex) {
				// nothing, default value is used.
			}
		}
		return jbossServerPort;
	}


	public static int getServerUriBootPort() {
		int serverUriBootPort = DEFAULT_SERVER_URI_BOOT_PORT_SERVER;
		String serverUriBootPortString = System.getProperty(PROPERTY_SERVER_URI_BOOT_PORT_SERVER);
		if (serverUriBootPortString!=null) {
			try {
				serverUriBootPort=Integer.parseInt(serverUriBootPortString);
			} catch (NumberFormatException ex) {
				// nothing, default value is used.
			}
		}
		return serverUriBootPort;
	}
	
	public static int getClientUriBootPort() {
		int clientUriBootPort = DEFAULT_SERVER_URI_BOOT_PORT_CLIENT;
		String clientUriBootPortString = System.getProperty(PROPERTY_SERVER_URI_BOOT_PORT_CLIENT);
		if (clientUriBootPortString!=null) {
			try {
				clientUriBootPort=Integer.parseInt(clientUriBootPortString);
			} catch (NumberFormatException ex) {
				// nothing, default value is used.
			}
		}
		return clientUriBootPort;
	}
	
	public static int getServerRmiPort() {
		int serverRmiPort = DEFAULT_SERVER_RMI_PORT;
		String serverRmiPortString = System.getProperty(PROPERTY_SERVER_RMI_PORT);
		if (serverRmiPortString!=null) {
			try {
				serverRmiPort=Integer.parseInt(serverRmiPortString);
			} catch (NumberFormatException ex) {
				// nothing, default value is used.
			}
		}
		return serverRmiPort;
	}


	public static int getServerJmsUilPort() {
		int serverJmsPort = DEFAULT_SERVER_JMS_UIL_PORT;
		String serverJmsPortString = System.getProperty(PROPERTY_SERVER_JMS_UIL_PORT);
		if (serverJmsPortString!=null) {
			try {
				serverJmsPort=Integer.parseInt(serverJmsPortString);
			} catch (NumberFormatException ex) {
				// nothing, default value is used.
			}
		}
		return serverJmsPort;
	}


	public static int getFileBrowserPort() {
		int fileBrowserPort = DEFAULT_SERVER_FILE_BROWSER_PORT;
		String fileBrowserPortString = System.getProperty(PROPERTY_SERVER_FILE_BROWSER_PORT);
		if (fileBrowserPortString!=null) {
			try {
				fileBrowserPort=Integer.parseInt(fileBrowserPortString);
			} catch (NumberFormatException ex) {
				// nothing, default value is used.
			}
		}
		return fileBrowserPort;
	}
	
	public static int getDiscoverPort() {
		int discoverPort = DEFAULT_SERVER_DISCOVER_PORT;
		String fileBrowserPortString = System.getProperty(PROPERTY_SERVER_DISCOVER_PORT);
		if (fileBrowserPortString!=null) {
			try {
				discoverPort=Integer.parseInt(fileBrowserPortString);
			} catch (NumberFormatException ex) {
				// nothing, default value is used.
			}
		}
		return discoverPort;
	}

	public static int getVMwareAuthdPort()  {
		int vmwareAuthdPort = DEFAULT_VMWARE_AUTHD_PORT;
		String vmwareAuthdPortAsString = System.getProperty(PROPERTY_VMWARE_AUTHD_PORT);
		if (vmwareAuthdPortAsString!=null) {
			try {
				vmwareAuthdPort=Integer.parseInt(vmwareAuthdPortAsString);
			} catch (NumberFormatException ex) {
				// nothing, default value is used.
			}
		}
		return vmwareAuthdPort;
	}
	
	/**
	 * Get the http port
	 * @return http port.
	 */
	public static int getServerHttpPort() {
		int httpServerPort = DEFAULT_SERVER_HTTP_PORT;
		String httpServerPortString = System.getProperty(PROPERTY_SERVER_HTTP_PORT);
		if (httpServerPortString != null) {
			try {
				httpServerPort  = Integer.parseInt(httpServerPortString);
			} catch (NumberFormatException ex) {
				// nothing, default value is used.
			}
		}
		return httpServerPort;
	}
}
