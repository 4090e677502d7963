/*
 * Manages two kinds of licence configuration: licence elements stored in the database through
 * JdbcLicenseWarden, and the VC-licence settings (URL, user, encrypted password, VC flag) kept in
 * the licence XML file. Every database access opens a fresh DatasourceConnectionFromXmlFile from
 * the DB XML file and closes it in a finally block. The loaded flag gates the three load methods
 * and their getters. The full url and its parts (host, port, secureChannel, path) are kept in step
 * in both directions: the XML loaders split the url into parts, and updateUrlField rebuilds the
 * url from them. validateConfiguration checks the VC licence, then the database licences, then
 * each enabled plug-in, and collects all problems as ValidationElements.
 */
package ch.dunes.vso.configuration.web.commons.license;

import ch.dunes.model.license.LicenseConfigFile;
import ch.dunes.model.license.LicenseElement;
import ch.dunes.model.license.LicenseXmlLoader;
import ch.dunes.model.license.jdbc.JdbcLicenseWarden;
import ch.dunes.util.EncryptHelper;
import ch.dunes.util.LicenseException;
import ch.dunes.util.Localizator;
import ch.dunes.util.VSOPathConstants;
import ch.dunes.util.jdbc.DatasourceConnectionFromXmlFile;
import ch.dunes.util.jdbc.DatasourceInformation;
import ch.dunes.vso.configuration.web.commons.ConfigurationElement;
import ch.dunes.vso.configuration.web.commons.ConfigurationEntry;
import ch.dunes.vso.configuration.web.commons.ConfigurationUtils;
import ch.dunes.vso.configuration.web.commons.ValidationElement;
import ch.dunes.vso.configuration.web.commons.plugin.config.PluginConfigurationElement;

import com.vmware.licensecheck.DLFException;
import com.vmware.licensecheck.DLFListFactory;
import com.vmware.licensecheck.IDLFFactory;
import com.vmware.licensecheck.LicenseChecker;
import com.vmware.licensecheck.SerialNumException;
import com.vmware.vmo.webservice.licensecheck.LicenseHelper;
import com.vmware.vmo.webservice.licensecheck.LicenseXmlWriter;

import java.awt.Component;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.sql.SQLException;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * Manages the license configuration: the licenses stored in the database
 * and the VC license settings stored in the license xml file.
 *
 */
public class Config_License implements ConfigurationElement
{
    private static Logger log = Logger.getLogger(Config_License.class);

    /**
     * Resource bundle that supplies the localised titles and descriptions of validation errors.
     */
    static Localizator _local = new Localizator(Config_License.class.getClassLoader(),
           "ch/dunes/vso/configuration/web/commons/resources/Configuration");

    private ConfigurationEntry configEntry;

    /**
     * All licence elements from the database; loadLicenses replaces it with a new Vector on each
     * run that gets past its guard.
     */
    private Vector<LicenseElement> licenses;
    
    /**
     * Only the elements whose target is "vCO server", filled by loadServerLicense.
     */
    private Vector<LicenseElement> serverLicenses; 
    
    /**
     * The elements whose target is not "vCO server", filled by loadPluginLicenses.
     */
    private Vector<LicenseElement> pluginLicenses;
   
    /**
     * When true, the load methods return at once and the getters return the fields as they stand.
     * No load method sets it itself; it becomes true only in validateConfiguration's finally block
     * or through setLoaded, and revertState clears it.
     */
    private boolean loaded;

    /**
     * Replaced on each database access and bound to the connection used then, which is closed
     * right afterwards.
     */
    private JdbcLicenseWarden licenseWarden;
    /**
     * Errors from the most recent load method that got past its loaded check; each such run clears
     * it first.
     */
    private Vector<ValidationElement> loadingErrors = new Vector<ValidationElement>();
    
    private String serialNum;

    private String owner;
    
    /**
     * The full licence-server URL; host, port, secureChannel and path below are its parts.
     */
    private String url;
    private String host;
    private String port;
    private boolean secureChannel;
    private String path;
    private String username;
    private String password;
    
    /**
     * Whether the licence comes from the VC server; saveToStream and saveState write XML only when
     * this is true.
     */
    public boolean vcLicense;
    
    /**
     * The plug-ins checked in step 3 of validation; null skips that step and also forces a
     * database reload.
     */
    private List<PluginConfigurationElement> pluginList;

    
    
    public String getOwner()
    {
        return owner;
    }

    public void setOwner(String owner)
    {
        this.owner = owner;
    }

    public String getSerialNum()
    {
        return serialNum;
    }

    public void setSerialNum(String serialNum)
    {
        this.serialNum = serialNum;
    }

    @Override
    public void initialize(ConfigurationEntry entry)
    {        
        this.configEntry = entry;
        // configEntry must be set before loadLicenses, because loadLicenses reports its errors
        // through it.
        loadLicenses();
    }

    public Component getConfigurationComponent()
    {
        return null;
    }

    public Component getAccessoryComponent()
    {
        return null;
    }

    @Override
    public void saveToStream(OutputStream outStream)
    {
        // Overwrites the in-memory URL, user, password and VC flag with the file's values first.
        // If the file is missing, the VC flag is set to false and nothing is written.
        loadLicensesFromXmlFile();
        if(isVcLicense()){
            LicenseXmlWriter licenseXmlWriter = 
                new LicenseXmlWriter(isVcLicense(), getUrl(), getUsername(), EncryptHelper.encrypt(getPassword()));
            try {
                licenseXmlWriter.saveToOpenStream(outStream);
            } catch (Exception e) {
                log.error("Error saving License XML file" + e);
            }
        }
    }
    
    @Override
    public void loadFromStream(InputStream inStream)
    {    
        if(inStream != null) {
            InputStream loadStream = null; 
            // The whole input is copied into memory in 128-byte chunks before parsing.
            ByteArrayOutputStream readStream = new ByteArrayOutputStream(); 
            byte buffer[] = new byte[128];
            try {
                int len = inStream.read(buffer);
                // When the first read already hits end of stream, the file is deleted, but the
                // in-memory fields keep their current values.
                if(len == -1){
                    //an empty stream removes the license xml file
                    new File(ConfigurationUtils.getLicenseXml()).delete();
                }else {
                    while(len != -1){                        
                        readStream.write(buffer,0, len);
                        len = inStream.read(buffer);                        
                    }            
                    loadStream = new ByteArrayInputStream(readStream.toByteArray());                
                    LicenseXmlLoader licenseXmlLoader = new LicenseXmlLoader();
                    licenseXmlLoader.parseFromInputStream(loadStream, "UTF-8");
                    
                    setUrl(licenseXmlLoader.getUrl());
                    // Only a non-empty URL is split into parts. URL.getPort() returns -1 when no
                    // port is written, so such a URL stores the port as "-1".
                    if(getUrl() !=null && getUrl().length() > 0){
                        try
                        {
                            URL url =  new URL(licenseXmlLoader.getUrl());
                            setHost(url.getHost());
                            setPort(Integer.toString(url.getPort()));
                            setSecureChannel(url.getProtocol().equalsIgnoreCase("https"));
                            setPath(url.getPath());
                        }
                        catch (MalformedURLException e)
                        {
                            // On a malformed URL the url field keeps the bad string, while host,
                            // port, secureChannel and path keep their earlier values.
                            log.error("Error loading license configuration " + e);
                        }
                    }                    
                    setUsername(licenseXmlLoader.getUsername());
                    // An empty or missing stored password leaves the current password unchanged
                    // instead of clearing it.
                    if(licenseXmlLoader.getPassword() != null && licenseXmlLoader.getPassword().length() > 0){
                        setPassword(EncryptHelper.decrypt(licenseXmlLoader.getPassword()));
                    }
                    setVcLicense(licenseXmlLoader.isVcLicense());
                }
            } catch (Exception ex) {
                // Any other failure is only logged, and fields already set by this call stay set.
                log.error(ex);
            }
        }
    }
    
    public void clearFields()
    {
        // Resets only the owner and serial number; the database lists and the URL settings are
        // left as they are.
        setOwner("");
        setSerialNum("");
    }

    @Override
    public synchronized List<ValidationElement> validateConfiguration(ConfigurationEntry entry)
    {
        List<ValidationElement> errors = new Vector<ValidationElement>();
        boolean isVcLicense = false;
        // VC mode for validation comes from the LicenseConfigFile under the install path, not from
        // the vcLicense field.
        LicenseConfigFile licenseConfigFile = new LicenseConfigFile(VSOPathConstants.getInstallPath());
        isVcLicense = licenseConfigFile.isLicenseFromVcServer();
        //1. Check VC License
        if(isVcLicense){
            LicenseHelper vcLicenseHelper = new LicenseHelper();
            try {
                vcLicenseHelper.checkLicense();
            } catch (LicenseException e) {
                // A failed VC check records an error and falls back to the database licence checks
                // below.
                isVcLicense = false;
                configEntry.createErrorValidationElement(errors, _local
                        .getResourceString("CONFIGURATION_ERROR"), e.getMessage());
            }
        }
               
        // Reloads unless the VC licence is valid and pluginList is a non-null empty list. For
        // example, with a valid VC licence and one plug-in, the list is still reloaded because
        // step 3 iterates over it. Clearing loaded first lets loadLicenses get past its guard.
        if(!isVcLicense || pluginList == null || !pluginList.isEmpty()){
            loaded=false;
            loadLicenses();
        }
        if(!isVcLicense) {//2.Check VCO Base License and Dlfs
            // With no stored licences the server checks are skipped, and a single "no licence"
            // error is added.
            if (licenses == null || licenses.size() == 0)
            {
                log.error("No licenses found");
                configEntry.createErrorValidationElement(errors,
                    _local.getResourceString("NO_LICENSE_ENTERED"), 
                    _local.getResourceString("NO_LICENSE_ENTERED_DESC"));
            }
            else
            {
                DatasourceConnectionFromXmlFile dsConnection = null;
                try
                {
                    DatasourceInformation dsInfo = new DatasourceInformation(
                            ConfigurationUtils.getFichierDBXml());
                    dsConnection = new DatasourceConnectionFromXmlFile(dsInfo);
                    dsConnection.getConnection();
                    licenseWarden = new JdbcLicenseWarden(dsConnection);
                    ch.dunes.model.license.LicenseHelper licenseHelper =
                        new ch.dunes.model.license.LicenseHelper(licenseWarden, VSOPathConstants.getInstallPath());
                    licenseHelper.checkLicense();
                    Set<String> licenseServerTypes = licenseHelper.getLicensedServerTypes();
                    // The set must be non-empty and its first element (in the set's iteration
                    // order) non-null for the server licence to count as valid.
                    if (licenseServerTypes == null || licenseServerTypes.size() == 0
                            || licenseServerTypes.toArray()[0] == null)
                    {
                        log.error("Invalid server license");
                        configEntry.createErrorValidationElement(errors, _local
                                .getResourceString("CONFIGURATION_ERROR"), 
                                _local.getResourceString("INVALID_SERVER_LICENSE_ENTERED"));
                    }
        
                }
                catch (DLFException e)
                {
                    // The DLFException error code selects the message: 1 or 3 gives NO_DLF, 2
                    // gives DLF_CORRUPTED, and any other code gives DLF_ERROR.
                    if(e.getErrorCode() == 1L ||
                            e.getErrorCode() == 3L) {
                        configEntry.createErrorValidationElement(errors,
                                _local.getResourceString("NO_DLF"), e.getMessage());                        
                    }else if(e.getErrorCode() == 2L) {
                        configEntry.createErrorValidationElement(errors,
                                _local.getResourceString("DLF_CORRUPTED"), e.getMessage());                       
                    }else{
                        configEntry.createErrorValidationElement(errors,
                            _local.getResourceString("DLF_ERROR"), e.getMessage());                        
                    }
                    log.error(e.getMessage());
                }
                catch (SerialNumException e)
                {
                    configEntry.createErrorValidationElement(errors,
                            _local.getResourceString("SERIALNUM_ERROR"), e.getMessage());
                    log.error(e.getMessage());
                }
                catch (Exception e)
                {
                    configEntry.createErrorValidationElement(errors,
                            _local.getResourceString("CONFIGURATION_ERROR"), e.getMessage());
                    log.error(e.getMessage());
                }
                finally
                {
                    // The flag is set even when the check failed, so later getters return the
                    // lists loaded here without going back to the database.
                    loaded = true;
                    if(null != dsConnection)
                    {
                        dsConnection.close();
                    }
                }
            }
        }
        //3. Check that each enabled plug-in has a valid license
        LicenseChecker checker = new LicenseChecker();
        if (pluginList != null) {
            for (PluginConfigurationElement plugin: pluginList) {
                // Only plug-ins whose state is true and that list at least one valid DLF need a
                // licence.
                if(plugin.getState() && plugin.getValidDLFs().size() > 0) {
                    boolean licenceValid = false;
                    // A plug-in counts as licensed when some licence passes checkSerial against
                    // the plug-in's DLFs and its plugin target equals the plug-in's name. A
                    // licence whose check throws is skipped, and the loop goes on through all
                    // licences.
                    for (LicenseElement license: licenses) {
                        try {
                           IDLFFactory dlfFactory = new DLFListFactory(plugin.getValidDLFs());
                           checker.checkSerial(license.getLicenseString(), dlfFactory);
                           if(license.getPluginTarget().equals(plugin.getPluginName())) {
                               licenceValid = true;
                           }
                        }catch(Exception e) {
                            continue;
                        }
                    }    
                    if (!licenceValid) {
                        log.error("No license for " + plugin.getDisplayName());
                        // This description is built from literal text and the plug-in's display
                        // name rather than from the resource bundle.
                        configEntry.createErrorValidationElement(errors,
                            _local.getResourceString("CONFIGURATION_ERROR"), "The plug-in "
                                + plugin.getDisplayName() + " has no valid license");
                    }
                }           
            }
        }
        return errors;
    }

    @Override
    public boolean saveState()
    {
        // Writes the XML file only in VC mode; the method returns true in every case, including
        // when the write only logs an error.
        if(isVcLicense()){
            saveLicensesToXml();
        }
        return true;
    }

    public void revertState()
    {
        // The next getter or load call will read from the database again.
        loaded = false;
    }

    public void didSelectElement()
    {
    }

    public void didDeselectElement()
    {
    }

    @Override
    public void willStartValidation()
    {
    }

    public void didEndValidation()
    {
    }

    /**
     * Returns early when loaded is true. Otherwise the list is replaced by an empty Vector before
     * connecting, so a failed load leaves an empty list, not the previous one.
     */
    public synchronized void loadLicenses()
    {
        if (loaded)
        {
            return;
        }
        loadingErrors.clear();

        licenses = new Vector<LicenseElement>();

        DatasourceConnectionFromXmlFile dsConnection = null;
        try
        {
            DatasourceInformation dsInfo = new DatasourceInformation(ConfigurationUtils
                    .getFichierDBXml());
            dsConnection = new DatasourceConnectionFromXmlFile(dsInfo);
            dsConnection.getConnection();
            licenseWarden = new JdbcLicenseWarden(dsConnection);
            licenses.addAll(licenseWarden.getAllLicenseElements());

        }
        catch (SQLException ex)
        {
            // For SQL failures a hint to check the database configuration is added to the message.
            configEntry.createErrorValidationElement(loadingErrors, "Error while loading Licenses",
                    ex.getMessage() + ", check database confguration");
            log.error("Error while loading Licenses: " + ex);

        }
        catch (Exception ex)
        {
            configEntry.createErrorValidationElement(loadingErrors, "Error while loading Licenses",
                    ex.getMessage());
            log.error("Error while loading Licenses: " + ex);

        }
        finally
        {
            if (dsConnection != null)
            {
                dsConnection.close();
            }
        }

    }
        
    /**
     * Same pattern as loadLicenses, but keeps only elements whose target is "vCO server".
     */
    public synchronized void loadServerLicense()
    {
        if (loaded)
        {
            return;
        }
        loadingErrors.clear();

        serverLicenses = new Vector<LicenseElement>();

        DatasourceConnectionFromXmlFile dsConnection = null;
        try
        {
            DatasourceInformation dsInfo = new DatasourceInformation(ConfigurationUtils
                    .getFichierDBXml());
            dsConnection = new DatasourceConnectionFromXmlFile(dsInfo);
            dsConnection.getConnection();
            licenseWarden = new JdbcLicenseWarden(dsConnection);
            serverLicenses.addAll(licenseWarden.getLicenseElementsForTarget("vCO server"));

        }
        catch (SQLException ex)
        {
            configEntry.createErrorValidationElement(loadingErrors, "Error while loading Licenses",
                    ex.getMessage() + ", check database confguration");
            log.error("Error while loading Licenses: " + ex);

        }
        catch (Exception ex)
        {
            configEntry.createErrorValidationElement(loadingErrors, "Error while loading Licenses",
                    ex.getMessage());
            log.error("Error while loading Licenses: " + ex);

        }
        finally
        {
            if (dsConnection != null)
            {
                dsConnection.close();
            }
        }
    }
    
    /**
     * Same pattern as loadLicenses, but keeps only elements whose target is not "vCO server".
     */
    public synchronized void loadPluginLicenses()
    {
        if (loaded)
        {
            return;
        }
        loadingErrors.clear();

        pluginLicenses = new Vector<LicenseElement>();

        DatasourceConnectionFromXmlFile dsConnection = null;
        try
        {
            DatasourceInformation dsInfo = new DatasourceInformation(ConfigurationUtils
                    .getFichierDBXml());
            dsConnection = new DatasourceConnectionFromXmlFile(dsInfo);
            dsConnection.getConnection();
            licenseWarden = new JdbcLicenseWarden(dsConnection);
            pluginLicenses.addAll(licenseWarden.getLicenseElementsNotForTarget("vCO server"));

        }
        catch (SQLException ex)
        {
            configEntry.createErrorValidationElement(loadingErrors, "Error while loading Licenses",
                    ex.getMessage() + ", check database confguration");
            log.error("Error while loading Licenses: " + ex);

        }
        catch (Exception ex)
        {
            configEntry.createErrorValidationElement(loadingErrors, "Error while loading Licenses",
                    ex.getMessage());
            log.error("Error while loading Licenses: " + ex);

        }
        finally
        {
            if (dsConnection != null)
            {
                dsConnection.close();
            }
        }

    }

    /**
     * Because the load methods never set loaded, each call made while the flag is false goes back
     * to the database.
     */
    public Vector<LicenseElement> getLicenses()
    {
        if (loaded)
        {
            return licenses;
        }

        loadLicenses();
        return licenses;
    }
    
    public Vector<LicenseElement> getServerLicense()
    {
        if (loaded)
        {
            return serverLicenses;
        }

        loadServerLicense();
        return serverLicenses;
    }
    
    public Vector<LicenseElement> getPluginLicenses()
    {
        if (loaded)
        {
            return pluginLicenses;
        }

        loadPluginLicenses();
        return pluginLicenses;
    }
    
    /**
     * @return Returns the loaded.
     */
    public boolean isLoaded()
    {
        return loaded;
    }
    /**
     * @param loaded The loaded to set.
     */
    public void setLoaded(boolean loaded)
    {
        this.loaded = loaded;
    }
   
    /**
     * @return the pluginList
     */
    public List<PluginConfigurationElement> getPluginList()
    {
        return pluginList;
    }

    /**
     * @param pluginList the pluginList to set
     */
    public void setPluginList(List<PluginConfigurationElement> pluginList)
    {
        this.pluginList = pluginList;
    }

    /**
     * Deletes one licence from the database and wraps any failure in a plain Exception after
     * logging it. applyChanges runs only after a successful delete and after the connection is
     * closed; the cached licence lists are not updated here.
     */
    public void removeSelectedLicense(LicenseElement element) throws Exception
    {
        DatasourceConnectionFromXmlFile dsConnection = null;

        try
        {
            DatasourceInformation dsInfo = new DatasourceInformation(ConfigurationUtils.getFichierDBXml());
            dsConnection = new DatasourceConnectionFromXmlFile(dsInfo);
            dsConnection.getConnection();
            licenseWarden = new JdbcLicenseWarden(dsConnection);
            licenseWarden.deleteLicenseElement(element);

        }
        catch (Exception ex)
        {
            log.error("Error while deleting License: " + ex);
            throw new Exception(ex);
        }
        finally
        {
            if (dsConnection != null)
            {
                dsConnection.close();
            }
        }
        configEntry.applyChanges();
    }

    /**
     * Reads the licence XML file into the URL, user, password and VC fields, splitting the URL as
     * loadFromStream does. A missing file sets the VC flag to false and leaves the other fields
     * unchanged. Any other I/O failure, including a malformed URL (a subclass of IOException), is
     * only logged.
     */
    public void loadLicensesFromXmlFile() {
        try {
            InputStream in = new FileInputStream(ConfigurationUtils.getLicenseXml());
            LicenseXmlLoader licenseXmlLoader = new LicenseXmlLoader();
            licenseXmlLoader.parseFromInputStream(in, "UTF-8");
            in.close();
            setUrl(licenseXmlLoader.getUrl());
            if(getUrl() !=null && getUrl().length() > 0) {
                URL url =  new URL(licenseXmlLoader.getUrl());
                setHost(url.getHost());
                setPort(Integer.toString(url.getPort()));
                setSecureChannel(url.getProtocol().equalsIgnoreCase("https"));
                setPath(url.getPath());
            }
            setUsername(licenseXmlLoader.getUsername());
            if(licenseXmlLoader.getPassword() != null && licenseXmlLoader.getPassword().length() > 0){
                setPassword(EncryptHelper.decrypt(licenseXmlLoader.getPassword()));
            }
            setVcLicense(licenseXmlLoader.isVcLicense());
        } catch (FileNotFoundException e) {
            setVcLicense(false);
            log.info("License XML file not found");
        } catch (IOException e) {
            log.error("Error loading License XML file" + e);
        }     
    }
    
    /**
     * Writes the current VC flag, URL, user and encrypted password to the licence XML file;
     * failures are only logged.
     */
    public void saveLicensesToXml() {        
        LicenseXmlWriter licenseXmlWriter = 
            new LicenseXmlWriter(isVcLicense(), getUrl(), getUsername(),EncryptHelper.encrypt(getPassword()));
        File f = new File(ConfigurationUtils.getLicenseXml());
        try {
            licenseXmlWriter.saveToFile(f);
        } catch (Exception e) {
            log.error("Error saving License XML file" + e);
        }
    }
 
    public boolean updateUrlField()
    {
        boolean validUrl = true;
        String protocol = (secureChannel ? "https" : "http");
        int thePort;
        try
        {
            thePort = Integer.parseInt(port);
        }
        catch (NumberFormatException e)
        {
            thePort = -1;
        }

        try
        {
            String thePath = path;
            // Backslashes become slashes and one leading slash is dropped, so that exactly one "/"
            // is added in front of a non-empty path.
            thePath = thePath.replace('\\', '/');
            if (thePath.startsWith("/"))
                thePath = thePath.substring(1);
            URL urlCheck = new URL(protocol, host, thePort, (thePath.equals("") ? "" : "/" + thePath));
            url = urlCheck.toExternalForm();
            // Test forcing a check.
            urlCheck = new URL(url);
        }
        catch (MalformedURLException e)
        {
            // On failure url keeps its previous value; only a null url is replaced by "Invalid
            // URL".
            if (url == null)
                url = "Invalid URL";
            validUrl = false;
        }
        return validUrl;
    }
    
    public String getUrl()
    {
        return url;
    }

    public String getHost()
    {
        return host;
    }

    public void setHost(String host)
    {
        this.host = host;
    }

    public String getPort()
    {
        return port;
    }

    public void setPort(String port)
    {
        this.port = port;
    }

    public boolean isSecureChannel()
    {
        return secureChannel;
    }

    public void setSecureChannel(boolean secureChannel)
    {
        this.secureChannel = secureChannel;
    }

    public String getPath()
    {
        return path;
    }

    public void setPath(String path)
    {
        this.path = path;
    }
    
    public void setUrl(String url) {
        this.url = url;
    }

    public String getUsername()
    {
        return username;
    }

    public void setUsername(String username)
    {
        this.username = username;
    }

    public String getPassword()
    {
        return password;
    }

    public void setPassword(String password)
    {
        this.password = password;
    }

    public boolean isVcLicense()
    {
        return vcLicense;
    }

    public void setVcLicense(boolean vcLicense)
    {
        this.vcLicense = vcLicense;
    }
}//end of Config_license.
