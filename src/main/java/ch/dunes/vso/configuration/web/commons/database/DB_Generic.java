package ch.dunes.vso.configuration.web.commons.database;

import ch.dunes.util.EncryptHelper;
import ch.dunes.util.Localizator;
import ch.dunes.vso.configuration.web.commons.ConfigurationEntry;
import ch.dunes.vso.configuration.web.commons.ConfigurationUtils;
import ch.dunes.vso.configuration.web.commons.VSOConfiguration;
import ch.dunes.vso.configuration.web.commons.ValidationElement;
import ch.dunes.vso.db.DatabaseException;
import ch.dunes.vso.db.GenericDBInstaller;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.List;
import java.util.Vector;

import javax.swing.JComponent;

import org.apache.log4j.Logger;

/**
 * DB_Generic
 */
public abstract class DB_Generic {
	protected Logger log = Logger.getLogger(this.getClass());
	protected Localizator _local = new Localizator(this.getClass().getClassLoader(),"ch/dunes/vso/configuration/web/commons/resources/Configuration");

	private String username, password;
	
	// Tells whether an installation/update of the DB is needed
	private boolean installNeeded;
    private boolean updateNeeded;
    
    private String dbVersion;
    /**
     * Serializes validateConfiguration and lets getInstallNeeded avoid the temporary flag values
     * set during a test.
     */
    private Object validateLocker = new Object();
    
	/**
	 * initialize is called from this constructor, before subclass field initializers run; a
	 * subclass field with an initializer would overwrite what its initialize set.
	 */
	public DB_Generic() {
		super();
		initialize(true);
	}
	public DB_Generic(boolean isMain) {
		super();
		initialize(isMain);
	}	
	/**
	 * Setup the DB
	 * @param config The IDatabaseConfig associated with this db
	 */
	public void setup(IDatabaseConfig config){}
	
	protected void initialize(boolean isMain){}
	
	/**
	 * Check if we can manage the specific resource with this DB.
	 * @param connectionUrl The connexion url of the concerned resource.
	 * @return <i>true</i> if we can proceed the connection url, <i>false</i> if we can't.
	 */
	public abstract boolean canManagerUrl(String connectionUrl);
	
	/**
	 * @return The jdbc Driver class name of this database.
	 */
	public abstract String getJdbcDriverClassName();
	
	/**
	 * @return The jboss mapping type of this database.
	 */
	public abstract String getJawsMappingType();
	
	/**
	 * Set the service connection url and update the parameters (username / host / port) depending on the url
	 * @param connectionUrl The new connection Url
	 */
	public abstract void setConnectionUrl(String connectionUrl);
	
	/**
	 * @return The current connection url
	 */
	public abstract String getConnectionUrl();
	
	/**
	 * @return The name of this database (each DB_* class will have a unique name)
	 */
	public abstract String getDatabaseName();
	
	/**
	 * @return The title corresponding for this DB.
	 */
	public abstract String getDatabaseTitle();
	
	/**
	 * @return The home website url of this DB
	 */
	public abstract String getDatabaseWebsite();
	
	/**
	 * Called on each validation, update and install, and built from the current URL and
	 * credentials.
	 */
	public abstract GenericDBInstaller createDatabaseInstaller();
	
	/**
	 * This method should return (if needed) more XML infirmation to put in the datasrouce file
	 * @return The more XML text
	 */
	public abstract String getMoreXml();
	
	public abstract String getHost();
	public abstract String getPort();
	
    /**
	 * Should check that the param are all good... If some alerts are found,
	 * they should be added to the errors vector
	 * 
	 * @param entry
	 *            the entry containing the alert elements (if needed)
	 * @return a list of alerts found (empty if all good)
	 */
	public List<ValidationElement> validateConfiguration(ConfigurationEntry entry){
		Vector<ValidationElement> errors = new Vector<ValidationElement>();
		String error = null;
		String warning = null;
		// Both flags are reset first so that they only describe this test.
		synchronized (validateLocker) {
	        // Set the install/update needed info when connection is performed
	        setInstallNeeded(false);
	        setUpdateNeeded(false);
	        GenericDBInstaller installer = null;
	        try {
	            installer = createDatabaseInstaller();
	            installer.testConnection();
	            // The connection works but the schema is not yet confirmed; if testInstalledDB
	            // fails with a code other than 9 or 10, installNeeded stays true.
	            setInstallNeeded(true);
	            installer.testInstalledDB();
	            dbVersion = installer.getOldVersion();
	    		setInstallNeeded(false);
        	} catch (DatabaseException e) {
        		long code = e.getErrorCode();
        		// getError maps code 9 to ERRORCODE_NEEDTOUPDATE; here the update flag and the
        		// installed version are recorded.
        		if (code == 9L) {
    				setInstallNeeded(false);
    				setUpdateNeeded(true);
    				dbVersion = installer.getOldVersion();
    				error = e.getMessage();
    				
    				// check if the installed version is higher than required
    				try {
	    				// Compared as floats: an installed "1.43" gives 1.43 > 1.42, so the error
	    				// becomes a warning and no update is flagged. "1.42" or an unparsable
	    				// version keeps the error.
	    				if (Float.parseFloat(dbVersion) > Float.parseFloat("1.42")) {
	    					warning = _local.getResourceString("DATABASE_WARNING_VERSION_TOO_HIGH"); 
	    					setUpdateNeeded(false);
	    					error = null;
	    					log.warn("Installed DB schema version is greater than current vCO required schema version");
	    				}
    				} catch (NumberFormatException nfe) {
	    				// unparsable version: we do nothing
    				}
    			} else if (code == 10L) {
    				setInstallNeeded(true);
    				setUpdateNeeded(false);
    				error = e.getMessage();
    			} else if (code == 6L){
    			    // The message carries the connection URL and the cause's message.
    			    if(e.getOriginalException()!=null){
                        error=_local.getResourceString("ERRORCODE_CANNOTCONNECT", new Object[]{this.getConnectionUrl(),e.getOriginalException().getMessage()});
                    }else{
                        error=e.getMessage();
                    }
    			} else {
    			    if(e.getOriginalException()!=null){
    			        // A missing JDBC driver class gets its own message instead of the code's
    			        // text.
    			        if(e.getOriginalException() instanceof ClassNotFoundException){
    			            error=_local.getResourceString("DRIVER_NOT_FOUND")+" : "+e.getOriginalException().getMessage();
    			        }else{
    			            error=getError(code)+" : "+e.getOriginalException().getMessage();
    			        }
    			    }else{
                        error=getError(code)+" : "+e.getMessage();
                    }
    			    
    			}
                log.error("Error while testing connection", e);
            } 
		}
			
			
		
		
		// A warning is only set where the error is cleared, so the list holds at most one element.
		if (error != null) {
            entry.createErrorValidationElement(errors,_local.getResourceString("DATABASE_ERROR"),error);
        }

        if (warning != null) {
            entry.createWarningValidationElement(errors,_local.getResourceString("DATABASE_WARNING"),warning);
        }
        
		return errors;
	}
	
	/**
	 * This method saves the config into the specified OutputStream. If none is specified, it will be saved in the standard datasource file
	 * @param out The output stream in which the config will be saved (can be null to directly be put in the datasource file)
	 */
	public void saveXml(OutputStream out) throws IOException {
		// The template is read relative to the runtime class's package, so every subclass needs
		// DatasourceTemplate.xml reachable there.
		ByteArrayOutputStream readStream = new ByteArrayOutputStream();
		InputStream stream = getClass().getResourceAsStream("DatasourceTemplate.xml");
		
		byte buffer[] = new byte[128];
		int len = stream.read(buffer);
		while (len != -1) {
			readStream.write(buffer, 0, len);
			len = stream.read(buffer);
		}
		stream.close();
		
		// Decoded with the platform default charset, while the output below is written as UTF-8.
		String values = new String(readStream.toByteArray());
		// Each getter must return non-null, because String.replace throws NullPointerException on
		// a null replacement.
		values = values.replace("__CONNECTION_URL", this.getConnectionUrl());
		values = values.replace("__JDBC_DRIVER", this.getJdbcDriverClassName());
		values = values.replace("__USERNAME", this.getUsername());
		
		// This runs even when out is given: the encrypted password is stored and the dunes
		// properties are saved before the XML is written. The XML itself only holds the
		// placeholder, which DBFactory.load swaps back.
		String encodedPwd = EncryptHelper.encrypt(this.getPassword());
		
		// The encrypted password is kept in the dunes properties, the file only holds a placeholder
		VSOConfiguration.getConfiguration().setDunesProperty("encoded.vco.db.password", encodedPwd);
		VSOConfiguration.getConfiguration().storeDunesProperty();
		
		values = values.replace("__PASSWORD", "${vco.db.password}");
		values = values.replace("__TYPE_MAPPING", this.getJawsMappingType());
		values = values.replace("__MORE_TX", this.getMoreXml());
		
		// A null out means the datasource file is written and closed here; a caller's stream is
		// written but left open.
		if (out == null) {
			// We save the xml file
			new java.io.File(ConfigurationUtils.getFichierDBXml()).getParentFile().mkdirs();
			out = new FileOutputStream(ConfigurationUtils.getFichierDBXml());
			
			// We save it with UTF8 encodage
			OutputStreamWriter outStream = new OutputStreamWriter(out,"UTF8");
			outStream.write(values);
			outStream.close();
		}else{
			// We encode the writing into UTF8
			out.write(values.getBytes("UTF8"));
		}
		readStream.close();
	}
	
	
	//Gettters & Setters
	
	/**
	 * @return Returns the password.
	 */
	public String getPassword() {
		return password;
	}
	/**
	 * @param password The password to set.
	 */
	public void setPassword(String password) {
		this.password = password;
	}
	/**
	 * @return Returns the username.
	 */
	public String getUsername() {
		return username;
	}
	/**
	 * @param username The username to set.
	 */
	public void setUsername(String username) {
		this.username = username;
	}
	
	
    // Get the localized error message for a DatabaseException error code
    protected String getError(long code){
        // Code 5 yields null; any code without its own branch falls back to ERRORCODE_UNKNOWN.
        String error;
        if (code==0L){
            error=_local.getResourceString("ERRORCODE_UNKNOWN");
        } else if (code==1L) {
            error=_local.getResourceString("ERRORCODE_UNSUPPORTEDDATABASE");
        } else if (code==2L) {
            error=_local.getResourceString("ERRORCODE_CANNOTCREATEFILES");
        } else if (code==3L) {
            error=_local.getResourceString("ERRORCODE_CANNOTCREATETABLES");
        } else if (code==4L) {
            error=_local.getResourceString("ERRORCODE_CANNOTUPDATETABLES");
        } else if (code==9L) {
        	error=_local.getResourceString("ERRORCODE_NEEDTOUPDATE");    
		} else if (code==5L) {
			error=null;            
		} else {
			error=_local.getResourceString("ERRORCODE_UNKNOWN");            
		}
        return error;
    }
    
    public JComponent getEditorComponent() {
    	return null;
    }
    
    /**
     * Update failures are only logged, whereas remoteInstallDb lets DatabaseException reach the
     * caller.
     */
    public void remoteUpdateDb() {
    	GenericDBInstaller installer = createDatabaseInstaller();
    	try {
			installer.updateDB();
		} catch (DatabaseException e) {
			log.error(e);
		}
    }
    
    public void remoteInstallDb() throws DatabaseException {
    	GenericDBInstaller installer = createDatabaseInstaller();
    	installer.installDB();    	
    }
    			
    public void didSelect() {
    	
    }
    
    // Abstract
    protected abstract String getJMSDSResourceName();
    
	public String getInformationText() {
		return "database.text";
	}
	
    public void setInstallNeeded(boolean installNeeded) {
        this.installNeeded = installNeeded;
    }
    public void setUpdateNeeded(boolean updateNeeded) {
        this.updateNeeded = updateNeeded;
    }
    public boolean getInstallNeeded() {
    	boolean ret;
    	synchronized (validateLocker) {
    		ret = installNeeded;
        }
        return ret;
    }    
    public boolean getUpdateNeeded() {
        return updateNeeded;
    }       
	public String getDbVersion() {
		return dbVersion;
	}
	public void setDbVersion(String dbVersion) {
		this.dbVersion = dbVersion;
	}
}
