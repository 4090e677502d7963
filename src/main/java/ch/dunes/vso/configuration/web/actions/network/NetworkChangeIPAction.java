/*
 * Handles a new IP address choice for the "network" element without saving it. prepare fetches the
 * element and sets the network.jsp template and the network title key, so the result renders with
 * those. execute relists the host addresses and, for a real choice, sets the model's DNS name from
 * a lookup of that address.
 */
package ch.dunes.vso.configuration.web.actions.network;

import ch.dunes.vso.configuration.web.commons.BaseAction;
import ch.dunes.vso.configuration.web.commons.ConfigurationEntry;
import ch.dunes.vso.configuration.web.commons.Message;
import ch.dunes.vso.configuration.web.commons.VSOConfiguration;
import ch.dunes.vso.configuration.web.commons.ValidationElement;
import ch.dunes.vso.configuration.web.commons.network.Config_Network;
import ch.dunes.vso.configuration.web.commons.network.IPHelper;

import com.opensymphony.xwork2.ModelDriven;

import java.util.List;

import org.apache.log4j.Logger;

public class NetworkChangeIPAction extends BaseAction implements ModelDriven<Config_Network>
{
	private static Logger log = Logger.getLogger(NetworkChangeIPAction.class);
	
	private Config_Network cn = null;
	private List<ValidationElement> validationErrors = null;
	
	private String[] ipAddresses;
	private String selectedIp;
	
	@Override
	public void prepare() throws Exception 
	{
		super.prepare();
		VSOConfiguration vc = getConfig();
		ConfigurationEntry ce = vc.getConfigurationEntry("network");
		this.cn = (Config_Network) ce.getConfigElement();
		
		this.setTemplatePath("network.jsp");
		this.setTitleKey("network.network.title");
	}
	
	@Override
	public String execute() throws Exception
	{
		log.debug("Executing NetworkChangeIPAction");
		
		// Relisted so the address list is available when the page renders again.
		ipAddresses = IPHelper.getIPAddresses();
		
		// The model's DNS name is only set when an address was chosen.
		if(!"-1".equals(this.selectedIp))
			cn.setDNSName(IPHelper.getDNSNameForIP(this.selectedIp));
		
		// selectedIp must not be null here. The "-1" sentinel adds an error message, but the
		// result stays "success".
		if(selectedIp.equals("-1"))
		{
			addMessage(Message.ERROR, getText("network.error.no.ip"));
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
		// validationErrors is only set through the setter
		if (validationErrors == null)
			return 0;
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
}
