package ch.dunes.vso.sdk.conf;

import java.awt.Component;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * This interface needs to be implemented if you provide a Swing Configuration Component to your provider and allows
 * the user to customize your plug-in using an UI
 *
 */
public interface IConfigurationAdaptor
{
    /**
     * The plugin name. It is useful for referring to the right Configuration file. Called before the other methods are
     * entered for the first time.
     * 
     * @param pluginName the name of the plugin
     */
    void setPluginName(String pluginName);

    /**
     * It is used to retrieve a {@link java.awt.Component} that is the Configuration Component. will be
     * displayed in a modal dialog.
     * @return the configuration component
     * @throws ClassNotFoundException if a class needed by the component cannot be found
     */
    Component getConfigurationComponent() throws ClassNotFoundException;

    /**
     * This method will be called, when the configuration is saved in the configuration editor. It is responsible for
     * saving the configuration in an arbitrary format
     *
     * @param outputStream
     * configuration stream provided to store the configuration in
     * @throws IOException
     *             thrown if writing to the given stream fails.
     */
    void saveConfiguration(OutputStream outputStream) throws IOException;

    /**
     * This method is called, when the configuration should be loaded. It is responsible for retrieving
     * the configuration and configuring the provider accordingly
     * @param inputStream
     * the stream to load the configuration from, the inverse to saveConfiguration.
     * @throws IOException
     *             thrown if reading from the given stream fails.
     */
    void loadConfiguration(InputStream inputStream) throws IOException;
    
    /**
     * This method is called during initialization. It is responsible for
     * checking the provider configuration. Will not be called directly, but
     * events will be generated.
     * @return a list of Errors and Warnings. could be null
     */
    ConfigurationError[] validateConfiguration();
}
