package ch.dunes.locking;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The server's locks on objects, kept in memory: one owner at a time holds the lock of an id.
 * Bound at java:/vmware/LockingService, where VSOFactoryBean looks it up.
 */
public class LockingService implements ILockingService {

	private final Map<String, LockingInfo> locks = new LinkedHashMap<String, LockingInfo>();

	/**
	 * Takes the lock of id for owner, or gives back the lock owner already holds; a lock held by
	 * another owner is refused with a LockingException naming its description.
	 */
	public synchronized LockingInfo tryLock(String id, String owner, String description, String uri) throws LockingException {
		LockingInfo current = locks.get(id);
		if (current != null) {
			if (current.getOwner().equals(owner)) {
				return current;
			}
			throw new LockingException("Object '" + id + "' is already locked"
					+ (current.getDescription() != null ? " : " + current.getDescription() : ""));
		}
		LockingInfo lock = new LockingInfo(id, owner);
		lock.setDescription(description);
		lock.setUri(uri);
		locks.put(id, lock);
		return lock;
	}

	/**
	 * Releases a lock; refused when the lock is not held, or held by another owner.
	 */
	public synchronized void unlock(LockingInfo lock) throws LockingException {
		LockingInfo current = locks.get(lock.getId());
		if (current == null || !current.equals(lock)) {
			throw new LockingException("Object '" + lock.getId() + "' is not locked by '" + lock.getOwner() + "'");
		}
		locks.remove(lock.getId());
	}

	public synchronized String getLockDescription(String id) {
		LockingInfo current = locks.get(id);
		return current != null ? current.getDescription() : null;
	}

	public synchronized boolean hasLock(String id) {
		return locks.containsKey(id);
	}

	public synchronized LockingInfo[] getAllLockingInfo() {
		return locks.values().toArray(new LockingInfo[locks.size()]);
	}
}
