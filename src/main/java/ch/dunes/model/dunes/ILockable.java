package ch.dunes.model.dunes;

/**
 * An element that can be locked against modification.
 */
public interface ILockable {

	public boolean isLocked();

	public void setLocked(boolean locked);
}
