package ch.dunes.mbean.util;

/**
 * Some constants that characterize the MBeans
 *
 */
public abstract class MBeanConstants
{
	/**
	 * The name that will be used to bind the MBean in the JNDI
	 */
	public static final String JNDINAME_WORKFLOWENGINE = "dunes/WorkflowEngine";
	
	/**
	 * The ObjectName of the MBean
	 */
	public static final String OBJECTNAME_WORKFLOWENGINE = "dunes:name=WorkflowEngine";
	
	/**
	 * The name that will be used to bind the MBean in the JNDI
	 */
	public static final String JNDINAME_WEBSESSIONSHOLDER = "dunes/WebSessionsHolder";
	
	/**
	 * The ObjectName of the MBean
	 */
	public static final String OBJECTNAME_WEBSESSIONSHOLDER = "dunes:name=WebSessionsHolder";
	
	/**
	 * The name that will be used to bind the MBean in the JNDI
	 */
	public static final String JNDINAME_LOGEVENTWRITER = "dunes/LogEventWriter";
	
	/**
	 * The ObjectName of the MBean
	 */
	public static final String OBJECTNAME_LOGEVENTWRITER = "dunes:name=LogEventWriter";
	
    /**
     * The name that will be used to bind the MBean in the JNDI
     */
    public static final String JNDINAME_POLICYCENTER = "dunes/PolicyCenter";
    
    /**
     * The ObjectName of the MBean
     */
    public static final String OBJECTNAME_POLICYCENTER = "dunes:name=PolicyCenter";
	
	/**
	 * The name that will be used to bind the MBean in the JNDI
	 */
	public static final String JNDINAME_TASKCENTER = "dunes/TaskCenter";
	
	/**
	 * The ObjectName of the MBean
	 */
	public static final String OBJECTNAME_TASKCENTER = "dunes:name=TaskCenter";
	
	/**
	 * The name that will be used to bind the MBean in the JNDI
	 */
	public static final String JNDINAME_WEBCONTROLCENTER = "dunes/VSOWebControlCenter";
	
	/**
	 * The ObjectName of the MBean
	 */
	public static final String OBJECTNAME_WEBCONTROLCENTER = "dunes:name=VSOWebControlCenter";
	
	/**
	 * The name that will be used to bind the keystoreManager in the JNDI
	 */
	public static final String JNDI_KEYSTOREMANAGER_NAME = "java:/dunes/KeystoreManager";

	/**
	 * Uses the java: prefix like the keystore manager name, so it is bound in the server-local
	 * namespace rather than under the dunes/ names used for the MBeans. The matching ObjectName is
	 * OBJECTNAME_LICENSEWARDEN.
	 */
	public static final String JNDI_LICENSEWARDEN_NAME = "java:/dunes/LicenseWarden";
	
	
	
	
	// Debug and Tune
	
	
	/**
	 * The name that will be used to bind the MBean in the JNDI (a FactoryCallsLogger MBean)
	 */
	public static final String JNDINAME_FACTORYCALLSLOGGER = "dunes/FactoryCallsLogger";
	
	/**
	 * The ObjectName of the MBean
	 */
	public static final String OBJECTNAME_FACTORYCALLSLOGGER = "dunes:name=FactoryCallsLogger";

    /**
     * The name that will be used to bind the MBean in the JNDI (a Debugger MBean)
     */
    public static final String JNDINAME_DEBUGGER = "dunes/Debugger";
    
    /**
     * The ObjectName of the MBean
     */
    public static final String OBJECTNAME_DEBUGGER = "dunes:name=Debugger";

	
	/**
	 * The name that will be used to bind the MBean in the JNDI (a NotificationCenter MBean)
	 */

	public static final String JNDINAME_NOTIFICATIONCENTER = "dunes/NotificationCenter";
	
	/**
	 * The ObjectName of the MBean
	 */
	public static final String OBJECTNAME_NOTIFICATIONCENTER = "dunes:name=NotificationCenter";
	
	/**
	 * The ObjectName of the ServerChecker MBean
	 */
	public static final String OBJECTNAME_SERVERCHECKER = "dunes:name=ServerChecker";
	
	/**
	 * The ObjectName of the LicenseWarden MBean
	 */
	public static final String OBJECTNAME_LICENSEWARDEN = "dunes:name=LicenseWarden";
	
	
	/**
	 * JMX notification type string. Listeners match it by exact text, so any change must be made
	 * on both the sending and the receiving side.
	 */
	public static final String NOTIFICATION_SERVER_VALID = "com.vmware.vco.server-valid";
	
}
