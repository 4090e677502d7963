/*
 * Runs the server controls of the configuration web pages: start, stop and restart through
 * Config_Server, install or remove it as a service, refresh its displayed status, and restart the
 * web server. prepare must run first, because it builds the fresh Config_Server, the empty
 * error-message list and the server configuration entry that the action methods read. Start and
 * stop poll ConfigurationUtils.getServiceStatus once a second for up to twenty checks before
 * returning, and restart waits for the stop the same way before starting again. Failures become
 * ERROR messages built from the exception text and return "error". The five control methods set
 * serverStatus in a finally block, so the page shows a status even after a failure.
 */
package ch.dunes.vso.configuration.web.actions.server;

import ch.dunes.vso.configuration.web.commons.BaseAction;
import ch.dunes.vso.configuration.web.commons.ConfigurationEntry;
import ch.dunes.vso.configuration.web.commons.ConfigurationUtils;
import ch.dunes.vso.configuration.web.commons.Message;
import ch.dunes.vso.configuration.web.commons.VSOConfiguration;
import ch.dunes.vso.configuration.web.commons.ValidationElement;
import ch.dunes.vso.configuration.web.commons.server.Config_Server;
import ch.dunes.vso.configuration.web.commons.services.AbstractServiceManager;
import ch.dunes.vso.configuration.web.commons.services.ServiceManagerFactory;

import com.opensymphony.xwork2.ModelDriven;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * Server Controller: starts, stops and restarts the server and
 * installs or uninstalls it as a service.
 * 
 */
public class ServerAction extends BaseAction implements ModelDriven<Config_Server> {

	private static final long serialVersionUID = 5L;
	private static Logger log = Logger.getLogger(ServerAction.class);

	// Server 'model'
	private Config_Server cs = null;

	// Where we bind errors
	private List<ValidationElement> validationErrors = null;

	private String serverStatus;
	private String mode;
	/**
	 * Collects exception texts that are passed as arguments to the failure messages; prepare
	 * creates it anew.
	 */
	private List<String> systemErrorMessageList;
	private ConfigurationEntry serverConfigurationEntry;

	private Vector<ConfigurationEntry> dependencyErrors;
	private String actionName = "ServerAction";

	@Override
	public void prepare() throws Exception {
		super.prepare();
		VSOConfiguration vc = this.getConfig();
		this.serverConfigurationEntry = vc.getConfigurationEntry("server");
		this.systemErrorMessageList = new ArrayList<String>();
		this.setHasTabs(false);
		this.setTemplatePath("server.jsp");
		this.cs = new Config_Server();
	}

	public String startServer() {
		log.info("Starting server");
		String result = "success";
		try {
			cs.startServerRemotely();
			this.addMessage(Message.NOTICE, this.getText("server.start.message.success"));
		} catch (Exception e) {
			log.error("Server failed to start: " + e.getMessage());
			systemErrorMessageList.add(e.getLocalizedMessage());
			// This return skips the status polling below, but the finally block still runs and
			// sets the starting status.
			this.addMessage(Message.ERROR, this.getText("server.start.message.fail", systemErrorMessageList));
			return "error";
		} finally {
			setServerStatus(this.getText("server.status.starting"));
		}

		// Let's poll for about 20sec to get the server status
		int status = ConfigurationUtils.getServiceStatus();
		// Waits while the service still reports STOPPED, for at most 20 one-second sleeps, so
		// about 20 seconds. Success is returned even if the status never changes, because the
		// remote start itself did not throw.
		for (int count = 0; status == AbstractServiceManager.STOPPED && count < 20; count++) {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
			}
			status = ConfigurationUtils.getServiceStatus();
		}
		return result;
	}

	public String stopServer() {
		log.info("Stopping server");
		String result = "success";
		try {
			cs.stopServerRemotely();
			this.addMessage(Message.NOTICE, this.getText("server.stop.message.success"));
		} catch (Exception e) {
			log.error("Server failed to stop: " + e.getMessage());
			systemErrorMessageList.add(e.getLocalizedMessage());
			this.addMessage(Message.ERROR, this.getText("server.stop.message.fail", systemErrorMessageList));
			return "error";
		} finally {
			setServerStatus(this.getText("server.status.stopping"));
		}

		// Let's poll for about 20sec to get the server status
		int status = ConfigurationUtils.getServiceStatus();
		// Mirrors the start wait: polling ends once the status is no longer RUNNING or after 20
		// sleeps.
		for (int count = 0; status == AbstractServiceManager.RUNNING && count < 20; count++) {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
			}
			status = ConfigurationUtils.getServiceStatus();
		}
		return result;
	}

	public String restartServer() {
		log.info("Restarting server");
		String result = "success";
		try {
			cs.stopServerRemotely();
			int status = ConfigurationUtils.getServiceStatus();
			log.debug("Restart Server - Stopping server - server status is: " + status);

			// Polls once a second while the status exceeds 1. The twentieth check throws, so the
			// server is not started again and the error message carries the restart-stop text.
			int count = 0;
			// Let's wait for the server to stop
			while (status > 1 && count < 20) {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
				}
				count++;
				status = ConfigurationUtils.getServiceStatus();
				log.debug("Restart Server - Getting the server status after server stop (during restart action). This is the number of times it has been checked : " + count);
				if (count == 20){
					throw new Exception(this.getText("server.restart.stop.fail"));
				}
			}
			cs.startServerRemotely();
			this.addMessage(Message.NOTICE, this.getText("server.restart.message.success"));
		} catch (Exception e) {
			log.error("Server failed to restart: " + e.getMessage());
			systemErrorMessageList.add(e.getLocalizedMessage());
			this.addMessage(Message.ERROR, this.getText("server.restart.message.fail", systemErrorMessageList));
			result = "error";
		} finally {
			// The status is set to starting even when the restart failed.
			setServerStatus(this.getText("server.status.starting"));
		}
		return result;
	}

	public String installService() {
		log.info("Install server as service");
		String result = "success";
		try {
			cs.installAsService();
			this.addMessage(Message.NOTICE, this.getText("server.install.as.service.message.success"));
		} catch (Exception e) {
			log.error(e.getMessage());
			systemErrorMessageList.add(e.getLocalizedMessage());
			this.addMessage(Message.ERROR, this.getText("server.install.as.service.message.fail", systemErrorMessageList));
			result = "error";
		} finally {
			// Reads the status back from Config_Server rather than assuming the install took
			// effect.
			setServerStatus(cs.refreshStatus());
		}
		return result;
	}

	public String uninstallService() {
		log.info("Install server as service");
		String result = "success";
		try {
			cs.uninstallAsService();
			this.addMessage(Message.NOTICE, this.getText("server.uninstall.as.service.message.success"));
		} catch (Exception e) {
			log.error(e.getMessage());
			systemErrorMessageList.add(e.getLocalizedMessage());
			this.addMessage(Message.ERROR, this.getText("server.uninstall.as.service.message.fail", systemErrorMessageList));
			result = "error";
		} finally {
			setServerStatus(cs.refreshStatus());
		}
		return result;
	}

	public String refreshServer() {
		setServerStatus(cs.refreshStatus());
		return "success";
	}

	
	public String webServerRestart(){
		log.info("Restart web server");
		Map<String,String> sessionAtts = this.getSession();        		
		// Marker read by isUpAgain; while it is still in the session, that check fails.
		sessionAtts.put("SESSION_CHECK", "session_check");
		this.setSession(sessionAtts);
		String result = "success";

		try{
			ServiceManagerFactory.createServiceManager().restartWebserver();
		}
		catch(Exception e){
			log.error("Failed to restart web server: " +e.getMessage());
			this.addMessage(Message.ERROR,this.getText("ts.web.server.restart.fail", e.getLocalizedMessage() ));
			result = "error";
		}
		return result;
	}

	/**
	 * Throws while the SESSION_CHECK marker set by webServerRestart is still in the session. It
	 * returns success only once the marker is absent or there is no session map.
	 */
	public String isUpAgain() throws Exception{
		log.info("In Check action");
		Map<String,String> sessionAtts = this.getSession();
		String sessionCheck = null;
		if(sessionAtts != null){
			sessionCheck = sessionAtts.get("SESSION_CHECK");
		}
		if(sessionCheck != null){
			throw new Exception("The web server is not down yet");
		}
		else{
			return "success";
		}
	}

	public String execute() {
		// checkDependencies is inherited. Any entry it returns switches the page to depends.jsp
		// under /WEB-INF/pages instead of showing the server status.
		this.dependencyErrors = checkDependencies(this.serverConfigurationEntry);
		if (this.dependencyErrors.size() > 0) {
			this.setTemplatePath("/WEB-INF/pages", "depends.jsp");
			return "depends";
		}
		return refreshServer();
	}

	public Config_Server getModel() {
		return cs;
	}

	public List<ValidationElement> getValidationErrors() {
		return validationErrors;
	}

	public void setValidationErrors(List<ValidationElement> validationErrors) {
		this.validationErrors = validationErrors;
	}

	public int getValidationErrorsSize() {
		return this.validationErrors.size();
	}

	public String getServerStatus() {
		return serverStatus;
	}

	public void setServerStatus(String serverStatus) {
		this.serverStatus = serverStatus;
	}

	public String getMode() {
		return mode;
	}

	public void setMode(String mode) {
		this.mode = mode;
	}

	public Vector<ConfigurationEntry> getDependencyErrors() {
		return dependencyErrors;
	}

	public void setDependencyErrors(Vector<ConfigurationEntry> dependencyErrors) {
		this.dependencyErrors = dependencyErrors;
	}

	public String getActionName() {
		return this.actionName;
	}
}
