/*
 * FileElement subclass for directories; it adds no behaviour of its own.
 */
package ch.dunes.gui.xtest;

import java.io.File;

public class FileElementDir extends FileElement {

    public FileElementDir(File file) {
        super(file);
    }
}
