/*
 * Sends the current configuration to the browser as a downloadable file. prepare caches the
 * configuration object. execute first sets up the plugin entry from every configuration element
 * the SDK loader returns, then builds a timestamped file name for the Content-Disposition header.
 * It exports with the submitted password and wraps the bytes in an input stream that the "export"
 * result reads through getInputStream. If the export fails, it logs the error, adds an error
 * message and returns "input".
 */
package ch.dunes.vso.configuration.web.actions.general;

import ch.dunes.vso.configuration.web.commons.BaseAction;
import ch.dunes.vso.configuration.web.commons.Message;
import ch.dunes.vso.configuration.web.commons.VSOConfiguration;
import ch.dunes.vso.configuration.web.commons.plugin.Config_Plugin;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.log4j.Logger;

/**
 * This class is the action that export the configured parameters onto a file
 */
public class ExportConfigAction extends BaseAction {

    private static Logger log = Logger.getLogger(ExportConfigAction.class);

    /**
     * Also used as the expected suffix when a file is imported, so exported files pass that check.
     */
    public static final String FILE_EXTENSION = "vmoconfig";

    private InputStream inputStream;
    private String password;
    private String contentDisposition;

    private VSOConfiguration vc;

    /**
     * This method gets the configuration settings when this action is called.
     */
    @Override
    public void prepare() throws Exception {
        super.prepare();
        this.vc = this.getConfig();
    }

    @Override
    public String execute() throws Exception {
        log.debug("Executing ExportConfigAction");

        // Plugin settings are set up from all configuration elements known to the SDK loader
        // before the export runs.
        Config_Plugin cp = (Config_Plugin) vc.getConfigurationEntry("plugins").getConfigElement();
        cp.setupPlugins(vc.getSdkLoader().getAllConfigurationElements());

        // The filename gets a timestamp
        DateFormat myformat = new SimpleDateFormat("yyMMddHHmmss");
        // The pattern gives twelve digits, two each for year, month, day, hour, minute and second,
        // so the name looks like vmo_config_ followed by those digits and ".vmoconfig".
        String date = myformat.format(new Date());
        String fileName = "vmo_config_" + date + "." + ExportConfigAction.FILE_EXTENSION;

        // "attachment" asks the browser to save the response under this file name rather than
        // display it; the value is read back through getContentDisposition.
        this.contentDisposition = "attachment; filename=" + fileName;

        try {
            // The cast requires exportConfiguration to return a ByteArrayOutputStream; any other
            // type raises ClassCastException, which the catch below reports. The password is
            // passed as submitted and may be null.
            ByteArrayOutputStream os = (ByteArrayOutputStream) this.vc.exportConfiguration(this.password);
            ByteArrayInputStream is = new ByteArrayInputStream(os.toByteArray());

            // The whole export is held in memory; the "export" result streams it out from here.
            this.inputStream = is;
            return "export";
        } catch (Exception ex) {
            ex.printStackTrace();
            log.error("Could not export configuration to file: " + ex.getMessage(), ex);
            addMessage(Message.ERROR, this.getText("general.export.config.failure") + ": " + ex.getLocalizedMessage());
            return "input";
        }
    }

    public InputStream getInputStream() {
        return this.inputStream;
    }

    public void setInputStream(InputStream inputStream) {
        this.inputStream = inputStream;
    }

    public String getPassword() {
        return this.password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getContentDisposition() {
        return this.contentDisposition;
    }

    public void setContentDisposition(String contentDisposition) {
        this.contentDisposition = contentDisposition;
    }

}
