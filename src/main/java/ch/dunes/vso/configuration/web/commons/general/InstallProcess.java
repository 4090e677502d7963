/*
 * Collects temp dar files, each paired with the plugin name to install it under.
 * copyToPluginDirectory copies each file into the plugin install path and deletes its temp copy,
 * and cleanup deletes any remaining temp files and empties the list. The caller sets the
 * application name and info lines, and this class only carries them.
 */
package ch.dunes.vso.configuration.web.commons.general;

import ch.dunes.io.FileHelper;
import ch.dunes.vso.configuration.web.commons.ConfigurationUtils;
import ch.dunes.vso.sdk.conf.ConfigurationError;

import java.io.File;
import java.io.IOException;
import java.util.Vector;

public class InstallProcess {
    private Vector<DarElement> darToInstall = new Vector<DarElement>();

    private String appName; 
    
    private Vector<ConfigurationError> infoLines;
    
    
    public void addDarToinstall( File tempFile, String pluginName ) {
        darToInstall.add( new DarElement( tempFile, pluginName ) );
    }


    /**
     * Works in the order the files were added. The first name that resolves outside the plugin
     * folder throws, which leaves earlier plug-ins already copied and later ones untouched until
     * cleanup deletes their temp files.
     */
    public void copyToPluginDirectory() throws IOException {

        for ( DarElement source: darToInstall )
        {
            String pluginName = source.pluginName;
            String pluginPath = ConfigurationUtils.getPluginInstallPath();
            String dst = FileHelper.appendToPath( pluginPath, pluginName );
            File dest = new File( dst );
            if ( !isInsideFolder( pluginPath, dest ) ) {
                throw new IOException( "Plugin file name is not valid: " + pluginName );
            }
            FileHelper.copyFile( source.tempFile, dest );
            // The temp copy is deleted once it has been copied, so cleanup only has to delete the
            // ones still left.
            source.tempFile.delete();
        }        
    }


    private static boolean isInsideFolder( String baseDir, File target ) throws IOException {
        String base = new File( baseDir ).getCanonicalPath();
        String path = target.getCanonicalPath();
        // With base /opt/plugins, the target /opt/plugins/../x.dar canonicalizes to /opt/x.dar,
        // which does not start with "/opt/plugins/", so it is refused.
        return path.startsWith( base.endsWith( File.separator ) ? base : base + File.separator );
    }


    /**
     * File.delete returns false for files that are already gone, so calling this after a
     * successful copy does no harm. After the list is cleared, getFileCount is 0 and another copy
     * does nothing.
     */
    public void cleanup()
        throws IOException {
        for ( DarElement source: darToInstall )
        {
            source.tempFile.delete();
        }
        darToInstall.clear();
    }


    private class DarElement {
        File tempFile;

        String pluginName;


        public DarElement( File f, String name ) {
            tempFile = f;
            pluginName = name;
        }
    }
    

    public int getFileCount() {
        return darToInstall.size();
    }


    /**
     * Stays null until setInfoLines is called.
     */
    public Vector<ConfigurationError> getInfoLines() {
		return infoLines;
	}


	public void setInfoLines(Vector<ConfigurationError> infoLines) {
		this.infoLines = infoLines;
	}


	public String getApplicationName() {
		return appName;
	}


	public void setApplicationName(String val) {
		appName = val;
	}
}
