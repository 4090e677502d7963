/*
 * Checks that "object-name" is set, logs it at info level and reports success without using the
 * factory. A missing property raises InstallationException.
 */
package ch.dunes.vso.sdk.install;

import ch.dunes.model.client.IVSOFactoryClient;

import org.jboss.logging.Logger;

public class Action_StartWorkflow extends AbstractInstallationAction {

	@Override
	public boolean performInstallation(String moduleName, IVSOFactoryClient factory) throws InstallationException {

		String workflowObjectName = getProperty("object-name");
		if (workflowObjectName != null) {
			try {
				Logger.getLogger(this.getClass()).info("((PLACE HOLDER))  Starting workflow for installation : " + workflowObjectName);

				return true;
			} catch (Exception e) {
				// Unlike the script action, this keeps the original exception as the cause.
				throw new InstallationException("Unable to start workflow with object name : " + workflowObjectName, e);
			}

		} else {
			throw new InstallationException("Unable to start workflow, 'object-name' attribute not set ");
		}
	}

	public String getDisplayName() {
		return "Workflow execution";
	}
}
