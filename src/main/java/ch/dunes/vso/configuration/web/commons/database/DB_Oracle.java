package ch.dunes.vso.configuration.web.commons.database;

import ch.dunes.net.InetAddressChecker;
import ch.dunes.vso.configuration.web.commons.ConfigurationEntry;
import ch.dunes.vso.configuration.web.commons.ConfigurationUtils;
import ch.dunes.vso.configuration.web.commons.ValidationElement;
import ch.dunes.vso.db.GenericDBInstaller;
import ch.dunes.vso.db.OracleInstaller;

import java.net.InetAddress;
import java.text.MessageFormat;
import java.text.ParseException;
import java.util.List;
import java.util.Vector;

/**
 * DB_Oracle
 */
public class DB_Oracle extends DB_Generic {

	private MessageFormat connectionFormat = new MessageFormat(new String("jdbc:oracle:thin:@{0}:{1}:{2}"));
	private String tfInstance, tfPort, tfHost; 
	
	public DB_Oracle() {
		super();
	}
	
	public DB_Oracle(boolean isMain) {
		super(isMain);
	}

	/**
	 * Runs from the DB_Generic constructor, before this class's field initializers. tfPort, tfHost
	 * and tfInstance must stay without initializers, or these defaults (localhost, 1521, empty
	 * instance) would be lost.
	 */
	protected void initialize(boolean isMain){
		super.initialize(isMain);
		setPort("1521");
		setHost("localhost");
		setInstanceName("");
		
	}	
	
	/**
	 * Check if we can manage the specific resource with this DB.
	 * @param connectionUrl The connexion url of the concerned resource.
	 * @return <i>true</i> if we can proceed the connection url, <i>false</i> if we can't.
	 */
	public boolean canManagerUrl(String connectionUrl) {
		try {
			// Any URL matching the pattern is accepted.
			connectionFormat.parse(connectionUrl);
			return true;
		} catch (ParseException e) {
			return false;
		}
	}

	/**
	 * @return The jdbc Driver class name of this database.
	 */
	public String getJdbcDriverClassName() {
		return ConfigurationUtils.DBOracleDriverClassName;
	}

	/**
	 * @return The jboss mapping type of this database.
	 */
	public String getJawsMappingType() {
		return ConfigurationUtils.DBOracleTypeMapping;
	}

	/**
	 * Set the service connection url and update the parameters (username / host / port) depending on the url
	 * @param connectionUrl The new connection Url
	 */
	public void setConnectionUrl(String connectionUrl) {
		try {
			// On a mismatch, host, port and instance keep their previous values and the error is
			// only logged.
			Object arg[] = connectionFormat.parse(connectionUrl);
			
			setHost(arg[0].toString());
			setPort(arg[1].toString());
			setInstanceName(arg[2].toString());
			
		} catch (ParseException e) {
			log.error(e);
		}
	}

	/**
	 * @return The current connection Url
	 */
	public String getConnectionUrl() {
		// The port is held as a String, so it is inserted as is; a number would be formatted with
		// grouping, e.g. 1,521.
		Object arg[] = new Object[]{getHost(), getPort(), getInstanceName()};
		
		return connectionFormat.format(arg);
	}

	/**
	 * @return The name of this database (each DB_* class will have a unique name)
	 */
	public String getDatabaseName() {
		return "Oracle";
	}

	/**
	 * @return The title corresponding for this DB.
	 */
	public String getDatabaseTitle() {
		return "Oracle";
	}

	/**
	 * @return The home website url of this DB
	 */
	public String getDatabaseWebsite() {
		return "http://www.oracle.com";
	}
	
	public GenericDBInstaller createDatabaseInstaller(){
		return new OracleInstaller(getConnectionUrl(),getUsername(),getPassword());		
	}

	
	public void setPort(String port) {
		this.tfPort=port;
	}
	public String getPort(){
		return tfPort;
	}
	
	public void setHost(String host){
		this.tfHost=host;
	}
	public String getHost(){
		return tfHost;
	}
	
	public void setInstanceName(String instanceName){
	    this.tfInstance=instanceName;
	}
	
	public String getInstanceName(){
	    return tfInstance;
	}
	
	/**
	 * This method should return (if needed) more XML infirmation to put in the datasrouce file
	 * @return The more XML text
	 */
	public String getMoreXml(){
		return "<connection-property name=\"SetBigStringTryClob\">true</connection-property>";
	}
	
	protected String getJMSDSResourceName() {
		return "/ch/dunes/vso/configuration/database/oracle/jms-jdbc2-service.xml";
	}
	
    @Override
    public List<ValidationElement> validateConfiguration(ConfigurationEntry entry) {
        InetAddress inetAddr;
        try {
            // Host lookup and reachability run before the connection test. Any failure, including
            // a non-numeric port, returns this single error and skips super.validateConfiguration.
            inetAddr = InetAddress.getByName(this.tfHost);
            InetAddressChecker.isReachable(inetAddr, Integer.parseInt(this.tfPort));
        } catch (Exception e1) {
            log.error("Error checking host and port" + e1.getMessage());
            Vector<ValidationElement> errors = new Vector<ValidationElement>();
            entry.createErrorValidationElement(errors, _local.getResourceString("DATABASE_ERROR"),
                    "Unknown host: " + e1.getMessage());
            return errors;
        }
        return super.validateConfiguration(entry);
    }    
}
