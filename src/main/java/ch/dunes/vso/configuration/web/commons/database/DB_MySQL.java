package ch.dunes.vso.configuration.web.commons.database;

import ch.dunes.net.InetAddressChecker;
import ch.dunes.vso.configuration.web.commons.ConfigurationEntry;
import ch.dunes.vso.configuration.web.commons.ConfigurationUtils;
import ch.dunes.vso.configuration.web.commons.ValidationElement;
import ch.dunes.vso.db.GenericDBInstaller;
import ch.dunes.vso.db.MySQLInstaller;

import java.net.InetAddress;
import java.text.MessageFormat;
import java.text.ParseException;
import java.util.List;
import java.util.Vector;

/**
 * Tool to deal with the MySQL configuration
 */
public class DB_MySQL
    extends DB_Generic
{
    private MessageFormat connectionFormat = new MessageFormat(new String(
    "jdbc:mysql://{0}:{1}/{2}"));

    /**
     * Database instance name
     */
    private String tfDatabase;

    /**
     * Port used by the server
     */
    private String tfPort;

    /**
     * Host name
     */
    private String tfHost;

    /**
     * Constructor which builds the object with the default values
     */
    public DB_MySQL() {
        super();
    }

    /**
     * Constructor which builds the object with the default values
     * 
     * @param isMain if the data source is the main data source
     */
    public DB_MySQL(boolean isMain) {
        super(isMain);
    }

    /**
     * Default MySQL configuration values
     * 
     * @param isMain if the data source is the main data source
     */
    @Override
    protected void initialize(boolean isMain) {
        super.initialize(isMain);
        setPort("3306");
        setHost("localhost");
        setInstanceName("");
    }

    /**
     * MySQL can manage only the URL with the following format:
     * jdbc:mysql://[HOST]:[PORT]/[DATABASE]
     * 
     */
    @Override
    public boolean canManagerUrl(String connectionUrl) {
        try {
            // Only whether parsing throws matters here; the parsed values are discarded.
            connectionFormat.parse(connectionUrl);
            return true;
        } catch (ParseException e) {
            return false;
        }
    }

    @Override
    public String getJdbcDriverClassName() {
        return ConfigurationUtils.DBMysqlDriverClassName;
    }

    @Override
    public String getJawsMappingType() {
        return ConfigurationUtils.DBMysqlTypeMapping;
    }

    /**
     * Converts a connection URL into separated properties
     * 
     * @param connectionUrl the URL to set
     */
    @Override
    public void setConnectionUrl(String connectionUrl) {
        // If the URL does not match, the error is logged and host, port and database keep their
        // previous values.
        try {
            Object[] arg = connectionFormat
                .parse(connectionUrl);
            setHost(arg[0].toString());
            setPort(arg[1].toString());
            setInstanceName(arg[2].toString());
        } catch (ParseException e) {
            log.error(e);
        }
    }

    /**
     * Creates the connection URL and returns it.
     * 
     * @return the created connection url
     */
    @Override
    public String getConnectionUrl() {
        // The port stays a String so it is inserted exactly as typed. A Number would be formatted
        // with locale grouping, turning 3306 into "3,306".
        Object[] arg = {getHost(), getPort(), getInstanceName()};
        return connectionFormat.format(arg);
    }

    @Override
    public String getDatabaseName() {
        return "MySQL";
    }

    @Override
    public String getDatabaseTitle() {
        return "MySQL";
    }

    @Override
    public String getDatabaseWebsite() {
        return "http://www.mysql.com";
    }

    @Override
    public GenericDBInstaller createDatabaseInstaller() {
        // The URL is built from the fields at call time, so later setter calls do not affect this
        // installer.
        return new MySQLInstaller(getConnectionUrl(), getUsername(),
            getPassword());
    }

    /**
     * set the port
     * 
     * @param port
     */
    public void setPort(String port) {
        this.tfPort = port;
    }

    /**
     * get the port
     * 
     * @return the port
     */
    @Override
    public String getPort() {
        return this.tfPort;
    }

    /**
     * set the host name
     * 
     * @param host
     */
    public void setHost(String host) {
        this.tfHost = host;
    }

    /**
     * get the hostname
     * 
     * @return the hostname
     */
    @Override
    public String getHost() {
        return this.tfHost;
    }

    /**
     * Set the instance name
     * 
     * @param instanceName
     */
    public void setInstanceName(String instanceName) {
        this.tfDatabase = instanceName;
    }

    /**
     * Get the instance name
     * 
     * @return the instance name
     */
    public String getInstanceName() {
        return this.tfDatabase;
    }

    /**
     * Returns the valid connection checker configuration for MySQL.
     * 
     */
    @Override
    public String getMoreXml() {
        return "<valid-connection-checker-class-name>org.jboss"
            + ".resource.adapter.jdbc.vendor.MySQLValidConnectionChecker</valid-connection-checker-class-name>";
    }

    @Override
    protected String getJMSDSResourceName() {
        return "not used anymore";
    }

    /**
     * Validates the configuration by checking the host and port of the server.
     * 
     * @param entry The entry to validate
     * @return the validation errors
     */
    @Override
    public List<ValidationElement> validateConfiguration(
        ConfigurationEntry entry)
    {
        // Any failure here, including a non-numeric port rejected by parseInt, produces one error
        // reported as "Unknown host". Superclass validation runs only if this check passes.
        try {
            InetAddressChecker.isReachable(InetAddress
                .getByName(this.tfHost), Integer.parseInt(this.tfPort));
        } catch (Exception e1) {
            log.error("Error checking host and port" + e1.getMessage());
            Vector<ValidationElement> errors =
                new Vector<ValidationElement>();
            entry.createErrorValidationElement(
                errors,
                _local.getResourceString("DATABASE_ERROR"),
                "Unknown host: " + e1.getMessage());
            return errors;
        }
        return super.validateConfiguration(entry);
    }

}
