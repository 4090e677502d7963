/*
 * Shows and saves the server's IP address choice. prepare reloads the "network" element with
 * loadFromStream(null) and validates it. input lists the host's addresses with a display name for
 * each and preselects the saved address. execute stores the chosen address with
 * saveToStream(null), reruns the entry's validation and reports the outcome as a message. The
 * sentinel "-1" marks that no address is chosen, both on display and when a form comes back.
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
import java.util.Vector;

import org.apache.log4j.Logger;

public class NetworkAction extends BaseAction implements ModelDriven<Config_Network> {

	private static final long serialVersionUID = -2773223833820146809L;
	/**
	 * Value of selectedIp meaning no address is chosen; input sets it when the model has none and
	 * execute refuses it.
	 */
	private final static String VOID_SELECTED_IP = "-1";
	private static Logger log = Logger.getLogger(NetworkAction.class);

	private ConfigurationEntry ce = null;
	private Config_Network cn = null;
	private List<ValidationElement> validationErrors = null;

	private String[] ipAddresses;
	private String selectedIp;
	private String[] dnsNames;
	private int requestId;

	@Override
	public void prepare() throws Exception {
		super.prepare();
		VSOConfiguration vc = getConfig();
		this.ce = vc.getConfigurationEntry("network");
		this.cn = (Config_Network) this.ce.getConfigElement();

		this.cn.loadFromStream(null);

		this.validationErrors = this.cn.validateConfiguration(this.ce);
	}

	@Override
	public String input() throws Exception {
		log.debug("Executing NetworkAction");

		ipAddresses = IPHelper.getIPAddresses();

		Vector<String> result = new Vector<String>();
		String dnsName;
		// Builds dnsNames in the same order as ipAddresses, so index i of each refers to the same
		// address.
		for (int i = 0; i < ipAddresses.length; i++) {

			dnsName = IPHelper.getDNSNameForIP(ipAddresses[i]);

			if (dnsName == null) {
				dnsName = ipAddresses[i];
			}

			result.add(dnsName);
		}

		String[] dnsNames = new String[result.size()];
		result.toArray(dnsNames);

		setDnsNames(dnsNames);

		selectedIp = this.cn.getAdresseIp();

		if (selectedIp == null) {
			selectedIp = VOID_SELECTED_IP;
		}

		return "input";
	}

	@Override
	public String execute() throws Exception {

		log.debug("Executing NetworkSaveAction");
		// Refreshed before the check so the address list is present if the page is shown again
		// after an error.
		ipAddresses = IPHelper.getIPAddresses();

		// Rejected before the model is touched, so a missing choice leaves the stored
		// configuration as it was and returns "error" instead of "success".
		if (VOID_SELECTED_IP.equals(selectedIp)) {
			addMessage(Message.ERROR, getText("network.error.no.ip"));
			return "error";
		}
		
		this.cn.setIpAddress(selectedIp);
		this.cn.saveToStream(null);

		// Validation runs on the entry after saving, so the message reflects the address just
		// written.
		this.ce.doValidation();
		// -2 is the error state of the validated entry
		if (this.ce.getFinalState() == ConfigurationEntry.STATE_TESTING_ERROR) {
			addMessage(Message.ERROR, getText("network.configuration.save.failure"));
		} else {
			addMessage(Message.NOTICE, getText("network.configuration.save.success"));
		}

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

	public int getRequestId() {
		return requestId;
	}

	public void setRequestId(int requestId) {
		this.requestId = requestId;
	}

	public String[] getDnsNames() {
		return dnsNames;
	}

	public void setDnsNames(String[] dnsNames) {
		this.dnsNames = dnsNames;
	}

}
