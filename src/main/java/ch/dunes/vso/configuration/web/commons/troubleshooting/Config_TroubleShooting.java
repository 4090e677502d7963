/*
 * Backs the troubleshooting actions of the configuration screens as a ConfigurationElement whose
 * UI, persistence and validation hooks do nothing. remoteAction rereads the database settings from
 * the XML database configuration file on each call, builds a TablesMaintenanceHandler from them
 * and runs one named maintenance action. remoteCleanServer empties the temporary directories with
 * DirectoryCleaner, but only when looking up the server version fails.
 * remoteForceReinstallPluginLibrary deletes the installed plugin version file. loadConfiguration
 * writes docdb and tableMaint, and setFichierXML swaps the reader it uses.
 */
package ch.dunes.vso.configuration.web.commons.troubleshooting;

import ch.dunes.tools.TablesMaintenanceHandler;
import ch.dunes.util.EncryptHelper;
import ch.dunes.util.Localizator;
import ch.dunes.vso.configuration.web.commons.ConfigurationElement;
import ch.dunes.vso.configuration.web.commons.ConfigurationEntry;
import ch.dunes.vso.configuration.web.commons.ConfigurationUtils;
import ch.dunes.vso.configuration.web.commons.VSOConfiguration;
import ch.dunes.vso.configuration.web.commons.ValidationElement;
import ch.dunes.vso.configuration.web.commons.database.FichierConfigurationDatabase;

import java.awt.Component;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;

public class Config_TroubleShooting implements ConfigurationElement
{
	private static Logger log = Logger.getLogger(Config_TroubleShooting.class);

	private TablesMaintenanceHandler tableMaint;
	/**
	 * Reader for the database XML file; replacing it through setFichierXML affects only later
	 * loadConfiguration calls.
	 */
	private FichierConfigurationDatabase fichierXML = new FichierConfigurationDatabase();
	private Document docdb;
	static Localizator _local = new Localizator(Config_TroubleShooting.class.getClassLoader(), "ch/dunes/vso/configuration/web/commons/resources/Configuration");
	
	public Config_TroubleShooting()
	{
	}

	/**
	 * Loads the Configuration.
	 *
	 */
	public void loadConfiguration() 
	{
		// Reads the driver class, connection URL, user name and password from the database XML
		// file and replaces tableMaint with a new handler built from them; nothing is cached, so
		// each call rereads the file.
		docdb = fichierXML.chargementXML(ConfigurationUtils.getFichierDBXml());
		String driver = fichierXML.lectureXML(docdb, ConfigurationUtils.DBDriverClass);
		String url = fichierXML.lectureXML(docdb, ConfigurationUtils.DBConnectionUrl);
		String username = fichierXML.lectureXML(docdb, ConfigurationUtils.DBUsername);
		String pw = fichierXML.lectureXML(docdb, ConfigurationUtils.DBPassword);
		String password = null;

		// A password equal to this literal placeholder is not used as it is: the
		// encoded.vco.db.password property is fetched instead and passed through
		// EncryptHelper.decrypt. Any other value, null included, goes to the handler unchanged.
		if ("${vco.db.password}".equals(pw))
		{
			String encodedPwd = VSOConfiguration.getConfiguration().getDunesProperty("encoded.vco.db.password");
			password = EncryptHelper.decrypt(encodedPwd);
		} else
			password = pw;
		
		tableMaint = new TablesMaintenanceHandler(driver, url, username, password);
	}

	/**
	 * Applies the configuration.
	 *
	 */
	public void applyConfiguration() {}

	/**
	 * Performs the action on the database
	 */
	public boolean remoteAction(String actionToPerform)
	{
		// Reloading first means every action uses the current database settings and a fresh
		// handler.
		loadConfiguration();

        // The result is whatever the chosen handler method returns; an action other than cancel,
        // remove or suspend calls nothing and yields false. actionToPerform must not be null,
        // since equals is called on it.
        boolean error = false;

        if (actionToPerform.equals("cancel"))
           error = tableMaint.cancelPendingWorkflows();
        else if (actionToPerform.equals("remove"))
           error = tableMaint.removeWorkflowExecutions();
        else if( actionToPerform.equals("suspend"))
        	error = tableMaint.suspendAllTasks();

		return error;
	}


	/**
	 * Cleans the content of the temporary folders if the server is not running
	 */
	public String remoteCleanServer()
	{
        String result;
         try
         {
         	// if can lookup server version, the server is up
         	// and cannot clean temp before server is shutdown
         	// else, can clean temp
            ConfigurationUtils.lookupServerVersion();
             result = _local.getResourceString("SERVER_IS_RUNNING");
         }
         catch (Exception e)
         {
             Vector<File> notDeleted = new Vector<File>();
             // Each path gets its own DirectoryCleaner, which also removes the emptied directory
             // itself; the failures from all paths are gathered in one list.
             String[] toDelete = ConfigurationUtils.getTemporaryDirectories();
             for( String path: toDelete)
             {
	            DirectoryCleaner cleaner = new DirectoryCleaner(new File(path));
	            notDeleted.addAll(cleaner.clean());
             }

            // With one leftover file and one leftover folder, the result is the localized header
            // line, then a FILE : line and a DIR : line, each ending in a newline. Anything that
            // is not a plain file at this point gets the DIR prefix, and an empty list gives null.
            if (notDeleted.size() > 0)
            {
                StringBuffer buffer = new StringBuffer(_local.getResourceString("CANNOT_DELETE_FILES") + "\n");

                for(File f : notDeleted)
                {
                    if( f.isFile() )
                    	buffer.append("FILE : " + f.getAbsolutePath() + "\n");
                    else
                    	buffer.append("DIR :" +f.getAbsolutePath() + "\n");
                }

                result = buffer.toString();
            }
            else
            	result = null;
        }
        return result;
	}

	public String remoteForceReinstallPluginLibrary()
	{
        // Null when the version file is absent or was removed; the localized message only when it
        // still exists after delete, because existence is checked again instead of using delete's
        // return value.
        String error = null;
        String file = ConfigurationUtils.getPluginInstalledVersionFile();
        File toDelete = new File(file);
		if (toDelete.exists())
		{
			toDelete.delete();
			if (toDelete.exists())
	        {
	        	error = _local.getResourceString("UNABLE_TO_DELETE_VERSION_FILE");
			}
        }
		return error;
	}
	public Properties saveConfiguration(Properties prop)
	{
		// Adds nothing: the given properties come back unchanged.
		return prop;
	}

	/**
	 * Initialize with the ConfigurationEntry.
	 * @param entry
	 */
	public void initialize(ConfigurationEntry entry)  {
	}

	/**
	 * Returns the component that this configuration element manages
	 */
	public Component getConfigurationComponent()
	{
		// No UI component is provided, and the selection and validation hooks below are empty as
		// well.
		return null;
	}

	public void saveToStream(OutputStream outStream)  {}

	public void loadFromStream(InputStream inStream) {}

	public List<ValidationElement> validateConfiguration(ConfigurationEntry entry)
	{
		// A new empty list on each call, so validation never reports a problem for this element.
		return new Vector<ValidationElement>();
	}

	public boolean saveState()
	{
		// Always reports success; there is no state to save or revert.
		return true;
	}

	public void revertState() {}

	public void didSelectElement()
	{
	}

	/**
	 * Gets called when this configuration element is un-selected
	 *
	 */
	public void didDeselectElement()
	{
	}

	/**
	 * Gets called before a validation begins.
	 *
	 */
	public void willStartValidation()
	{
	}

	/**
	 * Gets called when the validation was finished for this element.
	 *
	 */
	public void didEndValidation()
	{
	}

	public Component getAccessoryComponent()
	{
		return null;
	}

	public TablesMaintenanceHandler getTableMaint() {
		// Null until loadConfiguration has run, either directly or through remoteAction.
		return tableMaint;
	}

	public void setFichierXML(FichierConfigurationDatabase fichierXML) {
		this.fichierXML = fichierXML;
	}
	
}
