/*
 * Reads the folder at rowIndexForRootFolder inside the connection at rowIndex from the session
 * list under CONNECTIONS, and exposes its path for editing. Nothing is changed or saved here.
 */
package com.vmware.vmo.plugin.ssh.config.web.actions;

import ch.dunes.plugin.ssh.config.SshConfigurationAdaptor;
import ch.dunes.plugin.ssh.config.xml.Connection;
import ch.dunes.plugin.ssh.config.xml.Folder;

import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class ConfigureRootFolderAction extends BaseAction {

    private static final long serialVersionUID = 1L;
    private static Logger log = Logger
            .getLogger(ConfigureAction.class);

    private SshConfigurationAdaptor sshConfigurationAdaptor;
    private int rowIndex;
    private List<Connection> connections;
    private int rowIndexForRootFolder;

    private String path;

    public void prepare() throws Exception {
    }

    @Override
    public String execute() throws Exception {

        log.debug("Executing ConfigureRootFolderAction");

        sshConfigurationAdaptor = new SshConfigurationAdaptor();

        Map sessionAtts = this.getSession();
        connections = (List<Connection>) sessionAtts.get("CONNECTIONS");

        Connection connection = connections.get(rowIndex);

        // The connection must already have a root-folders holder, as AddRootFolderAction ensures
        // for the folders it creates. For a connection without one, getRootFolders returns null
        // and this line throws a NullPointerException.
        List<Folder> rootFolders = connection.getRootFolders().getRootFolder();
        // Both indexes come from the request and must lie within their lists, or get throws
        // IndexOutOfBoundsException.
        Folder folder = rootFolders.get(rowIndexForRootFolder);
        setPath(folder.getPath());

        return "success";

    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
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
