/*
 * Switches the selected database type. prepare fetches the Config_Database element of the
 * "database" configuration entry. execute refreshes the list of available types and makes the
 * factory's DB_Generic for the requested currentDB name the element's current database. getModel
 * resolves that same name through the factory, so the model follows the requested type rather than
 * the previously current one.
 */
package ch.dunes.vso.configuration.web.actions.database;

import ch.dunes.vso.configuration.web.commons.BaseAction;
import ch.dunes.vso.configuration.web.commons.ConfigurationEntry;
import ch.dunes.vso.configuration.web.commons.VSOConfiguration;
import ch.dunes.vso.configuration.web.commons.database.Config_Database;
import ch.dunes.vso.configuration.web.commons.database.DB_Generic;

import com.opensymphony.xwork2.ModelDriven;

import org.apache.log4j.Logger;

public class DatabaseChangeAction extends BaseAction implements ModelDriven<DB_Generic> {

    private static Logger log = Logger.getLogger(DatabaseChangeAction.class);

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
        log.debug("Executing DatabaseChangeAction");
        setDbTypes(cd.getDBFactory().getAvailableDatabases());
        // currentDB must already hold the chosen name when execute runs, because it is passed
        // straight to getForName.
        cd.setCurrentDB(cd.getDBFactory().getForName(currentDB));
        return SUCCESS;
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
        // Each call asks the factory again by name, so the model's value depends on currentDB at
        // the moment the framework calls getModel.
        return cd.getDBFactory().getForName(currentDB);
    }

}
