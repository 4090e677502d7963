package ch.dunes.vso.configuration.web.commons.database;

import ch.dunes.net.InetAddressChecker;
import ch.dunes.vso.configuration.web.commons.ConfigurationEntry;
import ch.dunes.vso.configuration.web.commons.ConfigurationUtils;
import ch.dunes.vso.configuration.web.commons.ValidationElement;
import ch.dunes.vso.configuration.web.commons.network.ChoosePortsHelper;
import ch.dunes.vso.db.GenericDBInstaller;
import ch.dunes.vso.db.SQLServerInstaller;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.MessageFormat;
import java.text.ParseException;
import java.util.List;
import java.util.Vector;

/**
 * This class contains the properties of the configuration of a SQL Server
 * database
 */
public class DB_SQLServer
    extends DB_Generic
{
    /**
     * Splits off the NTLM flag: {0} takes everything before ";useNTLMv2=" and {1} the rest. Its
     * literal must stay equal to USE_NTLMV2_TEXT, which is what setConnectionUrl searches for.
     */
    private MessageFormat ntlm
                              = new MessageFormat(new String(
                              "{0};useNTLMv2={1}"));

    /**
     * The domain must come before the instance. getConnectionUrl writes them in this order, so its
     * output parses back with this format.
     */
    private MessageFormat connectionFormatDomInst
                              = new MessageFormat(new String(
                              // host port dbname domain instance
                              "jdbc:jtds:sqlserver://{0}:{1}/{2};domain={3};instance={4}"));

    private MessageFormat connectionFormatDom
                              = new MessageFormat(new String(
                              // host port dbname domain
                              "jdbc:jtds:sqlserver://{0}:{1}/{2};domain={3}"));

    private MessageFormat connectionFormatIns
                              = new MessageFormat(new String(
                              // host port dbname instance
                              "jdbc:jtds:sqlserver://{0}:{1}/{2};instance={3}"));

    private MessageFormat connectionFormatSimple
                              = new MessageFormat(new String(
                              // host port dbname
                              "jdbc:jtds:sqlserver://{0}:{1}/{2}"));

    /**
     * Database instance name (optional)
     */
    private String tfInstance;

    /**
     * Database name
     */
    private String tfDBname;

    /**
     * Port used by the server
     */
    private String tfPort;

    /**
     * Host name of the database
     */
    private String tfHost;

    /**
     * The domain name of the machine (optional)
     */
    private String tfDomain;

    /**
     * Should we connect using NTLM v2
     */
    private boolean useNTLMv2;

    /**
     * getConnectionUrl appends this after the domain and instance, and setConnectionUrl removes it
     * before applying the other formats.
     */
    public static String USE_NTLMV2_TEXT = ";useNTLMv2=";

    /**
     * Constructor which builds the object with the default values
     */
    public DB_SQLServer() {
        super();
    }

    /**
     * Constructor which builds the object with the default values
     * 
     * @param isMain if the data source is the main data source
     */
    public DB_SQLServer(boolean isMain) {
        super(isMain);
    }

    /**
     * Validates the entry
     * 
     * @param entry The entry to validate
     * @return the validation errors
     */
    @Override
    public List<ValidationElement> validateConfiguration(
        ConfigurationEntry entry)
    {
        boolean portIsFree;
        try {
            // An unresolvable host or a non-numeric port already fails here. This is why the
            // second check below only needs to catch UnknownHostException.
            InetAddressChecker.isReachable(InetAddress
                .getByName(this.tfHost), Integer.parseInt(this.tfPort));
            portIsFree = true;
        } catch (Exception e1) {
            log.error("Error checking SQLServer host and port" +
                e1.getMessage());
            Vector<ValidationElement> errors =
                new Vector<ValidationElement>();
            entry.createErrorValidationElement(
                errors,
                _local.getResourceString("DATABASE_ERROR"),
                "Unknown host: " + e1.getMessage());
            return errors;
        }

        // see if anything is listening on the port chosen
        try {
            // A true result from checkPort is taken to mean nothing is listening, which fails
            // validation below. Superclass validation runs only when the host is reachable and the
            // port is in use.
            portIsFree =
                ChoosePortsHelper.checkPort(InetAddress
                    .getByName(this.tfHost), Integer
                    .parseInt(this.tfPort));
        } catch (UnknownHostException e) {
            log.error("Error checking if SQLServer is up - " +
                "unknown host", e);
            Vector<ValidationElement> errors =
                new Vector<ValidationElement>();
            entry.createErrorValidationElement(
                errors,
                _local.getResourceString("DATABASE_ERROR"),
                "Unknown host: " + e.getMessage());
            return errors;
        }

        if (portIsFree) {
            // nothing is listening on the port - SQLServer is probably down
            log.error("Nothing listening on chosen port - " +
                "SQLServer probably down");
            Vector<ValidationElement> errors =
                new Vector<ValidationElement>();
            entry.createErrorValidationElement(
                errors,
                _local.getResourceString("DATABASE_ERROR"),
                // non-localized message
                "Nothing listening on port - SQLServer probably down");
            return errors;
        }

        return super.validateConfiguration(entry);
    }

    /**
     * Default SQL Server configuration values
     * 
     * @param isMain if the data source is the main data source
     */
    @Override
    protected void initialize(boolean isMain) {
        super.initialize(isMain);
        setPort("1433");
        setHost("localhost");
        setInstanceName("");
        // Empty strings rather than null, because getConnectionUrl calls length() on both to
        // choose a format. With both empty it uses the plain host, port and database form.
        setDomainName("");
    }

    /**
     * SQLServer can manage only the following format: jdbc:jtds:sqlserver://
     * [HOST]:[PORT]/[DATABASE] (optional: ;domain=[DOMAIN], ;instance=[INSTANCE])
     * 
     */
    @Override
    public boolean canManagerUrl(String connectionUrl) {
        try {
            boolean hasDomain = false;
            boolean hasInstance = false;
            // The markers are matched anywhere in the string, and which ones are present picks one
            // of the four formats. A trailing ";useNTLMv2=" is not removed here; it ends up inside
            // the last placeholder, and parsing still succeeds.
            if (connectionUrl.indexOf(";instance=") != -1) {
                hasInstance = true;
            }
            if (connectionUrl.indexOf(";domain=") != -1) {
                hasDomain = true;
            }
            MessageFormat format = null;
            if (hasDomain) {
                if (hasInstance) {
                    format = this.connectionFormatDomInst;
                } else {
                    format = this.connectionFormatDom;
                }
            } else {
                if (hasInstance) {
                    format = this.connectionFormatIns;
                } else {
                    format = this.connectionFormatSimple;
                }
            }
            format.parse(connectionUrl);
            return true;
        } catch (ParseException e) {
            return false;
        }
    }

    /**
     * Returns the database driver to access the database
     * 
     * @return the database jdbc driver classname
     */
    @Override
    public String getJdbcDriverClassName() {
        return ConfigurationUtils.DBSQLServerDriverClassName;
    }

    /**
     * Returns the Jaws mapping type to use this database
     * 
     * @return the database jdbc mapping type
     */
    @Override
    public String getJawsMappingType() {
        return ConfigurationUtils.DBSQLServerTypeMapping;
    }

    /**
     * Converts a connection URL into separated properties
     * 
     * @param connectionUrl the URL to set
     */
    @Override
    public void setConnectionUrl(String connectionUrl) {
        // check first of all if we have the NTLMv2 parameter set
        if (connectionUrl.indexOf(DB_SQLServer.USE_NTLMV2_TEXT) != -1)
        {
            try {
                Object[] arg1 = this.ntlm
                    .parse(connectionUrl);
                // delete the useNTLMv2 parameter
                connectionUrl = arg1[0].toString();
                // The conversion yields true only for "true", ignoring case; any other value turns
                // NTLM v2 off.
                setUseNTLMv2(new Boolean(arg1[1].toString())
                    .booleanValue());
            } catch (ParseException e) {
                log.error(e);
            }
        } else {
            // A URL without the flag always clears NTLM v2, even if it was set before.
            setUseNTLMv2(false);
        }

        // Each branch sets every field. A component missing from the URL is reset to "" so that a
        // domain or instance from an earlier URL is not kept. On a parse error the fields keep
        // their previous values.
        if (connectionUrl.indexOf(";instance=") != -1) {
            // with or without domain ?
            if (connectionUrl.indexOf(";domain=") != -1) {
                try {
                    Object[] arg = this.connectionFormatDomInst
                        .parse(connectionUrl);
                    setHost(arg[0].toString());
                    setPort(arg[1].toString());
                    setDBName(arg[2].toString());
                    setDomainName(arg[3].toString());
                    setInstanceName(arg[4].toString());
                } catch (ParseException e) {
                    log.error(e);
                }
            } else {
                try {
                    Object[] arg = this.connectionFormatIns
                        .parse(connectionUrl);
                    setHost(arg[0].toString());
                    setPort(arg[1].toString());
                    setDBName(arg[2].toString());
                    setInstanceName(arg[3].toString());
                    setDomainName("");
                } catch (ParseException e) {
                    log.error(e);
                }
            }
        } else {
            // No instance, domain ?
            if (connectionUrl.indexOf(";domain=") != -1) {
                try {
                    Object[] arg = this.connectionFormatDom
                        .parse(connectionUrl);
                    setHost(arg[0].toString());
                    setPort(arg[1].toString());
                    setDBName(arg[2].toString());
                    setDomainName(arg[3].toString());
                    setInstanceName("");
                } catch (ParseException e) {
                    log.error(e);
                }
            } else {
                try {
                    Object[] arg = this.connectionFormatSimple
                        .parse(connectionUrl);
                    setHost(arg[0].toString());
                    setPort(arg[1].toString());
                    setDBName(arg[2].toString());
                    setDomainName("");
                    setInstanceName("");
                } catch (ParseException e) {
                    log.error(e);
                }
            }

        }

    }

    /**
     * Creates the connection URL and returns it.
     * 
     * @return the created connection url
     */
    @Override
    public String getConnectionUrl() {
        String connectionUrl = null;
        // Requires instance and domain to be non-null; initialize sets both to empty strings.
        if (getInstanceName().length() > 0) {
            // Named instance
            if (getDomainName().length() > 0) {
                // named instance and domain name
                Object[] arg = {
                                getHost(),
                                getPort(),
                                getDBName(),
                                getDomainName(),
                                getInstanceName()
                };
                connectionUrl = this.connectionFormatDomInst
                    .format(arg);
            } else {
                // named instance and no domain name
                Object[] arg = {
                                getHost(), getPort(), getDBName(),
                                getInstanceName()
                };
                connectionUrl =
                    this.connectionFormatIns.format(arg);
            }
        } else {
            // no instance
            if (getDomainName().length() > 0) {
                // no instance but domain name
                Object[] arg = {
                                getHost(), getPort(), getDBName(),
                                getDomainName()
                };
                connectionUrl = this.connectionFormatDom.format(arg);
            } else {
                // no instance and no domain name
                Object[] arg = {
                                getHost(), getPort(), getDBName()
                };
                connectionUrl =
                    this.connectionFormatSimple.format(arg);
            }
        }

        // add NTLM v2 if needed
        if (isUseNTLMv2()) {
            // Only a true flag is written. False is expressed by leaving the parameter out, which
            // setConnectionUrl reads back as false.
            connectionUrl = connectionUrl + DB_SQLServer.USE_NTLMV2_TEXT +
                "true";
        }
        return connectionUrl;
    }

    /**
     * Returns the name of the database used
     * 
     * @return the name of the database
     */
    @Override
    public String getDatabaseName() {
        return "SQLServer";
    }

    @Override
    public String getDatabaseTitle() {
        return "Microsoft SQLServer";
    }

    @Override
    public String getDatabaseWebsite() {
        return "http://www.microsoft.com/sql";
    }

    /**
     * returns a database installer for the current database
     * 
     * @return the database installer
     */
    @Override
    public GenericDBInstaller createDatabaseInstaller() {
        // The URL, including any NTLM suffix, is built at call time from the current fields.
        return new SQLServerInstaller(getConnectionUrl(), getUsername(),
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
        this.tfInstance = instanceName;
    }

    /**
     * Get the instance name
     * 
     * @return the instance name
     */
    public String getInstanceName() {
        return this.tfInstance;
    }

    /**
     * Set the DB name
     * 
     * @param instanceName
     */
    public void setDBName(String instanceName) {
        this.tfDBname = instanceName;
    }

    /**
     * Get the DB name
     * 
     * @return the DB name
     */
    public String getDBName() {
        return this.tfDBname;
    }

    /**
     * get additional xml data
     * 
     */
    @Override
    public String getMoreXml() {
        return "<valid-connection-checker-class-name>ch.dunes.resource"
            + ".adapter.jdbc.SqlServerValidConnectionChecker</valid-connection-checker-class-name>";
    }

    /**
     * Set the domain name
     * 
     * @param value
     */
    public void setDomainName(String value) {
        this.tfDomain = value;
    }

    /**
     * get the domain name
     * 
     * @return the domain name
     */
    public String getDomainName() {
        return this.tfDomain;
    }

    /**
     * Whether NTLM v2 is used to connect to the database
     * 
     * @return the useNTLMv2 parameter
     */
    public boolean isUseNTLMv2() {
        return this.useNTLMv2;
    }

    /**
     * Set to true when we need NTLM v2
     * 
     * @param useNTLMv2 the useNTLMv2 to set
     */
    public void setUseNTLMv2(boolean useNTLMv2) {
        this.useNTLMv2 = useNTLMv2;
    }

    @Override
    protected String getJMSDSResourceName() {
        return "/ch/dunes/vso/configuration/database/mssql/"
            + "jms-jdbc2-service.xml";
    }
}
