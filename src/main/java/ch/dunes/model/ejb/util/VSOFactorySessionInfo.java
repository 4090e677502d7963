/*
 * Keeps a process-wide static map from session identifier to the user name of the logged user,
 * alongside two public session counters.
 */
package ch.dunes.model.ejb.util;

import java.util.Hashtable;

/**
 * Group all the information about the VSOFactory SessionBeans.
 */
public class VSOFactorySessionInfo {

    /**
     * Total number of created SessionBeans
     */
    public static int totalSessions = 0;

    /**
     * 	Number of active VSOFactory SessionBeans
     */
    public static int activeSessions = 0;

    /**
     * List of active sessions
     */
    public static Hashtable<String, String> sessions = new Hashtable<String, String>();

    /**
     * Register a session identifier with the userName of the logged user for
     * whom the session is performed.
     * 
     * @param id
     *            the session identifier
     * @param userName
     *            the name of the user logged on the client that perform the
     *            this session
     */
    public static void addSession(final String id, final String userName) {
        // Locks the same monitor that Hashtable's own methods use. A second call with the same id
        // replaces the stored user name, and a null id or name makes put throw
        // NullPointerException.
        synchronized (sessions) {
            sessions.put(id, userName);
        }
    }

    /**
     * Remove the session information from the list of active sessions.
     * 
     * @param id
     *            the session identifier
     */
    public static void removeSession(final String id) {
        // Removing an id that is absent leaves the map unchanged.
        synchronized (sessions) {
            sessions.remove(id);
        }
    }
}
