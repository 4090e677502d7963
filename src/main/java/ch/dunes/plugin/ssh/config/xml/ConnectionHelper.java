/*
 * Builds a connection key: user@host:port when the identity has a standard part, otherwise
 * host:port, with the port defaulting to 22.
 */
package ch.dunes.plugin.ssh.config.xml;

public class ConnectionHelper {
	
    public static String getId(Connection con) {
    	if( (null!= con.getIdentity()) && (null!=con.getIdentity().getStandard())) {
    		Identity.Standard std = con.getIdentity().getStandard();
    		return std.getUserName()+"@"+con.getHostName()+":"+con.getPort();
    	}
    	return con.getHostName()+":"+con.getPort();
    }

}
