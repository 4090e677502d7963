/*
 * Exports a certificate signing request for the configured key store. prepare fetches the key
 * store element from the "certificate" entry. execute asks it for the CSR as an input stream,
 * exposes that stream through getInputStream and returns "export". On any exception it stores the
 * message in exportResult and returns "error".
 */
package ch.dunes.vso.configuration.web.actions.keystore;

import ch.dunes.vso.configuration.web.commons.BaseAction;
import ch.dunes.vso.configuration.web.commons.ConfigurationEntry;
import ch.dunes.vso.configuration.web.commons.VSOConfiguration;
import ch.dunes.vso.configuration.web.commons.keystore.Config_KeyStore;

import java.io.InputStream;

import org.apache.log4j.Logger;

public class KeyStoreExportCSRAction extends BaseAction {
	private static Logger log = Logger.getLogger(KeyStoreExportCSRAction.class);
	private static final long serialVersionUID = 1L;
	private Config_KeyStore ck = null;
	private String exportResult;
	private String password;
	// Streaming properties
	private InputStream inputStream;
	
	public void prepare() throws Exception {
		super.prepare();
		this.setHasTabs(false);
		VSOConfiguration vc = super.getConfig();
		ConfigurationEntry ce = vc.getConfigurationEntry("certificate");
		this.ck= (Config_KeyStore) ce.getConfigElement();
	}

	public String execute() throws Exception {
		log.debug("Executing KeyStoreExportAction");
		try {
			// No password or other input is checked: each call tries the export, and the stream is
			// handed out exactly as returned.
			inputStream = ck.exportCSR();
			this.setExportResult("The VS-O CSR was successfully exported");
			return "export";
		} catch (Exception ex) {
			this.setExportResult(ex.getMessage());
			ex.printStackTrace();
			return "error";
		}
	}

	public String getExportResult() {
		return exportResult;
	}

	public void setExportResult(String exportResult) {
		this.exportResult = exportResult;
	}

	public InputStream getInputStream() throws Exception {
		return inputStream;
	}

	public void setInputStream(InputStream inputStream) {
		this.inputStream = inputStream;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

}
