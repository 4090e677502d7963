/*
 * Adds a placeholder connection with host name "New host" to the connection list kept in the
 * session under CONNECTIONS, and reports its position as rowIndex so the next page can open it.
 * Nothing is saved here; the entry exists only in the session until a save action writes the
 * configuration.
 */
package com.vmware.vmo.plugin.ssh.config.web.actions;

import ch.dunes.plugin.ssh.config.xml.Connection;

import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class AddConnectionAction extends BaseAction {

    private static final long serialVersionUID = 1L;
    private static Logger log = Logger
            .getLogger(AddConnectionAction.class);

    private Map session;

    private List<Connection> connections;

    private int rowIndex;

    public void prepare() throws Exception {
    }

    @Override
    public String execute() throws Exception {

        log.debug("Executing AddConnectionAction");
        checkConfigurationPath();

        Map sessionAtts = this.getSession();
        connections = (List<Connection>) sessionAtts.get("CONNECTIONS");

        Connection newConnection = new Connection();
        newConnection.setHostName("New host");
        connections.add(newConnection);

        // The new entry is always last, so a list of three becomes four and rowIndex becomes 3.
        setRowIndex(connections.size() - 1);

        log.debug("rowIndex is " + rowIndex);

        return "success";

    }

    public List<Connection> getConnections() {
        return connections;
    }

    public void setConnections(List<Connection> connections) {
        this.connections = connections;
    }

    public int getRowIndex() {
        return rowIndex;
    }

    public void setRowIndex(int rowIndex) {
        this.rowIndex = rowIndex;
    }

    public Map getSession() {
        return this.session;
    }

    public void setSession(Map session) {
        this.session = session;
    }

}
