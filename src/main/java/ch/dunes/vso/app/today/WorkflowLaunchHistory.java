/*
 * Keeps a per-user history of up to 15 launched workflows as one shared instance, created by
 * setupCommonWorkflowLaunchHistory and returned by getCommonWorkflowLaunchHistory, which gives
 * null until setup has run. The constructor loads the user's history file right away, addToHistory
 * rewrites the file after every addition, and load or save failures are only logged.
 */
package ch.dunes.vso.app.today;

import ch.dunes.model.client.IVSOFactoryClient;
import ch.dunes.model.workflow.Workflow;

import java.io.FileInputStream;
import java.io.FileOutputStream;

import org.jboss.logging.Logger;

public class WorkflowLaunchHistory extends URIHistory {
    
	protected Logger log = Logger.getLogger(getClass());
	
	private static WorkflowLaunchHistory _common;
	
	private IVSOFactoryClient factory;
	
	private WorkflowLaunchHistory(IVSOFactoryClient factory) {
		this.factory = factory;
		setHistorySize(15);
		loadHistory();
	}
	
	public void loadHistory() {
		try {
			FileInputStream in = new FileInputStream(getStorePath());
			try {
				load(in,this.factory);
			} finally {
				in.close();
			}
		} catch (Exception e) {
			this.log.error("Unable to load workflow history, reason : "+e.getMessage());
		}
	}

	public void saveHistory() {
		try {
			FileOutputStream out = new FileOutputStream(getStorePath());
			try {
				store(out);
			} finally {
				out.close();
			}
		} catch (Exception e) {
			this.log.error("Unable to save workflow history, reason : "+e.getMessage());
		}
	}
	
	public String getStorePath() {
	    String uname = this.factory.getVSOUser().getLdapUser().getCommonName();
		// Example: with the user.home property "/home/u1" and the common name "u1", the path is
		// "/home/u1/.vmware/u1-workflow-list.xml".
		return System.getProperties().get("user.home") + "/" +  ".vmware" + "/" + uname + "-workflow-list.xml";
	}

	public void addToHistory(Workflow workflow) {
		addObject(workflow);
		saveHistory();
	}

	public static WorkflowLaunchHistory getCommonWorkflowLaunchHistory() {
		return _common;
	}

	public static void setupCommonWorkflowLaunchHistory(IVSOFactoryClient factory) {
		_common = new WorkflowLaunchHistory(factory);
	}
}
