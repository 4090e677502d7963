/*
 * Runs as a JBoss service MBean that turns object-change notices and custom events into JMS
 * messages. Starting the service registers it as a listener on the ServerChecker MBean and binds
 * the instance into JNDI. The JMS publishers and the shared factory are set up only once a
 * server-valid notification arrives. Object changes go to the policy-changes publisher and custom
 * events to the event-bus publisher, and JMS errors are logged rather than thrown. Stopping
 * reverses these steps.
 */
package ch.dunes.notif.mbean;

import ch.dunes.jms.LocalPublisher;
import ch.dunes.messaging.EventMessageHelper;
import ch.dunes.messaging.PolicyMessageHelper;
import ch.dunes.model.connection.SharedFactoryFinderHelper;
import ch.dunes.model.connection.SharedVSOFactoryClient;
import ch.dunes.model.dunes.DunesObject;
import ch.dunes.util.DunesServerException;
import ch.dunes.util.InternalUserToken;

import java.io.Serializable;
import java.util.Properties;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.Notification;
import javax.management.NotificationListener;
import javax.management.ObjectName;
import javax.naming.InitialContext;
import javax.naming.Name;
import javax.naming.NamingException;

import org.jboss.naming.NonSerializableFactory;
import org.jboss.system.ServiceMBeanSupport;

/**
 * MBean that publishes object change notifications and custom events over JMS.
 */
public class NotificationCenter extends ServiceMBeanSupport implements NotificationCenterMBean, NotificationListener
{	
	/** Returns name of the service: NotificationCenter. */
	public String getName() { return "NotificationCenter"; }
	
	@Override
	protected void startService() throws Exception
	{
		// Any startup failure is logged and swallowed, so the service still starts even if the
		// JNDI binding failed.
		try
		{
			// Publishers are not created here; init runs later from handleNotification, so
			// object-change notices sent before then are only logged.
			registerEndDeployementNotification();// wait till the server is up.
			
			bind();
			log.debug("NotificationCenter started");
		}
		catch(Exception ex)
		{
			log.error("Unable to initialize the NotificationCenter MBean", ex);
		}
	}
		
	@Override
	protected void stopService() throws Exception
	{	
		// Unbinding and removing the listener come before end(), so lookups and a late
		// server-valid notification stop before the publishers are released.
		unbind();
		unregisterEndDeployementNotification();
		end();
		log.debug("NotificationCenter stopped");
	}
	
	@Override
	protected ObjectName getObjectName(MBeanServer server, ObjectName name) throws MalformedObjectNameException 
	{ 
	    // Falls back to the default name from NotificationCenterMBean when the deployer supplies
	    // none.
	    return name == null ? OBJECT_NAME : name; 
	}
	
	
	/**
	 * Binds the live object through JBoss NonSerializableFactory under JNDI_INTERNAL_NAME, so
	 * local code gets this instance back from a lookup.
	 */
	private void bind() throws NamingException
	{
		InitialContext rootCtx = new InitialContext();
		Name fullName = rootCtx.getNameParser("").parse(JNDI_INTERNAL_NAME);
	    NonSerializableFactory.rebind(fullName, this, true);
	}
	
	private void unbind()
	{
		try {
	    	InitialContext rootCtx = new InitialContext();
	    	rootCtx.unbind(JNDI_INTERNAL_NAME);
	    	// Both the JNDI entry and the factory registration are removed; a failure is logged
	    	// and does not stop shutdown.
	    	NonSerializableFactory.unbind(JNDI_INTERNAL_NAME);
		} catch (NamingException ex) {
			log.error("Failed to unbind", ex);
		}
	}
	
	public void handleNotification(Notification notif, java.lang.Object handback) 
	{
		// Only the server-valid type triggers initialization; any other notification is ignored.
		if ("com.vmware.vco.server-valid".equalsIgnoreCase(notif.getType()))
		{
			try {
				init();
			} catch (Exception ex) {
				log.warn("Unable to initialize LogEventWriter", ex);
			}
		}
	}
	
	private void registerEndDeployementNotification()
	{
		try
		{
			// The class name is the handback, and the removal below must pass the same listener,
			// filter and handback for JMX to match this registration.
			getServer().addNotificationListener(new ObjectName("dunes:name=ServerChecker"), this, null, getClass().getName());
		}
		catch (Exception ex)
		{
			log.error("Unable to add a notification listener");
		}
	}
	
	private void unregisterEndDeployementNotification()
	{
		try
		{
			getServer().removeNotificationListener(new ObjectName("dunes:name=ServerChecker"), this, null, getClass().getName());
		}
		catch (Exception ex)
		{
			log.error("Unable to remove a notification listener");
		}
	}
	
	
	private void init()
	{
		// If connecting fails, sharedFactory stays null but the publishers are still created.
		connectSharedFactory();
		
		policyChangesPublisher = new LocalPublisher("PolicyChangesTopic", false);
		policyChangesPublisher.connect();
		
		eventBusPublisher = new LocalPublisher("PolicyEventBusTopic", false);
		eventBusPublisher.connect();
	}
	
	private void end()
	{
		// Disconnects in reverse order of init and nulls each field, so end() does nothing harmful
		// if init never ran or end() runs twice.
		if (eventBusPublisher != null) {
			eventBusPublisher.disconnect();
			eventBusPublisher = null;
		}
		
		if (policyChangesPublisher != null) {
			policyChangesPublisher.disconnect();
			policyChangesPublisher = null;
		}
		
		disconnectSharedFactory();
	}
	
	private void connectSharedFactory()
	{
		try {
			// get shared factory
			sharedFactory = SharedFactoryFinderHelper.findFactory(getServer(), new InternalUserToken());
			// retain() is paired with release() in disconnectSharedFactory.
			sharedFactory.retain();
		} catch (Exception ex) {
			log.error("Cannot connect shared factory (Reason: " + ex.getMessage() + ")");
			log.debug("Cannot connect shared factory", ex);
		}
	}
	
	private void disconnectSharedFactory()
	{
		if (sharedFactory != null) {
			sharedFactory.release();
			sharedFactory = null;
		}
	}
	
	
	// notifications
	public void notifyDunesObjectInsertedInRoot(DunesObject obj) throws DunesServerException
	{
		try {
			// Root changes are posted against the server object's id, with the object as the
			// value; a null sharedFactory shows up here as an exception logged only at debug
			// level.
			postDunesObjectChanged(sharedFactory.getServerObject().getId(), "ins-root", "this", obj);
		} catch (Exception ex) {
			log.debug("Unable to notify insert root", ex);
		}
	}
	
	public void notifyDunesObjectRemovedInRoot(DunesObject obj) throws DunesServerException
	{
		try {
			postDunesObjectChanged(sharedFactory.getServerObject().getId(), "rm-root", "this", obj);
		} catch (Exception ex) {
			log.debug("Unable to notify remove root", ex);
		}
	}

	public void notifyDunesObjectUpdated(DunesObject obj) throws DunesServerException
	{
		postDunesObjectChanged(obj.getId(), "edit", "this", obj);
	}
	
	public void notifyDunesObjectDeleted(DunesObject obj) throws DunesServerException
	{
		// Deletes send no value, only the removed object's id.
		postDunesObjectChanged(obj.getId(), "del", "this", null);
	}
	
	public void notifyDunesParentObjectUpdated(String parentObjId) throws DunesServerException
	{
		postDunesObjectChanged(parentObjId, "edit", "this", null);
	}
	
	
	/* CUSTOM EVENT */
	
	public void generateCustomEvent(String id, String name, Properties props) throws DunesServerException
	{
		postCustomEvent(id, name, props);
	}
	
	
	// helpers ///////////////////////////////////////////////////////////////
	
    private SharedVSOFactoryClient sharedFactory;
    
    /**
     * Created in init and nulled in end; both stay null until the server-valid notification
     * arrives.
     */
    private LocalPublisher policyChangesPublisher;
    private LocalPublisher eventBusPublisher;

	private void postDunesObjectChanged(String objectId, String op, String target, Serializable value)
	{
		try {
			// The message also carries the shared factory's session ID, so a null sharedFactory
			// makes the post fail and get logged.
			Message mess = PolicyMessageHelper.createObjectChangedMessage(
					policyChangesPublisher.getSession(), objectId, op, target, value, sharedFactory.getSessionID());
			policyChangesPublisher.publish(mess, 1, 5, 600000L);
		} catch (Exception ex) {
			log.error("JMS Error : Cannot post object changed, reason : " + ex);
			log.debug("JMS Error : Cannot post object changed", ex);
		}
	}
	
	private void postCustomEvent(String id, String eventName, Properties props)
	{
		try {
			// Events are typed as CustomEvent and carry the caller's id, name and properties.
			Message mess = EventMessageHelper.createTriggerEventMessage(
					eventBusPublisher.getSession(), "CustomEvent", id, eventName, props);
			eventBusPublisher.publish(mess, 1, 5, 600000L);
		} catch (JMSException ex) {
			log.error("JMS Error : Cannot post custom event, reason : " + ex);
			log.debug("JMS Error : Cannot post custom event", ex);
		}
	}
}
