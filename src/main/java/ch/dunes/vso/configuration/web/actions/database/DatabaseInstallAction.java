/*
 * Runs the install step of the current database. prepare fetches the Config_Database element of
 * the "database" entry. execute refreshes the type list and calls remoteInstallDb on the element's
 * current database. It adds a notice and returns SUCCESS on success. A DatabaseException is shown
 * as an error message, logged and answered with ERROR. getModel looks up the DB_Generic for
 * currentDB through the factory, which need not be the object execute installs.
 */
package ch.dunes.vso.configuration.web.actions.database;

import ch.dunes.vso.configuration.web.commons.BaseAction;
import ch.dunes.vso.configuration.web.commons.ConfigurationEntry;
import ch.dunes.vso.configuration.web.commons.Message;
import ch.dunes.vso.configuration.web.commons.VSOConfiguration;
import ch.dunes.vso.configuration.web.commons.database.Config_Database;
import ch.dunes.vso.configuration.web.commons.database.DB_Generic;
import ch.dunes.vso.db.DatabaseException;

import com.opensymphony.xwork2.ModelDriven;

import org.apache.log4j.Logger;

public class DatabaseInstallAction extends BaseAction implements ModelDriven<DB_Generic> {

    private static Logger log = Logger.getLogger(DatabaseInstallAction.class);

    private static final long serialVersionUID = 1L;

    private String[] dbTypes;

    private String currentDB;

    private Config_Database cd = null;

    @Override
    public void prepare() throws Exception {
        super.prepare();
        VSOConfiguration vc = getConfig();
        ConfigurationEntry ce = vc.getConfigurationEntry("database");
        cd = (Config_Database) ce.getConfigElement();
        setHasTabs(false);
    }

    @Override
    public String execute() throws Exception {
        log.debug("Executing DatabaseInstallAction");
        setDbTypes(cd.getDBFactory().getAvailableDatabases());
        // Only DatabaseException is caught, so any other exception propagates out of execute.
        try {
            cd.getCurrentDB().remoteInstallDb();
            addMessage(Message.NOTICE, getText("database.install.success"));
            return SUCCESS;
        } catch (DatabaseException e) {
            // The localized text is both shown to the user and logged together with the exception,
            // so the stack trace is kept in the log.
            addMessage(Message.ERROR, e.getLocalizedMessage());
            log.error(e.getLocalizedMessage(), e);
            return ERROR;
        }
    }

    public String[] getDbTypes() {
        return dbTypes;
    }

    public void setDbTypes(String[] dbTypes) {
        this.dbTypes = dbTypes;
    }

    public String getCurrentDB() {
        return currentDB;
    }

    public void setCurrentDB(String currentDB) {
        this.currentDB = currentDB;
    }

    @Override
    public DB_Generic getModel() {
        if (cd == null) {
            return null;
        }
        return cd.getDBFactory().getForName(currentDB);
    }
}
