/*
 * Builds file paths from the installation directory, taken from a system property with surrounding
 * double quotes stripped, or a fixed default when the property is absent; the keystore path is
 * that directory plus a relative file path.
 */
package ch.dunes.util;

public abstract class VSOPathConstants
{
    private static final String INSTALL_PATH_PROPERTY = "ch.dunes.install-path";
    private static final String DEFAULT_INSTALL_PATH = "C:/Program Files/VMware/Orchestrator";
    private static String KEYSTORE_FILE = "jre/lib/security/jssecacerts";

    public static String getInstallPath()
    {
        String path = System.getProperty(INSTALL_PATH_PROPERTY);
        if (path == null)
        {
            path = DEFAULT_INSTALL_PATH;
        }
        else
        {
            if (path.startsWith("\""))
                path = path.substring(1);
            if (path.endsWith("\""))
                path = path.substring(0, path.length() - 1);
        }
        return path;
    }
    
    public static String getKeystoreFile() {
    	return getInstallPath()+"/"+KEYSTORE_FILE;
    }
}
