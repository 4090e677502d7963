/*
 * Removes one certificate from the "network" configuration element. The certificate field, set
 * through its setter, names the certificate to remove. execute passes it to
 * removeSelectedCertificate and turns the outcome into a notice or an error message. No validation
 * runs, and the result is "success" either way.
 */
package ch.dunes.vso.configuration.web.actions.network;

import ch.dunes.vso.configuration.web.commons.BaseAction;
import ch.dunes.vso.configuration.web.commons.ConfigurationEntry;
import ch.dunes.vso.configuration.web.commons.Message;
import ch.dunes.vso.configuration.web.commons.VSOConfiguration;
import ch.dunes.vso.configuration.web.commons.network.Config_Network;

import com.opensymphony.xwork2.ModelDriven;

import org.apache.log4j.Logger;

public class NetworkCertificateRemoveAction extends BaseAction implements ModelDriven<Config_Network> {

	private static Logger log = Logger.getLogger(NetworkCertificateRemoveAction.class);
	private static final long serialVersionUID = 1L;

	private Config_Network cn = null;
	/**
	 * Identifies the certificate to remove and is passed unchanged to removeSelectedCertificate.
	 */
	private String certificate;
	private int requestId;
	
	@Override
	public void prepare() throws Exception {
		
		super.prepare();
		
		VSOConfiguration vc = getConfig();
		ConfigurationEntry ce = vc.getConfigurationEntry("network");
		this.cn = (Config_Network) ce.getConfigElement();
	}
	
	@Override
	public String execute() throws Exception {
	    log.debug("Executing NetworkCertificateRemoveAction");
	        
	    // A null return means the removal succeeded; any other value is error text, appended after
	    // a colon to the localized failure message.
	    String error = this.cn.removeSelectedCertificate(this.certificate);
	    if(error == null) {
	    	addMessage(Message.NOTICE, getText("network.certificate.remove.success"));
	    } else {
	    	addMessage(Message.ERROR, getText("network.import.certificate.remove.fail")+": "+error);
	    }
	        	            	
		return "success";
	}
	
	@Override
	public Config_Network getModel() 
	{
		return this.cn;
	}

	public int getRequestId() {
		return requestId;
	}

	public void setRequestId(int requestId) {
		this.requestId = requestId;
	}

	public String getCertificate() {
		return certificate;
	}

	public void setCertificate(String certificate) {
		this.certificate = certificate;
	}

}
