/*
 * Validates input for the current database, stores it, then reports the configuration's state.
 * prepare fetches the Config_Database element and calls loadFromStream(null) on every request,
 * before execute runs. getModel exposes the current DB_Generic, so values set on the model between
 * prepare and execute are what execute checks and saves. execute refuses '&' and '<' in three
 * fields, saves with saveToStream(null), then validates and picks one message. The character check
 * is the only case that returns ERROR.
 */
package ch.dunes.vso.configuration.web.actions.database;

import ch.dunes.vso.configuration.web.commons.BaseAction;
import ch.dunes.vso.configuration.web.commons.ConfigurationEntry;
import ch.dunes.vso.configuration.web.commons.Message;
import ch.dunes.vso.configuration.web.commons.VSOConfiguration;
import ch.dunes.vso.configuration.web.commons.ValidationElement;
import ch.dunes.vso.configuration.web.commons.database.Config_Database;
import ch.dunes.vso.configuration.web.commons.database.DB_Generic;

import com.opensymphony.xwork2.ModelDriven;

import java.util.List;

import org.apache.log4j.Logger;

public class DatabaseSaveAction extends BaseAction implements ModelDriven<DB_Generic> {

    private static Logger log = Logger.getLogger(DatabaseSaveAction.class);

    private static final long serialVersionUID = 1L;

    private Config_Database cd = null;

    private List<ValidationElement> validationErrors = null;

    @Override
    public void prepare() throws Exception {
        super.prepare();
        VSOConfiguration vc = getConfig();
        ConfigurationEntry ce = vc.getConfigurationEntry("database");
        cd = (Config_Database) ce.getConfigElement();
        cd.loadFromStream(null);
        setHasTabs(false);
    }

    @Override
    public String execute() throws Exception {
        log.debug("Executing DatabaseSaveAction");

        log.debug("username: " + cd.getCurrentDB().getUsername());
        // reject username, password or connection URL containing '&' or '<'
        if ((cd.getCurrentDB().getUsername() != null && (cd.getCurrentDB().getUsername().contains("&") || cd
                .getCurrentDB().getUsername().contains("<")))
                || (cd.getCurrentDB().getPassword() != null && (cd.getCurrentDB().getPassword().contains("&") || cd
                        .getCurrentDB().getPassword().contains("<")))
                || (cd.getCurrentDB().getConnectionUrl() != null && (cd.getCurrentDB().getConnectionUrl().contains("&") || cd
                        .getCurrentDB().getConnectionUrl().contains("<")))) {
            addMessage(Message.ERROR, getText("database.input.text.error"));
            return ERROR;
        }

        // Saving comes before validation, so a configuration that fails validation is still
        // stored, and validation only decides which message is shown.
        cd.saveToStream(null);

        // Validation is given the entry from getDatabaseConfig() rather than the one fetched in
        // prepare.
        validationErrors = cd.getCurrentDB().validateConfiguration(getDatabaseConfig());
        // The first matching case wins: install needed, then update needed, then generic failure.
        // With errors present and both flags true, only the install warning is added.
        if (validationErrors.size() > 0) {
            if (cd.getCurrentDB().getInstallNeeded()) {
                addMessage(Message.WARNING, getText("database.save.need.install"));
            } else if (cd.getCurrentDB().getUpdateNeeded()) {
                addMessage(Message.WARNING, getText("database.save.need.update"));
            } else {
                addMessage(Message.ERROR, getText("database.save.failure"));
            }
        } else {
            addMessage(Message.NOTICE, getText("database.save.success"));
        }

        // SUCCESS is returned whatever validation found, so the outcome is told only through the
        // added message.
        return SUCCESS;
    }

    public DB_Generic getModel() {
        if (cd == null) {
            return null;
        }
        return cd.getCurrentDB();
    }

}
