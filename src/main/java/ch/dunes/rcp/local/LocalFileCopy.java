/*
 * Copies one local file to a local destination in 10 KB chunks, as a LocalFileProcess that the
 * base class runs on its worker thread. initialize checks the source, opens both streams and
 * records the source length as the progress size. executeCommand moves the bytes and reports each
 * chunk as progress. endProcess syncs the output and closes both streams. If the run is aborted
 * with deletion requested, deleteOnAbort removes the partly written destination.
 */
package ch.dunes.rcp.local;

import ch.dunes.rcp.RCPException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class LocalFileCopy extends LocalFileProcess {

	private String source = null;

	private String destination = null;

	private FileOutputStream fos = null;

	private FileInputStream fis = null;

	/**
	 * Closes the output before deleting, and ignores a failed close so the delete is still
	 * attempted; a failed delete is only logged to standard error.
	 */
	protected void deleteOnAbort() {
		if (this.fos != null) {
			try {
				this.fos.close();
			} catch (IOException e) {
				// If it should not close then it should delete !
			}
		}
		File dest = new File(this.destination);
		if (!dest.delete()) {
			System.err.println("Cannot delete file (Local Copy) '"
					+ this.destination + "' on abort !");
		}
	}

	/**
	 * Constructor for LocalFileCopy
	 * 
	 * @param source
	 *            java.lang.String
	 * @param destination
	 *            java.lang.String
	 */
	public LocalFileCopy(String source, String destination) {
		this.source = source;
		this.destination = destination;
	}

	public void initialize() throws RCPException {
		File f = new File(this.source);

		// Verify that the source path exists (902: file does not exist)
		if (!f.exists()) {
			throw new RCPException("Local", this.source, RCPException.ERROR_FILE_NOT_FOUND);
		}

		// Verify that we can read the file (910: file not readable)
		if (!f.canRead()) {
			throw new RCPException("Local", this.source, RCPException.ERROR_FILE_UNREADABLE);
		}

		try {
			File destFile = new File(this.destination);
			// Creates an empty destination if none exists; the FileOutputStream opened next
			// truncates an existing one.
			destFile.createNewFile();
			this.fos = new FileOutputStream(this.destination);
			this.fis = new FileInputStream(this.source);
		} catch (FileNotFoundException e) {
			// This catch must come before the IOException one because FileNotFoundException is its
			// subclass; either stream failing to open this way is reported as 902 on the source
			// path.
			throw new RCPException("Local", this.source, RCPException.ERROR_FILE_NOT_FOUND);

		} catch (IOException e) {
			// 901: destination not writable
			throw new RCPException("Local", this.destination, RCPException.ERROR_UNABLE_TO_CREATE_FILE);

		}

		// Size is in bytes, matching the byte counts that executeCommand passes to
		// increaseCurrent.
		this.setSize(f.length());
	}

	public void executeCommand() throws RCPException {
		File f = new File(this.source);
		byte[] buffer = new byte[10240];
		int len = 0;

		try {
			// Ends at end of input or when abort clears threadContinue, which leaves a partial
			// destination; a 25000-byte file is written as 10240, 10240 and 4520 bytes.
			while (((len = this.fis.read(buffer)) != -1)
					&& this.threadContinue == true) {
				this.fos.write(buffer, 0, len);
				this.fos.flush();
				this.increaseCurrent(len);
			}

		} catch (IOException e) {
			// 930: copy error
			throw new RCPException("Local", this.source, RCPException.ERROR_UNABLE_TO_COPY_FILE);
		}

	}

	/**
	 * Each step has its own try, so a failed sync or close never prevents the input stream from
	 * being closed.
	 */
	public void endProcess() {
		try {
			// Flush the buffers
			this.fos.flush();
			// Synchronize with buffer on disk
			this.fos.getFD().sync();
		} catch (Exception e) {
		}

		try {
			// Close the output stream
			this.fos.close();
		} catch (Exception e) {
		}

		try {
			// Close the input stream
			this.fis.close();
		} catch (Exception e) {
		}

	}
}
