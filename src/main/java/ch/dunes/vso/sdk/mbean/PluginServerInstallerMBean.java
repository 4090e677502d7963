package ch.dunes.vso.sdk.mbean;

import org.jboss.system.ServiceMBean;

/**
 * Install all SDK plugins.
 * Will only be called if the server is valid.
 */
public interface PluginServerInstallerMBean extends ServiceMBean {

}
