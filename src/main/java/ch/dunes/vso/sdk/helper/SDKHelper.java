/*
 * Keeps plug-in settings in XML properties files under the server home's conf/plugins directory,
 * with every path built by getConfigurationPathForPluginName from a system property. One shared
 * state file, named by CONFIG_FILE_NAME_INT, holds a disabled flag for each plugin and the install
 * credentials. isPluginEnabled, setPluginEnabled and getPluginInstallCredentials read or rewrite
 * it and print load errors to standard error instead of throwing. Each plugin also has its own
 * file, read by loadPropertiesForPluginName and written by savePropertiesForPluginName, and both
 * of these pass IOException on to the caller.
 */
package ch.dunes.vso.sdk.helper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

public class SDKHelper
{
    /**
     * Name of the file controlling plugin state. This file is located in the conf/plugins directory of the
     * server home.<br>
     * Access method is internal.
     */
    public static final String CONFIG_FILE_NAME_INT = "_VSOPluginState";
    /**
     * The helper methods here always pass the suffix-less CONFIG_FILE_NAME_INT to the path
     * builder, which appends ".xml" itself, so the resulting file name equals CONFIG_FILE_NAME.
     */
    public static final String CONFIG_FILE_NAME = CONFIG_FILE_NAME_INT + ".xml";

    /**
     * Name of the file for plugin versions.<br>
     * Access method is internal.
     */
    public static final String VERSION_FILE_NAME_INT = "_VSOPluginInstallationVersion";
    /**
     * Not read by any method shown here; like CONFIG_FILE_NAME, it is the internal name plus the
     * ".xml" suffix.
     */
    public static final String VERSION_FILE_NAME = VERSION_FILE_NAME_INT + ".xml";

    /**
     * Return the path of the configuration file for the requested Plugin name
     *
     * @param pluginName name of the plugin
     * @return the configuration file path
     * @throws IllegalStateException if 'jboss.server.home.dir' is not defined
     */
    public static String getConfigurationPathForPluginName(String pluginName)
    {
        // the configuration lives below the jboss server home directory
        if (System.getProperty("jboss.server.home.dir") == null)
        {
            // Every public method builds its path through here, so all of them fail with this
            // unchecked exception when the server-home property is unset.
            throw new IllegalStateException("'jboss.server.home.dir' not defined");
        }

        // Backslashes become forward slashes and double quotes are dropped; for example a home of
        // C:\srv and plugin foo give C:/srv/conf/plugins/foo.xml.
        return (System.getProperty("jboss.server.home.dir") + "/conf/plugins/" + pluginName + ".xml")
            .replace('\\', '/').replace("\"", "");
    }

    /**
     * Checks the plugin state configuration file for the state of <code>pluginName</code>. The plugin is
     * considered enabled unless its state is set to "disabled".
     *
     * @param pluginName name of the plugin to be checked
     * @return true if enabled
     */
    public static boolean isPluginEnabled(String pluginName)
    {
        String configPath = getConfigurationPathForPluginName(SDKHelper.CONFIG_FILE_NAME_INT);

        // With no state file, no plugin has been disabled, so every plugin counts as enabled.
        if (!new File(configPath).exists())
            return true;

        Properties properties = new Properties();

        // try to load the properties
        try
        {
            FileInputStream fis = new FileInputStream(configPath);

            try
            {
                properties.loadFromXML(fis);
            }
            finally
            {
                fis.close();
            }
        }
        catch (Exception e)
        {
            // A read or parse error is only printed; the properties stay empty, so the plugin is
            // reported as enabled.
            System.err.println("Unable to open or process plugin state configuration file : " + e.getMessage());
        }

        // Keys use the lower-cased plugin name, so "MyPlugin" and "myplugin" share the key
        // myplugin.state.
        String prop = properties.getProperty(pluginName.toLowerCase() + "." + "state");
        // Only the value "disabled", compared without regard to case, turns a plugin off; a
        // missing key or any other value means enabled.
        return (prop != null ? !prop.toLowerCase().equals("disabled") : true);
    }

    /**
     * Stores a property in the plugin state configuration file. This file is located in
     * the home config directory
     *
     * @param pluginName the plugin name the property belongs to
     * @param enabled whether to enable or disable the plugin
     */
    public static void setPluginEnabled(String pluginName, boolean enabled)
    {
        String configPath = getConfigurationPathForPluginName(SDKHelper.CONFIG_FILE_NAME_INT);
        String propertyName = pluginName.toLowerCase() + "." + "state";

        Properties properties = new Properties();

        // try to load the properties
        try
        {
            // The existing file is loaded first so that other plugins' entries and the credentials
            // survive the full rewrite below; if loading throws, control jumps to the catch and
            // nothing is written.
            if (new File(configPath).exists())
            {
                FileInputStream fis = new FileInputStream(configPath);
                try
                {
                    properties.loadFromXML(fis);
                }
                finally
                {
                    fis.close();
                }
            }

            // Enabling removes the key instead of writing a value, because an absent key already
            // reads as enabled in isPluginEnabled.
            if (!enabled)
                properties.setProperty(propertyName, "disabled");
            else
                properties.remove(propertyName);

            // Writes through FileOutputStream without creating directories, so a missing
            // conf/plugins directory makes the write fail; the failure is only printed.
            FileOutputStream stream = new FileOutputStream(configPath);
            try
            {
                properties.storeToXML(stream, "Do not modify this file");
            }
            finally
            {
                stream.close();
            }
        }
        catch (Exception e)
        {
            System.err.println("Unable to open or process plugin state configuration file : " + e.getMessage());
        }
    }

    private static void ensureConfigurationFileExists(String pluginName) throws IOException
    {
        String configPath = getConfigurationPathForPluginName(pluginName);

        if (!new File(configPath).exists())
        {
            // The path always contains a '/' from the conf/plugins segment, so lastIndexOf never
            // returns -1 and the substring is the parent directory.
            String path = configPath.substring(0, configPath.lastIndexOf('/'));
            new File(path).mkdirs();
            new File(configPath).createNewFile();

            // An empty properties document is written in place of the blank new file, so a later
            // loadFromXML on it parses instead of failing on empty input.
            Properties props = new Properties();
            FileOutputStream stream = new FileOutputStream(configPath);
            try
            {
                props.storeToXML(stream, null);

                stream.flush();
            }
            finally
            {
                stream.close();
            }
        }
    }

    /**
     * Loads a plugin's configuration from its properties file.
     *
     * @param pluginName name of the plugin to load the configuration for
     * @return Properties with the configuration
     * @throws IOException if the file does not exist or cannot be read
     */
    public static Properties loadPropertiesForPluginName(String pluginName) throws IOException
    {
        String configPath = getConfigurationPathForPluginName(pluginName);

        // Unlike the state-file methods, a missing file is reported to the caller as
        // FileNotFoundException carrying the path.
        if (!new File(configPath).exists())
        {
            throw new FileNotFoundException(configPath);
        }

        // Parse errors from loadFromXML reach the caller as IOException subclasses rather than
        // being swallowed.
        FileInputStream stream = new FileInputStream(configPath);
        Properties properties = new Properties();
        try
        {
            properties.loadFromXML(stream);
        }
        finally
        {
            stream.close();
        }

        return properties;
    }

    /**
     * Stores the plugin configuration to the file defined by the configured path.
     *
     * @param properties - the new configuration of the plugin
     * @param pluginName - name of the plugin
     * @throws IOException - if the file cannot be created or written
     */
    public static void savePropertiesForPluginName(Properties properties, String pluginName) throws IOException
    {
        // Runs before the null check, so even a null properties argument leaves an empty,
        // parseable file and its directories in place.
        ensureConfigurationFileExists(pluginName);

        if (properties != null)
        {
            String configPath = getConfigurationPathForPluginName(pluginName);

            // Opening with append set to false truncates the file, so the stored set replaces the
            // previous contents entirely.
            FileOutputStream stream = new FileOutputStream(configPath, false);
            try
            {
                properties.storeToXML(stream, null);

                stream.flush();
            }
            finally
            {
                stream.close();
            }

        }
    }

    /**
     * Gets the current credentials to use while installing an external plugin
     *
     * @return String[] containing the account credentials. If null, then the admin interface will need to request them
     */
    public static String[] getPluginInstallCredentials()
    {
        String configPath = getConfigurationPathForPluginName(SDKHelper.CONFIG_FILE_NAME_INT);

        // A missing state file means no stored credentials, so null is returned and the admin
        // interface must ask for them.
        if (!new File(configPath).exists())
            return null;

        Properties properties = new Properties();

        // try to load the properties
        try
        {
            FileInputStream fis = new FileInputStream(configPath);

            try
            {
                properties.loadFromXML(fis);
            }
            finally
            {
                fis.close();
            }
        }
        catch (Exception e)
        {
            // A load error is only printed and leaves the properties empty, which leads to a null
            // return below.
            System.err.println("Unable to open or process plugin state configuration file : " + e.getMessage());
        }

        String userKey = "ch.dunes.vso.plugin.install-username";
        String passKey = "ch.dunes.vso.plugin.install-password";
        String userVal = properties.getProperty(userKey);
        String passValE = properties.getProperty(passKey);
        // The pair is returned only when a username is stored; the password element can still be
        // null when only the username key exists.
        String[] cred = userVal != null ? new String[]
        {
            userVal, passValE
        } : null;

        return cred;

    }

}
