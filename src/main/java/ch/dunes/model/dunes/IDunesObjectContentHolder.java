package ch.dunes.model.dunes;

import ch.dunes.model.IObjectFactory;

/**
 * A model object whose content is stored as a separate IDunesObjectContent.
 */
public interface IDunesObjectContentHolder {

	public IDunesObjectContent getDunesObjectContent();

	public void setDunesObjectContent(IDunesObjectContent content);

	public void loadContent(IObjectFactory factory);
}
