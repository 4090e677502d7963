package ch.dunes.vso.configuration.web.actions.general;

import ch.dunes.util.Localizator;
import ch.dunes.vso.configuration.web.commons.BaseAction;
import ch.dunes.vso.configuration.web.commons.ConfigurationEntry;
import ch.dunes.vso.configuration.web.commons.ConfigurationUtils;
import ch.dunes.vso.configuration.web.commons.VSOConfiguration;
import ch.dunes.vso.configuration.web.commons.general.Config_General;
import ch.dunes.vso.configuration.web.commons.general.VersionHelper;
import ch.dunes.vso.configuration.web.commons.services.AbstractServiceManager;

import com.opensymphony.xwork2.ModelDriven;

import java.io.File;

import org.apache.log4j.Logger;

/**
 * This class is the main action for all application related subjects.
 */
public class GeneralAction extends BaseAction implements ModelDriven<Config_General> {

    private static Logger log = Logger.getLogger(GeneralAction.class);
    /**
     * Shared by all instances; it resolves the status labels set in updateServerStatus.
     */
    static Localizator _local = new Localizator(GeneralAction.class.getClassLoader(),
            "ch/dunes/vso/configuration/web/resources/Configuration");

    private static final long serialVersionUID = 1L;

    private String installPath;
    private String versionNumber;
    private String serverStatus;
    private int serverStatusCode;

    private Config_General cg = null;

    /**
     * Sets the installation path of the VSO.
     * 
     * @param installPath The path of the VSO
     */
    public void setInstallPath(String installPath) {
        this.installPath = installPath;
    }

    /**
     * Gets the installation path of the VSO
     * 
     * @return The installation path of the VSO
     */
    public String getInstallPath() {
        return this.installPath;
    }

    /**
     * Gets the version number of the VSO
     * 
     * @return The version number of the VSO
     */
    public String getVersionNumber() {
        return this.versionNumber;
    }

    /**
     * Sets the version number of the VSO
     * 
     * @param versionNumber The version number of the VSO
     */
    public void setVersionNumber(String versionNumber) {
        this.versionNumber = versionNumber;
    }

    /**
     * This method gets the configuration settings when this action is called to display the DCF.
     */
    @Override
    public void prepare() throws Exception {
        super.prepare();

        VSOConfiguration vc = this.getConfig();
        ConfigurationEntry ce = vc.getConfigurationEntry("general");
        // Must be loaded here because getModel hands this object to the framework, which binds
        // request parameters onto it.
        this.cg = (Config_General) ce.getConfigElement();
    }

    /**
     * This method is the one executed by default when the <code>GeneralAction</code> is called to display the DCF.
     */
    @Override
    public String execute() throws Exception {
        log.debug("Executing GeneralAction");

        // The ch.dunes.install-path system property must be set. The canonical form resolves
        // relative segments and links, and its IOException propagates.
        setInstallPath(new File(System.getProperty("ch.dunes.install-path")).getCanonicalPath());
        VersionHelper fichierVersion = new VersionHelper();
        setVersionNumber(fichierVersion.getVersion());

        updateServerStatus();

        return "success";
    }

    /**
     * Gets the action for the border
     * 
     * @return The action for the border
     */
    public String footer() {
        // The footer only refreshes the server status; install path and version stay null on this
        // path.
        updateServerStatus();

        if (isHttpRequest()) {
            return "general";
        } else {
            return "success";
        }
    }

    /**
     * Retrieves the current status of the server and updates the status code and text
     */
    private void updateServerStatus() {
        // The -1 start value is always overwritten by the service call.
        int status = -1;
        status = ConfigurationUtils.getServiceStatus();
        setServerStatusCode(status);

        // 4 = running, 1 = stopped, 2 = starting, 3 = stopping
        if (status == AbstractServiceManager.RUNNING) {
            setServerStatus(_local.getResourceString("RUNNING"));
        } else if (status == AbstractServiceManager.STOPPED) {
            setServerStatus(_local.getResourceString("STOPPED"));
        } else if (status == AbstractServiceManager.STARTING) {
            setServerStatus(_local.getResourceString("STARTING"));
        } else if (status == AbstractServiceManager.STOPPING) {
            setServerStatus(_local.getResourceString("STOPPING"));
        } else {
            // Any other code, negatives included, shows as UNKNOWN, while serverStatusCode keeps
            // the raw value.
            setServerStatus(_local.getResourceString("UNKNOWN"));
        }
    }

    /**
     * Return the dunes configuration object
     */
    @Override
    public Config_General getModel() {
        return this.cg;
    }

    public String getServerStatus() {
        return this.serverStatus;
    }

    public void setServerStatus(String serverStatus) {
        this.serverStatus = serverStatus;
    }

    public int getServerStatusCode() {
        return this.serverStatusCode;
    }

    public void setServerStatusCode(int serverStatusCode) {
        this.serverStatusCode = serverStatusCode;
    }

}
