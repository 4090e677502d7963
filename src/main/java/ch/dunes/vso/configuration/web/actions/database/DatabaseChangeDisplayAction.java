/*
 * Shows the settings form for the database that is already current. prepare fetches the database
 * entry and its Config_Database element. It also fixes the template, title key and tab flag, so
 * these hold for both execute and input. input fills the type list, the informational text and the
 * current database name for the form. execute only returns SUCCESS. Unlike DatabaseAction, prepare
 * never calls loadFromStream, so the page shows the element's values as they stand in memory.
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

public class DatabaseChangeDisplayAction extends BaseAction implements
        ModelDriven<DB_Generic> {

    private static Logger log = Logger.getLogger(DatabaseChangeDisplayAction.class);

    private static final long serialVersionUID = 1L;

    private String[] dbTypes;

    private String currentDB = null;

    private Config_Database cd = null;

    private String dbMessage;

    private List<ValidationElement> validationErrors = null;
    
    ConfigurationEntry ce = null;

    public void prepare() throws Exception {
        super.prepare();
        ce = getDatabaseConfig();
        cd = (Config_Database) ce.getConfigElement();
        // Setting the template and title here rather than in input or execute gives both entry
        // points the same page.
        setTemplatePath("database.jsp");
        setTitleKey("database.database.title");
        setHasTabs(false);
    }

    public String execute() throws Exception {
        return SUCCESS;
    }

    @Override
    public String input() {
        // input dereferences getCurrentDB() without a null check, so it requires a current
        // database to be set on the element.
        setDbTypes(cd.getDBFactory().getAvailableDatabases());
        setDbMessage(getText(cd.getCurrentDB().getInformationText()));
        currentDB = cd.getCurrentDB().getDatabaseName();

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

    public DB_Generic getModel() {
        if (cd == null) {
            return null;
        }
        // The model is the element's current database, the same object whose name and text input
        // copies into the page fields.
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

    public int getValidationErrorsSize() {
        return validationErrors.size();
    }
}
