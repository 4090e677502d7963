/*
 * Saves the "network" configuration element, with the values applied to it through getModel, and
 * checks it again. prepare fetches and validates the entry. execute writes the element with
 * saveToStream(null), validates again so validationErrors describes the saved state, and adds a
 * success notice.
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

public class NetworkConfigurationAction extends BaseAction implements ModelDriven<Config_Network> {
	private static final long serialVersionUID = -6710884822267576959L;
	private static Logger log = Logger.getLogger(NetworkConfigurationAction.class);

	private ConfigurationEntry ce = null;
	private Config_Network cn = null;
	private List<ValidationElement> validationErrors = null;

	private String[] ipAddresses;

	@Override
	public void prepare() throws Exception
	{
		super.prepare();
		VSOConfiguration vc = getConfig();
		ce = vc.getConfigurationEntry("network");
		cn = (Config_Network) this.ce.getConfigElement();
		validationErrors = cn.validateConfiguration(ce);
	}

	@Override
	public String execute() throws Exception {

		log.debug("Executing NetworkSaveAction");

		ipAddresses = IPHelper.getIPAddresses();

		cn.saveToStream(null);

		validationErrors = cn.validateConfiguration(ce);

		// The notice is added whatever the second validation finds; any problems are reported only
		// through validationErrors.
		addMessage(Message.NOTICE, getText("network.configuration.save.success"));

		return "success";
	}

	@Override
	public Config_Network getModel() {
		return this.cn;
	}

	public List<ValidationElement> getValidationErrors() {
		return validationErrors;
	}

	public void setValidationErrors(List<ValidationElement> validationErrors) {
		this.validationErrors = validationErrors;
	}

	public int getValidationErrorsSize() {
		// Returns 0 when validationErrors is null, for example after the setter was called with
		// null.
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
}
