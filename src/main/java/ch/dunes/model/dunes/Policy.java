/*
 * A policy extends PolicyGeneric with a holder reference, template id, run-as credentials, start
 * mode, priority, sealing, lock flag and allowed operations. The holder, priority, credential and
 * start-mode setters call setTouched(true) only when the value actually changes. The other setters
 * do not mark the object. Runtime state is never stored persistently. It is pulled from the
 * factory through a delegate attribute and cached in a transient field.
 */
package ch.dunes.model.dunes;

import ch.dunes.model.ILogListing;
import ch.dunes.model.IObjectFactory;
import ch.dunes.model.IOperationsVerifier;
import ch.dunes.util.ObjectCompare;
import ch.dunes.util.StringTruncator;

import java.util.Collection;

/**
 * this class represents a Policy
 * 
 */
public class Policy extends PolicyGeneric implements ILogListing,
		IOperationsVerifier, ILockable {
	private static final long serialVersionUID = 6L;

	public static final String STATE_STARTED = "started";

	public static final String STATE_STOPPED = "stopped";

	public static final String STATE_STOPPING = "stopping";

	public static final String STATE_STARTING = "starting";

	public static final int START_MODE_OFF = 0;

	public static final int START_MODE_AUTOSTART = 1;

	public static final int SEALED_NONE = 0;

	public static final int SEALED_BYTYPE = 1;

	public Policy(String id) {
		super(id);
	}

	public Policy(IObjectFactory rof, String id) {
		super(rof, id);
	}

	@Override
	public synchronized void invalidate() {
		super.invalidate();
	}

	public String getDunesObjectName() {
		return "Policy";
	}

	private transient IPolicyHolder policyHolder;

	public String holderId;

	public String policyTemplateId;

	public String runningUserName;

	public String runningPassword;

	public int startMode;

	public int priority;

	/**
	 * Sealed policy means, that the policy cannot be modified anymore during
	 * the lifetime. The sealing levels are: 0 -> no sealing, 1 -> sealed by
	 * itemType
	 */
	public int sealed;

	public String objectName;

	public String allowedOperations;

	public int locked = 0;

	public String getHolderId() {
		return holderId;
	}

	public int getPriority() {
		return priority;
	}

	public String getRunningPassword() {
		return runningPassword;
	}

	public String getRunningUserName() {
		return runningUserName;
	}

	public int getStartMode() {
		return startMode;
	}

	/**
	 * The touched flag is set only when ObjectCompare reports a difference, so re-setting the same
	 * holder id leaves the object untouched.
	 */
	public void setHolderId(String holderId) {
		if (!ObjectCompare.equals(this.holderId, holderId)) {
			this.holderId = holderId;
			setTouched(true);
		}
	}

	public void setPriority(int priority) {
		if (priority != this.priority) {
			this.priority = priority;
			setTouched(true);
		}
	}

	public void setRunningPassword(String password) {
		if (!ObjectCompare.equals(this.runningPassword, password)) {
			this.runningPassword = password;
			setTouched(true);
		}
	}

	public void setRunningUserName(String userName) {
		if (!ObjectCompare.equals(this.runningUserName, userName)) {
			this.runningUserName = userName;
			setTouched(true);
		}
	}

	public void setStartMode(int startMode) {
		if (this.startMode != startMode) {
			this.startMode = startMode;
			setTouched(true);
		}
	}

	public IPolicyHolder getPolicyHolder() {
		return policyHolder;
	}

	/**
	 * The holder must be non-null and must already carry an id, otherwise an
	 * IllegalArgumentException is raised. holderId is copied from the holder without marking the
	 * object touched.
	 */
	public void setPolicyHolder(IPolicyHolder holder) {
		this.policyHolder = holder;
		if (holder.getId() == null) {
			throw new IllegalArgumentException(
					"holder.id is null, object is not yet inserted !");
		} else {
			this.holderId = holder.getId();
		}
	}

	private transient String state;

	private transient StateDelegateAttribute stateFetcher;

	/**
	 * A delegate attribute built with 2000L whose value is produced by calling getRealState on the
	 * enclosing policy.
	 */
	private class StateDelegateAttribute extends DelegateAttribute {
		private static final long serialVersionUID = 1L;

		public StateDelegateAttribute() {
			super(2000L);
		}

		public Object getDelegateValue() {
			return Policy.this.getRealState();
		}
	}

	/**
	 * The fetcher is created on first use. When no state is cached, the fetcher is reset first;
	 * that covers the first call, a deserialized instance, or a prior setState(null). The string
	 * value read from the fetcher then replaces the cached state on every call.
	 */
	public String getState() {
		if (stateFetcher == null) {
			stateFetcher = new StateDelegateAttribute();
		}
		if (state == null) {
			stateFetcher.reset();
		}
		state = stateFetcher.getStringValue();
		return state;
	}

	/**
	 * Asks the factory for this policy's state. Any failure yields the string "unknown", including
	 * a factory that is not an IDunesObjectFactory.
	 */
	public String getRealState() {
		String st;
		try {
			st = ((IDunesObjectFactory) getFactory()).getPolicyState(this);
		} catch (Exception e) {
			st = "unknown";
		}
		return st;
	}

	/**
	 * Only seeds the transient cache. The next getState call still overwrites it from the fetcher.
	 */
	public void setState(String state) {
		this.state = state;
	}

	public int getSealed() {
		return sealed;
	}

	/**
	 * The sealing level is stored as given, without validation against SEALED_NONE or
	 * SEALED_BYTYPE and without marking the object touched.
	 */
	public void setSealed(int sealed) {
		this.sealed = sealed;
	}

	public String getObjectName() {
		return objectName;
	}

	/**
	 * The name passes through StringTruncator with a limit of 50 before it is stored.
	 */
	public void setObjectName(String objectName) {
		this.objectName = StringTruncator.truncate(objectName, 50);
	}

	public Collection getLogItems() {
		return null;
	}

	public String getAllowedOperations() {
		return allowedOperations;
	}

	public void setAllowedOperations(String allowedOperations) {
		this.allowedOperations = allowedOperations;
	}

	/**
	 * The lock flag is kept as an int, 1 for locked and 0 for unlocked.
	 */
	public void setLocked(boolean state) {
		this.locked = state ? 1 : 0;
	}

	public boolean isLocked() {
		return this.locked == 1;
	}

	/**
	 * Stores any int. isLocked is true only for exactly 1, so a stored 2 reads as unlocked.
	 */
	public void setLockedAsInt(int value) {
		this.locked = value;
	}

	public int getLockedAsInt() {
		return locked;
	}

	/**
	 * True when the run-as user is "internal" in any letter case. A null user name gives false
	 * because the literal is the receiver.
	 */
	public boolean isInternal() {
		return "internal".equalsIgnoreCase(getRunningUserName());
	}

	public String getPolicyTemplateId() {
		return policyTemplateId;
	}

	public void setPolicyTemplateId(String policyTemplateId) {
		this.policyTemplateId = policyTemplateId;
	}
}
