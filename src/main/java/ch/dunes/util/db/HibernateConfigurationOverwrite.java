/*
 * Reads an XML properties file to decide whether Hibernate settings should be overridden and to
 * get a fetch limit. load must run first: it resets state, loads the file if present, and in "vso"
 * mode pulls connection settings and a dialect from a datasource file located through system
 * properties. The getters then report what load collected, with the properties view limited to
 * "hibernate." keys.
 */
package ch.dunes.util.db;

import ch.dunes.io.FileHelper;
import ch.dunes.util.jdbc.DatasourceInformation;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Properties;

public class HibernateConfigurationOverwrite
{
    public static final String OVERWRITE_PROPERTY = "ch.dunes.hibernate.overwrite";
    public static final String OVERWRITE_PROPERTY_BUILDIN = "buildin";
    public static final String OVERWRITE_PROPERTY_VSO = "vso";
    public static final String OVERWRITE_PROPERTY_CUSTOM = "custom";

    public static final String FETCH_LIMIT_PROPERTY = "ch.dunes.database.fetch-limit";

    private Properties properties = new Properties();
    /**
     * Before load runs, overwrite reads true and fetchLimit 20; load resets overwrite, but
     * fetchLimit keeps its current value when the file gives none.
     */
    private boolean overwrite = true;
    private int fetchLimit = 20;

	public void load(String pxmlSettings) throws IOException
    {
        properties.clear();
        overwrite = false;

        File xmlFile = new File(pxmlSettings);
        // A missing file is not an error; properties stay empty and overwrite stays false.
        if (xmlFile.exists())
        {
            try (FileInputStream inputStream = new FileInputStream(pxmlSettings))
            {
                properties.loadFromXML(inputStream);
            }
        }

        // Modes match case-insensitively; "vso" also imports the datasource settings, "custom"
        // relies on the file's own hibernate keys, and any other value, "buildin" included, leaves
        // overwrite false.
        if (properties.getProperty(OVERWRITE_PROPERTY) != null)
        {
            if (properties.getProperty(OVERWRITE_PROPERTY).equalsIgnoreCase(OVERWRITE_PROPERTY_VSO))
            {
                appendPropertiesFromDunesDS();
                overwrite = true;
            }
            else
            {
                if (properties.getProperty(OVERWRITE_PROPERTY).equalsIgnoreCase(OVERWRITE_PROPERTY_CUSTOM))
                {
                    overwrite = true;
                }
            }
        }

        try
        {
            // A missing or non-numeric limit makes parseInt throw; the exception is swallowed and
            // the previous limit stays.
            fetchLimit = Integer.parseInt(properties.getProperty(FETCH_LIMIT_PROPERTY));
        }
        catch (Exception ignore)
        {
        }
    }

    /**
     * Load the vso datasource file from
     * - ch.dunes.install-path\app-server\server\vmo\deploy\vmo-server\vmo-ds.xml
     * or
     * - jboss.server.home.dir + deploy\vmo-server\vmo-ds.xml
     * And append the following hibernate properties to the 'properties' variable.
     *   hibernate.connection.driver_class
     *   hibernate.connection.url
     *   hibernate.connection.username
     *   hibernate.connection.password
     *   hibernate.dialect
     * @throws java.io.IOException on problem load XML from file
     */
    private void appendPropertiesFromDunesDS() throws IOException
    {
        String datasourcePath = getDunesDSPath();

        DatasourceInformation dsInfo = new DatasourceInformation(datasourcePath);
        String url = dsInfo.getUrl();
        String dialect = getHibernateDialectForURL(url);
        String user = dsInfo.getUser();
        String pass = dsInfo.getPassword();
        String drvClass = dsInfo.getDriver();

        // These keys replace any of the same name read from the XML file, because the datasource
        // is applied after the file was loaded.
        properties.setProperty("hibernate.connection.driver_class", drvClass);
        properties.setProperty("hibernate.connection.url", url);
        properties.setProperty("hibernate.connection.username", user);
        properties.setProperty("hibernate.connection.password", pass);
        // A URL with no known database marker yields no dialect, so any dialect from the XML file
        // is kept.
        if (dialect != null)
            properties.setProperty("hibernate.dialect", dialect);
    }

    /**
     * @return ch.dunes.install-path\app-server\server\vmo\deploy\vmo-server\vmo-ds.xml
     * or
     * jboss.server.home.dir/deploy\vmo-server\vmo-ds.xml
    */
    protected static String getDunesDSPath()
    {
        String result;
        String installPath = System.getProperty( "ch.dunes.install-path" );
        result = null;
        // The install path takes precedence; the server home directory is consulted only when no
        // path came from it.
        if (installPath != null)
        {
            result = FileHelper.appendToPath(installPath, "app-server/server/vmo/deploy/vmo-server/vmo-ds.xml");
        }
        if (result == null)
        {
            String jbossHomePath = System.getProperty("jboss.server.home.dir");
            if (jbossHomePath != null)
                result = FileHelper.appendToPath(jbossHomePath, "deploy/vmo-server/vmo-ds.xml");
        }
        // Backslashes become forward slashes and double quotes are removed from the final path.
        if (result != null)
            return result.replace('\\', '/').replace("\"", "");
        else
            throw new RuntimeException( "Properties '"+"ch.dunes.install-path"+"' or '"+"jboss.server.home.url"+"' not found !" );
    }

    /**
     * Get the hibernate dialect for the database type defined in the jdbc url.
     * @param jdbcURL Jdbc url from datasource (e.g. "jdbc:mckoi:local://C:\db.conf")
     * @return Name of the hibernate dialect java class ( daffodil -&gt; org.hibernate.dialect.DaffodilDBDialect )
     */
    public static String getHibernateDialectForURL( String jdbcURL )
    {
        if (jdbcURL != null && jdbcURL.indexOf(":daffodilDB:") != -1)
            return "org.hibernate.dialect.DaffodilDBDialect";
        else
	        if (jdbcURL != null && jdbcURL.indexOf(":mysql:") != -1)
                return "org.hibernate.dialect.MySQLDialect";
	        else
		        if (jdbcURL != null && jdbcURL.indexOf(":oracle:") != -1)
                    return "org.hibernate.dialect.Oracle9iDialect";
		        else
			        if (jdbcURL != null && jdbcURL.indexOf(":sqlserver:") != -1)
                            return "ch.dunes.plugin.database.I18nSqlServerHibernateDialect";
			        // Reached only when none of the four earlier markers matched, because each of
			        // those branches returns.
			        if (jdbcURL != null && jdbcURL.indexOf(":mckoi:") != -1)
                        return "org.hibernate.dialect.MckoiDialect";
			        if (jdbcURL != null && jdbcURL.indexOf(":postgresql:") != -1)
                        return "org.hibernate.dialect.PostgreSQLDialect";
        return null;
    }

    public boolean isOverwrite()
    {
        return overwrite;
    }

    public Properties getOverwriteProperties()
    {
        Properties result = new Properties();
        // Only keys starting with "hibernate." are copied into a new object, so the mode and
        // fetch-limit keys are left out and changes to the result do not touch this instance.
        for (Enumeration e = properties.keys(); e.hasMoreElements();)
        {
            String key = (String) e.nextElement();
            if (key.startsWith("hibernate."))
                result.setProperty(key, properties.getProperty(key));
        }
        return result;
    }

    public int getFetchLimit()
    {
        return fetchLimit;
    }
}
