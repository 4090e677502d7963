package ch.dunes.locking;

/**
 * The server's service of locks on objects, bound at java:/vmware/LockingService.
 */
public interface ILockingService {

	/**
	 * Takes the lock id for owner; null when another owner holds it.
	 */
	public LockingInfo tryLock(String id, String owner, String description, String uri) throws LockingException;

	public void unlock(LockingInfo lock) throws LockingException;

	public String getLockDescription(String id);

	public boolean hasLock(String id);

	public LockingInfo[] getAllLockingInfo();
}
