/*
 * Deletes a batch of local paths as a LocalFileProcess: initialize checks every path first, then
 * executeCommand deletes them in order, counting one unit of progress per file.
 */
package ch.dunes.rcp.local;

import ch.dunes.rcp.RCPException;

import java.io.File;

public class LocalFileDelete extends LocalFileProcess {

	private String[] toRemove = null;

	/**
	 * Constructor for LocalFileDelete
	 * 
	 * @param toRemove
	 *            the paths of the files to delete
	 */
	public LocalFileDelete(String[] toRemove) {
		this.toRemove = toRemove;
	}

	/**
	 * All paths are checked before any is deleted, so one missing or unwritable path fails the
	 * whole batch with nothing removed.
	 */
	public void initialize() throws RCPException {
		for (int i = 0; i < this.toRemove.length; i++) {

			File f = new File(this.toRemove[i]);

			// Verify that the path exists (902: file does not exist)
			if (!f.exists()) {
				throw new RCPException("Local", this.toRemove[i], RCPException.ERROR_FILE_NOT_FOUND);
			}

			// Verify that we can access the file (920: cannot delete)
			if (!f.canRead()) {
				throw new RCPException("Local", this.toRemove[i], RCPException.ERROR_CANNOT_DELETE_FILE);
			}

			// Verify that we can write to the dir if the file
			// is a dir !
			if (!f.canWrite()) {
				throw new RCPException("Local", this.toRemove[i], RCPException.ERROR_CANNOT_DELETE_FILE);
			}
		}
		// Progress is counted in files, not bytes.
		this.setSize(this.toRemove.length);
	}

	public void executeCommand() throws RCPException {
		boolean success;
		int num = 0;

		// Stops at the first failed delete or on abort; files already deleted stay deleted.
		while (this.threadContinue && num < this.toRemove.length) {
			File fileToDelete = new File(this.toRemove[num]);
			success = fileToDelete.delete();

			if (!success) {

				throw new RCPException("Local", fileToDelete.getAbsolutePath(),
						RCPException.ERROR_CANNOT_DELETE_FILE);
			}

			num++;
			this.increaseCurrent(1);
		}
	}

	public void endProcess() {

	}

	public static void main(String argv[]) {

	}

	protected void deleteOnAbort() {
		// As this is a delete command,
		// there is nothing to undelete !:)
	}
}
