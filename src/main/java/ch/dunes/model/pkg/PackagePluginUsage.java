/*
 * Records a plugin name and minimum version required by a package, and compares that minimum with
 * the installed plugin given through setCurrentPlugin. The installed plugin is transient, so after
 * deserialization it is null and the checks behave as if no plugin were installed.
 */
package ch.dunes.model.pkg;

import ch.dunes.model.sdk.ModuleInfo;
import ch.dunes.util.VersionComparator;

import java.io.Serializable;

/**
 * This object represents the relation between a Package and a used plugin. Any
 * plugin used by the workflow and its sub-workflows is recorded as an
 * PackagePluginUsage entry.
 * 
 * 
 */
public class PackagePluginUsage implements Serializable {
	
    private static final long serialVersionUID = 1L;

    /**
	 * The name of the plugin required.
	 */
	private String pluginName;
	
	/**
	 * The minimum required version of the plugin.
	 */
	private String pluginMinVersion;
	
    private transient ModuleInfo currentPlugin;

    public PackagePluginUsage() {
        
    }
    
	/**
	 * Constructor of the PackagePluginUsage.
	 * @param pluginName the name of the plugin
	 * @param pluginMinVersion the version of the plugin
	 */
	public PackagePluginUsage(String pluginName, String pluginMinVersion) {
		super();
		setPluginName(pluginName);
		setPluginMinVersion(pluginMinVersion);
	}

	public String getPluginName() {
		return pluginName;
	}
	public void setPluginName(String pluginName) {
		this.pluginName = pluginName;
	}
	public String getPluginMinVersion() {
		return pluginMinVersion;
	}
	public void setPluginMinVersion(String pluginMinVersion) {
		this.pluginMinVersion = pluginMinVersion;
	}

	/**
	 * The plugin module info currently installed.
	 * @return Returns the currentPlugin.
	 */
	public ModuleInfo getCurrentPlugin() {
	    return currentPlugin;
	}

	/**
	 * Sets the plugin module info currently installed.
	 * @param currentPlugin The currentPlugin to set.
	 */
	public void setCurrentPlugin(ModuleInfo currentPlugin) {
	    this.currentPlugin = currentPlugin;
	}

	/**
	 * @return true if the current plugin version is valid.
	 */
	public boolean isCorrect() {
		// Returns false only when a plugin is installed and compareVersions(installed, minimum) is
		// negative; with no installed plugin the usage counts as correct.
		if ((currentPlugin != null) && (VersionComparator.compareVersions(currentPlugin.getModuleVersion(), pluginMinVersion) < 0)) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * @return the comparison of the installed plugin version with the minimum
	 * version, or -4 if no plugin is installed.
	 */
	public int getVersionComparison() {
		if (currentPlugin != null) {
			return VersionComparator.compareVersions(currentPlugin.getModuleVersion(), pluginMinVersion);
		} else {
			// -4 is returned in place of a comparison when no plugin is installed.
			return -4;
		}
	}

	/**
     * Returns the plugin server version.
     * 
     * @return The version.
     */
	public String getServerVersion() {
	    if (currentPlugin != null) {
	        return currentPlugin.getModuleVersion();
	    } else {
	        // Empty string, not null, when nothing is installed.
	        return "";
	    }
	}



}
