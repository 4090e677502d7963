package ch.dunes.mbean.util;

import javax.management.MBeanServer;
import javax.management.ObjectName;

/**
 * Asks the ServerChecker MBean whether the server was declared valid (licence and configuration
 * checked). The services only resume their work when this answers true.
 */
public class ServerValidityChecker {

    public static final String SERVER_CHECKER_NAME = "dunes:name=ServerChecker";

    private ServerValidityChecker() {
    }

    /**
     * @return the 'ServerValid' attribute of the ServerChecker MBean
     * @throws Exception when the MBean is not registered or the attribute can't be read
     */
    public static boolean isServerValid(MBeanServer server) throws Exception {
        Object valid = server.getAttribute(new ObjectName(SERVER_CHECKER_NAME), "ServerValid");
        return Boolean.TRUE.equals(valid);
    }
}
