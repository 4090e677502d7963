/*
 * Applies the path from the edit form to the root folder at rowIndexForRootFolder of the
 * connection at rowIndex, then saves the configuration held under CONNECTS. Cancel handling
 * matches SaveConfigurationAction: the Cancel button or the value click in onCancelClicked returns
 * cancel with no change. A successful save sets SAVED in the session.
 */
package com.vmware.vmo.plugin.ssh.config.web.actions;

import ch.dunes.plugin.ssh.config.SshConfigurationAdaptor;
import ch.dunes.plugin.ssh.config.xml.Connection;
import ch.dunes.plugin.ssh.config.xml.Connections;
import ch.dunes.plugin.ssh.config.xml.Folder;

import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class SaveRootFolderConfigurationAction extends BaseAction {

    private static final long serialVersionUID = 1L;
    private static Logger log = Logger
            .getLogger(SaveRootFolderConfigurationAction.class);

    private String path;
    private List<Connection> connections;
    private int rowIndex;
    private String submitButton;
    private int rowIndexForRootFolder;
    private String onCancelClicked;

    public void prepare() throws Exception {
    }

    @Override
    public String execute() throws Exception {

        log.debug("Executing SaveRootFolderConfigurationAction");
        log.debug("submitButton " + this.submitButton);
        // Both cancel checks run before the session is read, so a cancelled request never edits or
        // saves anything.
        if (this.getSubmitButton() != null) {
            if (this.getSubmitButton().equals("Cancel")) {
                return "cancel";
            }
        }
        
        if(this.onCancelClicked!=null) {
        	if(this.onCancelClicked.equals("click")) {
        		return "cancel";
        	}
        }

        Map sessionAtts = this.getSession();
        checkConfigurationPath();

        Connections connects = (Connections) sessionAtts.get("CONNECTS");
        connections = (List<Connection>) sessionAtts.get("CONNECTIONS");

        Connection connection = connections.get(rowIndex);

        // The connection must already have a root-folders holder; otherwise getRootFolders returns
        // null and this line throws a NullPointerException.
        List<Folder> rootFolders = connection.getRootFolders().getRootFolder();
        Folder folder = rootFolders.get(rowIndexForRootFolder);
        // Paths saved here always start with a slash: var/log becomes /var/log, /tmp stays /tmp,
        // and an empty path becomes /. path must not be null, since startsWith is called on it.
        if (getPath().startsWith("/")) {
            folder.setPath(getPath());
        } else {
            folder.setPath("/" + getPath());
        }

        SshConfigurationAdaptor sshConfigurationAdaptor = new SshConfigurationAdaptor();
        sshConfigurationAdaptor.setPluginName("SSH");
        sshConfigurationAdaptor.setConnections(connects);
        // The save runs after the edit, and the folder change reaches the saved configuration only
        // when the CONNECTIONS list is the one held by the CONNECTS object.
        sshConfigurationAdaptor.saveConfiguration(null);

        // SAVED is set only after saveConfiguration returns, so an exception from the save skips
        // this line.
        sessionAtts.put("SAVED", "saved");

        return "success";

    }

    public List<Connection> getConnections() {
        return connections;
    }

    public void setConnections(List<Connection> connections) {
        this.connections = connections;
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

    public String getSubmitButton() {
        return submitButton;
    }

    public void setSubmitButton(String submitButton) {
        this.submitButton = submitButton;
    }

    public int getRowIndexForRootFolder() {
        return rowIndexForRootFolder;
    }

    public void setRowIndexForRootFolder(int rowIndexForRootFolder) {
        this.rowIndexForRootFolder = rowIndexForRootFolder;
    }

    public String getOnCancelClicked() {
        return onCancelClicked;
    }

    public void setOnCancelClicked(String onCancelClicked) {
        this.onCancelClicked = onCancelClicked;
    }

}
