/*
 * Prepares the database configuration page for display. prepare takes the database
 * ConfigurationEntry from the base action and casts its element to Config_Database, which execute
 * and getModel both read afterwards. execute fills the list of available database types. When a
 * current database is set, execute also stores its informational text, its name and its validation
 * results for the page. Otherwise it switches to a separate template and returns "notset".
 * getModel hands the framework the current DB_Generic, so its properties are reachable from the
 * page.
 */
package ch.dunes.vso.configuration.web.actions.database;

import ch.dunes.vso.configuration.web.commons.BaseAction;
import ch.dunes.vso.configuration.web.commons.ConfigurationEntry;
import ch.dunes.vso.configuration.web.commons.ValidationElement;
import ch.dunes.vso.configuration.web.commons.database.Config_Database;
import ch.dunes.vso.configuration.web.commons.database.DB_Generic;

import com.opensymphony.xwork2.ModelDriven;

import java.util.List;

import org.apache.log4j.Logger;

public class DatabaseAction extends BaseAction implements ModelDriven<DB_Generic> {

    private static Logger log = Logger.getLogger(DatabaseAction.class);

    private static final long serialVersionUID = 1L;

    private String[] dbTypes;

    private String currentDB = null;

    private Config_Database cd = null;

    private String dbMessage;

    private List<ValidationElement> validationErrors = null;

    ConfigurationEntry ce = null;

    @Override
    public void prepare() throws Exception {
        super.prepare();
        ce = getDatabaseConfig();
        cd = (Config_Database) ce.getConfigElement();

        // currentDB is still null here unless it was set before prepare ran. In that case the
        // loaded flag is cleared before loadFromStream(null). When currentDB already holds a
        // value, the element is left as it is.
        if (currentDB == null) {
            cd.setLoaded(false);
            cd.loadFromStream(null);
        }
        setHasTabs(false);

    }

    @Override
    public String execute() throws Exception {
        log.debug("Executing DatabaseAction");
        setDbTypes(cd.getDBFactory().getAvailableDatabases());

        // Without a current database, none of dbMessage, currentDB or validationErrors is set, and
        // the "notset" result with database_not_set.jsp is used instead of SUCCESS.
        if (cd.getCurrentDB() != null) {
            setDbMessage(getText(cd.getCurrentDB().getInformationText()));
            currentDB = cd.getCurrentDB().getDatabaseName();
            if (cd.getCurrentDB() != null) {
                // Validation receives the whole configuration entry ce, not only the database
                // element.
                validationErrors = cd.getCurrentDB().validateConfiguration(ce);
            }

            return SUCCESS;
        }
        setTemplatePath("database_not_set.jsp");
        return "notset";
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
        // cd is null until prepare has run, so the model is null before then.
        if (cd == null) {
            return null;
        }
        return cd.getCurrentDB();
    }

    public String getDbMessage() {
        return dbMessage;
    }

    public void setDbMessage(String dbMessage) {
        this.dbMessage = dbMessage;
    }

    public List<ValidationElement> getValidationErrors() {
        return validationErrors;
    }

    public void setValidationErrors(List<ValidationElement> validationErrors) {
        this.validationErrors = validationErrors;
    }

    /**
     * validationErrors is assigned only in execute's current-database branch and holds null until
     * then.
     */
    public int getValidationErrorsSize() {
        return validationErrors.size();
    }
}
