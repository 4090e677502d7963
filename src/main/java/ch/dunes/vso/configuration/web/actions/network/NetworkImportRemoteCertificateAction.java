/*
 * Fetches a remote server's certificate into the "network" configuration element, given the
 * server's address in remoteServerUrl. execute rejects an empty value and plain http and checks
 * that the address parses as a URL. It then calls doGetCertificateRemote and reports success or
 * the returned error as a message. Every path returns "success", and ipAddresses, selectedIp and
 * certificates are neither read nor set by execute.
 */
package ch.dunes.vso.configuration.web.actions.network;

import ch.dunes.vso.configuration.web.commons.BaseAction;
import ch.dunes.vso.configuration.web.commons.ConfigurationEntry;
import ch.dunes.vso.configuration.web.commons.Message;
import ch.dunes.vso.configuration.web.commons.VSOConfiguration;
import ch.dunes.vso.configuration.web.commons.ValidationElement;
import ch.dunes.vso.configuration.web.commons.network.Config_Network;

import com.opensymphony.xwork2.ModelDriven;

import java.net.MalformedURLException;
import java.net.URL;
import java.security.cert.X509Certificate;
import java.util.List;

import org.apache.log4j.Logger;

public class NetworkImportRemoteCertificateAction extends BaseAction implements ModelDriven<Config_Network>
{
	private static Logger log = Logger.getLogger(NetworkImportRemoteCertificateAction.class);
	
	private Config_Network cn = null;
	private List<ValidationElement> validationErrors = null;
	
	private String[] ipAddresses;
	private String selectedIp;
	
	private String remoteServerUrl;
	
	private List<X509Certificate> certificates = null;
	
	@Override
	public void prepare() throws Exception 
	{
		super.prepare();
		
		VSOConfiguration vc = getConfig();
		ConfigurationEntry ce = vc.getConfigurationEntry("network");
		this.cn = (Config_Network) ce.getConfigElement();
		this.validationErrors = cn.validateConfiguration(ce);
	}
	
	@Override
	public String execute() throws Exception
	{
	    log.debug("Executing NetworkImportRemoteCertificateAction");
	    
	    // Null and the empty string are both treated as missing input.
	    if(remoteServerUrl==null || remoteServerUrl.length()==0)
	    {
	    	addMessage(Message.ERROR, getText("network.import.cert.url.notext"));
	    	return "success";
	    }
	    
	    if(remoteServerUrl.startsWith("http://"))
	    {
	    	addMessage(Message.ERROR, getText("network.error.use.https"));
	    	return "success";
	    }
	    
	    String fullUrl = remoteServerUrl;
	    if(!remoteServerUrl.contains("://"))
	    	fullUrl = "https://"+remoteServerUrl;
	    
	    try{
	    	// The new URL is built only to test the syntax and is then discarded; a
	    	// MalformedURLException ends the action with an error message.
	    	new URL(fullUrl);
	    } catch (MalformedURLException e) {
	    	addMessage(Message.ERROR, getText("network.import.certificate.invalid.url"));
	    	return "success";
	    }
	    
	    // The service receives remoteServerUrl as entered, not fullUrl. A null return means
	    // success; any other value is error text added after the localized failure message, which
	    // also takes the address as its argument.
	    String error = this.cn.doGetCertificateRemote(remoteServerUrl);
	    if(error == null) {
	    	addMessage(Message.NOTICE, getText("network.certificate.load.url.save.success"));
	    } else {
	    	addMessage(Message.ERROR, getText("network.import.certificate.save.fail", new String[]{remoteServerUrl}) + " " +error);
	    }
		
		return "success";
	}

	@Override
	public Config_Network getModel() 
	{
		return this.cn;
	}

	public List<ValidationElement> getValidationErrors() {
		return validationErrors;
	}

	public void setValidationErrors(List<ValidationElement> validationErrors) {
		this.validationErrors = validationErrors;
	}
	
	public int getValidationErrorsSize()
	{
		return validationErrors.size();
	}

	public String[] getIpAddresses() {
		return ipAddresses;
	}

	public void setIpAddresses(String[] ipAddresses) {
		this.ipAddresses = ipAddresses;
	}

	public String getSelectedIp() {
		return selectedIp;
	}

	public void setSelectedIp(String selectedIp) {
		this.selectedIp = selectedIp;
	}
	
	public String getRemoteServerUrl() {
		return remoteServerUrl;
	}

	public void setRemoteServerUrl(String remoteServerUrl) {
		this.remoteServerUrl = remoteServerUrl;
	}

	public List<X509Certificate> getCertificates() {
		return certificates;
	}

	public void setCertificates(List<X509Certificate> certificates) {
		this.certificates = certificates;
	}
}
