package ch.dunes.model;

/**
 * Reads a model object back from the XML written by the matching XmlModelWriter.
 */
public interface XmlModelReader {

	/**
	 * Parses the given XML and returns the model object it describes.
	 */
	public Object readFromXml(String xmlContent);

	/**
	 * Id of the object as found in the last XML read.
	 */
	public String getExportedId();

	/**
	 * Version of the object as found in the last XML read.
	 */
	public String getExportedVersion();
}
