/*
 * Holds the options for exporting a package: an allowed-operations string, empty by default, and
 * whether version history is exported, which defaults to true.
 */
package ch.dunes.model.pkg;

import java.io.Serializable;

/** Container for the package export options.
 */

public class PackageExportOption implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Allowed operations to be exported in the package.
	 */
	private String allowedOperations = "";

	private boolean exportVersionHistory = true;


	public String getAllowedOperations() {
		return allowedOperations;
	}
	public void setAllowedOperations(String allowedOperations) {
		this.allowedOperations = allowedOperations;
	}

	public void setExportVersionHistory(boolean exportVersionHistory) {
		this.exportVersionHistory = exportVersionHistory;
	}

	public boolean isExportVersionHistory() {
		return exportVersionHistory;
	}

}
