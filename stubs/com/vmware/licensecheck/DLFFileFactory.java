/*
 * Stand-in for the outside licence library (not served by any registry). It stands for a licence
 * check that always refuses: no serial number is valid and no licence file is ever read.
 */
package com.vmware.licensecheck;

import java.io.File;
import java.util.Vector;

/** Licence files of a folder: a missing folder is code 1, no file code 3, and any file is unreadable here (code 2). */
public class DLFFileFactory implements IDLFFactory {

	private final String path;

	public DLFFileFactory(String path) {
		this.path = path;
	}

	public Vector<DormantLicense> getDLFList() throws DLFException {
		File dir = new File(path);
		if (!dir.isDirectory()) {
			throw new DLFException(1L, "No licence folder " + path);
		}
		File[] files = dir.listFiles();
		if (files == null || files.length == 0) {
			throw new DLFException(3L, "No licence file in " + path);
		}
		throw new DLFException(2L, "Unreadable licence file in " + path);
	}
}
