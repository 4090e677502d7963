/*
 * Runs an installation script packaged as a plugin resource. The "resource" property names it, the
 * whole stream is read into memory and turned into text, and the text runs with the factory's user
 * token. Every failure, including a missing resource, becomes an InstallationException naming the
 * module and resource.
 */
package ch.dunes.vso.sdk.install;

import ch.dunes.io.ByteArrayHelper;
import ch.dunes.model.client.IVSOFactoryClient;
import ch.dunes.scripting.common.ScriptLauncherHelper;
import ch.dunes.util.UserToken;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.management.MBeanException;

public class Action_ExecuteScript extends AbstractInstallationAction {

	@Override
	public boolean performInstallation(String moduleName, IVSOFactoryClient factory) throws InstallationException {
		String res = getProperty("resource");
		if (res != null) {
			try {
				InputStream in = getResourceStream(res);
				if (in == null) {
					// Thrown inside the try, so the catch below re-wraps it with the "Unable to
					// execute installation script" message.
					throw new InstallationException("(plugin - " + moduleName + ") Unable to execute installation script resource script '" + res + "' not found !");
				}
				ByteArrayOutputStream out = new ByteArrayOutputStream(128);
				ByteArrayHelper.fillOutputStream(in, out, 128);
				in.close();

				// Uses the platform default charset to decode the bytes.
				String script = new String(out.toByteArray());

				UserToken token = factory.getUserToken();
				ScriptLauncherHelper.executeScript(token, script, null, null);
				return true;
			} catch (Exception e) {
				String error = e.getMessage();
				// An MBeanException wraps the real failure, so its target's message is reported
				// when one exists.
				if (e instanceof MBeanException) {
					Exception target = ((MBeanException) e).getTargetException();
					if (target != null) {
						error = target.getMessage();
					}
				}
				log.debug("(plugin - " + moduleName + ") Install script error : " + error, e);
				// Only the message text goes in, so the stack trace survives only in the debug log
				// above.
				throw new InstallationException("(plugin - " + moduleName + ") Unable to execute installation script '" + res + "' , reason : " + error);
			}

		} else {
			throw new InstallationException("(plugin - " + moduleName + ") Unable to execute installation script, 'resource' attribute not set ");
		}
	}

	public String getDisplayName() {
		return "Script execution";
	}
}
