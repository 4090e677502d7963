package ch.dunes.messaging;

public interface MessagingConstants {
	/**
	 * default JMS time to live 10 minutes (10 * 60 * 1000)
	 */
	public static final long JMS_TTL = 10 * 60 * 1000;	
	/**
	 * low priority, default message priority for normal events.
	 */
	public static final int LOW_PRIORITY = 1;	
	/**
	 * medium priority.
	 */
	public static final int MEDIUM_PRIORITY = 5;
	/**
	 * high priority for example for scripting
	 */
	public static final int HIGH_PRIORITY = 9;
	
	
	/**
	 * key attribute for the event type
	 */
	public static final String K_TYPE_INT = "type";
	
	/**
	 * trigger type message
	 */
	public static final int V_TYPE_TRIGGER = 3;
	
	/**
	 * monitor gauge type message
	 */
	public static final int V_TYPE_GAUGE = 5;	
	/**
	 * log def
	 */
	public static final int V_TYPE_LOG = 10;
	
	/**
	 * log def
	 */
	public static final int V_TYPE_LOG_2 = 11;
	/**
	 * the error type
	 */
	public static final int V_TYPE_ERROR_EVENT = 20;
	/**
	 * vma error type
	 */
	public static final int V_TYPE_VMA_ERROR = 30;
	/**
	 * object changed type
	 */
	public static final int V_TYPE_OBJECT_CHANGED = 100;
	/**
	 * execute workflow type
	 */
	public static final int V_TYPE_EXECUTE_WORKFLOW = 120;
	/**
	 * workflow input answered type
	 */
	public static final int V_TYPE_WORKFLOW_INPUT_ANSWERED = 121;
	/**
	 * workflow wakeup signal type
	 */
	public static final int V_TYPE_WORKFLOW_WAKEUP_SIGNAL = 122;
	/**
	 * workflow wakeup signal in the past type
	 */
	public static final int V_TYPE_WORKFLOW_WAKEUP_SIGNAL_IN_THE_PAST = 123;
	
	/**
	 * sdk object changed type
	 */
	public static final int V_TYPE_SDK_OBJECT_CHANGED = 200;
	/**
	 * sdk message type
	 */
	public static final int V_TYPE_SDK_MESSAGE = 210;
	
	/**
	 * sdk error type
	 */
	public static final int V_TYPE_SDK_ERROR = 220;
	
	/**
	 * sdk watcher condition reached type
	 */
	public static final int V_TYPE_SDK_WATCHER_CONDITION_REACHED = 221;
	
	/**
	 * admin type
	 */
	public static final int V_TYPE_ADMIN = 301;
	
	// --------------- commong properties -----------------------
	/**
	 * the id of the owner. The owner is the source of the event.
	 */
	public static final String K_OWNER_ID = "ownerId";
	/**
	 * the owner of the event. The type of the owner, e.g. trigger, log, gauge etc. 
	 */
	public static final String K_OWNER_TYPE = "ownerType";
	/**
	 * the log severity of the event. 
	 */
	public static final String K_LOG_SEVERITY_INT = "logSeverity";
	/**
	 * the first moment we created the event in the source. It is
	 * not guaranteed that the the event is arriving in the same order as created.
	 */
	public static final String K_LOG_TIME_LONG = "logTime";
	
	// --------------- error properties -----------------------
	
	/**
	 * The id of the error kind. In case of something went wrong with
	 * a script, this code is > 0.
	 */	
	public static final String K_ERROR_CODE_INT = "errCode";
	/**
	 * The text representation of the error kind. For example "SCRIPT_ERROR".
	 */	
	public static final String K_ERROR_KIND = "errKind";
	
	
	// --------------- object changed properties -----------------------
	
	/**
	 * The JDBC change kind. "INSERT", "UPDATE", "DELETE".
	 */	
	public static final String K_CHANGE_TYPE = "changeType";
	
	/**
	 * The table name. The name of the table for the event.
	 */	
	public static final String K_CHANGE_TARGET = "changeTarget";
	
	
	// --------------- sdk properties -----------------------
	
	/**
	 * module name for sdk connecction
	 */
	String K_SDK_MODULE_NAME = "sdkModuleName";
	
	/**
	 * sessionId name for sdk connecction
	 */
	String K_SDK_SESSION_ID = "sdkSessionId";
	
	/**
	 * watcher id for sdk connecction
	 */
	String K_SDK_WATCHER_ID = "sdkWatcherId";
	
	/**
	 * watcher properties for sdk connecction
	 */
	String K_SDK_WATCHER_PROPERTIES = "sdkWatcherProperties";
	
	
	// --------------- workflow properties ------------------------

	/**
	 * The id of the workflow input. The object-id for the answer of an
	 * user interaction.
	 */	
	public static final String K_WORKFLOW_INPUT_ID = "wfInputId";
	
	// --------------- trigger properties ------------------------
	
	/**
	 * The trigger name. We need this name when creating a scripting event.
	 */	
	public static final String K_TRIGGER_NAME = "triggerName";	
	
	// --------------- gauge properties ------------------------
	
	/**
	 * The gauge name. We need the name for the gauge of an object
	 */	
	public static final String K_GAUGE_NAME = "gaugeName";
	/**
	 * The gauge devide. The name of the device, for example pnic0, cpu, disk etc.
	 */	
	public static final String K_GAUGE_DEVICE = "gaugeDevice";	
	/**
	 * The gauge timestame. The time when the bag is received
	 */	
	public static final String K_GAUGE_TIME = "gaugeTime";
	/**
	 * The gauge value.
	 */	
	public static final String K_GAUGE_VALUE = "gaugeValue";
	
	// --------------- admin properties -----------------------------------
	public static final String K_ADMIN_MESSAGE_MODE = "adminMessageMode";
	
	// --------------- script system properties ---------------------------
	
	/**
	 * script type, the worker type for example: JSMQWorker, JavaMQWorker
	 */
	public static final String K_SCRIPT_TYPE = "workerType";

	/**
	 * requestor ID, the id is used to identifly the repply queue
	 */
	public static final String K_REQUESTOR_ID = "RequestorID";
	
	/**
	 * session ID, the id is set by the caller and worker have to attach 
	 * the ID to the result message
	 */
	public static final String K_SESSION_ID = "SessionID";
	
	/**
	 * result mode
	 */
	public static final String K_RESULT_MODE_INT = "ResultType";
	
	public static final int V_RESULT_MODE_SUCCESS = 0;
	public static final int V_RESULT_MODE_ERROR = 1;
	
	
	/**
	 * changes events are published on this topic. 
	 */
	public static final String VMOChangesTopic = "PolicyChangesTopic";
	
	/**
	 * log events are published on this topic.
	 */
	public static final String VMOLogTopic = "PolicyLogTopic";
	
	/**
	 * sdk events are published on this topic.
	 */
	public static final String VMOSDKNotificationTopic = "SDKNotificationTopic";
	
	
	/**
	 * events are passed to the workspace manager using this topic.
	 */
	public static final String VMOEventBusTopic = "PolicyEventBusTopic";
	
	/**
	 * workflows queue.
	 */
	public static final String VMOWorkflowQueue = "WorkflowsQueue";
	
	/**
	 * public scripting queue.
	 */
	public static final String VMOScriptRequest = "VMOScriptRequest";	
	
	public static final String VMOScriptResult = "VMOScriptResult";
	
	
	
	// --------------- Sessions ------------------------------------------
	
	
	/**
	 * The workflow session ID of the originator. Signals always have a source defined, which we can reassign
	 * when an answer is arrived.
	 */	
	public static final String K_ORIGINATOR_SESSION_ID = "originatorSessionId";
	
	/**
	 * A signal type distincts between e.g. userinteratcion or timer
	 */	
	public static final String K_TYPE_SIGNAL_INT = "signalType";	
	
	public static final int V_TYPE_SIGNAL_TIMER = 310;	
	public static final int V_TYPE_SIGNAL_WATCHER = 311;	
	public static final int V_TYPE_SIGNAL_USERINTERACTION = 312;
	
}
