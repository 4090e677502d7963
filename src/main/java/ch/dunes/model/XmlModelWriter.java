package ch.dunes.model;

/**
 * Writes a model object as XML, to be read back by the matching XmlModelReader.
 */
public interface XmlModelWriter {

	public String writeAsXml(Object object);
}
