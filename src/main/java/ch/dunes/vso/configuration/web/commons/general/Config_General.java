/*
 * Holds the general settings (log and workflow limits, auto-login user and password, web view
 * cache flag and folder path) and moves them between three places: a Properties stream, the shared
 * dunes properties of VSOConfiguration, and the fields here. initialize loads the fields from the
 * dunes properties. loadFromStream and saveToStream exchange them with an import or export stream.
 * saveState writes them back to the dunes properties and persists them. The password is kept
 * decrypted in the field and is encrypted with EncryptHelper whenever it is written out.
 */
package ch.dunes.vso.configuration.web.commons.general;

import ch.dunes.util.EncryptHelper;
import ch.dunes.util.Localizator;
import ch.dunes.vso.configuration.web.commons.ConfigurationElement;
import ch.dunes.vso.configuration.web.commons.ConfigurationEntry;
import ch.dunes.vso.configuration.web.commons.ConfigurationUtils;
import ch.dunes.vso.configuration.web.commons.VSOConfiguration;
import ch.dunes.vso.configuration.web.commons.ValidationElement;

import java.awt.Component;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Properties;

import org.apache.log4j.Logger;

public class Config_General implements ConfigurationElement {

    private static Logger log = Logger.getLogger(Config_General.class);

    private String maxlog;

    private String maxworkflow;

    private String user;

    private String password;

    private boolean webViewDevMode;

    private String webViewDevPath;

    private ConfigurationEntry configEntry;

    static Localizator _local;

    static {
        // Localized strings are looked up under this resource base path with this class's loader.
        _local = new Localizator(Config_General.class.getClassLoader(),
                                 "ch/dunes/vso/configuration/web/commons/resources/Configuration");
    }
    
    /**
     * Writes each field into the shared dunes properties and then persists them all with one store
     * call at the end. A null user or web view path is replaced by an empty string in the field
     * itself, not just in the stored value. An IOException is passed on to saveState, which turns
     * it into false.
     */
    public void saveDunesProperties() throws IOException {
        VSOConfiguration.getConfiguration().setDunesProperty(ConfigurationUtils.MaxLog, maxlog);
        VSOConfiguration.getConfiguration().setDunesProperty(ConfigurationUtils.MaxWorkflow, maxworkflow);
        if (user == null) {
            user = "";
        }
        VSOConfiguration.getConfiguration().setDunesProperty(ConfigurationUtils.AutoLoginUserName, user);

        // A null password is stored as an empty string; any other value is stored encrypted, never
        // as plain text.
        if (getPassword() == null) {
            VSOConfiguration.getConfiguration().setDunesProperty(ConfigurationUtils.AutoLoginPassword, "");
        } else {
            VSOConfiguration.getConfiguration().setDunesProperty(ConfigurationUtils.AutoLoginPassword,
                    EncryptHelper.encrypt(getPassword()));
        }
        // Dev mode is stored as "true" or "false" under the Tapestry disable-caching key, so
        // turning dev mode on turns page caching off.
        VSOConfiguration.getConfiguration().setDunesProperty("org.apache.tapestry.disable-caching",
                new Boolean(webViewDevMode).toString());
        if (webViewDevPath == null) {
            webViewDevPath = "";
        }
        VSOConfiguration.getConfiguration().setDunesProperty("ch.dunes.vso.webview.engine.webviews-folder-path",
                webViewDevPath);            
        // Persists every value set above in a single call.
        VSOConfiguration.getConfiguration().storeDunesProperty();
    }

    @Override
    public void loadFromStream(InputStream stream) {

        Properties prop = new Properties();
        try {
            if (stream == null) {
                VSOConfiguration.getConfiguration().fillFromDunesProperties(prop);
            } else {
                prop.load(stream);              
                // When an imported stream carries the encoded db password, it is copied into the
                // dunes properties and stored right away. This happens without waiting for
                // saveState.
                if (prop.getProperty("encoded.vco.db.password")!=null)
                {                  
                    VSOConfiguration.getConfiguration().setDunesProperty("encoded.vco.db.password",prop.getProperty("encoded.vco.db.password")); 
                    VSOConfiguration.getConfiguration().storeDunesProperty();                   
                }

            }

            // Each setting is read by its ConfigurationUtils key first, then by an alternate
            // hyphenated key. If neither key is present, the field becomes null.
            String txtmaxlog = prop.getProperty(ConfigurationUtils.MaxLog);
            if (txtmaxlog == null) {
                txtmaxlog = prop.getProperty("general-max-number-event");
            }
            setMaxlog(txtmaxlog);

            String txtmaxworkflow = prop.getProperty(ConfigurationUtils.MaxWorkflow);
            if (txtmaxworkflow == null) {
                txtmaxworkflow = prop.getProperty("general-max-number-execution");
            }

            setMaxworkflow(txtmaxworkflow);
            String txtuser = prop.getProperty(ConfigurationUtils.AutoLoginUserName);
            if (txtuser == null) {
                txtuser = prop.getProperty("general-web-auto-login-username");
            }
            setUser(txtuser);

            String txtpassword = prop.getProperty( ConfigurationUtils.AutoLoginPassword );
            if (txtpassword == null) {
                txtpassword = prop.getProperty("general-web-auto-login-password");
            }
            // If decryption throws IllegalArgumentException, the password is set to null and the
            // error is logged only at debug level. Any other exception skips the remaining
            // settings through the outer catch.
            try {
	            txtpassword = EncryptHelper.decrypt(txtpassword);
            } catch (IllegalArgumentException ex) {
            	txtpassword = null;
            	log.debug("Error while loading the password", ex);
            }
            setPassword(txtpassword);
            
            String webViewDisableCache = prop.getProperty("org.apache.tapestry.disable-caching");
            String webViewDevPath = prop.getProperty("ch.dunes.vso.webview.engine.webviews-folder-path");
            // A missing flag means dev mode is off. parseBoolean gives true only for "true" in any
            // case, so "yes" or "1" also yield false.
            if (webViewDisableCache != null) {
                setWebViewDevMode(Boolean.parseBoolean(webViewDisableCache));
            } else {
                setWebViewDevMode(false);
            }
            setWebViewDevPath(webViewDevPath);

        } catch (Exception e) {
            log.error(e);
        }

    }

    @Override
    public void saveToStream(OutputStream stream) {

        if (stream != null) {
            try {
                Properties prop = new Properties();
                prop.setProperty(ConfigurationUtils.MaxLog, maxlog);
                prop.setProperty(ConfigurationUtils.MaxWorkflow, maxworkflow);
                if (user!= null) {
                    prop.setProperty(ConfigurationUtils.AutoLoginUserName, user);
                }

                if (getPassword() == null) {
                    prop.setProperty(ConfigurationUtils.AutoLoginPassword, "");
                } else {
                    prop.setProperty(ConfigurationUtils.AutoLoginPassword, EncryptHelper
                            .encrypt(getPassword()));
                }
                 prop.setProperty("org.apache.tapestry.disable-caching",
                        new Boolean(webViewDevMode).toString());
                if (webViewDevPath != null) {
                    prop.setProperty("ch.dunes.vso.webview.engine.webviews-folder-path",
                                webViewDevPath);
                }

                // Antialiasing is always exported as "true", whatever the loaded values were.
                prop.setProperty("ch.dunes.gui.antialiasing", "true");  
                                         
            	// The encoded db password is copied from the dunes properties so that an exported
            	// file carries it back in through loadFromStream.
            	if (VSOConfiguration.getConfiguration().getDunesProperty("encoded.vco.db.password")!=null )
            	 {
            		 prop.setProperty("encoded.vco.db.password",VSOConfiguration.getConfiguration().getDunesProperty("encoded.vco.db.password"));
            	 }  
       
           
                prop.store(stream, null);

            } catch (Exception e) {
                log.error(e);
            }
        }
    }

    @Override
    public void initialize(ConfigurationEntry entry) {
        configEntry = entry;
        loadFromStream(null);
    }

    public Component getConfigurationComponent() {
        return null;
    }

    @Override
    public List<ValidationElement> validateConfiguration(ConfigurationEntry entry) {
        return null;
    }

    /**
     * Returns true only when saveDunesProperties completes; on any exception it logs the error and
     * returns false.
     */
    @Override
    public boolean saveState() {
        try {
            saveDunesProperties();
            return true;
        } catch (Exception e) {
            log.error(e);
            return false;
        }

    }

    public void revertState() {
    }

    public void didSelectElement() {
    }

    public void didDeselectElement() {
    }

    /**
     * Needs initialize to have run first, since configEntry is only assigned there.
     */
    protected void applyChanges() {
        configEntry.applyChanges();
    }

    @Override
    public void willStartValidation() {
    }

    public void didEndValidation() {
    }

    public Component getAccessoryComponent() {
        return null;
    }

    public String getMaxlog() {
        return maxlog;
    }

    public void setMaxlog(String maxlog) {
        this.maxlog = maxlog;
    }

    public String getMaxworkflow() {
        return maxworkflow;
    }

    public void setMaxworkflow(String maxworkflow) {
        this.maxworkflow = maxworkflow;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public boolean isWebViewDevMode() {
        return webViewDevMode;
    }

    public void setWebViewDevMode(boolean webViewDevMode) {
        this.webViewDevMode = webViewDevMode;
    }

    public String getWebViewDevPath() {
        return webViewDevPath;
    }

    public void setWebViewDevPath(String webViewDevPath) {
        this.webViewDevPath = webViewDevPath;
    }

}
