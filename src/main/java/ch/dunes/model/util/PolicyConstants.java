/*
 * Holds the names of messaging destinations and system properties, and reads settings from JVM
 * system properties on each call. Integer getters use a default when the property is unset or
 * unparsable. Boolean getters are false unless the property is set. URL getters return null when
 * unset. Password getters pass the stored value through EncryptHelper.decrypt. Nothing is cached,
 * so a changed system property takes effect on the next call.
 */
package ch.dunes.model.util;

import ch.dunes.util.EncryptHelper;

import java.net.MalformedURLException;
import java.net.URL;

public class PolicyConstants {
	
	public static final String QUEUE_JNDI_PREFIX = "queue/";
	public static final String QUEUE_JNDI_NAME = "Policy";
	
	public static final String JBOSS_BIND_ADDRESS = "jboss.bind.address";
	
	public static final String TOPIC_JNDI_PREFIX = "topic/";
	public static final String TOPIC_NOTIF_JNDI_NAME = "NotificationTopic";
	/**
	 * Spells out TOPIC_JNDI_PREFIX followed by TOPIC_NOTIF_JNDI_NAME; keep the three in step.
	 */
	public static final String TOPIC_NOTIF_FULL_NAME = "topic/NotificationTopic";	
	
	public static final String POLICY_LOG_TOPIC = "PolicyLogTopic";	
	public static final String POLICY_EVENT_BUS_TOPIC = "PolicyEventBusTopic";
	public static final String POLICY_CHANGES_TOPIC = "PolicyChangesTopic";
	public static final String WORKFLOWS_QUEUE = "WorkflowsQueue";
	public static final String SDK_NOTIFICAITON_TOPIC = "SDKNotificationTopic";
	

	/**
	 * Keys of JVM system properties, read by the getters below and also read directly by
	 * VSOLoginHelper.
	 */
	public static final String VC_CONNECTION_URL = "ch.dunes.vc-connection-url";	
	public static final String VC_CONNECTION_USERNAME = "ch.dunes.vc-connection-username";
	public static final String VC_CONNECTION_PASSWORD = "ch.dunes.vc-connection-password";
	public static final String VC_CONNECTION_DOMAIN = "ch.dunes.vc-connection-domain";
	public static final String VC_CONNECTION_DOMAIN_USE = "ch.dunes.force-domain";	

	public static final String MVS_CONNECTION_URL = "ch.dunes.mvs-center-connection-url";	
	public static final String MVS_CONNECTION_USERNAME = "ch.dunes.mvs-center-connection-username";
	public static final String MVS_CONNECTION_PASSWORD = "ch.dunes.mvs-center-connection-password";	
	public static final String MVS_AVAILABLE = "ch.dunes.mvs-center.available";
	public static final String VC_AVAILABLE = "ch.dunes.vc.available";	
	
	
	/**
	 * Private keys; callers go through the getters, which apply the defaults and range rules.
	 */
	private static final String MAX_LOG_EVENTS_PROPERTY = "ch.dunes.max-log-events";
	private static final int DEFAULT_MAX_LOG_EVENTS = 5000;

	
	
	private static final String MAX_TASKWFTOKENS_PROPERTY = "ch.dunes.task.max-workflow-tokens";
	private static final int DEFAULT_MAX_TASKWFTOKENS_EVENTS = 100;

	public static final String LDAP_VSO_ADMIN_GROUP = "ch.dunes.ldap.vso-admin-group";
	
	/**
	 * Not final, so any code can change these priorities at runtime.
	 */
	public static int TASK_PRIORITY = 4;
	public static int WORKFLOW_PRIORITY = 4;
	public static int POLICY_PRIORITY = 5;
	
	public static final String DUNES_SAFE_MODE = "ch.dunes.safe-mode";
	public static final String DUNES_DEBUG_MODE_ENABLED = "ch.dunes.debug-mode-enabled";
	
	private static final String LOGEVENTS_HARD_FETCH_LIMIT_PROPERTY = "ch.dunes.logevents.hard-fetch-limit";
	public static final int DEFAULT_LOGEVENTS_HARD_FETCH_LIMIT = 1000;
	
	private static final String WORKFLOW_EXECUTORS_COUNT_PROPERTY = "com.vmware.vco.workflow-engine.executors-count";
	private static final int DEFAULT_WORKFLOW_EXECUTORS_COUNT = 300;
	
	private static final String WORKFLOW_EXECUTORS_MAX_QUEUE_SIZE_PROPERTY = "com.vmware.vco.workflow-engine.executors-max-queue-size";
	private static final int DEFAULT_WORKFLOW_EXECUTORS_MAX_QUEUE_SIZE = 10000;
	
	/**
	 * A negative value is clamped to 0, and unparsable text gives the default. For example, "-3"
	 * yields 0, while "abc" or an unset property yields 5000.
	 */
	public static int getMaxLogEvents() {
		int retMaxLogEvents = DEFAULT_MAX_LOG_EVENTS;
		String val = System.getProperty(MAX_LOG_EVENTS_PROPERTY);
		if (val != null) {
			try {
				retMaxLogEvents = Integer.parseInt(val);
				if (retMaxLogEvents < 0) {
					retMaxLogEvents = 0;
				}
			} catch (NumberFormatException ex) {
				retMaxLogEvents = DEFAULT_MAX_LOG_EVENTS;
			}
		}
		return retMaxLogEvents;
	}	
	
	/**
	 * A value that is set but malformed throws MalformedURLException instead of returning null.
	 */
	public static URL getVirtualCenterConnectionUrl() throws MalformedURLException {
		URL vcConnectionUrl = null;
		String vcConnection = System.getProperty(VC_CONNECTION_URL);
		if (vcConnection != null) {
			vcConnectionUrl = new URL(vcConnection);
		}
		return vcConnectionUrl;
	}	
	
	public static URL getMSVirtualCenterConnectionUrl() throws MalformedURLException {
		URL mvsCenterConnectionUrl = null;
		String mvsConnection = System.getProperty(MVS_CONNECTION_URL);
		if (mvsConnection != null) {
			mvsCenterConnectionUrl = new URL(mvsConnection);
		}
		return mvsCenterConnectionUrl;
	}		

	/**
	 * Boolean parsing accepts only "true", in any case; "yes" or "1" give false.
	 */
	public static boolean isMVSAvailable() {
		String mvsAvailable = System.getProperty(MVS_AVAILABLE);
		if (mvsAvailable != null) {
			return new Boolean(mvsAvailable).booleanValue();
		}
		return false;
	}		
	
	public static boolean isVCAvailable() {
		String vcAvailable = System.getProperty(VC_AVAILABLE);
		if (vcAvailable != null) {
			return new Boolean(vcAvailable).booleanValue();
		}
		return false;
	}		
	
	/**
	 * Returns the raw property value, or null when it is unset; there is no default.
	 */
	public static String getVirtualCenterConnectionUserName() {
		return System.getProperty(VC_CONNECTION_USERNAME);
	}	
	
	
	/**
	 * The value stored in the property goes through EncryptHelper.decrypt; an unset property
	 * passes null to it.
	 */
	public static String getVirtualCenterConnectionPassword() {
		return EncryptHelper.decrypt(System.getProperty(VC_CONNECTION_PASSWORD));
	}		
	
	public static String getMSVirtualServerConnectionUserName() {
		return System.getProperty(MVS_CONNECTION_USERNAME);
	}		
	
	public static String getMSVirtualServerConnectionPassword() {
		return EncryptHelper.decrypt(System.getProperty(MVS_CONNECTION_PASSWORD));
	}			
	
	
	/**
	 * Same rules as getMaxLogEvents with a default of 100: a negative value gives 0, and
	 * unparsable text gives 100.
	 */
	public static int getMaxTaskWorkflowTokens() {
		int retMaxTaskWfTokens = DEFAULT_MAX_TASKWFTOKENS_EVENTS;
		String val = System.getProperty(MAX_TASKWFTOKENS_PROPERTY);
		if (val != null) {
			try {
				retMaxTaskWfTokens = Integer.parseInt(val);
				if (retMaxTaskWfTokens < 0) {
					retMaxTaskWfTokens = 0;
				}
			} catch (NumberFormatException ex) {
				retMaxTaskWfTokens = DEFAULT_MAX_TASKWFTOKENS_EVENTS;
			}
		}
		return retMaxTaskWfTokens;
	}		
	
	
	/**
	 * Parsed like isMVSAvailable, so the flag is off unless the property reads "true".
	 */
	public static boolean isSafeMode() {
		String safeMode = System.getProperty(DUNES_SAFE_MODE);
		if (safeMode != null) {
			return new Boolean(safeMode).booleanValue();
		}
		return false;
	}	
	
	
	public static boolean isDebugModeEnabled() {
		String debugModeEnabled = System.getProperty(DUNES_DEBUG_MODE_ENABLED);
		if (debugModeEnabled != null) {
			return new Boolean(debugModeEnabled).booleanValue();
		}		
		return false;
	}		
	
	
	
	/**
	 * Unlike the two limits above, zero or a negative value falls back to the default, so the
	 * limit is never below 1. For example, "0" yields 1000.
	 */
	public static int getLogEventsHardFetchLimit() {
		int hardFetchLimit = DEFAULT_LOGEVENTS_HARD_FETCH_LIMIT;
		String val = System.getProperty(LOGEVENTS_HARD_FETCH_LIMIT_PROPERTY);
		if (val != null) {
			try {
				hardFetchLimit = Integer.parseInt(val);
				if (hardFetchLimit <= 0) {
					hardFetchLimit = DEFAULT_LOGEVENTS_HARD_FETCH_LIMIT;
				}
			} catch (NumberFormatException ex) {
				hardFetchLimit = DEFAULT_LOGEVENTS_HARD_FETCH_LIMIT;
			}
		}
		return hardFetchLimit;
	}

	
	/**
	 * Zero, a negative value or unparsable text gives 300 executors; "50" yields 50.
	 */
	public static int getExecutorsCount() {
		int value = DEFAULT_WORKFLOW_EXECUTORS_COUNT;
		String val = System.getProperty(WORKFLOW_EXECUTORS_COUNT_PROPERTY);
		if (val != null) {
			try {
				value = Integer.parseInt(val);
				if (value <= 0) {
					value = DEFAULT_WORKFLOW_EXECUTORS_COUNT;
				}
			} catch (NumberFormatException ex) {
				value = DEFAULT_WORKFLOW_EXECUTORS_COUNT;
			}
		}
		return value;
	}		
	
	
	/**
	 * Same rules as getExecutorsCount, with a default of 10000.
	 */
	public static int getExecutorsMaxQueueSize() {
		int value = DEFAULT_WORKFLOW_EXECUTORS_MAX_QUEUE_SIZE;
		String val = System.getProperty(WORKFLOW_EXECUTORS_MAX_QUEUE_SIZE_PROPERTY);
		if (val != null) {
			try {
				value = Integer.parseInt(val);
				if (value <= 0) {
					value = DEFAULT_WORKFLOW_EXECUTORS_MAX_QUEUE_SIZE;
				}
			} catch (NumberFormatException ex) {
				value = DEFAULT_WORKFLOW_EXECUTORS_MAX_QUEUE_SIZE;
			}
		}
		return value;
	}			
	
	
}
