/*
 * A Swing file chooser filter that shows directories and files whose names end in .package; its
 * static helpers supply extension patterns, their matching descriptions and a dialog title.
 */
package ch.dunes.model.pkg.impexp;

import java.io.File;

import javax.swing.filechooser.FileFilter;

public class PackageFileFilter extends FileFilter {

    public final static String FILE_EXTENSION = "package";

    @Override
    public boolean accept(File f) {
        if (f.isDirectory()) {
            return true;
        }

        // The match is case-sensitive, so a name ending in .PACKAGE is not shown.
        if (f.getName().endsWith(".package")) {
            return true;
        }

        return false;
    }

    public static String[] getExtensions() {
        // Each pattern pairs by index with the description at the same position in
        // getExtensionsDescription.
        return new String[] { "*.package", "*" };
    }

    public static String[] getExtensionsDescription() {
        return new String[] { _getDescription() + " (**." + FILE_EXTENSION + ") ", "All (*.*)" };
    }

    public static String getOpenTitle() {
        return "Open VMO Package";
    }

    public static String _getDescription() {
        return "VMO Package files";
    }

    @Override
    public String getDescription() {
        return _getDescription();
    }

    public static String getUserHomePath() {

        return null;
    }

}
