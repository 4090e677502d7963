/*
 * Extends the configuration adaptor with two web concerns: a context string naming where the
 * internal web server exposes the plug-in's static resources, and a flag telling the adaptor that
 * its component will be built into a web interface.
 */
package ch.dunes.vso.sdk.conf;

public interface WebConfigurationAdaptor extends IConfigurationAdaptor
{
    /**
     * It provides the requested web directory. We can use that to store static resources available thru the internal
     * webserver by the plugin functionality,
     *
     * @return web context exposed by the internal webserver
     */
    String getWebAppContext();

    /**
     * Feeds the adaptor on demand if the component retrieved thru getConfigurationComponent() is going to be used to
     * build a web adapted UI, thru the plugin configuration or the plugin vso configuration.
     *
     * @param isWebBased true when the Configuration Component going to be used within a Web interface.
     */
    void setWebConfiguration(boolean isWebBased);

}
