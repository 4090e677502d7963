package ch.dunes.model.client;

/**
 * Keeps count of objects whose next change notification must not be shown to the user.
 */
public interface IUnnotifiedManager {

	public void addUnnotified(Object obj);

	public void clearAllUnnotified();

	public void clearUnnotified(Object obj);

	public boolean isObjectUnnotified(Object obj);

	public void removeUnnotified(Object obj);
}
