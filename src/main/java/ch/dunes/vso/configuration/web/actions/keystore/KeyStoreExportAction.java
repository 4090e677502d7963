/*
 * Exports the configured key store, protected by a password the user supplies, as a downloadable
 * stream. prepare fetches the key store element from the "certificate" entry. When a non-empty
 * password is set, execute calls exportKeyStore, copies the bytes into an in-memory input stream
 * exposed through getInputStream and returns "export".
 */
package ch.dunes.vso.configuration.web.actions.keystore;

import ch.dunes.vso.configuration.web.commons.BaseAction;
import ch.dunes.vso.configuration.web.commons.ConfigurationEntry;
import ch.dunes.vso.configuration.web.commons.VSOConfiguration;
import ch.dunes.vso.configuration.web.commons.keystore.Config_KeyStore;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.log4j.Logger;

public class KeyStoreExportAction extends BaseAction {
	private static Logger log = Logger.getLogger(KeyStoreExportAction.class);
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
		OutputStream os = null;
		// Without a password nothing is exported and exportResult is left unchanged. The failure
		// path below also returns "success", so only exportResult tells the two cases apart.
		if ( password != null && password.length() > 0 ) {
			try {
				os = ck.exportKeyStore(password);
				// The returned OutputStream is cast to ByteArrayOutputStream so its bytes can be
				// read back; a ClassCastException here would be caught below like any other error.
				ByteArrayInputStream is = new ByteArrayInputStream(((ByteArrayOutputStream)os).toByteArray());
				this.inputStream = is;
				this.setExportResult("The VS-O certificate was successfully exported");
				return "export";
			} catch(Exception ex) {
				this.setExportResult(ex.getMessage());
				ex.printStackTrace();
				return "success";
			}
		}
		return "success";
	}
	
	public String getExportResult() {
		return exportResult;
	}

	public void setExportResult(String exportResult) {
		this.exportResult = exportResult;
	}

	public InputStream getInputStream() throws Exception {
		return this.inputStream;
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
