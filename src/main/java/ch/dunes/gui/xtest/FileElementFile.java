/*
 * FileElement subclass for plain files; their child lists load as empty.
 */
package ch.dunes.gui.xtest;

import java.io.File;

public class FileElementFile extends FileElement {

    public FileElementFile(File file) {
        super(file);

    }
}
