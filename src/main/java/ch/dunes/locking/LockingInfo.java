package ch.dunes.locking;

import java.io.Serializable;

/**
 * Information on an object that should be locked
 * 
 */
public class LockingInfo implements Serializable {

	private static final long serialVersionUID = 2L;

	private String id;

	private String owner;

	private long lockDate;

	private String description;

	private String uri;

	/**
	 * Constructor with id and owner.
	 * 
	 * @param id
	 *            id of the object in the dunespace
	 * @param owner
	 *            owner id
	 */
	public LockingInfo(String id, String owner) {
		if (id == null) {
			throw new NullPointerException("id cannot be null");
		}
		if (owner == null) {
			throw new NullPointerException("owner cannot be null");
		}
		this.id = id;
		this.owner = owner;
		lockDate = System.currentTimeMillis();
	}

	/**
	 * Returns the id of the locked object (in the dunespace)
	 * 
	 * @return id of the locked object
	 */
	public String getId() {
		return id;
	}

	/**
	 * Returns the owner of this lock
	 * 
	 * @return owner of the lock
	 */
	public String getOwner() {
		return owner;
	}

	/**
	 * Returns the locktime as miliseconds since 1970
	 * 
	 * @return locktime of this lock
	 */
	public long getLockTime() {
		return lockDate;
	}

	/**
	 * Returns a free text description of this lock
	 * 
	 * @return description of the lock
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * Sets a description for this lock object
	 * 
	 * @param description
	 *            a free text description
	 */
	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * Returns the uri where the locked object can be accessed
	 * 
	 * @return uri where to access the object
	 */
	public String getUri() {
		return uri;
	}

	/**
	 * Sets a uri, where the locked object can be accessed
	 * 
	 * @param uri
	 *            uri to access the object
	 */
	public void setUri(String uri) {
		this.uri = uri;
	}

	// ////////////////////////////////////////////////////////////////////////
	// OVERRIDDEN METHODS
	// ////////////////////////////////////////////////////////////////////////
	/**
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object obj) {
		if (obj instanceof LockingInfo) {
			LockingInfo lockingInfo = (LockingInfo) obj;
			return this.id.equals(lockingInfo.getId())
					&& this.owner.equals(lockingInfo.getOwner());
		}
		return false;
	}

	/**
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		return 31 * id.hashCode() + owner.hashCode();
	}

}
