/*
 * Removes the connection at rowIndex from the session list under CONNECTIONS and saves the
 * configuration held under CONNECTS through SshConfigurationAdaptor with plugin name SSH. The
 * change reaches the saved configuration only when that list is the live connection list of the
 * CONNECTS object.
 */
package com.vmware.vmo.plugin.ssh.config.web.actions;

import ch.dunes.plugin.ssh.config.SshConfigurationAdaptor;
import ch.dunes.plugin.ssh.config.xml.Connection;
import ch.dunes.plugin.ssh.config.xml.Connections;

import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class DeleteSelectionAction extends BaseAction {

    private static final long serialVersionUID = 1L;
    private static Logger log = Logger
            .getLogger(DeleteSelectionAction.class);

    private Map session;

    private List<Connection> connections;

    private int rowIndex;
    private SshConfigurationAdaptor sshConfigurationAdaptor;

    public void prepare() throws Exception {
    }

    @Override
    public String execute() throws Exception {

        log.debug("Executing DeleteSelectionAction");
        checkConfigurationPath();

        Map sessionAtts = this.getSession();
        Connections connects = (Connections) sessionAtts.get("CONNECTS");
        connections = (List<Connection>) sessionAtts.get("CONNECTIONS");

        // remove(int) deletes by position and shifts later connections down, so any row index the
        // page holds for a later row becomes one lower. For example, removing index 0 from [a, b]
        // leaves b at index 0.
        connections.remove(rowIndex);

        sshConfigurationAdaptor = new SshConfigurationAdaptor();
        sshConfigurationAdaptor.setPluginName("SSH");
        sshConfigurationAdaptor.setConnections(connects);
        sshConfigurationAdaptor.saveConfiguration(null);

        log.debug("rowIndex is " + rowIndex);

        return "success";

    }

    public void setSession(Map session) {
        this.session = session;
    }

    public Map getSession() {
        return this.session;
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

}
