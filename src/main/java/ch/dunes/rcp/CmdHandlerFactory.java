/*
 * Maps protocol names to handler class names and hands out one shared CmdHandler per protocol.
 * Each handler is created by reflection on its first request and cached in the instances table.
 * Both static tables are filled once in the static block and shared by all callers.
 */
package ch.dunes.rcp;

import java.util.Hashtable;

/**
 * Class Factory pour les différents handler
 *
 */
public class CmdHandlerFactory {
	/**
	 * Table pour les différentes class de handler
	 */
	private static Hashtable classes = null;
	
	/**
	 * Table des instances de class
	 */
	private static Hashtable instances = null;

	static {
		classes = new Hashtable(10);
		instances = new Hashtable(10);
	
		classes.put("FTP", "ch.dunes.rcp.ftp.FTPHandler");
		classes.put("SSH", "ch.dunes.rcp.ssh.SSHHandler");
		classes.put("DFT", "ch.dunes.rcp.ftp.DFT2Handler");
		classes.put("LOCAL", "ch.dunes.rcp.local.LocalHandler");
	}

	public static synchronized CmdHandler getHandler(CmdProtocol protocol) throws NoSuchProtocolException {

		if (protocol == null) throw new NullPointerException("Protocol cannot be null");

		// The name is upper-cased before either table is consulted, so "ftp" and "FTP" find the
		// same handler and the same cached instance.
		String protocolName = protocol.getName().toUpperCase();
		
		CmdHandler cmd = (CmdHandler)instances.get(protocolName);
		if (cmd == null) {
			cmd = createHandler(protocolName);
		}
		
		if (cmd == null) throw new NoSuchProtocolException("Protocol '" + protocolName + "' Not exists");
		
		if (cmd != null)
			instances.put(protocolName, cmd);
		return cmd;
	}

	/**
	 * Looks up the class name registered for the upper-cased protocol and loads it through the
	 * current thread's context class loader, falling back to Class.forName if that fails. The
	 * class must have an accessible no-argument constructor and must implement CmdHandler.
	 */
	private static CmdHandler createHandler(String protocolName) throws NoSuchProtocolException {
		Class classe = null;
		String className = (String)classes.get(protocolName);
		
		
		
		if (className == null) throw new NoSuchProtocolException("Protocol '" + protocolName + "' Not exists");
		
		try {
			classe = null;
			
			try {
				classe = Thread.currentThread().getContextClassLoader().loadClass(className);
			} catch (ClassNotFoundException e) {
				classe = Class.forName(className);
			}
			
			// Each reflective failure is wrapped in NoSuchProtocolException with the original as
			// its cause. Callers therefore handle one checked exception for unknown, unloadable
			// and mistyped handlers alike.
			Object obj = classe.newInstance();
			if (!(obj instanceof CmdHandler)) {
				throw new NoSuchProtocolException("Protocol '" + protocolName + "' has a bad handler");				
			}
			
			return (CmdHandler)obj;
		} catch (ClassNotFoundException e) {
			throw new NoSuchProtocolException("Protocol '" + protocolName + "' bad instentiation 'ClassNotFoundException'", e);
		} catch (InstantiationException e) {
			throw new NoSuchProtocolException("Protocol '" + protocolName + "' bad instentiation 'InstantiationException'", e);
		} catch (IllegalAccessException e) {
			throw new NoSuchProtocolException("Protocol '" + protocolName + "' bad instentiation 'IllegalAccessException'", e);
		}
	}
}
