/*
 * Scans the connections in list order and returns the first one whose ConnectionHelper.getId key
 * equals conId, or null when none matches.
 */
package ch.dunes.plugin.ssh.config.xml;

public class ConnectionsHelper {
	
    public static Connection getConnection(Connections con, String conId) {
    	for(Connection curConnection : con.getConnection()) {
    		if(ConnectionHelper.getId(curConnection).equals(conId)) {
    			return curConnection;
    		}
    	}
    	return null;
    }

}
