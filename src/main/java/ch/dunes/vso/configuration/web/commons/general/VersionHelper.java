package ch.dunes.vso.configuration.web.commons.general;

import ch.dunes.vso.configuration.web.commons.ConfigurationUtils;

import java.io.IOException;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import org.apache.log4j.Logger;

/**
 *
 * VersionHelper tries to get some info on the vCO installation.
 *
 */
public class VersionHelper {

    private static Logger log = Logger.getLogger(VersionHelper.class);

    private static final String JAR_UTIL = "lib/o11n/o11n-util.jar";
    private static final String VERSION = "App-Version";
    private static final String BUILD_NUMBER = "Build-Number";

    /**
     * Parses o11n-util.jar main MANIFEST.MF and get App-Version & Build-Number
     * Return a String containing VSO version and build number or "Internal build"
     * if those values can't be read for any reason.
     * @return a String containing VSO version and build number or "Internal build"
     */
    @SuppressWarnings("nls")
    public String getVersion() {
        StringBuffer version = new StringBuffer();
        JarFile jarFile = null;
        try {
            String serverBaseDir = ConfigurationUtils.getServerBaseDir();
            if(serverBaseDir == null) {
                log.warn("Unable to get server base directory, cannot find manifest file");
                return "Internal build";
            }
            jarFile = new JarFile(serverBaseDir +
                    "/" + JAR_UTIL);
            Manifest manifest = jarFile.getManifest();

            Attributes atts = manifest.getMainAttributes();
            if(atts == null)
                return "Internal build";

            String appVersion = atts.getValue(VERSION);
            if(appVersion == null)
                return "Internal build";
            version.append(appVersion);
            String buildNumber = atts.getValue(BUILD_NUMBER);
            if(buildNumber != null && buildNumber.length() > 0) {
                version.append(" build ");
                version.append(buildNumber);
            }

            return version.toString();
        } catch (Exception ex) {
            log.warn("Unable to read version from manifest file (Ex : " + ex + ")");
        } finally {
            if (jarFile != null) {
                try {
                    jarFile.close();
                } catch (IOException e) {
                    log.warn("Unable to close jar file (Ex : " + e + ")");
                }
            }
        }

        return "Internal build";
    }

    public static void main(String[] args) {
        VersionHelper config = new VersionHelper();
        System.out.println(config.getVersion());
    }


}
