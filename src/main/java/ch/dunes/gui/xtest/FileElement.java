/*
 * Wraps a File and lists its children lazily, split into directory and file wrappers. Both lists
 * are built on the first call to either getter and cached afterwards.
 */
package ch.dunes.gui.xtest;

import java.io.File;
import java.util.Vector;

public class FileElement {

    private File file;
    private Vector files = null;
    private Vector directories = null;
    private boolean loaded = false;

    public FileElement(File file) {
        this.file = file;
    }

    public String getName() {
        return (file.getName());
    }

    /**
     * If listFiles returns null, for example for a plain file, both lists stay empty and loaded is
     * set, so the listing is not retried. An exception leaves loaded false, and the next getter
     * call rebuilds both lists.
     */
    private void load() {
        if (!loaded) {
            try {
                // New vectors on each attempt, so a retry after an exception does not keep partial
                // results.
                directories = new Vector();
                files = new Vector();
                File[] list = this.file.listFiles();
                if (list != null) {
                    for(int i = 0; i < list.length; i++) {
                        File f = list[i];
                        if (f.isDirectory()) {
                            FileElementDir fed = new FileElementDir(f);
                            directories.add(fed);
                        } else {
                            FileElementFile fef = new FileElementFile(f);
                            files.add(fef);
                        }
                    }
                }
                loaded = true;
             } catch (Exception e) {
                 e.printStackTrace();
             }
        }
    }

    public Vector getDirectories() {
        load();
        return (directories);
    }

    public Vector getFiles() {
        load();
        return (files);
    }


}
