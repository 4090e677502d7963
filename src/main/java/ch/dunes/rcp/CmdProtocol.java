/*
 * Describes one remote operation: protocol name, credentials, source and destination socket
 * addresses, direction and extra string properties. The static factories fix the direction.
 * CmdHandlerFactory uses the name to choose a handler, and RCPException reads the name and
 * destination fields directly.
 */
package ch.dunes.rcp;

import java.net.InetSocketAddress;
import java.util.Properties;

public class CmdProtocol {
	/**
	 * Direction a eu un Put (for files)
	 */
	public final static int DIRECTION_PUT = 1;
	/**
	 * Direction a eu un Get (for files)
	 */
	public final static int DIRECTION_GET = 2;
	/**
	 * Command
	 */
	public final static int DIRECTION_CMD = 0;
	
	/**
	 * Default port
	 */
	public final static int DEFUALT_PORT = 0;

	/**
	 * Nom du protocol
	 */
	String name = null;

	/**
	 * Auth
	 */
	private CmdAuthenticator auth;
	
	/**
	 * Adresse source INET
	 */
	InetSocketAddress source;
	
	/**
	 * Adresse destination INET
	 */
	InetSocketAddress destination;
	
	/**
	 * Holds one of DIRECTION_CMD, DIRECTION_PUT or DIRECTION_GET. The public constructor does not
	 * check the value.
	 */
	int direction = DIRECTION_CMD;
	
	/**
	 * properties
	 */
	private Properties props = new Properties();

	
	/**
	 * getter on name
	 * @return name
	 */
	public String getName() {
		return name;
	}

	public static CmdProtocol createPutProtocol(String name, CmdAuthenticator auth, InetSocketAddress source, InetSocketAddress destination) {
		return new CmdProtocol(name, auth, source, destination, DIRECTION_PUT);
	}

	public static CmdProtocol createGetProtocol(String name, CmdAuthenticator auth, InetSocketAddress source, InetSocketAddress destination) {
		// The arguments are stored swapped: the given destination becomes the source, and the
		// given source becomes the destination.
		return new CmdProtocol(name, auth, destination, source, DIRECTION_GET);
	}
	
	public static CmdProtocol createCommandProtocol(String name, CmdAuthenticator auth, InetSocketAddress source, InetSocketAddress destination) {
		return new CmdProtocol(name, auth, source, destination, DIRECTION_CMD);
	}

	public static CmdProtocol createCommandProtocol(String name, CmdAuthenticator auth, InetSocketAddress destination) {
		// Command form without a source address, which stays null.
		return createCommandProtocol(name, auth, null, destination);
	}

	
	
	/**
	 * Constructor 
	 */
	public CmdProtocol(String name, CmdAuthenticator auth, InetSocketAddress source, InetSocketAddress destination, int direction) {
		super();
		
		// The name is required because CmdHandlerFactory upper-cases it to pick a handler.
		if (name == null) throw new NullPointerException("Name cannot be null");
		
		this.name = name;
		this.auth = auth;
		this.source = source;
		this.destination = destination;
		this.direction = direction;
	}

	/**
	 * Constructor 
	 */
	protected CmdProtocol(String name, CmdAuthenticator auth, InetSocketAddress destination) {
		super();
		
		if (name == null) throw new NullPointerException("Name cannot be null");
		
		this.name = name;
		this.auth = auth;
		this.source = null;
		this.destination = destination;
		this.direction = DIRECTION_CMD;
	}


	public String getProperty(String key) {
		return props.getProperty(key);
	}


	public void setProperty(String key, String value) {
		props.setProperty(key, value);
	}


	public Properties getProperties() {
		return props;
	}


	public CmdAuthenticator getAuth() {
		return auth;
	}


	public InetSocketAddress getDestination() {
		return destination;
	}


	public int getDirection() {
		return direction;
	}


	public InetSocketAddress getSource() {
		return source;
	}

}
