/*
 * Appends a placeholder folder with path "New path" to the root folders of the connection at
 * rowIndex in the session list under CONNECTIONS. If the connection has no root-folders holder,
 * one is created first. Both indexes are returned so the next page can open the new folder, and,
 * like adding a connection, nothing is saved.
 */
package com.vmware.vmo.plugin.ssh.config.web.actions;

import ch.dunes.plugin.ssh.config.xml.Connection;
import ch.dunes.plugin.ssh.config.xml.Folder;

import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class AddRootFolderAction extends BaseAction {

    private static final long serialVersionUID = 1L;
    private static Logger log = Logger
            .getLogger(AddRootFolderAction.class);

    private Map session;

    private List<Connection> connections;

    private int rowIndex;
    private int rowIndexForRootFolder;

    public void prepare() throws Exception {
    }

    @Override
    public String execute() throws Exception {

        log.debug("Executing AddRootFolderAction");
        checkConfigurationPath();

        Map sessionAtts = this.getSession();
        connections = (List<Connection>) sessionAtts.get("CONNECTIONS");

        // rowIndex comes from the request, and an index outside the list throws
        // IndexOutOfBoundsException.
        Connection connection = connections.get(rowIndex);

        Connection.RootFolders rootFolders = connection.getRootFolders();
        // A connection read without a root-folders element has a null holder, so one is created
        // and attached before the folder is added.
        if (rootFolders == null) {
            rootFolders = new Connection.RootFolders();
            connection.setRootFolders(rootFolders);
        }

        Folder newFolder = new Folder();
        newFolder.setPath("New path");
        rootFolders.getRootFolder().add(newFolder);

        setRowIndex(rowIndex);
        // The new folder is last, so with two folders already present the count becomes three and
        // rowIndexForRootFolder becomes 2.
        setRowIndexForRootFolder(connection.getRootFolders().getRootFolder()
                .size() - 1);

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

    public int getRowIndexForRootFolder() {
        return rowIndexForRootFolder;
    }

    public void setRowIndexForRootFolder(int rowIndexForRootFolder) {
        this.rowIndexForRootFolder = rowIndexForRootFolder;
    }

}
