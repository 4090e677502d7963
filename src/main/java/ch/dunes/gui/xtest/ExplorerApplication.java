/*
 * Test application that starts from an XML description loaded off the classpath. When the base
 * class does not take over startup, it opens a window on the file system root. Preferences are
 * stored under a fixed name.
 */
package ch.dunes.gui.xtest;

import ch.dunes.gui.UIUtils;
import ch.dunes.gui.application.Application;
import ch.dunes.gui.application.xml.ApplicationReader;

import java.io.File;

public class ExplorerApplication extends Application {

    /**
     * Return the name of the user preferences to be used.
     */

    public String getApplicationPreferencesName() {
        return ("dunes-sops");
    }

    public boolean applicationStarted(String[] args) {
        // A false result from the base class opens the default window on "/". Either way, startup
        // reports success.
        if (!super.applicationStarted(args)) {
            File file = new File("/");
            FileElementDir f = new FileElementDir(file);
            showWindow(f);
        }
        return (true);
    }

    public static void main(String[] args) {
        try {
            UIUtils.setDunesLookAndFeel();

            ApplicationReader.loadResourceApplication(ExplorerApplication.class.getClassLoader(), "ch/dunes/gui/xtest/Explorer_app.xml", args);
         } catch (Exception e) {
            initError(e);
        }
    }

}
