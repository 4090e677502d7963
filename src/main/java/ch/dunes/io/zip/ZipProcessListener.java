package ch.dunes.io.zip;

/**
 * Told of the progress of a ZipProcess.
 */
public interface ZipProcessListener {

	public void fileProcessEvent(ZipProcessEvent evt);
}
