/*
 * Runs the update step of the current database. prepare fetches the Config_Database element of the
 * "database" entry. execute refreshes the type list, calls remoteUpdateDb on the element's current
 * database, adds a success notice and returns SUCCESS. getModel resolves currentDB by name through
 * the factory, independently of the object execute updates.
 */
package ch.dunes.vso.configuration.web.actions.database;

import ch.dunes.vso.configuration.web.commons.BaseAction;
import ch.dunes.vso.configuration.web.commons.ConfigurationEntry;
import ch.dunes.vso.configuration.web.commons.Message;
import ch.dunes.vso.configuration.web.commons.VSOConfiguration;
import ch.dunes.vso.configuration.web.commons.database.Config_Database;
import ch.dunes.vso.configuration.web.commons.database.DB_Generic;

import com.opensymphony.xwork2.ModelDriven;

import org.apache.log4j.Logger;

public class DatabaseUpdateAction extends BaseAction implements ModelDriven<DB_Generic> {

    private static Logger log = Logger.getLogger(DatabaseUpdateAction.class);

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
        log.debug("Executing DatabaseUpdateAction");
        setDbTypes(cd.getDBFactory().getAvailableDatabases());
        // No exception is caught here, unlike DatabaseInstallAction. Any failure thrown by
        // remoteUpdateDb leaves execute before the success notice is added and before SUCCESS is
        // returned.
        cd.getCurrentDB().remoteUpdateDb();
        addMessage(Message.NOTICE, getText("database.update.success"));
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
        // currentDB must be set before the framework calls getModel, because it is the name passed
        // to the factory lookup.
        return cd.getDBFactory().getForName(currentDB);
    }

}
