package ch.dunes.vso.sdk.api;

import java.io.Serializable;
import java.util.Properties;

/**
 * A trigger being watched for one waiting workflow token (its id). The timeout date is fixed
 * when the watcher is registered: the trigger's timeout later, or -1 when it never expires.
 */
public class PluginWatcher implements Serializable {

	private static final long serialVersionUID = 1L;

	private final PluginTrigger trigger;
	private String id;
	private long timeoutDate = -1;

	public PluginWatcher(PluginTrigger trigger) {
		this.trigger = trigger;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public PluginTrigger getTrigger() {
		return trigger;
	}

	public String getModuleName() {
		return trigger.getModuleName();
	}

	public String getSdkType() {
		return trigger.getSdkType();
	}

	public String getSdkId() {
		return trigger.getSdkId();
	}

	public Properties getProperties() {
		return trigger.getProperties();
	}

	public void setTimeoutDate() {
		long timeout = trigger.getTimeout();
		timeoutDate = timeout < 0 ? -1 : System.currentTimeMillis() + timeout * 1000L;
	}

	public long getTimeoutDate() {
		return timeoutDate;
	}

	public String toString() {
		return "PluginWatcher[" + id + ", " + getModuleName() + "]";
	}
}
