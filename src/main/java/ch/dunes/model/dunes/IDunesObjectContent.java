package ch.dunes.model.dunes;

/**
 * The content part of a model object (script, XML body...), stored apart from its header object.
 */
public interface IDunesObjectContent {

	public String getId();
}
