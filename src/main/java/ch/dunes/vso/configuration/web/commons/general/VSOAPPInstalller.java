/*
 * Installs application archives by scanning an outer zip stream for nested .dar plug-in entries
 * and spooling each one to a temp file. The plug-in's vso.xml gives its name, version and build,
 * which are compared with the configured plug-ins to decide whether to skip it, overwrite it or
 * add it as new. Accepted plug-ins that declare a configuration web app get their embedded .war
 * copied into the webapps folder and a context file written from a bundled template. Each decision
 * is reported as a ConfigurationError in the InstallProcess info lines. installWarIfNeeded repeats
 * the web app step on a background thread when the deployed .war is missing or older than the
 * plug-in file.
 */
package ch.dunes.vso.configuration.web.commons.general;

import ch.dunes.io.FileHelper;
import ch.dunes.plugin.PluginVersionHelper;
import ch.dunes.vso.configuration.web.commons.ConfigurationUtils;
import ch.dunes.vso.configuration.web.commons.VSOConfiguration;
import ch.dunes.vso.configuration.web.commons.plugin.config.PluginConfigurationElement;
import ch.dunes.vso.configuration.web.commons.plugin.config.PluginConfigurationLoader;
import ch.dunes.vso.configuration.web.commons.plugin.config.XmlConfigurationLoader;
import ch.dunes.vso.sdk.conf.ConfigurationError;

import com.vmware.licensecheck.DLFException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import org.apache.log4j.Logger;
import org.xml.sax.SAXException;

/**
 * Holds no state: every member is static and looks up paths and the global VSOConfiguration on
 * each call.
 */
public class VSOAPPInstalller {

    /**
     * The whole archive is consumed by installApplication before the name is set, so a file that
     * is not an application throws IOException and never gets a name.
     */
    public static InstallProcess installApplicationFile(File f, InputStream context) throws IOException {
        InputStream in = new FileInputStream(f);
        InstallProcess ret = installApplication(in);
        ret.setApplicationName(FileHelper.getFileName(f.getName()));
        in.close();
        return ret;
    }

    /**
     * The name comes from URL.getPath, so any query part of the URL does not end up in the
     * application name.
     */
    public static InstallProcess installApplicationUrl(URL url, InputStream context) throws IOException {
        InputStream in = url.openStream();
        InstallProcess ret = installApplication(in);
        ret.setApplicationName(FileHelper.getFileName(url.getPath()));
        in.close();
        return ret;
    }

    /**
     * Unlike the file and URL variants, this sets no application name on the returned process.
     */
    public static InstallProcess remoteInstallApplication(InputStream in) throws IOException {
        InstallProcess proc = installApplication(in);
        in.close();
        return proc;
    }

    /**
     * Entries are read in stream order: a vsoapp.txt entry wins and ends the scan, while a
     * vsoapp.html entry is kept only until a later text entry replaces it. So html then txt gives
     * the text, and txt then html also gives the text because of the break. Returns null when
     * neither entry exists, and closing the ZipInputStream also closes the caller's stream.
     */
    public static String getEula(InputStream in) throws IOException {
        String eula = null;
        ZipInputStream zip = new ZipInputStream(in);
        ZipEntry entry = zip.getNextEntry();
        for (; entry != null; entry = zip.getNextEntry()) {

            String name = entry.getName();
            if (name.endsWith("VSO-INF/vsoapp.txt")) {
                eula = manageTextZipEntry(entry, zip);
                break;
            } else if (name.endsWith("VSO-INF/vsoapp.html")) {
                eula = manageTextZipEntry(entry, zip);
            }
        }
        zip.close();
        return eula;
    }

    /**
     * The plug-in folder is checked before anything is read, so a missing server base directory
     * fails at once. An archive counts as valid if it holds at least one .dar entry or a
     * vsoapp.html. A .dar counts even when manageDarZipEntry rejects it, so an archive whose
     * plug-ins are all skipped returns normally with only warnings in its info lines.
     */
    private static InstallProcess installApplication(InputStream in) throws IOException {
        checkPluginPathExists();
        InstallProcess process = new InstallProcess();
        Vector<ConfigurationError> infoLines = new Vector<ConfigurationError>();
        ZipInputStream zip = new ZipInputStream(in);
        ZipEntry entry = zip.getNextEntry();
        boolean applicationCorrect = false;
        for (; entry != null; entry = zip.getNextEntry()) {

            String name = entry.getName();
            if (name.endsWith(".dar")) {
                String simpleName = FileHelper.getFileName(name);
                // The ZipInputStream itself is passed as the input, so the copy loop there reads
                // only the current entry's bytes before returning -1.
                File toInstall = manageDarZipEntry(entry, zip, infoLines);
                if (toInstall != null) {
                    process.addDarToinstall(toInstall, simpleName);
                }
                applicationCorrect = true;
            } else if (name.endsWith("VSO-INF/vsoapp.html")) {
                applicationCorrect = true;
            }
        }
        process.setInfoLines(infoLines);
        if (!applicationCorrect) {
            throw new IOException("Not a valid vCO application file");
        }
        return process;
    }


    /**
     * Returns the spooled temp file when the plug-in should be installed. Returns null when the
     * file is not a valid zip, has no name in vso.xml, or is not newer than the installed copy.
     * Each of these outcomes adds exactly one ConfigurationError to infoLines. When it accepts the
     * plug-in, it deletes the old plug-in file and deploys the web app before returning.
     */
    public static File manageDarZipEntry(ZipEntry entry, InputStream input, Vector<ConfigurationError> infoLines) throws IOException {
        long targetBuildNumber = -1;
        long newBuildNumber = -1;
        String newPluginVersion = null;
        String sourcePluginName = null;
        String pluginDisplay = null;
        // The map is keyed by configuration name, which is matched against the name read from the
        // new plug-in's vso.xml below.
        Hashtable<String, PluginConfigurationElement> pluginConfigElements = VSOConfiguration.getConfiguration().getPluginConfigElements();

        double read = 0;
        // deleteOnExit removes the file only when the JVM exits, so the returned file stays on
        // disk for the later install step.
        File tempTarget = File.createTempFile(entry.getName(), ".tmp");
        tempTarget.deleteOnExit();
        FileOutputStream out = new FileOutputStream(tempTarget);
        byte[] buff = new byte[1024];
        int len = input.read(buff);
        while (len != -1) {
            read += len;
            out.write(buff, 0, len);
            len = input.read(buff);
        }
        out.flush();
        out.close();
        try {
            // ZipFile needs random access, which is why the nested entry was first copied to disk.
            // A corrupt archive throws a ZipException, an IOException subclass, which is caught
            // below.
            ZipFile zf = new ZipFile(tempTarget);

            @SuppressWarnings("unchecked")
            Enumeration<ZipEntry> entries = (Enumeration<ZipEntry>) zf.entries();
            while (entries.hasMoreElements()) {
                ZipEntry ze = entries.nextElement();
                // Only the first entry ending in /vso.xml is read; a vso.xml at the archive root
                // does not match because its name has no leading slash.
                if (ze.getName().endsWith("/vso.xml")) {
                    InputStream in = zf.getInputStream(ze);
                    XmlConfigurationLoader loader = new XmlConfigurationLoader(null);
                    loader.parseFromInputStream(in, "UTF-8");
                    in.close();
                    newBuildNumber = loader.getPluginConfigurationElement().getBuildNumber();
                    newPluginVersion = loader.getPluginConfigurationElement().getVersion();
                    sourcePluginName = loader.getPluginConfigurationElement().getConfigurationName();
                    pluginDisplay = loader.getPluginConfigurationElement().getDisplayName();
                    break;
                }
            }
        } catch (IOException ex) {
            Logger.getLogger(VSOAPPInstalller.class).error(entry.getName() + " File received not valid", ex);
            infoLines.add(new ConfigurationError(ConfigurationError.Severity.Error, "Installation", entry.getName() + " File received not valid"));
            return null;
        }
        // Reached with a null name both when no vso.xml matched and when it declared no
        // configuration name; either case is reported as an error.
        if (sourcePluginName == null) {
            Logger.getLogger(VSOAPPInstalller.class).warn(entry.getName() + " File received not valid, no name found");
            infoLines.add(new ConfigurationError(ConfigurationError.Severity.Error, "Installation", entry.getName() + " File received not valid, no name found"));
            return null;
        }
        // For example, version 5.1.0 with build 1234 gives "(5.1.0 build 1234)".
        String currentVersionInfo = "(" + newPluginVersion + " build " + newBuildNumber + ")";

        if (pluginConfigElements.containsKey(sourcePluginName)) {

            String version = pluginConfigElements.get(sourcePluginName).getVersion();
            long buildNumber = pluginConfigElements.get(sourcePluginName).getBuildNumber();
            PluginVersionHelper.Version installed = new PluginVersionHelper.Version(version,buildNumber);
            PluginVersionHelper.Version current = new PluginVersionHelper.Version(newPluginVersion, newBuildNumber);
            String installedVersionInfo = "("+installed.version+" build "+installed.buildNumber+")";

            // Only a positive result installs the new plug-in. Zero means the same version, and a
            // negative result is reported as an already installed newer version; in both cases the
            // existing plug-in is kept and null is returned.
            long cmp = PluginVersionHelper.compareInstalledVersion(current, installed);
            if (cmp <= 0) {
                if (cmp == 0) {
                    String logText = pluginDisplay + " " + currentVersionInfo + " Plug-in with same name and version already installed " + installedVersionInfo + " : keeping existing plug-in";
                    infoLines.add(new ConfigurationError(ConfigurationError.Severity.Warning, "Installation", logText));
                    Logger.getLogger(VSOAPPInstalller.class).warn(logText);
                    return null;
                } else {
                    String logText = pluginDisplay + " " + currentVersionInfo + " Plug-in with same name and newer version already installed " + installedVersionInfo + " : keeping existing plug-in";
                    infoLines.add(new ConfigurationError(ConfigurationError.Severity.Warning, "Installation", logText));
                    Logger.getLogger(VSOAPPInstalller.class).warn(logText);
                    return null;
                }
            } else {
                String logText = pluginDisplay + " " + currentVersionInfo + " Plug-in with same name was already installed " + installedVersionInfo + " : overwriting existing plug-in";
                infoLines.add(new ConfigurationError(ConfigurationError.Severity.Info, "Installation", logText));
                Logger.getLogger(VSOAPPInstalller.class).info(logText);
                // remove old versions of files
                List<PluginConfigurationElement> elements =VSOConfiguration.getConfiguration().getAllConfigurationElement();
                for(PluginConfigurationElement plugin : elements) {
                    if(sourcePluginName.equals(plugin.getConfigurationName())) {
                        String darFilename = FileHelper.getFileName(plugin.getModuleUrl());
                        String pluginPath = ConfigurationUtils.getPluginInstallPath();
                        String pluginDarFileFullPath = FileHelper.appendToPath(pluginPath, darFilename);
                        File plug = new File(pluginDarFileFullPath);
                        if (plug.isDirectory()) {
                            FileHelper.deleteDirectoryStructure(plug);
                        } else {
                            plug.delete();
                        }
                        break;
                    }

                }

            }
        } else {
            String logText = pluginDisplay + " " + currentVersionInfo + " New plug-in installed";
            infoLines.add(new ConfigurationError(ConfigurationError.Severity.Info, "Installation", logText));
            Logger.getLogger(VSOAPPInstalller.class).info(logText);
        }

        // Passing a null element makes installWar unarchive and parse the temp file itself; the
        // returned temp file is what installApplication queues through addDarToinstall.
        installWar(tempTarget, null);
        return tempTarget;
    }

    /**
     * Reads until the stream returns -1, which for a ZipInputStream is the end of the current
     * entry. getSize is -1 when the size is unknown, so the buffer then starts at 128 bytes. The
     * bytes are decoded with the platform default charset.
     */
    public static String manageTextZipEntry(ZipEntry entry, InputStream input) throws IOException {
        double length = entry.getSize();
        double read = 0;
        ByteArrayOutputStream out = new ByteArrayOutputStream(length > 0 ? (int) length : 128);
        byte[] buff = new byte[1024];
        int len = input.read(buff);
        while (len != -1) {
            read += len;
            out.write(buff, 0, len);
            len = input.read(buff);
        }
        return new String(out.toByteArray());

    }

    /**
     * mkdir creates only the last level, so the plug-in folder is created only when the server
     * base directory already exists.
     */
    public static void checkPluginPathExists() throws IOException {
        String path = ConfigurationUtils.getPluginInstallPath();
        File plugins = new File(path);
        if (!plugins.exists()) {
            if (!(new File(ConfigurationUtils.getServerBaseDir())).exists()) {
                throw new IOException("Server install path not found: " + ConfigurationUtils.getServerBaseDir() );
            }
            plugins.mkdir();
        }
    }

    /**
     * When no element is given, one is built by unarchiving the dar and parsing it, and parse
     * failures are only logged. A null configuration war name skips all web app work, so the zip
     * is just opened and closed.
     */
    public static void installWar(File darFile, PluginConfigurationElement plugin) throws IOException {
        if(plugin == null ) {
            URL url = PluginConfigurationLoader.unarchive(darFile);

            try {
                plugin = PluginConfigurationElement.createFromUrl(url);
            } catch (SAXException e1) {
                Logger.getLogger(VSOAPPInstalller.class).error("Unable to load VMO module file : " + url, e1);
            } catch (ClassNotFoundException e) {
                Logger.getLogger(VSOAPPInstalller.class).error("Error in VMO plug-in file unable to find class: '" + e.getMessage() + "' in classpath ! file: " + url , e);
            } catch (DLFException e) {
                Logger.getLogger(VSOAPPInstalller.class).error("Error in VMO plug-in file unable to load dlfs from file: " + url, e);
            }
        }
        String webappName = plugin.getConfigurationWar();
        if (webappName != null) {
            // Both target names are validated before anything is written, so a name that resolves
            // outside its folder fails before any file changes.
            checkInsideFolder(ConfigurationUtils.getWebappsPath(), webappName + ".war");
            checkInsideFolder(ConfigurationUtils.getContextsPath(), webappName + ".xml");
        }
        ZipFile zf = new ZipFile(darFile);

        Enumeration<?> entries = zf.entries();
        if (webappName != null) {
            // Only the first .war entry is copied, and it is renamed to the web app name whatever
            // it was called inside the dar.
            while (entries.hasMoreElements()) {
                ZipEntry ze = (ZipEntry) entries.nextElement();
                if (!ze.getName().endsWith(".war")) {
                    continue;
                }
                InputStream in = zf.getInputStream(ze);
                int BUFFER = 2048;
                String webappPath = ConfigurationUtils.getWebappsPath();
                String newWarName = FileHelper.appendToPath(webappPath, webappName + ".war");
                File target = new File(newWarName);
                FileOutputStream out = new FileOutputStream(target);
                BufferedOutputStream dest = new BufferedOutputStream(out);
                // Transfer bytes from the ZIP file to the output file
                BufferedInputStream is = new BufferedInputStream(in);
                byte data[] = new byte[BUFFER];
                int currentByte;
                while ((currentByte = is.read(data, 0, BUFFER)) != -1) {
                    dest.write(data, 0, currentByte);
                }
                dest.flush();
                dest.close();
                in.close();
                out.close();
                // The .war gets the dar's timestamp, so checkIfWebappWarIsCurrent sees equal times
                // and, since it tests with a strict less-than, treats the .war as current.
                target.setLastModified(darFile.lastModified());
                break;
            }

            //rewrite of context
            String contextsPath = ConfigurationUtils.getContextsPath();
            String contextFile = FileHelper.appendToPath(contextsPath, webappName + ".xml");
            ByteArrayOutputStream readStream = new ByteArrayOutputStream();
            byte[] buffer = new byte[128];
            // The template is loaded from the classpath beside this class and read fully into
            // memory before its placeholders are replaced.
            InputStream stream = VSOAPPInstalller.class.getResourceAsStream("PluginContextTemplate.xml");
            int len = stream.read(buffer);
            while (len != -1) {
                readStream.write(buffer, 0, len);
                len = stream.read(buffer);
            }
            stream.close();
            String values = new String(readStream.toByteArray());
            readStream.close();

            // strip a leading slash from the webapp name
            if(webappName.toCharArray()[0]=='/') {
                // The .war and context file paths were already built from the unstripped name;
                // only the placeholder values lose the slash, so "/admin" becomes "admin".
                webappName = webappName.substring(1);
            }

            // String.replace substitutes every occurrence, and both placeholders receive the same
            // value.
            values = values.replace("__WEBAPP", webappName);
            values = values.replace("__CONTEXT", webappName);
            // Any existing context file of that name is overwritten, and the text is encoded with
            // the platform default charset.
            OutputStream out = new FileOutputStream(contextFile);
            out.write(values.getBytes());
            out.flush();
            out.close();
        }
        zf.close();
    }

    /**
     * Both paths are made canonical, so ".." segments and symlinks are resolved before the check.
     * The target's parents are then walked upward, and the name is accepted only if the base
     * folder is one of its ancestors. For example, the name "../conf/x.war" under a webapps folder
     * resolves to a sibling conf folder, none of whose parents equal webapps, so it throws.
     */
    private static void checkInsideFolder(String basePath, String fileName) throws IOException {
        File base = new File(basePath).getCanonicalFile();
        File file = new File(FileHelper.appendToPath(basePath, fileName)).getCanonicalFile();
        for (File parent = file.getParentFile(); parent != null; parent = parent.getParentFile()) {
            if (parent.equals(base)) {
                return;
            }
        }
        throw new IOException("Invalid web application file name: " + fileName);
    }

    /**
     * The deployment runs on a new thread, so this returns at once and install errors are only
     * logged. The webappName argument is used only for the two checks; installWar takes the .war
     * name from the element's configuration war.
     */
    public static void installWarIfNeeded(String webappName, PluginConfigurationElement plugin) throws IOException {
        if (!checkIfWebappWarExists(webappName) || !checkIfWebappWarIsCurrent(webappName, plugin)) {
            String pluginName = FileHelper.getFileName(plugin.getModuleUrl());
            String pluginFile = FileHelper.appendToPath(ConfigurationUtils.getPluginInstallPath(), pluginName);
            final File darFile = new File(pluginFile);
            final PluginConfigurationElement pluginToInstall = plugin;
            Runnable r = new Runnable() {
                public void run() {
                    try {
                        installWar(darFile, pluginToInstall);
                    } catch (IOException e) {
                        Logger.getLogger(VSOAPPInstalller.class).error("Error in VMO plugin war file install: '" + e.getMessage() );
                    }
                }
            };
            Thread t = new Thread(r,"Installing war file : "+darFile.getName());
            t.start();
        }
    }

    /**
     * Only existence is tested; the contents of the file are not examined.
     */
    public static boolean checkIfWebappWarExists(String webappName) throws IOException {
        String webappPath = ConfigurationUtils.getWebappsPath();
        String warFilePath = FileHelper.appendToPath(webappPath, webappName + ".war");
        File warFile = new File(warFilePath);
        if (!warFile.exists()) {
            return false;
        }
        return true;
    }

    /**
     * File.lastModified returns 0 for a missing file. A missing .war with an existing dar
     * therefore counts as outdated, while if both are missing 0 < 0 is false and it counts as
     * current. Equal timestamps also count as current.
     */
    public static boolean checkIfWebappWarIsCurrent(String webappName, PluginConfigurationElement plugin) throws IOException {
        String webappPath = ConfigurationUtils.getWebappsPath();
        String warFilePath = FileHelper.appendToPath(webappPath, webappName + ".war");
        File warFile = new File(warFilePath);
        String pluginName = FileHelper.getFileName(plugin.getModuleUrl());
        String pluginFile = FileHelper.appendToPath(ConfigurationUtils.getPluginInstallPath(), pluginName);
        File darFile = new File(pluginFile);
        if (warFile.lastModified() < darFile.lastModified()) {
            return false;
        }
        return true;
    }

}
