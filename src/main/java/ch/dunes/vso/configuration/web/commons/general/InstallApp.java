/*
 * Installs an uploaded file chosen by the ending of its name. A ".vmoapp" file goes through
 * VSOAPPInstalller.remoteInstallApplication, whose InstallProcess copies its plug-ins into place
 * and then cleans up its temp files. A ".dar" file is copied into the plugin install path, after
 * checking that the target stays inside that folder, and then handed to installWar. Failures are
 * reported as a list holding a single Error entry.
 */
package ch.dunes.vso.configuration.web.commons.general;

import ch.dunes.io.FileHelper;
import ch.dunes.vso.configuration.web.commons.ConfigurationUtils;
import ch.dunes.vso.sdk.conf.ConfigurationError;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Vector;

import org.apache.log4j.Logger;

public class InstallApp {
	
	private static Logger log = Logger
	.getLogger(InstallApp.class);
	
	/**
	 * Returns the install process's info lines when a vmoapp succeeds. It returns null when a dar
	 * succeeds and for any other file ending.
	 */
	public static List<ConfigurationError> InstallAppFile(File fileToInstall, String fileName) throws FileNotFoundException, IOException 
	{
		if (fileName.endsWith(".vmoapp"))
		{
            log.debug("<========= installing vmoapp "+fileName+"  ====================>");
			try {
				InstallProcess installProc = VSOAPPInstalller
				.remoteInstallApplication(new FileInputStream(fileToInstall));

				// The finally block makes cleanup delete the temp files even when copying fails;
				// the info lines are read after cleanup.
				try {
					installProc.copyToPluginDirectory();
				} finally {
					installProc.cleanup();
				}
				return installProc.getInfoLines();
			} catch (Exception e) {
				log.error(e.getMessage());
				Vector<ConfigurationError> infoLines = new Vector<ConfigurationError>();
	    		infoLines.add(
					new ConfigurationError( ConfigurationError.Severity.Error
	                        ,"Installation"
	                        ,"Error installing vmoapp "+fileName));
				return infoLines;
			}
		}
		else 
		{
			if (fileName.endsWith(".dar"))
			{
	            log.debug("<========= installing plugin "+fileName+"  ====================>");
	            // fileName is appended to the plugin folder. A name such as "../x.dar"
	            // canonicalizes outside that folder and is rejected below, before anything is
	            // written.
	            String pluginPath = ConfigurationUtils.getPluginInstallPath();
	            String newDarName = FileHelper.appendToPath(pluginPath,fileName);
	            File target = new File(newDarName);
	            if (!isInsideFolder(pluginPath, target))
	            {
	            	log.error("Plugin file name is not valid: " + fileName);
	            	Vector<ConfigurationError> infoLines = new Vector<ConfigurationError>();
	            	infoLines.add(
	            		new ConfigurationError( ConfigurationError.Severity.Error
	            				,"Installation"
	            				,"Error installing plugin "+fileName));
	            	return infoLines;
	            }
                // Both streams are declared outside the try so the catch can close whichever ones
                // were opened.
                FileOutputStream out = null;
                InputStream in = null;
				try {
					out = new FileOutputStream(target);
	                BufferedOutputStream dest = new BufferedOutputStream(out);			
					in = new FileInputStream(fileToInstall);
	                BufferedInputStream is = new BufferedInputStream(in);				
					
	                int currentByte;
	                // establish buffer for reading file
	                int BUFFER = 2048;	
	                byte data[] = new byte[BUFFER];

	                // read from tempfile and write to chosen file
	                while ((currentByte = is.read(data, 0, BUFFER)) != -1) 
	                {
	                    dest.write(data, 0, currentByte);
	                }
	                
	                // All streams are flushed and closed before installWar so that the dar is
	                // complete on disk when it is installed.
	                dest.flush();
	                dest.close();
	                in.close();
	                out.close();
	                VSOAPPInstalller.installWar(target,null);
				} catch (Exception e) {
					// On failure the streams are closed quietly and the partly written target is
					// deleted, so no incomplete dar is left in the plugin folder.
					ConfigurationUtils.closeQuietly(in);
					ConfigurationUtils.closeQuietly(out);
					target.delete();
					log.error(e.getMessage());
					Vector<ConfigurationError> infoLines = new Vector<ConfigurationError>();
		    		infoLines.add(
						new ConfigurationError( ConfigurationError.Severity.Error
		                        ,"Installation"
		                        ,"Error installing plugin "+fileName));
		    		return infoLines;
				}
			}
			else 
			{
				// Unknown endings are only logged; the method then returns null.
				log.error("File to install is not vsoapp or dar");
			}
		}
		return null;
	}
	
	/**
	 * Canonical paths resolve ".." and links before comparing. The separator is appended to the
	 * base so that a sibling folder does not match: with base /opt/plugins, the target
	 * /opt/plugins2/a.dar does not start with "/opt/plugins/" and is rejected.
	 */
	private static boolean isInsideFolder(String baseDir, File target) throws IOException {
		String base = new File(baseDir).getCanonicalPath();
		String path = target.getCanonicalPath();
		return path.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
	}
	
}
