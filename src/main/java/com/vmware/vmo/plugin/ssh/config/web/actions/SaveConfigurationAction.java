/*
 * Applies the host name from the edit form to the connection at rowIndex and saves the whole
 * configuration. A cancel request, from either the submit button or the onCancelClicked flag,
 * returns cancel before the session is touched, so nothing changes. After a save, the session gets
 * SAVED so a later page can tell that the write took place.
 */
package com.vmware.vmo.plugin.ssh.config.web.actions;

import ch.dunes.plugin.ssh.config.SshConfigurationAdaptor;
import ch.dunes.plugin.ssh.config.xml.Connection;
import ch.dunes.plugin.ssh.config.xml.Connections;

import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class SaveConfigurationAction extends BaseAction {

    private static final long serialVersionUID = 1L;
    private static Logger log = Logger
            .getLogger(SaveConfigurationAction.class);

    private String host;

    private List<Connection> connections;
    private int rowIndex;
    private String submitButton;
    private String onCancelClicked;

    public void prepare() throws Exception {
    }

    @Override
    public String execute() throws Exception {

        log.debug("Executing SaveConfigurationAction");
        log.debug("submitButton " + this.submitButton);
        // Only the exact value Cancel counts; a null or any other button label falls through to
        // saving.
        if (this.getSubmitButton() != null) {
            if (this.getSubmitButton().equals("Cancel")) {
                return "cancel";
            }
        }
        
        // A second way to cancel: the value click in onCancelClicked also ends the request without
        // saving.
        if(this.onCancelClicked!=null) {
        	if(this.onCancelClicked.equals("click")) {
        		return "cancel";
        	}
        }
        
        Map sessionAtts = this.getSession();
        this.checkConfigurationPath();

        Connections connects = (Connections) sessionAtts.get("CONNECTS");
        connections = (List<Connection>) sessionAtts.get("CONNECTIONS");

        Connection connection = connections.get(rowIndex);

        // host comes from the request and is stored as given, without checks, so a missing
        // parameter writes a null host name.
        connection.setHostName(getHost());

        SshConfigurationAdaptor sshConfigurationAdaptor = new SshConfigurationAdaptor();
        sshConfigurationAdaptor.setPluginName("SSH");
        sshConfigurationAdaptor.setConnections(connects);
        // The object under CONNECTS is what gets written, so the edit above is saved only when the
        // CONNECTIONS list belongs to that object.
        sshConfigurationAdaptor.saveConfiguration(null);

        sessionAtts.put("SAVED", "saved");

        return "success";

    }

    public List<Connection> getConnections() {
        return connections;
    }

    public void setConnections(List<Connection> connections) {
        this.connections = connections;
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

    public String getSubmitButton() {
        return submitButton;
    }

    public void setSubmitButton(String submitButton) {
        this.submitButton = submitButton;
    }

    public String getOnCancelClicked() {
        return onCancelClicked;
    }

    public void setOnCancelClicked(String onCancelClicked) {
        this.onCancelClicked = onCancelClicked;
    }

}
