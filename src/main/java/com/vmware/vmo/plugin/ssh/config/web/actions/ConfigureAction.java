/*
 * Loads the connection at rowIndex from the session list under CONNECTIONS and exposes its host
 * name through host, for a form that edits it. It only reads; changes are written by the save
 * action.
 */
package com.vmware.vmo.plugin.ssh.config.web.actions;

import ch.dunes.plugin.ssh.config.SshConfigurationAdaptor;
import ch.dunes.plugin.ssh.config.xml.Connection;

import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class ConfigureAction extends BaseAction {

    private static final long serialVersionUID = 1L;
    private static Logger log = Logger
            .getLogger(ConfigureAction.class);

    private SshConfigurationAdaptor sshConfigurationAdaptor;
    private int rowIndex;
    private String host;
    private List<Connection> connections;

    public void prepare() throws Exception {
    }

    @Override
    public String execute() throws Exception {

        log.debug("Executing ConfigureAction");

        sshConfigurationAdaptor = new SshConfigurationAdaptor();

        Map sessionAtts = this.getSession();
        connections = (List<Connection>) sessionAtts.get("CONNECTIONS");

        // The index is used as sent by the request, and one outside the list throws
        // IndexOutOfBoundsException rather than showing an empty form.
        Connection connection = connections.get(rowIndex);

        setHost(connection.getHostName());
        return "success";

    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public int getRowIndex() {
        return rowIndex;
    }

    public void setRowIndex(int rowIndex) {
        this.rowIndex = rowIndex;
    }

}
