/*
 * Removes one root folder from a connection in the session list under CONNECTIONS, then writes the
 * whole configuration held under CONNECTS through SshConfigurationAdaptor with plugin name SSH.
 * The removal reaches the saved configuration only when the CONNECTIONS list is the live list of
 * the CONNECTS object, which Connections.getConnection hands out.
 */
package com.vmware.vmo.plugin.ssh.config.web.actions;

import ch.dunes.plugin.ssh.config.SshConfigurationAdaptor;
import ch.dunes.plugin.ssh.config.xml.Connection;
import ch.dunes.plugin.ssh.config.xml.Connections;
import ch.dunes.plugin.ssh.config.xml.Folder;

import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class DeleteRootFolderSelectionAction extends BaseAction {

    private static final long serialVersionUID = 1L;
    private static Logger log = Logger
            .getLogger(DeleteRootFolderSelectionAction.class);

    private Map session;

    private List<Connection> connections;

    private int rowIndex;
    private int rowIndexForRootFolder;
    private SshConfigurationAdaptor sshConfigurationAdaptor;

    public void prepare() throws Exception {
    }

    @Override
    public String execute() throws Exception {

        log.debug("Executing DeleteRootFolderSelectionAction");
        checkConfigurationPath();

        Map sessionAtts = this.getSession();
        Connections connects = (Connections) sessionAtts.get("CONNECTS");
        connections = (List<Connection>) sessionAtts.get("CONNECTIONS");

        // rowIndex must name an existing connection that already has a root-folders holder.
        Connection connection = connections.get(rowIndex);

        List<Folder> rootFolders = connection.getRootFolders().getRootFolder();
        // The int argument selects the remove-by-position overload, so later folders shift down:
        // removing index 1 from three folders leaves the former third folder at index 1.
        rootFolders.remove(rowIndexForRootFolder);

        sshConfigurationAdaptor = new SshConfigurationAdaptor();
        sshConfigurationAdaptor.setPluginName("SSH");
        sshConfigurationAdaptor.setConnections(connects);
        // The save runs after the removal, so if it throws, the folder stays removed in the
        // session.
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

    public int getRowIndexForRootFolder() {
        return rowIndexForRootFolder;
    }

    public void setRowIndexForRootFolder(int rowIndexForRootFolder) {
        this.rowIndexForRootFolder = rowIndexForRootFolder;
    }

}
