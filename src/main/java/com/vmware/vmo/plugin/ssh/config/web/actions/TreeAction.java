/*
 * Loads the SSH plugin configuration in web mode, puts its connections into the session map and
 * validates them for display in a tree view. The session map must be set through setSession before
 * execute runs, because execute reads and writes it. After a save, the SAVED session flag makes
 * execute report success or failure once and then remove the flag.
 */
package com.vmware.vmo.plugin.ssh.config.web.actions;

import ch.dunes.plugin.ssh.config.SshConfigurationAdaptor;
import ch.dunes.plugin.ssh.config.xml.Connection;
import ch.dunes.plugin.ssh.config.xml.Connections;
import ch.dunes.vso.configuration.web.commons.Message;
import ch.dunes.vso.sdk.conf.ConfigurationError;

import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class TreeAction extends BaseAction {

    private static final long serialVersionUID = 1L;
    
    private static Logger log = Logger.getLogger(TreeAction.class);
    
    private List<Connection> connections;
    
    private Connections connects;
    
    /**
     * Set by execute from validateConfiguration; stays null until execute runs.
     */
    private ConfigurationError[] configErrors;

    private SshConfigurationAdaptor sshConfigurationAdaptor;
    
    private Map session;

    @Override
    public void prepare() throws Exception {
    }
    
    @Override
    public String execute() throws Exception {
        log.debug("Executing TreeAction");
        sshConfigurationAdaptor = new SshConfigurationAdaptor();
        sshConfigurationAdaptor.setPluginName("SSH");
        sshConfigurationAdaptor.setWebConfiguration(true);
        sshConfigurationAdaptor.loadConfiguration(null);
        // The list and its Connections wrapper both come from the adaptor after loadConfiguration,
        // then go into the session under CONNECTIONS and CONNECTS.
        this.connections = sshConfigurationAdaptor.getConnections().getConnection();
        this.connects = sshConfigurationAdaptor.getConnections();
        Map sessionAtts = this.getSession();
        sessionAtts.put("CONNECTS", connects);
        sessionAtts.put("CONNECTIONS", connections);
        this.setSession(sessionAtts);
        configErrors = sshConfigurationAdaptor.validateConfiguration();
        log.debug("No of Config errors " + getConfigErrorsSize());
        // After a save, report the outcome once and clear the flag
        String saved = (String) sessionAtts.get("SAVED");
        if (saved != null) {
            // Any validation error turns the save into a failure; for example, two errors give the
            // save.failure message.
            if (configErrors.length > 0) {
                this.addMessage(Message.ERROR, getText("save.failure"));
            } else {
                this.addMessage(Message.NOTICE, getText("save.success"));
            }
            sessionAtts.remove("SAVED");
        }
        return "success";
    }


    public void setSession(Map session) {
        this.session = session;
    }
    
    @Override
    public Map getSession() {
        return session;
    }

    
    public ConfigurationError[] getConfigErrors() {
        return configErrors;
    }

    public void setConfigErrors(ConfigurationError[] configErrors) {
        this.configErrors = configErrors;
    }

    /**
     * A null array counts as zero, so this returns 0 before execute has run.
     */
    public int getConfigErrorsSize() {
        if (configErrors == null) {
            return 0;
        }
        return configErrors.length;
    }
    
    public Connections getConnects() {
        return connects;
    }

    /**
     * Sets the Connections wrapper read by getConnects, not the connection list.
     */
    public void setConnection(Connections connects) {
        this.connects = connects;
    }
    
    public List<Connection> getConnections() {
        return connections;
    }
    
    public void setConnections(List<Connection> connections) {
        this.connections = connections;
    }
    
}
